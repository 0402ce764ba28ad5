// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import org.almworks.util.detach.Lifespan;

public interface FindArtifactManager {
  void registerFindArtifactAcceptor(Lifespan life, FindArtifactAcceptor acceptor);
}
