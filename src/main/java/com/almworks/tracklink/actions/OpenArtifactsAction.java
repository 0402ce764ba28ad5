/*
 * Menu action that opens the issue link found in the current context in the connected tracker,
 * starting the tracker first when it is not connected. update shows the action only when a link, a
 * connector and the plugin are all present and a tracker name can be found, and uses that name as
 * the label. actionPerformed checks the connection and, if needed, asks the user and starts the
 * tracker. It then passes the link's URL to the connector's artifact opener.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracker.eapi.alpha.ConnectionState;
import com.almworks.tracker.eapi.alpha.TrackerConnectionStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.dialogs.StartDeskzillaConfirmationDialog;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

public class OpenArtifactsAction extends AnAction {

  public void update(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    e.getPlace();
    IssueLink mouseObject = Utils.getIssueLinks(dataContext);
    TrackerConnector connector = Utils.getConnector(dataContext);
    TrackLinkPlugin plugin = Utils.getTrackLinkPlugin(dataContext);
    boolean enabled = false;
    String issueTrackerName = null;
    // When connected, the live tracker name is used; otherwise the application name configured in
    // the model decides, so a model with no name hides the action.
    if (mouseObject != null && connector != null && plugin != null) {
      TrackerConnectionStatus connectionStatus = connector.getTrackerStarter().getConnectionStatus().getValue();
      if (connectionStatus != null && connectionStatus.getConnectionState() == ConnectionState.CONNECTED) {
        issueTrackerName = connectionStatus.getTrackerName();
        enabled = true;
      } else {
        final IssueLinkModel issueSettings = plugin.getIssueModel();
        issueTrackerName = issueSettings.getApplicationDisplayName();
        enabled = issueTrackerName != null;
      }
    }
    e.getPresentation().setEnabled(enabled);
    e.getPresentation().setVisible(enabled);

    if (issueTrackerName != null) {
      // Example: a tracker name X becomes the bundle text for action.openIssues.inTracker
      // formatted with X.
      issueTrackerName = StringBundle.get("action.openIssues.inTracker", issueTrackerName);
      e.getPresentation().setText(issueTrackerName);
    }

    // Runs after the presentation has been set, so any change it makes takes precedence over the
    // values above.
    Utils.checkVisibility(e);
  }

  private boolean isInEditor(DataContext dataContext) {
    return DataKeys.EDITOR.getData(dataContext) != null;
  }

  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    final TrackerConnector connector = Utils.getConnector(dataContext);
    if (connector == null)
      return;
    final TrackLinkPlugin plugin = Utils.getTrackLinkPlugin(dataContext);
    Project project = DataKeys.PROJECT.getData(dataContext);
    Component component = DataKeys.CONTEXT_COMPONENT.getData(dataContext);
    // All three are required; if any one is missing, the action ends quietly without opening
    // anything.
    if (plugin == null || project == null || component == null)
      return;

    IssueLink association = Utils.getIssueLinks(dataContext);
    if (association != null) {
      // A tracker that is not running and is not started cannot open the issue.
      if (!Utils.isDeskzillaConnected(dataContext) && !maybeStartTracker(plugin, project, e))
        return;

      // The opener takes a collection, so the single URL is wrapped in a one-element list.
      Collection<String> coll = new ArrayList<String>(1);
      coll.add(association.getURL());
      connector.getArtifactOpener().openArtifacts(coll);
    }
  }

  /**
   * Returns true only when the tracker start succeeds; when auto-start is allowed, the
   * confirmation is skipped and the start is tried at once.
   */
  private boolean maybeStartTracker(TrackLinkPlugin plugin, Project project, AnActionEvent e) {
    final IssueLinkModel model = plugin.getIssueModel();
    if (!model.isAutoStartingAllowed()) {
      StartDeskzillaConfirmationDialog confirmationDialog = new StartDeskzillaConfirmationDialog(model, project);
      confirmationDialog.show();
      // Any exit code other than OK means the user declined, so the tracker is not started.
      if (DialogWrapper.OK_EXIT_CODE != confirmationDialog.getExitCode()) {
        return false;
      }
    }

    // This result decides whether actionPerformed goes on to open the issue.
    return Utils.startDeskzilla(e);
  }
}
