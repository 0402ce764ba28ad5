/*
 * Usage-view entry for one VCS revision of a file linked to an issue. It wraps a UsageInfo for the
 * file's PSI element and a cached VirtualFileRevision. The row shows the change type, coloured by
 * its DifferenceType, then the revision date, the author and the description. Selecting or
 * highlighting the entry opens a diff of the revision pair that VCSUtil picks for that date, and
 * navigation is off. Module and library lookups go through the project file index.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.vcslinks.VCSUtil;
import com.almworks.tracklink.vcslinks.cache.impl.VirtualFileRevision;
import com.almworks.util.Log;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.TextEditorLocation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.JdkOrderEntry;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.TextChunk;
import com.intellij.usages.Usage;
import com.intellij.usages.UsagePresentation;
import com.intellij.usages.rules.MergeableUsage;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageInFile;
import com.intellij.usages.rules.UsageInLibrary;
import com.intellij.usages.rules.UsageInModule;
import com.intellij.util.Icons;

import java.awt.Font;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VCSLinkUsage implements Usage, UsageInModule, UsageInLibrary, UsageInFile, PsiElementUsage, MergeableUsage {
  /**
   * Short date and short time style in the default locale, shared by every usage and used by both
   * text forms.
   */
  private static final DateFormat DATETIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  private static final TextChunk TEXT_SPACE = new TextChunk(null, " ");
  private static final TextChunk TEXT_BY = new TextChunk(null, " by ");

  /**
   * Text attributes for each difference type, filled lazily by getTextAttributes and shared by all
   * instances.
   */
  private static final Map<DifferenceType, TextAttributes> ourTextAttributesMap = new HashMap<DifferenceType, TextAttributes>(4);
  private final UsageInfo myUsageInfo;
  private final VirtualFileRevision myRevision;
  private final Project myProject;
  private final VCSLinkUsagePresentation myPresentation;

  /**
   * Private; instances come from create. The presentation is built once per usage and reads the
   * revision each time it renders.
   */
  private VCSLinkUsage(UsageInfo usageInfo, VirtualFileRevision revision, Project project) {
    myUsageInfo = usageInfo;
    myRevision = revision;
    myProject = project;
    myPresentation = new VCSLinkUsagePresentation();
  }

  @Nullable
  public static VCSLinkUsage create(UsageInfo usageInfo, VirtualFileRevision revision, Project project) {
    return new VCSLinkUsage(usageInfo, revision, project);
  }

  /**
   * FindUtils sorts usages by this date, and showRevisionPair uses it to choose the revisions to
   * compare.
   */
  public Date getDate() {
    return myRevision.getDate();
  }

  @Nullable
  private String getUser() {
    return myRevision.getUser();
  }

  private String getDescription() {
    return myRevision.getDescription();
  }

  public boolean isValid() {
    return true;
  }

  public boolean isReadOnly() {
    // Always read-only, whatever the state of the file itself.
    return true;
  }

  /**
   * Returns null unless the file is open in a selected text editor and the element is still valid. The
   * offset is the usage start plus the element's own start offset.
   */
  @Nullable
  public FileEditorLocation getLocation() {
    VirtualFile virtualFile = getFile();
    if (virtualFile == null) {
      return null;
    }
    // Only the editor currently selected for this file counts; no editor, or one that is not a
    // text editor, gives null.
    FileEditor editor = FileEditorManager.getInstance(myProject).getSelectedEditor(virtualFile);
    if (!(editor instanceof TextEditor)) {
      return null;
    }
    PsiElement element = getElement();
    if (element != null && element.isValid()) {
      return new TextEditorLocation(myUsageInfo.startOffset + (element.getTextRange().getStartOffset()), (TextEditor) editor);
    }
    return null;
  }

  /**
   * Selecting and highlighting both open the diff dialog rather than moving within the editor.
   */
  public void selectInEditor() {
    showRevisionPair();
  }

  public void highlightInEditor() {
    showRevisionPair();
  }

  public UsagePresentation getPresentation() {
    return myPresentation;
  }


  /**
   * Asks VCSUtil for the revisions around this revision's date, passing VCSUtil.MIN_DIFF, and
   * opens a diff of the two. A null pair shows nothing. VCS and IO errors are logged as warnings
   * and not rethrown, so a failed diff leaves the usage view unchanged.
   */
  private void showRevisionPair() {
    try {
      Pair<VcsFileRevision, VcsFileRevision> revisionPair = VCSUtil.getAppropriateRevisionPair(myProject, myRevision.getVirtualFile(), getDate(), VCSUtil.MIN_DIFF);
      if (revisionPair == null) {
        return;
      }
      VCSUtil.showDiffDialog(revisionPair.getFirst(), revisionPair.getSecond(), myProject, myRevision.getVirtualFile());
    }
    catch (VcsException e) {
      Log.warn(null, e);
    }
    catch (IOException e) {
      Log.warn(null, e);
    }
  }

  /**
   * canNavigate and canNavigateToSource both report false to match this no-op.
   */
  public void navigate(boolean requestFocus) {
    //do nothing
  }

  public boolean canNavigate() {
    return false;
  }

  public boolean canNavigateToSource() {
    return false;
  }

  /**
   * Null when the element is missing or invalid or has no file; otherwise the module that the
   * project file index assigns to the file.
   */
  @Nullable
  public Module getModule() {
    if (!isValid()) {
      return null;
    }

    PsiElement element = getElement();
    if (element != null && element.isValid()) {
      VirtualFile virtualFile = getFile();
      if (virtualFile == null) {
        return null;
      }
      ProjectRootManager projectRootManager = ProjectRootManager.getInstance(element.getProject());
      ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
      return fileIndex.getModuleForFile(virtualFile);
    }

    return null;
  }

  @Nullable
  public OrderEntry getLibraryEntry() {
    if (!isValid()) {
      return null;
    }

    PsiElement element = getElement();
    if (element != null && element.isValid()) {
      PsiFile psiFile = element.getContainingFile();
      VirtualFile virtualFile = getFile();
      if (virtualFile == null) {
        return null;
      }
      ProjectRootManager projectRootManager = ProjectRootManager.getInstance(element.getProject());
      ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
      if (psiFile instanceof PsiCompiledElement || fileIndex.isInLibrarySource(virtualFile)) {
        // the order entries come as an array or as a list, depending on the platform build
        Object raw = fileIndex.getOrderEntriesForFile(psiFile.getVirtualFile());
        // A return value of any other type finds no entry and falls through to null.
        if (raw instanceof OrderEntry[]) {
          for (OrderEntry order : (OrderEntry[]) raw) {
            if (order instanceof LibraryOrderEntry || order instanceof JdkOrderEntry) return order;
          }
        }
        else if (raw instanceof List) {
          for (OrderEntry order : (List<OrderEntry>) raw) {
            if (order instanceof LibraryOrderEntry || order instanceof JdkOrderEntry) return order;
          }
        }
      }
      return null;
    }

    return null;
  }

  @Nullable
  public VirtualFile getFile() {
    PsiElement element = getElement();
    if (element == null) {
      return null;
    }
    PsiFile containingFile = element.getContainingFile();
    if (containingFile == null) {
      return null;
    }
    final VirtualFile file = containingFile.getVirtualFile();
    if (file != null) {
      file.putUserData(VCSUtil.VCS_DIFFERENCE_TYPE, myRevision.getDifferenceType());
      file.putUserData(VCSUtil.VCS_MODIFICATION_DATE, myRevision.getDate());
    }
    return file;
  }

  @Nullable
  public PsiElement getElement() {
    // The element held by the UsageInfo; every caller in this class checks it for null.
    return myUsageInfo.getElement();
  }

  public boolean isNonCodeUsage() {
    return false;
  }

  /**
   * Never merges, so each revision stays a separate row, even for the same file.
   */
  public boolean merge(MergeableUsage mergeableUsage) {
    return false;
  }

  public void reset() {
  }

  /**
   * Builds the row from the outer usage's revision on every request, so its text always reflects
   * the current revision data.
   */
  private class VCSLinkUsagePresentation implements UsagePresentation {
    @Nullable
    public String getTooltipText() {
      return null;
    }

    /**
     * The chunks are the type name in its colours, a space, and the formatted date. They are
     * followed by " by " and the user when the user is non-empty, then a space and the description
     * when the description is non-empty. For example, with a user and an empty description the
     * result has five chunks.
     */
    public TextChunk[] getText() {
      ArrayList<TextChunk> result = new ArrayList<TextChunk>();
      DifferenceType differenceType = myRevision.getDifferenceType();
      result.add(new TextChunk(getTextAttributes(differenceType), differenceType.getDisplayName()));
      result.add(TEXT_SPACE);
      result.add(new TextChunk(null, DATETIME_FORMAT.format(getDate())));
      String userName = getUser();
      if (userName != null && userName.length() > 0) {
        result.add(TEXT_BY);
        result.add(new TextChunk(null, userName));
      }
      String description = getDescription();
      if (description.length() > 0) {
        result.add(TEXT_SPACE);
        result.add(new TextChunk(null, description));
      }
      return result.toArray(new TextChunk[result.size()]);
    }

    @NotNull
    public String getPlainText() {
      StringBuilder result = new StringBuilder();
      DifferenceType differenceType = myRevision.getDifferenceType();
      result.append(differenceType.getDisplayName()).append(' ');
      result.append(DATETIME_FORMAT.format(getDate()));
      String userName = getUser();
      if (userName != null && userName.length() > 0) {
        result.append(" by ").append(userName);
      }
      String description = getDescription();
      if (description.length() > 0) {
        result.append(' ').append(description);
      }
      return result.toString();
    }

    public Icon getIcon() {
      return Icons.SMALL_VCS_CONFIGURABLE;
    }

    /**
     * The first call for a type builds plain-font attributes from that type's foreground and
     * background colours and caches them, and later calls reuse the same object.
     */
    public TextAttributes getTextAttributes(DifferenceType differenceType) {
      TextAttributes textAttributes = ourTextAttributesMap.get(differenceType);
      if (textAttributes == null) {
        textAttributes = new TextAttributes(differenceType.getForegroung(), differenceType.getBackgroung(), null, null, Font.PLAIN);
        // non pretty but simple
        ourTextAttributesMap.put(differenceType, textAttributes);
      }
      return textAttributes;
    }
  }
}
