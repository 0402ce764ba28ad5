/*
 * Removes the collection selected on the dashboard after a yes/no confirmation that names it;
 * removal goes through the dashboard's issue monitor. The action is enabled only while a dashboard
 * exists and it reports a selection under "DashboardSelection".
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.Messages;

import java.util.ArrayList;
import java.util.Collection;

public class RemoveIssueCollectionAction extends AnAction {
  public void update(AnActionEvent e) {
    // The finally block runs the visibility check on the early return as well as on the normal
    // path.
    try {
      Dashboard dashboard = Utils.getDashboard(e.getDataContext());
      if (dashboard == null) {
        e.getPresentation().setEnabled(false);
        return;
      }

      CollectionData selectedCollection = (CollectionData) dashboard.getData("DashboardSelection");
      e.getPresentation().setEnabled(selectedCollection != null);
    } finally {
      Utils.checkVisibility(e);
    }
  }

  public void actionPerformed(AnActionEvent e) {
    Dashboard dashboard = Utils.getDashboard(e.getDataContext());
    if (dashboard == null) {
      e.getPresentation().setEnabled(false);
      return;
    }
    CollectionData selectedCollection = (CollectionData) dashboard.getData("DashboardSelection");
    if (selectedCollection == null)
      return;

    String name = selectedCollection.getProperty(CollectionData.COLLECTION_NAME);
    String message = StringBundle.get("RemoveIssueCollection.Confirmation", name);
    String title = StringBundle.get("RemoveIssueCollection.Confirmation.Title");
    // The dialog is parented to the dashboard component; 0 is the Yes answer, so No or a closed
    // dialog leaves the collection in place.
    int answer = Messages.showYesNoDialog(dashboard.getComponent(), message, title, Messages.getQuestionIcon());
    if (answer == 0) {
      // forgetCollections takes a collection, so the single selection is wrapped in a one-element
      // list.
      Collection<CollectionData> data = new ArrayList<CollectionData>(1);
      data.add(selectedCollection);
      dashboard.getIssueMonitor().forgetCollections(data);
    }
  }
}
