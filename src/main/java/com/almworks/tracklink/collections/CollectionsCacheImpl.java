/*
 * Keeps collection data and URL sets in three maps keyed by collection ID; the URL and name maps
 * are public properties for IntelliJ XML serialization, while the CollectionData map is transient.
 * store and loadState both write through put, and remove clears all three maps. forgetCollection
 * drops a collection, then evicts from the artifact info cache only those of its URLs that no
 * remaining collection lists.
 */
package com.almworks.tracklink.collections;

import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.HashMap;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Transient;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class CollectionsCacheImpl implements CollectionsCache {
  private static final String COLLECTIONS_ELEM = "Collections";
  private static final String COLLECTION_ELEM = "Collection";
  private static final String ID_ATTR = "id";
  private static final String NAME_ATTR = "name";
  private static final String ARTIFACT_INFO_ELEM = "ArtifactInfo";
  private static final String URL_ATTR = "url";
  private final ArtifactInfoCache myArtifactInfoCache;

  @Property
  public Map<String, Set<String>> myURLsMap = new HashMap<String, Set<String>>();
  @Property
  public Map<String, String> myCollectionNameMap = new HashMap<String, String>();
  /**
   * Not serialized, so after loadState it holds only entries rebuilt from the saved names.
   */
  @Transient
  private Map<String, CollectionData> myCollectionDataMap = new HashMap<String, CollectionData>();


  public CollectionsCacheImpl() {
    myArtifactInfoCache = null;
  }

  public CollectionsCacheImpl(ArtifactInfoCache artifactInfoCache) {
    myArtifactInfoCache = artifactInfoCache;
  }

  public void store(CollectionData info, Collection<String> infoURLs) {
    // The URLs are copied into a new set, so later changes to the caller's collection do not reach
    // the cache.
    put(info, new HashSet<String>(infoURLs));
  }

  /**
   * Writes the same ID into all three maps to keep them in step; returns the CollectionData
   * previously stored under that ID, or null.
   */
  private CollectionData put(CollectionData info, Set<String> urlSet) {
    String id = info.getCollectionId();
    myURLsMap.put(id, urlSet);
    myCollectionNameMap.put(id, info.getProperty(CollectionData.COLLECTION_NAME));
    return myCollectionDataMap.put(id, info);
  }

  @Nullable
  public Pair<CollectionData, ? extends Set<String>> restore(String stableURL) {
    // Only the URL map is checked, so the data half of the pair can be null when the data map
    // lacks the key.
    if(myURLsMap.containsKey(stableURL)) {
      return Pair.create(myCollectionDataMap.get(stableURL), myURLsMap.get(stableURL));
    }
    return null;
  }


  private CollectionData remove(String id) {
    myURLsMap.remove(id);
    myCollectionNameMap.remove(id);
    return myCollectionDataMap.remove(id);
  }

  public synchronized void forgetCollection(String collectionID) {
    Set<String> urls = myURLsMap.get(collectionID);
    // The collection is removed before the scan so its own set does not count as another holder of
    // the URL. Example: A lists {u1, u2} and B lists {u2}; forgetting A evicts only u1.
    remove(collectionID);
    Collection<String> toRemoveFromCache = new HashSet<String>(urls);
    for(String url : urls) {
      if(otherCollectionContainsUrl(url))
        toRemoveFromCache.remove(url);
    }
    myArtifactInfoCache.removeArtifacts(toRemoveFromCache);
  }

  private boolean otherCollectionContainsUrl(String url) {
    for(Set<String> urls : myURLsMap.values()) {
      if(urls.contains(url))
        return true;
    }
    return false;
  }

  public void loadState(CollectionsCacheImpl state) {
    for(String id : state.myCollectionNameMap.keySet()) {
      // Each collection is rebuilt from its saved name alone, with the name as its only property;
      // the saved URL set is stored as given, not copied.
      CollectionData collectionData = new CollectionData(id, true, Collections.singletonMap(CollectionData.COLLECTION_NAME, state.myCollectionNameMap.get(id)));
      put(collectionData, state.myURLsMap.get(id));
    }
  }
}
