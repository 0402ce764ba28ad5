/*
 * Orders file revisions by delegating to VcsHistoryUtil.compare, so it can be passed to sort
 * methods or used by sorted collections.
 */
package com.almworks.tracklink.vcslinks;

import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryUtil;

import java.util.Comparator;

public class RevisionComparator implements Comparator<VcsFileRevision> {
  public int compare(VcsFileRevision o1, VcsFileRevision o2) {
    return VcsHistoryUtil.compare(o1, o2);
  }
}
