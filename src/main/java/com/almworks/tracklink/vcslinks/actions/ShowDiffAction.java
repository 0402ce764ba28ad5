/*
 * Offers a context action that compares the two newest revisions of a file under version control.
 * update enables the action and sets its text only when the data context holds a project and a
 * valid file that is not a directory. actionPerformed repeats those checks before reading the file
 * history through VCSUtil. The last two history entries go to showDiffDialog, which loads their
 * content and hands both to the IDE diff tool. A VcsException or IOException anywhere on that path
 * is logged as a warning instead of propagating.
 */
package com.almworks.tracklink.vcslinks.actions;

import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.vcslinks.CustomDiffContent;
import com.almworks.tracklink.vcslinks.VCSUtil;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diff.DiffManager;
import com.intellij.openapi.diff.DiffTool;
import com.intellij.openapi.diff.SimpleDiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.List;

/**
 * Menu action that opens the IDE diff viewer comparing the last two revisions in the selected
 * file's VCS history.
 */
public class ShowDiffAction extends AnAction {
  public void update(AnActionEvent e) {
    super.update(e);
    DataContext dc = e.getDataContext();
    VirtualFile vf = (VirtualFile) dc.getData(DataConstants.VIRTUAL_FILE);
    Project project = (Project) dc.getData(DataConstants.PROJECT);
    boolean fileIsRight = isFileAppropriate(vf);
    e.getPresentation().setEnabled(fileIsRight && project != null);
    String filename = vf == null ? "?" : vf.getName();
    // The label comes from the bundle key usages.show.diff filled with the file name; when the
    // action is disabled, the text is set to null instead.
    String actionText = fileIsRight && project != null ? StringBundle.get("usages.show.diff", filename) : null;
    e.getPresentation().setText(actionText);
  }

  /**
   * Shared by update and actionPerformed, so a null file, a directory or an invalidated file both
   * disables the action and stops it if it is invoked anyway.
   */
  private boolean isFileAppropriate(VirtualFile vf) {
    return vf != null && !vf.isDirectory() && vf.isValid();
  }

  public void actionPerformed(AnActionEvent event) {
    DataContext dc = event.getDataContext();
    Project project = (Project) dc.getData(DataConstants.PROJECT);
    VirtualFile file = (VirtualFile) dc.getData(DataConstants.VIRTUAL_FILE);
    if (project == null) {
      Log.debug("no project");
      return;
    }
    if (!isFileAppropriate(file)) {
      Log.debug("No appropriate file");
      return;
    }
    try {
      // The history is sorted oldest first: the last entry is the latest revision and the one
      // before it the previous, so the history must hold at least two entries.
      List<VcsFileRevision> fileRevisionList = VCSUtil.getRevisionsFromVcsHistory(file, project);
      if (fileRevisionList.size() <= 1) {
        Log.debug("fewer than two revisions");
        return;
      }
      VcsFileRevision latestVersion = fileRevisionList.get(fileRevisionList.size() - 1);
      VcsFileRevision previousVersion = fileRevisionList.get(fileRevisionList.size() - 2);
      showDiffDialog(latestVersion, previousVersion, project, file);
    } catch (VcsException e) {
      Log.warn("cannot show diff", e);
    } catch (IOException e) {
      Log.warn("cannot show diff", e);
    }
  }

  /**
   * Both revisions load their content before the request is built, and a load failure propagates
   * to actionPerformed. The latest revision fills the first slot and the previous one the second,
   * each titled with its own revision number.
   */
  private void showDiffDialog(VcsFileRevision latestVersion, VcsFileRevision previousVersion, Project project, VirtualFile file)
    throws VcsException, IOException
  {
    latestVersion.loadContent();
    previousVersion.loadContent();
    DiffManager diffManager = DiffManager.getInstance();
    DiffTool diffTool = diffManager.getIdeaDiffTool();
    SimpleDiffRequest dr = new SimpleDiffRequest(project, file.getPath());
    dr.setContents(new CustomDiffContent(file, latestVersion), new CustomDiffContent(file, previousVersion));
    dr.setContentTitles(latestVersion.getRevisionNumber().asString(), previousVersion.getRevisionNumber().asString());
    diffTool.show(dr);
  }
}
