/*
 * Holds the same replace-by-URL list as ArtifactInfoList but uses two separate locks, one on the
 * values and one on the listeners. Events fire after the value lock is released, on an array copy
 * of the listeners taken under the listener lock. Listeners can therefore add or remove themselves
 * during a notification. Readers get fresh copies of the data: a new URL list, or an array of the
 * current infos.
 */
package com.almworks.tracklink.popup;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.intellij.openapi.util.Comparing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jetbrains.annotations.NotNull;

public class ArtifactInfoModel {
  public static final ArtifactInfoModel EMPTY = new ArtifactInfoModel(Collections.<ArtifactInfo>emptyList());

  private final List<ListDataListener> myListeners;
  private final List<ArtifactInfo> myValues;

  public ArtifactInfoModel(@NotNull List<ArtifactInfo> list) {
    myListeners = new ArrayList<ListDataListener>();
    myValues = new ArrayList<ArtifactInfo>(list);
  }

  public void onInfoChanged(@NotNull ArtifactInfo info) {
    int minChange = Integer.MAX_VALUE;
    int maxChange = Integer.MIN_VALUE;
    // Only the scan-and-replace is guarded; the min/max bounds are checked afterwards, outside the
    // lock.
    synchronized (myValues) {
      for (int i = 0; i < myValues.size(); i++) {
        ArtifactInfo oldInfo = myValues.get(i);
        if (Comparing.strEqual(oldInfo.getUrl(), info.getUrl())) {
          myValues.set(i, info);
          if (i > maxChange)
            maxChange = i;
          if (i < minChange)
            minChange = i;
        }
      }
    }
    // With no match the bounds stay inverted (MAX_VALUE > MIN_VALUE), so no event is sent.
    if (minChange <= maxChange) {
      fireValueChanged(minChange, maxChange);
    }
  }

  public List<String> getURLs() {
    synchronized (myValues) {
      List<String> urls = new ArrayList<String>();
      for (ArtifactInfo info : myValues) {
        urls.add(info.getUrl());
      }
      return urls;
    }
  }

  private void fireValueChanged(int minChange, int maxChange) {
    ListDataEvent event = new ListDataEvent(this, 0, minChange, maxChange);
    ListDataListener[] listDataListeners;
    synchronized (myListeners) {
      // Copying under the lock lets the loop below call listeners without holding it.
      listDataListeners = myListeners.toArray(new ListDataListener[myListeners.size()]);
    }
    for (ListDataListener listDataListener : listDataListeners) {
      listDataListener.contentsChanged(event);
    }
  }

  public void addListDataListener(ListDataListener l) {
    synchronized (myListeners) {
      myListeners.add(l);
    }
  }

  public void removeListDataListener(ListDataListener l) {
     synchronized (myListeners) {
      myListeners.remove(l);
    }
   }

  public ArtifactInfo[] getValuesSnapshot() {
    synchronized (myValues) {
      // Returns an independent array, so later changes do not affect it.
      return myValues.toArray(new ArtifactInfo[myValues.size()]);
    }
  }
}
