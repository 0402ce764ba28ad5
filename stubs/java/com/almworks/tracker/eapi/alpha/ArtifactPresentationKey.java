// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

/** Keys are equal when their names and value classes are. */
public final class ArtifactPresentationKey<T> {
  private final String myName;
  private final Class<T> myValueClass;

  public ArtifactPresentationKey(String name, Class<T> valueClass) {
    myName = name;
    myValueClass = valueClass;
  }

  public String getName() {
    return myName;
  }

  public Class<T> getValueClass() {
    return myValueClass;
  }

  public boolean equals(Object o) {
    if (!(o instanceof ArtifactPresentationKey))
      return false;
    ArtifactPresentationKey k = (ArtifactPresentationKey) o;
    return myName.equals(k.myName) && myValueClass == k.myValueClass;
  }

  public int hashCode() {
    return myName.hashCode();
  }

  public String toString() {
    return myName;
  }
}
