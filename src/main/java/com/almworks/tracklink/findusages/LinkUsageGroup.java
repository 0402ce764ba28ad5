/*
 * Presents a usage group in the IDE's usage view: the subclass chooses a bundle key for the text,
 * and file status and navigation come from the file the group was built with. Equality and hashing
 * go only by class, so all groups of one subclass count as one, whichever file they carry;
 * ordering compares the texts.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageView;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * The group of the usages of one link kind. Groups of the same kind are equal; the file of the
 * usage that made the group is where it navigates.
 */
abstract class LinkUsageGroup implements UsageGroup {
  private final Project myProject;
  @Nullable
  private final VirtualFile myFile;
  private final String myTextKey;

  protected LinkUsageGroup(Project project, @Nullable VirtualFile file, String textKey) {
    myProject = project;
    myFile = file;
    myTextKey = textKey;
  }

  @Nullable
  public Icon getIcon(boolean isOpen) {
    return null;
  }

  public String getText(UsageView view) {
    return StringBundle.get(myTextKey);
  }

  @Nullable
  public FileStatus getFileStatus() {
    // A missing or invalid file gives no status, and the status manager is not asked.
    return myFile == null || !myFile.isValid() ? null : FileStatusManager.getInstance(myProject).getStatus(myFile);
  }

  public boolean isValid() {
    // A group without a file stays valid; a group with a file stays valid only as long as that
    // file does.
    return myFile == null || myFile.isValid();
  }

  public void update() {
  }

  public void navigate(boolean focus) {
    if (canNavigate())
      FileEditorManager.getInstance(myProject).openFile(myFile, focus);
  }

  public boolean canNavigate() {
    return myFile != null && myFile.isValid();
  }

  public boolean canNavigateToSource() {
    return canNavigate();
  }

  public int compareTo(UsageGroup o) {
    // Texts are fetched with a null view; this class's getText does not use the view.
    return getText(null).compareTo(o.getText(null));
  }

  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass();
  }

  public int hashCode() {
    return getClass().hashCode();
  }
}
