/*
 * Immutable pair of a matched code fragment and the URL it links to. Equality compares both
 * strings, and the hash is computed lazily and then cached, so instances work as map keys and set
 * members.
 */
package com.almworks.tracklink.codelinks;

import com.intellij.openapi.util.Comparing;

import org.jetbrains.annotations.NotNull;

public class CodeLink {
  private final String myCodeFragment;
  private final String myUrl;
  /**
   * Zero means the hash has not been computed yet. A pair whose real hash is 0 is just recomputed
   * on each call, which gives the same value.
   */
  private int myHash = 0;

  public CodeLink(@NotNull String codeFragment, @NotNull String url) {
    super();
    myCodeFragment = codeFragment;
    myUrl = url;
  }

  public String getCodeFragment() {
    return myCodeFragment;
  }

  public String getUrl() {
    return myUrl;
  }

  @Override
  public int hashCode() {
    int hash = myHash;
    if(hash == 0) {
      hash = Comparing.hashcode(myCodeFragment) + 37 * Comparing.hashcode(myUrl);
      myHash = hash;
    }
    return hash;
  }

  @Override
  public String toString() {
    return "CodeLink: [" + myCodeFragment + "] -> [" + myUrl + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    } else if(obj instanceof CodeLink) {
      // The cached hashes are compared first, which rejects most unequal links before any string
      // comparison.
      if(hashCode() != obj.hashCode()) {
        return false;
      } else {
        CodeLink otherLink = (CodeLink) obj;
        return Comparing.strEqual(otherLink.myUrl, myUrl) &&
          Comparing.strEqual(otherLink.myCodeFragment, myCodeFragment);
      }
    } else {
      return false;
    }
  }
}
