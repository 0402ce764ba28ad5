// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

public class ArtifactInfoEvent {
  private final ArtifactInfo myInfo;

  public ArtifactInfoEvent(ArtifactInfo info) {
    myInfo = info;
  }

  public ArtifactInfo getArtifactInfo() {
    return myInfo;
  }
}
