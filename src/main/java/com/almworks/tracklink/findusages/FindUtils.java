/*
 * Runs a find-usages search for one or more issue URLs and shows the hits in the IDE's usage view.
 * findUsages resolves the project and the search settings, then showIssueLinks gathers usages and
 * labelled targets and passes them to showFindUsages. Usages come from two optional sources, both
 * run inside one progress task. The first is index-pattern occurrences in project files whose
 * text, rewritten by the pattern type, equals a requested URL. The second is VCS revisions cached
 * for each URL, sorted by date. When nothing is found, an info message is shown in place of the
 * usage view.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.ModelCache;
import com.almworks.tracklink.PatternIndexer;
import com.almworks.tracklink.codelinks.CodeLink;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.highlight.URLTextRange;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.almworks.tracklink.vcslinks.cache.impl.VirtualFileRevision;
import com.almworks.util.Log;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.IndexPatternOccurrence;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.searches.IndexPatternSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewPresentation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class FindUtils {
  /**
   * Read from the shared model cache on every call and may be null, so showIssueLinks checks it
   * and createCodeLinkUsages fetches it again on its own.
   */
  @Nullable
  public static PatternIndexer getPatternIndexer() {
    return ModelCache.getInstance().getPatternIndexer();
  }

  /**
   * Returns without showing anything when there is no project or no pattern indexer. Otherwise the
   * whole search finishes in createUsages before the view is built, so targets and usages are
   * ready together.
   */
  private static void showIssueLinks(@Nullable Project project, FindUsagesSettings settings, String ... urls) {
    Log.debug("showIssueLinks");
    PatternIndexer provider = getPatternIndexer();
    if (project == null || provider == null) {
      return;
    }

    // The settings choose which of the two sources run and pass the VCS refresh flag, which may be
    // null, through unchanged.
    Usage[] usages = createUsages(project, settings.needSearchInCode(), settings.needSearchInVCS(), settings.getRefresh(), urls);
    IssueLinkUsageViewPresentation presentation = new IssueLinkUsageViewPresentation(settings.openInNewTab());

    // One target per URL, in the same order as urls; each labels the usage view.
    UsageTarget[] targets = createUsageTargets(project, urls);

    showFindUsages(project, presentation, targets, usages);
  }

  /**
   * Tries every url against every type that recognises at least one of the urls, in every file
   * with index-pattern items, so the work grows as urls × types × files. replaceAll rewrites only
   * the matched parts of the fragment, so any text around a match stays in fragmentURL and then
   * fails the exact equality with the url.
   */
  private static List<Pair<PsiElement, URLTextRange>> filterProject(PatternIndexer provider, Project project, String ... urls) {
    CodeLinkType[] codeLinkTypes = filterCodeLinkTypes(provider.getIndexPatterns(), urls);
    PsiManager psiManager = PsiManager.getInstance(project);
    PsiSearchHelper searchHelper = psiManager.getSearchHelper();
    PsiFile[] files = searchHelper.findFilesWithTodoItems();
    List<Pair<PsiElement, URLTextRange>> foundFiles = new ArrayList<Pair<PsiElement, URLTextRange>>();
    for (String url : urls) {
      for (CodeLinkType codeLinkType : codeLinkTypes) {
        for (PsiFile file : files) {
          // The count check skips files with no occurrence of this type before the full search is
          // made.
          if (IndexPatternSearch.getOccurrencesCount(file, codeLinkType) > 0) {
            Collection<IndexPatternOccurrence> occurrences = IndexPatternSearch.search(file, codeLinkType).findAll();
            for (IndexPatternOccurrence indexPatternOccurrence : occurrences) {
              TextRange textRange = indexPatternOccurrence.getTextRange();
              // The occurrence offsets are relative to the file text, so the fragment is cut from
              // the current file text.
              String codeFragment = file.getText().substring(textRange.getStartOffset(), textRange.getEndOffset());
              String fragmentURL = codeLinkType.getPattern().matcher(codeFragment).replaceAll(codeLinkType.getReplacePattern());
              if (url.equals(fragmentURL)) {
                URLTextRange urlTextRange = new URLTextRange(textRange.getStartOffset(), textRange.getEndOffset(),
                  new CodeLink(codeFragment, fragmentURL), codeLinkType, false);
                // The element is taken at the second character of the occurrence, not at its start
                // offset. A url that appears twice in urls adds the same occurrence once per copy.
                foundFiles.add(Pair.create(file.findElementAt(textRange.getStartOffset() + 1), urlTextRange));
              }
            }
          }
        }
      }
    }
    return foundFiles;
  }

  /**
   * The label is the cached ID and summary joined by a space when the cache holds an OK snapshot,
   * otherwise the raw url. For example, if both presentations are empty the name is a single
   * space, which trims to nothing, so the url is used.
   */
  private static UsageTarget[] createUsageTargets(Project project, String... urls) {
    ArtifactInfoCache cache = Utils.getArtifactInfoCache();
    UsageTarget[] result = new UsageTarget[urls.length];
    for (int i = 0; i < urls.length; i++) {
      String name = null;
      if (cache != null) {
        // A snapshot whose status is not OK leaves name null, and the url is used as the label.
        ArtifactInfo info = cache.getArtifactInfoSnapshot(urls[i]);
        if (info.getStatus() == ArtifactInfoStatus.OK) {
          name = info.getPresentation(GenericKeys.ID) + " " + info.getPresentation(GenericKeys.SUMMARY);
        }
      }
      if (name == null || name.trim().length() == 0) {
        name = urls[i];
      }
      result[i] = new URLUsageTarget(project, name);
    }
    return result;
  }

  /**
   * The runnable fills the shared list and is run synchronously under a cancellable progress
   * dialog, so the list is read only after the call returns. Code usages always come before VCS
   * usages in the result.
   */
  @NonNls
  private static Usage[] createUsages(Project project, boolean searchInCode, boolean searchInVCS, @Nullable Boolean refresh, String... urls) {
    Log.debug("createUsages(urls #" + urls.length + ")");
    // Declared final so the anonymous runnable can add to it.
    final List<Usage> usages = new ArrayList<Usage>();
    Runnable runnable = new Runnable() {
      public void run() {
        if (searchInCode) {
          usages.addAll(createCodeLinkUsages(project, urls));
        }
        if (searchInVCS) {
          usages.addAll(createVCSUsages(project, refresh, urls));
        }
      }
    };

    // The bundle message is formatted with the number of urls.
    String title = StringBundle.get("find.progress.title", urls.length);
    boolean wasInvoked = false;
    // the progress method lives on Application in older builds and on ProgressManager in newer ones
    String methodName = "runProcessWithProgressSynchronously";
    // The signature looked up on both classes is runnable, progress title, cancellable flag and
    // project; the true passed below makes the dialog cancellable.
    Class[] methodArguments = new Class[]{Runnable.class, String.class, boolean.class, Project.class};
    // Reflection failures are swallowed here so that the next variant can be tried; a failure of the
    // search itself is not.
    try {
      // First attempt: the method on Application, invoked on the application instance.
      Class<?> aClass = Class.forName("com.intellij.openapi.application.Application");
      Method method = aClass.getMethod(methodName, methodArguments);
      method.invoke(ApplicationManager.getApplication(), runnable, title, true, project);
      wasInvoked = true;
      Log.debug("Build #4155 or earlier");
    }
    catch (ClassNotFoundException e) {
    }
    catch (NoSuchMethodException e) {
    }
    catch (IllegalAccessException e) {
    }
    catch (InvocationTargetException e) {
      // The search ran and failed or was cancelled, so it is not run again.
      wasInvoked = true;
      Log.warn("search failed", e.getCause());
    }
    // The second attempt runs only when the first call could not be made at all.
    if (!wasInvoked) {
      try {
        Class<?> aClass = Class.forName("com.intellij.openapi.progress.ProgressManager");
        Method method = aClass.getMethod(methodName, methodArguments);
        method.invoke(ProgressManager.getInstance(), runnable, title, true, project);
        wasInvoked = true;
        Log.debug("Build #5201 or later");
      }
      catch (ClassNotFoundException e) {
      }
      catch (NoSuchMethodException e) {
      }
      catch (IllegalAccessException e) {
      }
      catch (InvocationTargetException e) {
        wasInvoked = true;
        Log.warn("search failed", e.getCause());
      }
    }

    // Reaching this point means neither reflective call could be made.
    if (!wasInvoked) {
      Log.error("Cannot invoke runProcessWithProgressSynchronously(), invoke without Progress");
      // Fallback: the search runs on the calling thread with no progress dialog.
      runnable.run();
    }
    Log.debug("createUsages(urls #" + urls.length + "): usages = #" + usages.size());
    return usages.toArray(new Usage[usages.size()]);
  }

  /**
   * Wraps each found element with its matched range. The order follows filterProject's loops: by
   * url, then by type, then by file.
   */
  private static List<Usage> createCodeLinkUsages(Project project, String... urls) {
    List<Usage> usages = new ArrayList<Usage>();
    List<Pair<PsiElement, URLTextRange>> foundElements = filterProject(getPatternIndexer(), project, urls);
    for (Pair<PsiElement, URLTextRange> pair : foundElements) {
      usages.add(new CodeLinkUsage(new UsageInfo(pair.getFirst()), pair.getSecond()));
    }
    return usages;
  }

  /**
   * Collects revisions for every url from the project's VCS cache, drops duplicates through the
   * LinkedHashSet, turns each revision that has a PSI file into a usage, and sorts the usages by
   * date, oldest first. With no cache the list is empty.
   */
  private static List<Usage> createVCSUsages(Project project, Boolean refresh, String... urls) {
    Log.debug("createVCSUsages(urls #" + urls.length + ", " + refresh + ")");
    List<Usage> usages = new ArrayList<Usage>();
    VCSCache cache = Utils.getVCSCache(project);
    if (cache != null) {
      Set<VirtualFileRevision> allRevisions = new LinkedHashSet<VirtualFileRevision>();
      // Only lookups up to and including the first one that returns revisions get the caller's
      // flag. For example, with refresh TRUE and urls A, B, C, where A returns null and B returns
      // revisions, A and B are asked with TRUE and C with FALSE.
      Boolean realRefresh = refresh;
      for (String url : urls) {
        Collection<VirtualFileRevision> revisions = cache.getFiles(url, realRefresh);
        if (revisions != null) {
          realRefresh = Boolean.FALSE;
          allRevisions.addAll(revisions);
        }
      }
      Log.debug("createVCSUsages(urls #" + urls.length + ", " + refresh + "): revisions = #" + allRevisions.size());
      List<VCSLinkUsage> vcsLinkUsages = new ArrayList<VCSLinkUsage>();
      for (VirtualFileRevision revision : allRevisions) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(revision.getVirtualFile());
        // Revisions whose file has no PSI file or no text range are dropped.
        if (psiFile != null && psiFile.getTextRange() != null) {
          UsageInfo usageInfo = new UsageInfo(psiFile);
          VCSLinkUsage usage = VCSLinkUsage.create(usageInfo, revision, project);
          if (usage != null) {
            vcsLinkUsages.add(usage);
          }
        }
      }
      // Sorts by revision date in ascending order; compareTo needs every usage to have a non-null
      // date.
      Collections.sort(vcsLinkUsages, new Comparator<VCSLinkUsage>() {
        public int compare(VCSLinkUsage o1, VCSLinkUsage o2) {
          return o1.getDate().compareTo(o2.getDate());
        }
      });
      usages.addAll(vcsLinkUsages);
    }else{
      Log.warn("no vcs cache");
    }
    return usages;
  }

  /**
   * Keeps each type that gives a non-null visual ID for at least one url, with no duplicates, in
   * order of first match (url order, then type order). An empty urls array gives an empty result.
   */
  public static CodeLinkType[] filterCodeLinkTypes(CodeLinkType[] types, String... urls) {
    List<CodeLinkType> result = new ArrayList<CodeLinkType>();
    for (String url : urls) {
      for (CodeLinkType linkType : types) {
        if (linkType.getVisualID(url) != null) {
          if (!result.contains(linkType)) {
            result.add(linkType);
          }
        }
      }
    }
    return result.toArray(new CodeLinkType[result.size()]);
  }

  /**
   * With no usages, an info message is shown instead of an empty usage view, and the targets go
   * unused.
   */
  private static void showFindUsages(Project project, UsageViewPresentation presentation, UsageTarget[] targets, Usage[] usages) {
    if (usages.length != 0) {
      UsageViewManager uvm = UsageViewManager.getInstance(project);
      uvm.showUsages(targets, usages, presentation);
    }
    else {
      Messages.showInfoMessage(project, StringBundle.get("usages.not.found"), StringBundle.get("usages.not.found.title"));
    }
  }

  /**
   * Public entry point. A null project is replaced by the one in the current data context. If it
   * is still null, an assertion fires when assertions are enabled; otherwise the method returns
   * quietly. Null settings end the search without showing anything.
   */
  public static void findUsages(Project project, String ... urls) {
    Log.debug("findUsages");
    if (project == null) {
      project = DataKeys.PROJECT.getData(DataManager.getInstance().getDataContext());
    }
    if (project == null) {
      assert false : urls;
      return;
    }
    FindUsagesSettings usagesSettings = FindUsagesActionUtil.getFindUsageSettings(project, urls);
    if (usagesSettings != null) {
      showIssueLinks(project, usagesSettings, urls);
    }
  }
}
