/*
 * Shared wizard for trackers that live at an address the user types. getName and the dialog texts
 * come from string-bundle keys built around the key each subclass passes in. requestUser keeps
 * prompting until the subclass's createPatterns accepts the typed URL or the user cancels.
 */
package com.almworks.tracklink.settings.wizards.impl;

import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;

import java.awt.Component;
import java.net.MalformedURLException;

import org.jetbrains.annotations.Nullable;

/**
 * Asks for the tracker's URL until it is a good one, then builds the link pattern on it.
 */
abstract class TrackerURLWizard implements PatternSettingsWizard {
  /**
   * Middle part of every bundle key; for example "bugzilla" gives "wizard.bugzilla.name",
   * "wizard.bugzilla.title" and "wizard.bugzilla.prompt".
   */
  private final String myKey;

  protected TrackerURLWizard(String key) {
    myKey = key;
  }

  public String getName() {
    return StringBundle.get("wizard." + myKey + ".name");
  }

  @Nullable
  public Pair<String, String> requestUser(Component parent) {
    String title = StringBundle.get("wizard." + myKey + ".title");
    String url = "";
    while (true) {
      // The previous text is passed back as the initial value, so after a rejected URL the user
      // edits what they typed instead of starting again.
      url = Messages.showInputDialog(parent, StringBundle.get("wizard." + myKey + ".prompt"), title, Messages.getQuestionIcon(), url, null);
      if (url == null)
        return null;
      try {
        // Only a null from the dialog, meaning cancel, or a URL that createPatterns accepts ends
        // the loop; a MalformedURLException shows the error and prompts again.
        return createPatterns(url);
      } catch (MalformedURLException e) {
        Messages.showErrorDialog(parent, StringBundle.get("wizard.badurl", url), title);
      }
    }
  }

  protected abstract Pair<String, String> createPatterns(String url) throws MalformedURLException;
}
