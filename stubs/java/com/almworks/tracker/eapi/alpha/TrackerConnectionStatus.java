// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

public class TrackerConnectionStatus {
  private final ConnectionState myState;
  private final String myTrackerName;
  private final String myWorkspace;

  public TrackerConnectionStatus(ConnectionState state, String trackerName, String workspace) {
    myState = state;
    myTrackerName = trackerName;
    myWorkspace = workspace;
  }

  public ConnectionState getConnectionState() {
    return myState;
  }

  public boolean isConnected() {
    return myState == ConnectionState.CONNECTED;
  }

  public String getTrackerName() {
    return myTrackerName;
  }

  public String getWorkspaceDirectory() {
    return myWorkspace;
  }

  public boolean equals(Object o) {
    if (!(o instanceof TrackerConnectionStatus))
      return false;
    TrackerConnectionStatus s = (TrackerConnectionStatus) o;
    return myState == s.myState && String.valueOf(myTrackerName).equals(String.valueOf(s.myTrackerName))
      && String.valueOf(myWorkspace).equals(String.valueOf(s.myWorkspace));
  }

  public int hashCode() {
    return myState.hashCode();
  }
}
