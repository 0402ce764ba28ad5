/*
 * Context-menu action for a selected issue row that carries a stack trace: it copies the trace to
 * the clipboard and then runs the IDE action registered as "Unscramble" with the same event. The
 * row is read from the data context under the "ArtifactInfoNodes" id.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.toolwindow.table.model.ArtifactInfoRow;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ide.CopyPasteManager;

import java.awt.datatransfer.StringSelection;

public class LoadStackTraceAction extends AnAction {
  /**
   * @param dataContext the current data context
   * @return the selected row if one is selected
   */
  private ArtifactInfoRow getSelectedRow(DataContext dataContext) {
    ArtifactInfoRow row = (ArtifactInfoRow) dataContext.getData("ArtifactInfoNodes");
    if (row != null)
      return row;

    return null;
  }

  public void update(AnActionEvent e) {
    super.update(e);

    boolean containsStackTrace = false;
    ArtifactInfoRow selected = getSelectedRow(e.getDataContext());
    if (selected != null && selected.hasStackTrace()) {
      containsStackTrace = true;
    }

    // Hidden as well as disabled when no row is selected or the row has no trace, so the item only
    // shows for rows that have one.
    e.getPresentation().setVisible(containsStackTrace);
    e.getPresentation().setEnabled(containsStackTrace);
  }

  public void actionPerformed(AnActionEvent e) {
    ArtifactInfoRow selected = getSelectedRow(e.getDataContext());

    if (selected != null && selected.hasStackTrace()) {
      // The trace reaches the other action only through the clipboard, since that action is handed
      // just the event, so the clipboard is set first.
      StringSelection stringSelection = new StringSelection(selected.getStackTrace());
      CopyPasteManager.getInstance().setContents(stringSelection);

      AnAction unscramble = ActionManager.getInstance().getAction("Unscramble");
      unscramble.actionPerformed(e);
    }
  }
}
