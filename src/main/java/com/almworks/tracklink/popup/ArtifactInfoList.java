/*
 * A thread-safe list of artifact infos in which an incoming info replaces the entries with the
 * same URL. All registered listeners get one contentsChanged event covering the range that
 * changed. Every public method synchronizes on the list object. Listeners are kept in a
 * copy-on-write list, so registering or removing one does not disturb a notification in progress.
 */
package com.almworks.tracklink.popup;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.intellij.openapi.util.Comparing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jetbrains.annotations.NotNull;

public class ArtifactInfoList {
  /**
   * A single shared instance with no entries.
   */
  public static final ArtifactInfoList EMPTY = new ArtifactInfoList(Collections.<ArtifactInfo>emptyList());

  private final List<ListDataListener> myListeners;
  private final List<ArtifactInfo> myValues;

  public ArtifactInfoList(@NotNull List<ArtifactInfo> list) {
    myListeners = new CopyOnWriteArrayList<ListDataListener>();
    myValues = new ArrayList<ArtifactInfo>(list);
  }

  public synchronized void onInfoChanged(@NotNull ArtifactInfo info) {
    int minChange = Integer.MAX_VALUE;
    int maxChange = Integer.MIN_VALUE;
    for (int i = 0; i < myValues.size(); i++) {
      ArtifactInfo oldInfo = myValues.get(i);
      // Every matching entry is replaced, not just the first one.
      if (Comparing.strEqual(oldInfo.getUrl(), info.getUrl())) {
        myValues.set(i, info);
        if (i > maxChange)
          maxChange = i;
        if (i < minChange)
          minChange = i;
      }
    }
    // If nothing matched, min stays at MAX_VALUE and max at MIN_VALUE, so no event fires. If
    // indices 1 and 4 matched, one event covers 1..4, including the unchanged 2 and 3.
    if (minChange <= maxChange) {
      // Listeners run while this object's lock is still held.
      fireValueChanged(minChange, maxChange);
    }
  }

  public synchronized List<String> getURLs() {
    List<String> urls = new ArrayList<String>();
    for (ArtifactInfo info : myValues) {
      urls.add(info.getUrl());
    }
    return urls;
  }

  private void fireValueChanged(int minChange, int maxChange) {
    // Type 0 is ListDataEvent.CONTENTS_CHANGED.
    ListDataEvent event = new ListDataEvent(this, 0, minChange, maxChange);
    for (ListDataListener listDataListener : myListeners) {
      listDataListener.contentsChanged(event);
    }
  }

  public synchronized void addListDataListener(ListDataListener l) {
    myListeners.add(l);
  }

  public synchronized void removeListDataListener(ListDataListener l) {
     myListeners.remove(l);
   }

  public synchronized List<ArtifactInfo> getValuesSnapshot() {
    // This is a read-only view of the live list, not a copy, so later replacements show through
    // it.
    return Collections.unmodifiableList(myValues);
  }
}
