package com.almworks.tracklink.settings.wizards;

import com.intellij.openapi.util.Pair;

import java.awt.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Helps the user write the link pattern for one kind of tracker.
 */
public interface PatternSettingsWizard {
  /** The button label; '&' marks the mnemonic. */
  String getName();

  /**
   * @return the search pattern and the URL replacement, or null when the user cancels
   */
  @Nullable
  Pair<String, String> requestUser(Component parent);
}
