package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.util.Pair;

import java.awt.Component;

/** Links such as "sunbug#6543210" to the public Java bug database, which has a fixed address. */
public class SunSettingsWizard implements PatternSettingsWizard {
  public String getName() {
    return StringBundle.get("wizard.sun.name");
  }

  /**
   * No dialog is shown, so this wizard never returns null and the user cannot cancel it.
   */
  public Pair<String, String> requestUser(Component parent) {
    return Pair.create("sunbug#(\\d+)", "http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=$1");
  }
}
