// Stand-in for IDEA's LightweightHint (stubs/): not in openapi 7.0.3. It shows its component in the
// layered pane of a window until hidden, the mouse leaves its owner or the owner is no longer shown.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public class LightweightHint {
  private final JComponent myComponent;
  private final OwnerListener myOwnerListener = new OwnerListener();
  private JLayeredPane myPane;
  private Component myOwner;

  public LightweightHint(JComponent component) {
    myComponent = component;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  /** Shows the component at the point, given in the pane's coordinates, for the owner component. */
  public void show(JLayeredPane pane, Point point, Component owner) {
    hide();
    myPane = pane;
    myOwner = owner;
    owner.addMouseListener(myOwnerListener);
    owner.addHierarchyListener(myOwnerListener);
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
      myOwner.removeMouseListener(myOwnerListener);
      myOwner.removeHierarchyListener(myOwnerListener);
      pane.remove(myComponent);
      pane.repaint();
    }
  }

  private class OwnerListener extends MouseAdapter implements HierarchyListener {
    public void mouseExited(MouseEvent e) {
      hide();
    }

    public void hierarchyChanged(HierarchyEvent e) {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !myOwner.isShowing())
        hide();
    }
  }
}
