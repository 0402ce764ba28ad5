// Part of the tracker API stand-in: a named key whose values have type T.
package com.almworks.dup.util;

public class TypedKey<T> {
  private final String myName;

  public TypedKey(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public String toString() {
    return myName;
  }
}
