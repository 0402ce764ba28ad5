package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifespan;
import org.jetbrains.annotations.Nullable;

/**
 * The settings models of the open projects, and the pattern indexer that serves their link types.
 */
public class ModelCache {
  private static final String INDEX_PATTERN_PROVIDER_EP = "com.intellij.indexPatternProvider";
  /**
   * One instance serves every open project.
   */
  private static final ModelCache ourInstance = new ModelCache();

  /**
   * Guarded by its own lock. Insertion order decides the order of getAllReferenceTypes: types of
   * projects added earlier come first.
   */
  private final Map<Project, IssueLinkModel> myModels = new LinkedHashMap<Project, IssueLinkModel>();

  public static ModelCache getInstance() {
    return ourInstance;
  }

  /** Keeps the model until the lifespan ends; the indexer hears of every apply. */
  public void addModel(final Project project, final IssueLinkModel model, Lifespan lifespan) {
    synchronized (myModels) {
      myModels.put(project, model);
    }
    final Runnable job = new Runnable() {
      public void run() {
        // Null when no PatternIndexer is registered, and then nothing is reindexed.
        PatternIndexer indexer = getPatternIndexer();
        if (indexer != null)
          indexer.patternsChanged();
      }
    };
    model.addApplyingJob(job);
    // Run once at once, so the indexer picks up the new model's types without waiting for an
    // apply.
    job.run();
    lifespan.add(new Detach() {
      protected void doDetach() {
        model.removeApplyingJob(job);
        synchronized (myModels) {
          myModels.remove(project);
        }
        // Run after the removal, so the indexer drops this project's types.
        job.run();
      }
    });
  }

  @Nullable
  public IssueLinkModel getModel(Project project) {
    synchronized (myModels) {
      return myModels.get(project);
    }
  }

  /** The applied link types of all open projects, each once. */
  public CodeLinkType[] getAllReferenceTypes() {
    // Types that are equal across projects are kept once, at their first position.
    Set<CodeLinkType> types = new LinkedHashSet<CodeLinkType>();
    synchronized (myModels) {
      for (IssueLinkModel model : myModels.values())
        types.addAll(model.getReferenceTypes());
    }
    return types.toArray(new CodeLinkType[types.size()]);
  }

  /** The indexer the IDE created from the plug-in's indexPatternProvider extension. */
  @Nullable
  public PatternIndexer getPatternIndexer() {
    for (Object extension : Extensions.getExtensions(INDEX_PATTERN_PROVIDER_EP)) {
      if (extension instanceof PatternIndexer)
        return (PatternIndexer) extension;
    }
    return null;
  }
}
