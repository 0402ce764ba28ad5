/*
 * Opens the plugin's configuration dialog over the event's context component; update and
 * actionPerformed each look up the plugin and that component again, and the action stays disabled
 * or does nothing unless both are present.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;

import java.awt.Component;

public class ShowSettingsDialogAction extends AnAction {
  public void update(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    TrackLinkPlugin plugin = Utils.getTrackLinkPlugin(dataContext);
    Component component = DataKeys.CONTEXT_COMPONENT.getData(dataContext);
    e.getPresentation().setEnabled(plugin != null && component != null);
  }

  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    TrackLinkPlugin plugin = Utils.getTrackLinkPlugin(dataContext);
    Component component = DataKeys.CONTEXT_COMPONENT.getData(dataContext);
    // Checked again here because the context may differ from the one seen in update.
    if (plugin != null && component != null)
      plugin.showConfigurationDialog(component);
  }
}
