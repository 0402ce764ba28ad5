/*
 * A list-data listener whose subclasses only implement contentsChanged; add and remove events are
 * ignored and cannot be overridden.
 */
package com.almworks.tracklink.popup;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class ChangeListAdapter implements ListDataListener {
  public final void intervalAdded(ListDataEvent e) {
  }

  public final void intervalRemoved(ListDataEvent e) {
  }
}
