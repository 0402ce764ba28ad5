/*
 * Looks up strings in a US-locale resource bundle and formats them with MessageFormat when
 * parameters are given.
 */
package com.almworks.tracklink.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;

public class StringBundle {
  private final static ResourceBundle ourBundle = ResourceBundle.getBundle("com.almworks.tracklink.util.StringBundle", Locale.US);

  private StringBundle() {
  }

  public static String get(@NonNls String key, Object... params) {
    String value;
    try {
      value = ourBundle.getString(key);
    } catch (MissingResourceException e) {
      // A missing key does not throw; for example get("foo") returns "(foo)".
      return "(" + key + ")";
    }
    // Without parameters the raw text is returned, so its quotes and braces are not processed by
    // MessageFormat.
    if (params.length > 0) {
      return MessageFormat.format(value, params);
    }

    return value;
  }
}
