/*
 * An immutable record that pairs a committed VCS change list with the content root and the VCS it
 * belongs to, exposing each through a getter. toString prints the root and the change list.
 */
package com.almworks.tracklink.vcslinks;

import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vfs.VirtualFile;

public class ChangeSet {
  private final VirtualFile myContentRoot;
  private final CommittedChangeList myVcsChangeSet;
  private final AbstractVcs myVcs;

  public ChangeSet(VirtualFile contentRoot, AbstractVcs vcs, CommittedChangeList vcsChangeSet) {
    myContentRoot = contentRoot;
    myVcs = vcs;
    myVcsChangeSet = vcsChangeSet;
  }

  public VirtualFile getContentRoot() {
    return myContentRoot;
  }

  public AbstractVcs getVcs() {
    return myVcs;
  }

  public CommittedChangeList getVcsChangeSet() {
    return myVcsChangeSet;
  }

  @Override
  public String toString() {
    return "ChangeSet(contentRoot:" + myContentRoot + ";vcsChangeSet:" + myVcsChangeSet + ")";
  }
}
