// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

public interface AddCollectionAcceptor {
  void acceptAddCollection(CollectionData collectionData);
}
