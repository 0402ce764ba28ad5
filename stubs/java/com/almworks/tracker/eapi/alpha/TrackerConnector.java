// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import java.io.File;

public interface TrackerConnector {
  void setProperty(ConnectorProperty property, String value);

  void start();

  void stop();

  void configureLogging(File directory);

  TrackerStarter getTrackerStarter();

  ArtifactLoader getArtifactLoader();

  ArtifactOpener getArtifactOpener();

  ArtifactCollectionMonitor getArtifactCollectionMonitor();

  ArtifactCollectionConfigurationManager getArtifactCollectionConfigurationManager();

  FindArtifactManager getFindArtifactManager();
}
