// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import org.almworks.util.detach.Lifespan;

public interface ArtifactCollectionConfigurationManager {
  void registerAddCollectionAcceptor(Lifespan life, AddCollectionAcceptor acceptor);

  void requestAddDefaultCollections();

  /** The tracker asks its user which collection to add, then hands it to the acceptors. */
  void requestAddCollectionAction();
}
