/*
 * Usage target at the head of an issue-link usage view, identified only by a display name. It has
 * no files, cannot navigate, always reports itself valid and unchanged, and shows its name with
 * the bug icon. Running find usages from it calls FindUtils.findUsages with the stored name as the
 * only URL.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.PluginIcons;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.usages.UsageTarget;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class URLUsageTarget implements UsageTarget {
  private final Project myProject;
  private final String myName;

  /**
   * The project is kept only for starting a new search from this target.
   */
  public URLUsageTarget(Project project, String name) {
    myProject = project;
    myName = name;
  }

  @Nullable
  public String getName() {
    return myName;
  }

  public void findUsages() {
    FindUtils.findUsages(myProject, myName);
  }

  public boolean isValid() {
    return true;
  }

  public void findUsagesInEditor(FileEditor editor) {
    // nothing
  }

  public void navigate(boolean requestFocus) {
    // disable
  }

  public boolean canNavigate() {
    return false;
  }

  public boolean canNavigateToSource() {
    return false;
  }

  public boolean isReadOnly() {
    return false;
  }

  /**
   * No files are tied to this target, so file-based actions get nothing from it.
   */
  @Nullable
  public VirtualFile[] getFiles() {
    return null;
  }

  public void update() {
  }

  public FileStatus getFileStatus() {
    return FileStatus.NOT_CHANGED;
  }

  /**
   * A new presentation object is returned on each call; its text is the stored name and it has no
   * location string.
   */
  public ItemPresentation getPresentation() {
    return new ItemPresentation() {
      public String getPresentableText() {
        return myName;
      }

      @Nullable
      public String getLocationString() {
        return null;
      }

      @Nullable
      public Icon getIcon(boolean open) {
        return PluginIcons.BUG;
      }

      @Nullable
      public TextAttributesKey getTextAttributesKey() {
        return null;
      }
    };
  }
}
