/*
 * Supplies the project, tracker connector and two caches the issue table controller reads; both
 * caches are declared non-null, while the connector has no such annotation and is checked for
 * null.
 */
package com.almworks.tracklink.toolwindow.table;

import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.collections.CollectionsCache;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface PluginBaseComponents {
  
  Project getProject();

  TrackerConnector getConnector();

  @NotNull
  ArtifactInfoCache getArtifactInfoCache();

  @NotNull
  CollectionsCache getCollectionsCache();
}
