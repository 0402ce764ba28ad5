/*
 * Menu item that launches the tracker application tied to the dashboard's issue model; it is shown
 * and enabled only when that application is one of the two known products, is installed, a
 * connector exists, and no connection is up yet.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.settings.TrackerInstallHelper;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;

public class StartDeskzillaAction extends AnAction {
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Dashboard dashboard = Utils.getDashboard(e.getDataContext());
    boolean active = false;
    String name = null;
    if (dashboard != null) {
      IssueLinkModel model = dashboard.getIssueModel();
      final TrackerApplication application = model.getApplication();
      name = StringBundle.get("app.start", model.getApplicationDisplayNameNotNull());
      String productId = null;
      // The product id chosen here is what the install check looks up; any other application value
      // leaves it null, so the item stays hidden.
      if (application == TrackerApplication.DESKZILLA) {
        productId = "deskzilla";
      } else if (application == TrackerApplication.JIRA_CLIENT) {
        productId = "jiraclient";
      }
      if (productId != null) {
        active = TrackerInstallHelper.isInstalled(productId);
        if (active) {
          TrackerConnector connector = dashboard.getConnector();
          active = connector != null && !Utils.isDeskzillaConnected(e.getDataContext());
        }
      }
    }
    presentation.setEnabled(active);
    presentation.setVisible(active);
    // The label names the model's application through the "app.start" text filled with its display
    // name; without a dashboard it falls back to the generic "app.start.any" text.
    presentation.setText(name != null ? name : StringBundle.get("app.start.any"));
  }

  public void actionPerformed(AnActionEvent e) {
    Utils.startDeskzilla(e);
  }
}
