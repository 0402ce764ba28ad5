package com.almworks.tracklink.toolwindow;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.CollectionData;

import java.util.Collection;
import java.util.Set;

/**
 * Read and prune access to the artifacts shown in the dashboard table.
 */
public interface IssueMonitor {

  /**
   * Query all ArtifactInfo instances that we're currently monitoring
   * @return Set of ArtifactInfo instances
   */
  Set<ArtifactInfo> getAllMonitoringArtifactInfos();

  /**
   * Removes the given collections from the monitored set.
   */
  void forgetCollections(Collection<CollectionData> collections);

  /**
   * Returns true when no collections are being monitored.
   */
  boolean isEmpty();
}
