// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.TypedKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A collection of issues in the tracker; an invalid one has been removed there. */
public class CollectionData {
  public static final TypedKey<String> COLLECTION_NAME = new TypedKey<String>("name");

  private final String myId;
  private final boolean myValid;
  private final Map<TypedKey<?>, Object> myProperties;

  public CollectionData(String id, boolean valid, Map<? extends TypedKey<?>, ?> properties) {
    myId = id;
    myValid = valid;
    myProperties = Collections.unmodifiableMap(new HashMap<TypedKey<?>, Object>(properties));
  }

  public String getCollectionId() {
    return myId;
  }

  public boolean isValid() {
    return myValid;
  }

  public <T> T getProperty(TypedKey<T> key) {
    return (T) myProperties.get(key);
  }

  public String toString() {
    return myId + myProperties;
  }
}
