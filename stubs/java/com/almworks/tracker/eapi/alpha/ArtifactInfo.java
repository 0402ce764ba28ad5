// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import java.util.Collection;

public interface ArtifactInfo {
  String getUrl();

  ArtifactInfoStatus getStatus();

  long getTimestamp();

  <T> T getPresentation(ArtifactPresentationKey<T> key);

  Collection<ArtifactPresentationKey> getApplicableKeys();
}
