// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

public enum ArtifactInfoStatus {
  OK, NO_ARTIFACT, NO_CONNECTION, WAIT_CONNECTION_SETUP, WAIT_DOWNLOADING;

  public String getExternalName() {
    return name();
  }

  public boolean isOk() {
    return this == OK;
  }
}
