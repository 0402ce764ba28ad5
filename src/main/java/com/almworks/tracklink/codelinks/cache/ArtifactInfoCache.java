/*
 * Contract for a shared store of artifact info keyed by URL. Tracker connectors are registered per
 * project for a lifespan. Snapshots are read by URL, listeners and list models follow changes
 * until their lifespan ends, and cached entries can be dropped by URL.
 */
package com.almworks.tracklink.codelinks.cache;

import com.almworks.dup.util.EventListener;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoEvent;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.popup.ArtifactInfoList;
import com.intellij.openapi.project.Project;

import java.util.Collection;

import org.almworks.util.detach.Lifespan;
import org.jetbrains.annotations.NotNull;

public interface ArtifactInfoCache {
  void registerConnector(Lifespan life, Project project, TrackerConnector connector);

  /**
   * Annotated non-null, so callers get an entry even for a URL whose info has not arrived yet.
   */
  @NotNull
  ArtifactInfo getArtifactInfoSnapshot(@NotNull String url);

  void removeArtifacts(Collection<String> urls);

  void listenArtifactInfo(Lifespan life, EventListener<ArtifactInfoEvent> listener);

  ArtifactInfoList getListModel(Object presentationTemplate, Project project, Lifespan life, String url);

  ArtifactInfoList getListModel(Object presentationTemplate, Project project, Lifespan life, Collection<String> urls);

  TrackerConnector getConnector(Project project);
}
