/*
 * Two operations selected by flags: an emptiness query, and a markup action that takes add and
 * saved flags.
 */
package com.almworks.tracklink.util;

public interface SelectionMarkupProvider {
  boolean isEmpty(boolean saved);
  void doMarkup(boolean add, boolean saved);
}
