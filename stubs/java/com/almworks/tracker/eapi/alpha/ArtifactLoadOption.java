// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

public enum ArtifactLoadOption {
  /** Answer from what the tracker has locally. */
  NONE,
  /** Download the issue when its connection is set up. */
  MAYBE_DOWNLOAD,
  /** Set up the connection when needed, then download it. */
  MAYBE_CREATE_CONNECTION_AND_DOWNLOAD
}
