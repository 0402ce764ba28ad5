/*
 * Menu action that asks the tracker connector to start adding an issue collection; it is enabled
 * only while the tracker is connected, and does nothing when no connector is found in the data
 * context.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;

public class AddIssueCollectionAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    Presentation p = e.getPresentation();
    p.setEnabled(Utils.isDeskzillaConnected(e.getDataContext()));
    Utils.checkVisibility(e);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    TrackerConnector connector = Utils.getConnector(e.getDataContext());
    if (connector != null) {
      connector.getArtifactCollectionConfigurationManager().requestAddCollectionAction();
    }
  }
}
