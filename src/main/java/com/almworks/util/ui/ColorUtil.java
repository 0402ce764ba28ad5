package com.almworks.util.ui;

import java.awt.Color;

public class ColorUtil {
  public static final Color ERROR_COLOR = new Color(200, 0, 0);
  public static final String SEARCH_HIGLIGHT_BACKCOLOR_LITERAL = "#3366CC";
  public static final Color SEARCH_HIGLIGHT_BACKCOLOR = Color.decode(SEARCH_HIGLIGHT_BACKCOLOR_LITERAL);
  public static final Color SEARCH_HIGLIGHT_FORECOLOR = Color.WHITE;

  /**
   * The colour the given fraction of the way from a to b: 0 gives a, 1 gives b.
   */
  public static Color between(Color a, Color b, float fraction) {
    // Each channel is interpolated and rounded; red 200 to 0 at 0.25 gives 150. Fractions outside
    // 0 to 1 can leave 0 to 255, which Color rejects.
    return new Color(
      Math.round(a.getRed() + (b.getRed() - a.getRed()) * fraction),
      Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * fraction),
      Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * fraction));
  }
}
