// Part of the tracker API stand-in: a value model changed.
package com.almworks.dup.util;

public class ValueEvent<T> {
  private final T myOldValue;
  private final T myNewValue;

  public ValueEvent(T oldValue, T newValue) {
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public T getOldValue() {
    return myOldValue;
  }

  public T getNewValue() {
    return myNewValue;
  }
}
