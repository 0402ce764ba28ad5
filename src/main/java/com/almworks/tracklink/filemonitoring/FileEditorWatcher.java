/*
 * Lets FileChangeListener instances be registered and removed for change notices.
 */
package com.almworks.tracklink.filemonitoring;

import org.jetbrains.annotations.NotNull;

public interface FileEditorWatcher {
  void addListener(@NotNull FileChangeListener listener);
  void removeListener(@NotNull FileChangeListener listener);
}
