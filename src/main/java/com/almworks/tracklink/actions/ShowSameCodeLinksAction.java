/*
 * Action that searches the project for other occurrences of the URL of the issue link in the
 * current context.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.findusages.FindUtils;
import com.almworks.tracklink.toolwindow.actions.DataKey;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

public class ShowSameCodeLinksAction extends AnAction {

  public void update(AnActionEvent e) {
    final IssueLink link = Utils.getIssueLinks(e.getDataContext());
    final Project project = DataKey.PROJECT.getData(e.getDataContext());
    e.getPresentation().setVisible(link != null && project != null);
  }

  public void actionPerformed(AnActionEvent e) {
    final Project project = DataKey.PROJECT.getData(e.getDataContext());
    IssueLink issues = Utils.getIssueLinks(e.getDataContext());
    if(issues == null || project == null)
      return;
    String url = issues.getURL();
    // The search takes an array, so the single URL becomes a one-element array.
    String[] initialURLs = new String[] {url};
    FindUtils.findUsages(project, initialURLs);
  }
}
