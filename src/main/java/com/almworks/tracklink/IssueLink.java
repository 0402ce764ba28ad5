package com.almworks.tracklink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An issue the user points at: the link under the caret or the issue selected in the dashboard.
 */
public interface IssueLink {
  @NotNull
  String getURL();

  /**
   * May be null; getURL never is, going by the annotations.
   */
  @Nullable
  String getIssueName();
}
