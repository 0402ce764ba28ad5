/*
 * Holds the four commit message options in public fields; BeforeCheckinDialog writes those fields
 * directly on every change, and other code reads them through the getters.
 */
package com.almworks.tracklink;

/**
 * How the commit message names the linked issues; saved with the project.
 */
public class CheckinOptions {
  public boolean myReplaceUserComment = false;
  public boolean myAllowMultiline = true;
  public boolean myIncludeSummary = true;
  public int myMaximumColumns = 80;

  public boolean isReplaceUserComment() {
    return myReplaceUserComment;
  }

  public boolean isAllowMultiline() {
    return myAllowMultiline;
  }

  public boolean isIncludeSummary() {
    return myIncludeSummary;
  }

  public int getMaximumColumns() {
    return myMaximumColumns;
  }

  /**
   * Copies every field from state, which must not be null.
   */
  public void loadState(CheckinOptions state) {
    myReplaceUserComment = state.myReplaceUserComment;
    myAllowMultiline = state.myAllowMultiline;
    myIncludeSummary = state.myIncludeSummary;
    myMaximumColumns = state.myMaximumColumns;
  }
}
