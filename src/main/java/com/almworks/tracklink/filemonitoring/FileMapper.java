/*
 * Extends FileChangeListener with bookkeeping between files and artifact URLs: which URLs are
 * active, which files are associated with which URLs, and which files changed for a URL. Callers
 * can subscribe to activity and association changes for a Lifespan, and can drop files or URLs
 * from the mapping.
 */
package com.almworks.tracklink.filemonitoring;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.almworks.util.detach.Lifespan;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileMapper extends FileChangeListener {
  boolean isURLActive(String url);

  void activateURLs(Collection<String> urls);

  void deactivateURLs(Collection<String> urls);

  Collection<String> getActiveUrls();

  void forgetFiles(@NotNull VirtualFile[] files);

  @Nullable
  Collection<String> getURLs(@NotNull VirtualFile vf);

  Collection<VirtualFile> getModifiedFiles(String url);

  boolean hasNoAssociations();

  boolean hasNoData();

  void addActivityChangeListener(Runnable listener, Lifespan lifespan);


  void forgetURLs(Collection<String> toForget);

  void associate(VirtualFile vf, Collection<String> associatedArtifacts);

  void deassociate(VirtualFile vf, Collection<String> remoteArtifactUrls);

  void addAssociationsChangeListener(Lifespan l, Listener listener);

  Collection<String> chooseAssociated(VirtualFile vf, Collection<String> artifactURLs);

  public static interface Listener {
    void onAssociationsChanged(Collection<VirtualFile> files);
  }
}
