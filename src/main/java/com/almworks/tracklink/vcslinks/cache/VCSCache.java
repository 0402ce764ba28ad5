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
   * A null refresh leaves it to the refresh period whether the history is read again first.
   */
  Collection<VirtualFileRevision> getFiles(String url, @Nullable Boolean refresh);

  Set<String> getAllCachedURLs();

  void updateNextTime();

  boolean isEmpty();

  boolean isUpdateNeeded();

  long getLastUpdateTime();
}
