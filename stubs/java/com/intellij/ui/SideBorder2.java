// Stand-in for IDEA's SideBorder2 (stubs/): not in openapi 7.0.3. A line border with a colour per side.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class SideBorder2 implements Border {
  private final Color myTop;
  private final Color myLeft;
  private final Color myBottom;
  private final Color myRight;
  private final int myThickness;

  public SideBorder2(Color top, Color left, Color bottom, Color right, int thickness) {
    myTop = top;
    myLeft = left;
    myBottom = bottom;
    myRight = right;
    myThickness = thickness;
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    g.setColor(myTop);
    g.fillRect(x, y, width, myThickness);
    g.setColor(myLeft);
    g.fillRect(x, y, myThickness, height);
    g.setColor(myBottom);
    g.fillRect(x, y + height - myThickness, width, myThickness);
    g.setColor(myRight);
    g.fillRect(x + width - myThickness, y, myThickness, height);
  }

  public Insets getBorderInsets(Component c) {
    return new Insets(myThickness, myThickness, myThickness, myThickness);
  }

  public boolean isBorderOpaque() {
    return true;
  }
}
