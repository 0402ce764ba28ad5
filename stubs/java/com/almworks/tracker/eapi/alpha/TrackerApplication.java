// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

/** A tracker desktop application; the id is its entry under com/almworks/applications in the user's preferences. */
public enum TrackerApplication {
  DESKZILLA("deskzilla"), JIRA_CLIENT("jiraclient");

  private final String myId;

  TrackerApplication(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }
}
