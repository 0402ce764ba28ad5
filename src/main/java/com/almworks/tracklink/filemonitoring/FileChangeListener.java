/*
 * Receives file change notices and returns a selection of a file's remote artifact URLs.
 */
package com.almworks.tracklink.filemonitoring;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

public interface FileChangeListener {
  void fileChanged(VirtualFile vf);
  Collection<String> chooseNotAssociated(VirtualFile vf, Collection<String> remoteArtifactUrls);
}
