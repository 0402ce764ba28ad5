/*
 * Builds a pattern that matches text such as bug#123 and an address made by appending
 * show_bug.cgi?id=$1 to whatever normalizeBugzillaURL returns for the typed URL; the base class
 * handles the prompting.
 */
package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Pair;

import java.net.MalformedURLException;

/** Links such as "bug#123" to show_bug.cgi of a Bugzilla. */
public class BugzillaSettingsWizard extends TrackerURLWizard {
  public BugzillaSettingsWizard() {
    super("bugzilla");
  }

  protected Pair<String, String> createPatterns(String url) throws MalformedURLException {
    return Pair.create("bug#(\\d+)", Utils.normalizeBugzillaURL(url) + "show_bug.cgi?id=$1");
  }
}
