/*
 * Shared editor styles: a blue underlined text style and an underlined style in the CORPORATE
 * colour, which URLTextRange uses for static highlighters and their error-stripe marks.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

public class StyleConstants {
  public static final TextAttributes DYNAMIC_TEXT_ATTRIBUTES = new TextAttributes(Color.BLUE, null, Color.BLUE, EffectType.LINE_UNDERSCORE, Font.PLAIN);
  public static final Color CORPORATE = new Color(76, 104, 137);
  public static final TextAttributes STATIC_TEXT_ATTRIBUTES = new TextAttributes(CORPORATE, null, CORPORATE, EffectType.LINE_UNDERSCORE, Font.PLAIN);
}
