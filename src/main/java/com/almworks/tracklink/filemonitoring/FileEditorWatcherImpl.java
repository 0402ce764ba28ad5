/*
 * Tracks editor selection for one project and attaches a PsiLinkHighlighter to each selected file
 * that has a PSI file and a text editor. Each highlighter forwards every document change to the
 * registered FileChangeListeners. Highlighters are stopped when their file closes, is deselected
 * with nothing replacing it, is found no longer open during a throttled sweep, or when the project
 * closes. After projectClosed the project reference is null, so later selection events fail the
 * project check.
 */
package com.almworks.tracklink.filemonitoring;

import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.codelinks.highlight.PsiLinkHighlighter;
import com.almworks.util.Log;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.containers.WeakHashMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileEditorWatcherImpl implements FileEditorManagerListener, FileEditorWatcher {
  /**
   * Minimum gap in milliseconds between two sweeps in checkFiles.
   */
  private static final long MIN_CHECK_PAUSE = 1000L;

  /**
   * Weak keys let an entry disappear once its file is no longer referenced elsewhere.
   */
  private final Map<VirtualFile, PsiLinkHighlighter> myHighlighters = new WeakHashMap<VirtualFile, PsiLinkHighlighter>();
  private final CodeParser myParser;
  private final ArtifactInfoCache myCache;
  /**
   * Copy-on-write lets listeners be added or removed while a document event is being dispatched.
   */
  private final List<FileChangeListener> myListeners = new CopyOnWriteArrayList<FileChangeListener>();
  @Nullable
  private Project myProject;
  private long myLastCheckTime = 0L;

  public FileEditorWatcherImpl(Project project, @NotNull CodeParser parser, @NotNull ArtifactInfoCache cache) {
    myProject = project;
    myParser = parser;
    myCache = cache;
  }

  public void fileOpened(FileEditorManager source, VirtualFile file) {
    Log.debug(System.currentTimeMillis() + " fileOpened(" + file.getPresentableName() + ", " + source.getSelectedTextEditor() + ")");
  }

  public void fileClosed(FileEditorManager source, VirtualFile file) {
    unwatch(file);
    Log.debug(System.currentTimeMillis() + " fileClosed(" + file.getPresentableName() + ", " + source.getSelectedTextEditor() + ")");
  }

  public void selectionChanged(FileEditorManagerEvent event) {
    FileEditorManager manager = event.getManager();
    Project project = manager.getProject();
    if(project != myProject) {
      // With assertions disabled, an event from another project is simply ignored.
      assert false : this;
      return;
    }
    VirtualFile oldFile = event.getOldFile();
    VirtualFile newFile = event.getNewFile();
    if(newFile == null) {
      if(oldFile != null) {
        unwatch(oldFile);
      }
    } else {
      // At most one highlighter per file; a file already watched keeps its existing highlighter.
      if(!myHighlighters.containsKey(newFile)) {
        PsiFile newPsiFile = PsiManager.getInstance(project).findFile(newFile);
        if(newPsiFile != null) {
          Editor editor = manager.getSelectedTextEditor();
          if(editor != null) {
            watch(newFile, newPsiFile, editor);
          }
        }
      }
    }
    // The newly selected file is passed as the file to skip, so the sweep never unwatches it.
    checkFiles(manager, newFile);
  }

  // checks all files if they are open, closes highlighters for closed files
  private void checkFiles(FileEditorManager manager, VirtualFile ignoreFile) {
    long now = System.currentTimeMillis();
    // Example: sweeps at 1000 ms, then a call at 1800 ms returns early, and a call at 2000 ms
    // runs.
    if(now < myLastCheckTime + MIN_CHECK_PAUSE) {
      return;
    }
    myLastCheckTime = now;

    // Keys are copied first because unwatch removes entries from the map during the loop.
    VirtualFile[] files = myHighlighters.keySet().toArray(new VirtualFile[myHighlighters.size()]);
    for(VirtualFile file : files) {
      if(ignoreFile != null && ignoreFile.equals(file))
        continue;
      if(!manager.isFileOpen(file)) {
        unwatch(file);
      }
    }
  }

  private void watch(final VirtualFile file, PsiFile psiFile, @NotNull Editor editor) {
    PsiLinkHighlighter highlighter = new PsiLinkHighlighter(editor, psiFile, myParser, myCache);
    highlighter.addDocumentListener(new DocumentAdapter() {
      public void documentChanged(DocumentEvent e) {
        for(FileChangeListener l : myListeners) {
          l.fileChanged(file);
        }
      }
    });
    // The highlighter starts listening before it is recorded in the map.
    highlighter.startListen();
    myHighlighters.put(file, highlighter);
  }

  /**
   * A file with no highlighter is ignored, so repeated calls are harmless.
   */
  private void unwatch(VirtualFile file) {
    PsiLinkHighlighter highlighter = myHighlighters.remove(file);
    if(highlighter != null) {
      highlighter.stopListen();
    }
  }

  public void checkOpenEditors() {
    Collection<PsiLinkHighlighter> psiLinkHighlighters = myHighlighters.values();
    for(PsiLinkHighlighter highlighter : psiLinkHighlighters) {
      // Each highlighter reparses its whole document before checking comments.
      highlighter.reparseAll();
      highlighter.checkComments();
    }
  }

  public void projectClosed() {
    Project project = myProject;
    // A second call returns here, since the first one cleared the project reference.
    if(project == null)
      return;
    Set<VirtualFile> keys = myHighlighters.keySet();
    VirtualFile[] files = keys.toArray(new VirtualFile[keys.size()]);
    for(VirtualFile file : files) {
      unwatch(file);
    }
    myProject = null;
  }

  public void addListener(@NotNull FileChangeListener listener) {
    myListeners.add(listener);
  }

  public void removeListener(@NotNull FileChangeListener listener) {
    myListeners.remove(listener);
  }
}
