package com.almworks.tracklink.vcslinks.cache;

import com.almworks.tracklink.vcslinks.cache.impl.VirtualFileRevision;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Cache of VCS file revisions keyed by reference strings.
 */
public interface VCSCache {
  /**
   * A null isCommit places no constraint on which revisions are returned.
   */
  Collection<VirtualFileRevision> getFiles(String ref, @Nullable Boolean isCommit);

  Set<String> getAllCachedURLs();

  void updateNextTime();

  boolean isEmpty();

  boolean isUpdateNeeded();

  long getLastUpdateTime();
}
