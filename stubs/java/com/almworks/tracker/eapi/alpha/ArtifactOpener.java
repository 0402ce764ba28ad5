// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import java.util.Collection;

public interface ArtifactOpener {
  void openArtifacts(Collection<String> urls);
}
