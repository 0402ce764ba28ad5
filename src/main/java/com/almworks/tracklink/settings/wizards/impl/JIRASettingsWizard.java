package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.util.Pair;

import java.net.MalformedURLException;

/** Links issue keys such as "ABC-12" to their browse pages in JIRA. */
public class JIRASettingsWizard extends TrackerURLWizard {
  public JIRASettingsWizard() {
    super("jira");
  }

  protected Pair<String, String> createPatterns(String url) throws MalformedURLException {
    // Word boundaries stop keys inside longer words from matching, and the key needs at least two
    // capitals.
    return Pair.create("\\b([A-Z]{2,}-\\d+)\\b", Utils.normalizeJIRAURL(url) + "browse/$1");
  }
}
