// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import java.util.Collection;

public class CollectionUpdateEvent {
  private final CollectionData myData;
  private final Collection<String> myUrls;

  public CollectionUpdateEvent(CollectionData data, Collection<String> urls) {
    myData = data;
    myUrls = urls;
  }

  public CollectionData getCollectionData() {
    return myData;
  }

  public Collection<String> getArtifactUrls() {
    return myUrls;
  }
}
