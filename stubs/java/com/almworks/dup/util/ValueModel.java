// Part of the tracker API stand-in: a value that fires a ValueEvent when it changes.
package com.almworks.dup.util;

public class ValueModel<T> {
  private final EventSource myEvents = new EventSource();
  private volatile T myValue;

  public ValueModel(T value) {
    myValue = value;
  }

  public T getValue() {
    return myValue;
  }

  public void setValue(T value) {
    T old = myValue;
    myValue = value;
    if (old == null ? value != null : !old.equals(value))
      myEvents.fire(new ValueEvent<T>(old, value));
  }

  public EventSource events() {
    return myEvents;
  }
}
