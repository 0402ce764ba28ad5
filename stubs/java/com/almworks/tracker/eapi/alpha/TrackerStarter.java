// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.ValueModel;

import java.io.File;
import java.io.IOException;

public interface TrackerStarter {
  /** Never null, also before the connector starts. */
  ValueModel<TrackerConnectionStatus> getConnectionStatus();

  /** Connect to a running tracker of the application (any when null), preferring the given workspace. */
  void useTrackerDiscovery(TrackerApplication application, File preferredWorkspace);

  void useTrackerWorkspace(File workspace);

  void startTracker(TrackerApplication application) throws IOException;

  void startTracker(TrackerApplication application, File workspace) throws IOException;
}
