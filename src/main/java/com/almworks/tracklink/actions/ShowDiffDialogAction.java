/*
 * Action that shows a VCS diff for a file marked as modified, using the modification date and
 * difference type that VCSUtil keeps in the file's user data. update shows the action only for
 * such files. actionPerformed first filters the input event through checkUsageEvent, then fetches
 * the pair of revisions around that date and opens the diff dialog when both are found.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.vcslinks.VCSUtil;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Date;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class ShowDiffDialogAction extends AnAction {

  public void update(AnActionEvent e) {
    Project project = (Project)e.getDataContext().getData(DataConstants.PROJECT);

    VirtualFile file = (VirtualFile)e.getDataContext().getData(DataConstants.VIRTUAL_FILE);
    Date date = file != null ? file.getUserData(VCSUtil.VCS_MODIFICATION_DATE) : null;
    // Visible only when project, file and modification date are all present and the stored
    // difference type is MODIFIED; the enabled state follows visibility.
    if(file != null && project != null && date != null)
      e.getPresentation().setVisible(file.getUserData(VCSUtil.VCS_DIFFERENCE_TYPE) == DifferenceType.MODIFIED);
    else
      e.getPresentation().setVisible(false);

    e.getPresentation().setEnabled(e.getPresentation().isVisible());
  }

  public void actionPerformed(AnActionEvent e) {
    // Keyboard and other non-mouse invocations are ignored.
    if (!checkUsageEvent(e.getInputEvent()))
      return;

    Project project = (Project) e.getDataContext().getData(DataConstants.PROJECT);

    VirtualFile file = (VirtualFile) e.getDataContext().getData(DataConstants.VIRTUAL_FILE);
    if (file != null && project != null) {
      Date date = file.getUserData(VCSUtil.VCS_MODIFICATION_DATE);
      try {
        // Revisions are matched around the modification date within a window of one minute.
        Pair<VcsFileRevision, VcsFileRevision> revisions = VCSUtil.getAppropriateRevisionPair(project, file, date, VCSUtil.MIN_DIFF);
        // If either revision is missing, no diff is shown and nothing is reported.
        if(revisions != null && revisions.getFirst() != null && revisions.getSecond() != null) {
          VCSUtil.showDiffDialog(revisions.getFirst(), revisions.getSecond(), project, file);
        }
      } catch (VcsException ex) {
        // Failures are logged as warnings with the file as the message and are not shown to the
        // user.
        Log.warn("" + file, ex);
      } catch (IOException ex) {
        Log.warn("" +file, ex);
      }
    }
  }

  /**
   * Filters the triggering event: non-mouse events are rejected, clicks other than a double click
   * are accepted, and a double click is accepted only on a usage tree node that cannot navigate to
   * source.
   */
  private boolean checkUsageEvent(InputEvent e) {
    if (!(e instanceof MouseEvent))
      return false;
    MouseEvent event = (MouseEvent) e;
    if (event.getClickCount() != 2)
      return true;
    Point point = event.getPoint();
    Component eventComponent = event.getComponent();
    // The event may come from a container, so the innermost component under the click is the one
    // tested for being a tree.
    Component component = SwingUtilities.getDeepestComponentAt(eventComponent, point.x, point.y);

    if (!(component instanceof JTree))
      return false;

    final JTree tree = (JTree) component;
    // getPathForLocation expects tree coordinates, so the point is converted from the event
    // component's space first.
    point = SwingUtilities.convertPoint(eventComponent, point, component);
    TreePath clicked = tree.getPathForLocation(point.x, point.y);
    if (clicked == null)
      return false;

    Object lastPathComponent = clicked.getLastPathComponent();
    if (lastPathComponent == null) {
      assert false : clicked;
      return false;
    }

    String name = lastPathComponent.getClass().getName();
    if (!name.endsWith(".UsageNode")) // usage nodes are recognized by class name
      return false;
    if (!(lastPathComponent instanceof Navigatable))
      return false;
    boolean canNavigate = ((Navigatable) lastPathComponent).canNavigateToSource();
    // A navigable usage node gives false, so double-clicking it does not open the diff.
    return !canNavigate;
  }
}
