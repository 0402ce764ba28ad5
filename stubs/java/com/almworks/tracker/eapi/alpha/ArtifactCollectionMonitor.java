// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.EventSource;

import org.almworks.util.detach.Lifespan;

/** Answers watched collections with CollectionUpdateEvents on events(), while the lifespan lasts. */
public interface ArtifactCollectionMonitor {
  EventSource events();

  void watchCollection(Object presentationTemplate, Lifespan life, String collectionId);
}
