/*
 * Popup toolbar action that subscribes every URL in the popup's artifact list through the tracker
 * connector with the download-only load option. It is visible and enabled only when Utils reports
 * Deskzilla connected and the data context's NeedDownloadIssues flag is true. actionPerformed
 * pulls the connector, list and popup lifespan from the context.
 */
package com.almworks.tracklink.popup.actions;

import com.almworks.tracker.eapi.alpha.ArtifactLoadOption;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.popup.ArtifactInfoList;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

import org.almworks.util.detach.Lifespan;

public class DownloadIssueAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Boolean needDownload = (Boolean) dataContext.getData("NeedDownloadIssues");
    // A null flag is treated as false.
    boolean isActive = Utils.isDeskzillaConnected(dataContext) && needDownload != null && needDownload;
    e.getPresentation().setEnabled(isActive);
    e.getPresentation().setVisible(isActive);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    TrackerConnector connector = Utils.getConnector(dataContext);
    ArtifactInfoList model = (ArtifactInfoList) dataContext.getData("ArtifactInfoList");
    Lifespan lifespan = (Lifespan) dataContext.getData("PopupLifespan");

    // Any missing piece makes the click a no-op.
    if (connector != null && model != null && lifespan != null) {
      connector.getArtifactLoader().subscribeArtifacts(lifespan, lifespan, model.getURLs(), ArtifactLoadOption.MAYBE_DOWNLOAD);
    }
  }
}
