/*
 * Action that opens the URL of the issue link in the current context in the system browser, and is
 * shown and enabled only when such a link exists.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.Messages;

public class OpenArtifactsInBrowserAction extends AnAction {

  public void update(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();

    IssueLink association = Utils.getIssueLinks(dataContext);

    boolean visible = association != null;

    e.getPresentation().setEnabled(visible);
    e.getPresentation().setVisible(visible);
    
    Utils.checkVisibility(e);
  }

  public void actionPerformed(AnActionEvent e) {

    DataContext dataContext = e.getDataContext();
    IssueLink association = Utils.getIssueLinks(dataContext);
    if (association != null) {
      final String url = association.getURL();
      // Relative or malformed URLs are not launched; the error dialog shows the URL itself as the
      // message, with the browser.url.wrong text as the title.
      if (BrowserUtil.isAbsoluteURL(url)) {
        BrowserUtil.launchBrowser(url);
      } else {
        Messages.showErrorDialog(url, StringBundle.get("browser.url.wrong"));
      }
    }

  }

}
