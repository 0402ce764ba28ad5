// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.EventSource;

import org.almworks.util.detach.Lifespan;

import java.util.Collection;

/** Answers subscriptions with ArtifactInfoEvents on events(), while the lifespan lasts. */
public interface ArtifactLoader {
  EventSource events();

  void subscribeArtifacts(Object presentationTemplate, Lifespan life, Collection<String> urls, ArtifactLoadOption option);
}
