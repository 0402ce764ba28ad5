/*
 * Reports a product as installed when the per-user Java preferences node holds a key named by its
 * id; DESKZILLA and JIRA_CLIENT are the ids defined here.
 */
package com.almworks.tracklink.settings;

import com.almworks.util.Log;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class TrackerInstallHelper {

  private static final String PREFERENCES_NODE = "com/almworks/applications";

  public static final String DESKZILLA = "deskzilla";
  public static final String JIRA_CLIENT = "jiraclient";


  public static boolean isInstalled(String productId) {
    try {
      Preferences root = Preferences.userRoot();
      // Checking existence first avoids node(), which creates a missing node.
      if (!root.nodeExists(PREFERENCES_NODE))
        return false;
      Preferences tracklinkInfo = root.node(PREFERENCES_NODE);
      String location = tracklinkInfo.get(productId, null);
      return location != null;
    } catch (BackingStoreException e) {
      Log.debug(String.valueOf(e));
    }
    return false;
  }
}
