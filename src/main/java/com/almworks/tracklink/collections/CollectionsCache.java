/*
 * Declares a cache that stores collection data with its artifact URLs, restores them by a key, and
 * forgets collections by ID.
 */
package com.almworks.tracklink.collections;

import com.almworks.tracker.eapi.alpha.CollectionData;
import com.intellij.openapi.util.Pair;

import java.util.Collection;
import java.util.Set;

public interface CollectionsCache {
  void store(CollectionData info, Collection<String> infoURLs);

  Pair<CollectionData, ? extends Set<String>> restore(String stableURL);

  void forgetCollection(String collectionID);
}
