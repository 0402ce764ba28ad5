// Part of the tracker API stand-in.
package com.almworks.dup.util;

public interface EventListener<E> {
  void onEvent(E event);
}
