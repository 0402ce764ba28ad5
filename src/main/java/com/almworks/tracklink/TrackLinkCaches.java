/*
 * Owns one issue-data cache and one collections cache built on it, and ties their saving to the
 * IDE's component life cycle. The issue-data cache reads its own file when the component
 * initialises, and writes it both when state is requested and on dispose. The collections cache
 * and the never-connected flag travel in the CachesState that the IDE serialises.
 */
package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.cache.impl.ArtifactInfoCacheImpl;
import com.almworks.tracklink.collections.CollectionsCacheImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

/**
 * The issue data and the collections the dashboards show, shared by all projects. Issue data is
 * kept in its own data file, the collections with this component's state.
 */
@State(
  name = "TrackLink.Caches",
  storages = {
    @Storage(id = "other", file = "$APP_CONFIG$/tracklink.caches.xml")
  }
)
public class TrackLinkCaches implements ApplicationComponent, PersistentStateComponent<TrackLinkCaches.CachesState> {
  /** Cleared on the first connection to a tracker, when the default collections are requested. */
  public boolean myNeverConnected = true;

  private final ArtifactInfoCacheImpl myArtifactInfoCache = new ArtifactInfoCacheImpl();
  // Takes the issue-data cache in its constructor, so that field must be initialised first; the
  // field order ensures this.
  private final CollectionsCacheImpl myCollectionsCache = new CollectionsCacheImpl(myArtifactInfoCache);

  public static TrackLinkCaches getInstance() {
    return ApplicationManager.getApplication().getComponent(TrackLinkCaches.class);
  }

  public ArtifactInfoCacheImpl getArtifactInfoCache() {
    return myArtifactInfoCache;
  }

  public CollectionsCacheImpl getCollectionsCache() {
    return myCollectionsCache;
  }

  public CachesState getState() {
    // Writes the issue data each time the IDE asks for state, so the data file stays in step with
    // the saved collections.
    myArtifactInfoCache.writeExternal();
    CachesState state = new CachesState();
    state.myNeverConnected = myNeverConnected;
    // The live collections cache itself is handed over for saving, not a copy.
    state.myCollections = myCollectionsCache;
    return state;
  }

  public void loadState(CachesState state) {
    myNeverConnected = state.myNeverConnected;
    // A state saved without collections leaves the current ones as they are.
    if (state.myCollections != null)
      myCollectionsCache.loadState(state.myCollections);
  }

  @NotNull
  public String getComponentName() {
    return "TrackLink.Caches";
  }

  public void initComponent() {
    myArtifactInfoCache.readExternal();
  }

  public void disposeComponent() {
    myArtifactInfoCache.writeExternal();
  }

  public static class CachesState {
    public boolean myNeverConnected = true;
    public CollectionsCacheImpl myCollections;
  }
}
