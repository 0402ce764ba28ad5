// Stand-in for IDEA's LightweightHint (stubs/): not in openapi 7.0.3. It shows its component in the
// layered pane of a window until hidden.
package com.intellij.ui;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public class LightweightHint {
  private final JComponent myComponent;
  private JLayeredPane myPane;

  public LightweightHint(JComponent component) {
    myComponent = component;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  /** Shows the component at the point, given in the pane's coordinates. */
  public void show(JLayeredPane pane, Point point) {
    hide();
    myPane = pane;
    myComponent.setSize(myComponent.getPreferredSize());
    myComponent.setLocation(point);
    pane.add(myComponent, JLayeredPane.POPUP_LAYER);
    pane.repaint();
  }

  public boolean isVisible() {
    return myPane != null;
  }

  public void hide() {
    JLayeredPane pane = myPane;
    if (pane != null) {
      myPane = null;
      pane.remove(myComponent);
      pane.repaint();
    }
  }
}
