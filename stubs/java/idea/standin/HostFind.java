// Part of the host stand-in (stubs/): IDEA's search for index patterns in comments (the "todo"
// index: PsiSearchHelper.findFilesWithTodoItems and IndexPatternSearch) over the project's files,
// for the patterns of the registered indexPatternProvider extensions; ProgressManager; and the
// usage view, which is openapi's own UsageViewImpl shown in the bottom tool window area.
package idea.standin;

import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.IndexPattern;
import com.intellij.psi.search.IndexPatternOccurrence;
import com.intellij.psi.search.IndexPatternProvider;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.searches.IndexPatternSearch;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageView;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewPresentation;
import com.intellij.usages.impl.UsageViewImpl;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class HostFind {
  private final Host myHost;
  final PsiSearchHelper mySearchHelper = Stand.of(PsiSearchHelper.class, this);
  private UsageViewImpl myUsageView;

  HostFind(Host host) {
    myHost = host;
    // IDEA creates its basic token types first; the plain-text lexer of the usage view names #1
    com.intellij.psi.TokenType.WHITE_SPACE.toString();
    IndexPatternSearch search = Stand.of(IndexPatternSearch.class, this);
    search.registerExecutor(new QueryExecutor<IndexPatternOccurrence, IndexPatternSearch.SearchParameters>() {
      public boolean execute(IndexPatternSearch.SearchParameters params, Processor<IndexPatternOccurrence> consumer) {
        IndexPattern[] patterns = params.getPattern() != null ? new IndexPattern[] {params.getPattern()} : params.getPatternProvider().getIndexPatterns();
        for (IndexPatternOccurrence occurrence : occurrences(params.getFile(), patterns)) {
          if (!consumer.process(occurrence))
            return false;
        }
        return true;
      }
    });
    IndexPatternSearch.INDEX_PATTERN_SEARCH_INSTANCE = search;
    host.myAppServices.put(ProgressManager.class, Stand.of(ProgressManager.class, new Object() {
      public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project) {
        // Runs the process on the calling thread without a progress window and always returns
        // true; IDEA's ProgressManager shows a modal progress window and returns false when the
        // user cancels.
        process.run();
        return true;
      }
    }));
    host.myProjectServices.put(UsageViewManager.class, Stand.of(UsageViewManager.class, this));
    // the colours of the usage view's text: plain ones
    final com.intellij.openapi.editor.colors.EditorColorsScheme[] scheme = new com.intellij.openapi.editor.colors.EditorColorsScheme[1];
    scheme[0] = Stand.of(com.intellij.openapi.editor.colors.EditorColorsScheme.class, new Object() {
      public com.intellij.openapi.editor.markup.TextAttributes getAttributes(com.intellij.openapi.editor.colors.TextAttributesKey key) {
        // Every key gets a new empty TextAttributes, so the usage view's text is uncoloured;
        // IDEA's schemes give the attributes configured for the key.
        return new com.intellij.openapi.editor.markup.TextAttributes();
      }

      public Object clone() {
        // Returns this same scheme, where IDEA's schemes give an independent copy from clone.
        return scheme[0];
      }
    });
    com.intellij.usageView.UsageTreeColorsScheme colors = new com.intellij.usageView.UsageTreeColorsScheme(
      Stand.of(com.intellij.openapi.editor.colors.EditorColorsManager.class, new Object() {
        public com.intellij.openapi.editor.colors.EditorColorsScheme getScheme(String name) {
          return scheme[0];
        }
      }));
    try {
      colors.readExternal(new org.jdom.Element("scheme"));
    } catch (com.intellij.openapi.util.InvalidDataException e) {
      throw new RuntimeException(e);
    }
    host.myAppServices.put(com.intellij.usageView.UsageTreeColorsScheme.class, colors);
    host.myAppServices.put(com.intellij.usages.UsageViewSettings.class, new com.intellij.usages.UsageViewSettings());
    host.myAppServices.put(com.intellij.ide.CommonActionsManager.class, Stand.of(com.intellij.ide.CommonActionsManager.class, new CommonActions()));
  }

  /** The matches of the patterns inside the file's comments. */
  List<IndexPatternOccurrence> occurrences(final PsiFile file, IndexPattern[] patterns) {
    List<IndexPatternOccurrence> result = new ArrayList<IndexPatternOccurrence>();
    String text = file.getText();
    for (final IndexPattern pattern : patterns) {
      if (pattern.getPattern() == null)
        continue;
      for (TextRange comment : HostEditors.findComments(text)) {
        Matcher m = pattern.getPattern().matcher(text).region(comment.getStartOffset(), comment.getEndOffset());
        while (m.find()) {
          final TextRange range = new TextRange(m.start(), m.end());
          result.add(Stand.of(IndexPatternOccurrence.class, new Object() {
            public PsiFile getFile() {
              return file;
            }

            public TextRange getTextRange() {
              return range;
            }

            public IndexPattern getPattern() {
              return pattern;
            }
          }));
        }
      }
    }
    return result;
  }

  private IndexPattern[] registeredPatterns() {
    List<IndexPattern> patterns = new ArrayList<IndexPattern>();
    for (Object provider : Extensions.getExtensions("com.intellij.indexPatternProvider"))
      patterns.addAll(java.util.Arrays.asList(((IndexPatternProvider) provider).getIndexPatterns()));
    return patterns.toArray(new IndexPattern[patterns.size()]);
  }

  // IndexPatternSearch

  public int getOccurrencesCountImpl(PsiFile file, IndexPattern pattern) {
    return occurrences(file, new IndexPattern[] {pattern}).size();
  }

  public int getOccurrencesCountImpl(PsiFile file, IndexPatternProvider provider) {
    return occurrences(file, provider.getIndexPatterns()).size();
  }

  // PsiSearchHelper

  /** The project's files with an occurrence of a registered pattern in their comments. */
  public PsiFile[] findFilesWithTodoItems() {
    List<PsiFile> result = new ArrayList<PsiFile>();
    collect(myHost.myFiles.findFile(myHost.myProjectDir), registeredPatterns(), result);
    return result.toArray(new PsiFile[result.size()]);
  }

  private void collect(VirtualFile dir, IndexPattern[] patterns, List<PsiFile> into) {
    for (VirtualFile file : dir.getChildren()) {
      if (file.getName().startsWith("."))
        continue;
      if (file.isDirectory()) {
        collect(file, patterns, into);
      } else {
        PsiFile psi = myHost.myEditors.myPsiManager.findFile(file);
        if (psi != null && !occurrences(psi, patterns).isEmpty())
          into.add(psi);
      }
    }
  }

  // UsageViewManager

  public UsageView showUsages(UsageTarget[] targets, Usage[] usages, UsageViewPresentation presentation) {
    UsageViewImpl view = new UsageViewImpl(presentation, targets, null, myHost.myProject);
    for (Usage usage : usages)
      view.appendUsage(usage);
    view.setSearchInProgress(false);
    myUsageView = view;
    myHost.myWindow.showBottom(presentation.getTabText(), view.getComponent());
    return view;
  }

  public UsageView getSelectedUsageView() {
    // The view last passed to showUsages, whichever bottom tab is selected; IDEA returns the view
    // of the selected Find tab.
    return myUsageView;
  }

  public String toString() {
    return "Find";
  }

  /** The expand, collapse and occurrence actions of IDEA's trees, as the usage view's toolbar uses them. */
  public static class CommonActions {
    /**
     * The component c is ignored and the action has only a text, with no icon or shortcut; IDEA's
     * version registers the action's shortcut on that component.
     */
    public com.intellij.openapi.actionSystem.AnAction createExpandAllAction(final com.intellij.ide.TreeExpander expander, javax.swing.JComponent c) {
      return new com.intellij.openapi.actionSystem.AnAction("Expand All") {
        public void actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent e) {
          expander.expandAll();
        }
      };
    }

    public com.intellij.openapi.actionSystem.AnAction createCollapseAllAction(final com.intellij.ide.TreeExpander expander, javax.swing.JComponent c) {
      return new com.intellij.openapi.actionSystem.AnAction("Collapse All") {
        public void actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent e) {
          expander.collapseAll();
        }
      };
    }

    public com.intellij.openapi.actionSystem.AnAction createExpandAllAction(com.intellij.ide.TreeExpander expander) {
      return createExpandAllAction(expander, null);
    }

    public com.intellij.openapi.actionSystem.AnAction createCollapseAllAction(com.intellij.ide.TreeExpander expander) {
      return createCollapseAllAction(expander, null);
    }

    public com.intellij.openapi.actionSystem.AnAction createPrevOccurenceAction(final com.intellij.ide.OccurenceNavigator navigator) {
      // This action and the next one are never disabled and call the navigator without asking
      // hasPreviousOccurence or hasNextOccurence, which IDEA's own actions check to enable
      // themselves.
      return new com.intellij.openapi.actionSystem.AnAction("Previous Occurrence") {
        public void actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent e) {
          navigator.goPreviousOccurence();
        }
      };
    }

    public com.intellij.openapi.actionSystem.AnAction createNextOccurenceAction(final com.intellij.ide.OccurenceNavigator navigator) {
      return new com.intellij.openapi.actionSystem.AnAction("Next Occurrence") {
        public void actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent e) {
          navigator.goNextOccurence();
        }
      };
    }
  }
}
