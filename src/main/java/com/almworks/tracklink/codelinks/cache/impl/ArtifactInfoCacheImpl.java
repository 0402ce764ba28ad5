/*
 * Keeps artifact info per URL in memory, fed by events from the artifact loader of each registered
 * connector, and persists entries with status OK to artifacts.dat in the plugin system home.
 * onEvent stores each new info and, only when it differs from the old one, marks the file dirty,
 * forwards the event to listeners and pushes the info into open list models. getListModel builds a
 * model from snapshots and asks the project's connector to load those URLs, so later events
 * refresh the model. readExternal replays saved records through onEvent, and writeExternal saves
 * only while the file is dirty.
 */
package com.almworks.tracklink.codelinks.cache.impl;

import com.almworks.dup.util.EventListener;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoEvent;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.ArtifactLoadOption;
import com.almworks.tracker.eapi.alpha.ArtifactPresentationKey;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.popup.ArtifactInfoList;
import com.almworks.tracklink.util.Utils;
import com.almworks.util.Log;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.util.containers.HashMap;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifespan;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArtifactInfoCacheImpl implements ArtifactInfoCache, EventListener<ArtifactInfoEvent> {
  @NonNls
  private static final String ARTIFACTS_FILE = "artifacts.dat";
  /**
   * One connector per project; every access synchronizes on this map.
   */
  private final Map<Project, TrackerConnector> myConnectors = new HashMap<Project, TrackerConnector>();
  /**
   * Holds the latest info for each URL. Every read and write, including the persisting loop,
   * synchronizes on this map.
   */
  private final Map<String, ArtifactInfo> myArtifactMap = new HashMap<String, ArtifactInfo>();
  private final DataFile myStorage;
  /**
   * Copy-on-write lists let onEvent iterate while listeners or models are added or detached.
   */
  private final List<EventListener<ArtifactInfoEvent>> myListeners = new CopyOnWriteArrayList<EventListener<ArtifactInfoEvent>>();
  private final List<ArtifactInfoList> myModels = new CopyOnWriteArrayList<ArtifactInfoList>();

  public ArtifactInfoCacheImpl() {
    File dataHome = TrackLinkPlugin.getSystemHome();
    try {
      // A failure to prepare the data file makes construction itself fail with an unchecked
      // exception.
      myStorage = new DataFile(new File(dataHome, ARTIFACTS_FILE));
    } catch(IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void registerConnector(Lifespan life, final Project project, final TrackerConnector connector) {
    synchronized(myConnectors) {
      // A second registration for the same project replaces the first; the first detach then leaves
      // the newer one in place.
      myConnectors.put(project, connector);
      life.add(new Detach() {
        protected void doDetach() {
          unregisterConnector(project, connector);
        }
      });
    }
    // The event subscription is bound to the same lifespan as the registration, so both end
    // together.
    connector.getArtifactLoader().events().addListener(life, ArtifactInfoEvent.class, this);
  }
  
  public void unregisterConnector(Project project, TrackerConnector connector) {
    synchronized(myConnectors) {
      myConnectors.remove(project, connector);
    }
  }
  
  /**
   * Must run on the event dispatch thread. Infos without a URL are dropped with a warning.
   */
  public final void onEvent(ArtifactInfoEvent event) {
    assert EventQueue.isDispatchThread();
    final ArtifactInfo info = event.getArtifactInfo();
    final String url = info.getUrl();
    if(url == null) {
      Log.warn("artifact info with null url: " + info);
      return;
    }
    ArtifactInfo oldInfo;
    synchronized(myArtifactMap) {
      // put returns the previous info, which is compared outside the lock.
      oldInfo = myArtifactMap.put(url, info);
    }
    if (!equal(oldInfo, info)) {
      myStorage.setDirty();
      if(myListeners.size() > 0) {
        for (EventListener<ArtifactInfoEvent> eventListener : myListeners) {
          eventListener.onEvent(event);
        }
      }
      // A URL shown in a model was already given a placeholder by getListModel, so its first real
      // info normally arrives with a non-null oldInfo and does reach the models.
      if(oldInfo != null && myModels.size() > 0) {
        for (ArtifactInfoList model : myModels) {
          model.onInfoChanged(info);
        }
      }
    }
  }

  /**
   * Compares status, timestamp, key count and the value of each of a's keys in both infos. For
   * example, a placeholder (status null) never equals a loaded info with status OK, so replacing
   * it always counts as a change.
   */
  private boolean equal(ArtifactInfo a, ArtifactInfo b) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    if (a.getStatus() != b.getStatus()) return false;
    if (a.getTimestamp() != b.getTimestamp()) return false;
    Collection<ArtifactPresentationKey> akeys = a.getApplicableKeys();
    Collection<ArtifactPresentationKey> bkeys = b.getApplicableKeys();
    if (akeys.size() != bkeys.size()) return false;
    for (ArtifactPresentationKey<?> tKey : akeys) {
      Object avalue = a.getPresentation(tKey);
      Object bvalue = b.getPresentation(tKey);
      // Strings are compared with equals; other values go through Comparing.equal, which also
      // accepts nulls.
      if (avalue instanceof String && bvalue instanceof String) {
        if (!avalue.equals(bvalue)) return false;
      } else {
        if (Comparing.equal(avalue, bvalue) == false) return false;
      }
    }
    return true;
  }

  /**
   * Returns the cached info, or creates, stores and returns a URL-only placeholder. Later calls
   * for the same URL then get that same placeholder until an event replaces it.
   */
  @NotNull
  public ArtifactInfo getArtifactInfoSnapshot(@NotNull String url) {
    final ArtifactInfo info;
    synchronized(myArtifactMap) {
      ArtifactInfo prevValue = myArtifactMap.get(url);
      if(prevValue != null) {
        info = prevValue;
      } else {
        info = new UrlOnlyArtifactInfo(url);
        myArtifactMap.put(url, info);
      }
    }
    return info;
  }

  /**
   * Must be called on the event dispatch thread; the listener is removed when the lifespan ends.
   */
  public void listenArtifactInfo(Lifespan life, final EventListener<ArtifactInfoEvent> listener) {
    assert EventQueue.isDispatchThread();
    myListeners.add(listener);
    life.add(new Detach() {
      protected void doDetach() {
        assert EventQueue.isDispatchThread();
        myListeners.remove(listener);
      }
    });
  }

  public final ArtifactInfoList getListModel(Object pt, Project project, Lifespan life, String url) {
    return getListModel(pt, project, life, Collections.singleton(url));
  }

  /**
   * Returns the shared EMPTY model when no URLs are given or the project has no connector (the
   * latter logged as an error). Otherwise the model is built from snapshots and kept in myModels
   * for the lifespan, so onEvent can update it. The connector is then subscribed to the same URLs
   * for that lifespan.
   */
  public ArtifactInfoList getListModel(Object pt, Project project, Lifespan life, Collection<String> urls) {
    assert EventQueue.isDispatchThread();
    if(urls.size() == 0) {
      return ArtifactInfoList.EMPTY;
    }
    TrackerConnector connector = getConnector(project);
    if(connector == null) {
      Log.error("no connector for project " + project);
      return ArtifactInfoList.EMPTY;
    }

    if(urls.size() > 1) {
      // Duplicates are removed through a HashSet, which drops the given order. For example, [a, b,
      // a] becomes two entries in hash order; a single URL skips this step.
      urls = filter(urls);
    }

    ArrayList<ArtifactInfo> infos = new ArrayList<ArtifactInfo>(urls.size());
    for (String url : urls) {
      if(url == null) {
        // skip it
      } else {
        ArtifactInfo info = getArtifactInfoSnapshot(url);
        infos.add(info);
      }
    }
    final ArtifactInfoList model = new ArtifactInfoList(infos);
    myModels.add(model);
    life.add(new Detach() {
      protected void doDetach() {
        myModels.remove(model);
      }
    });
    connector.getArtifactLoader().subscribeArtifacts(pt, life, urls, ArtifactLoadOption.NONE);
    return model;
  }

  public TrackerConnector getConnector(Project project) {
    TrackerConnector connector;
    synchronized(myConnectors) {
      connector = myConnectors.get(project);
    }
    return connector;
  }

  /**
   * Entries are removed from memory only. The storage is not marked dirty, so the file keeps them
   * until some other change triggers a write.
   */
  public void removeArtifacts(Collection<String> urls) {
    synchronized(myArtifactMap) {
      for (String url : urls) {
        myArtifactMap.remove(url);
      }
    }
  }

  private static Set<String> filter(@NotNull Collection<String> urls) {
    Set<String> unique = new HashSet<String>(urls.size());
    unique.addAll(urls);
    return unique; 
  }

  /**
   * Loads the whole file, then walks it record by record. Each record becomes a LightArtifactInfo
   * that points at its offset, readAll(str, null) advances past it, and onEvent stores it. The
   * offsets point into content, so they hold only while both reads return the same bytes. onEvent
   * asserts the event dispatch thread, so this must run there. IOExceptions are swallowed, which
   * leaves the cache empty if the file is missing or unreadable.
   */
  public void readExternal() {
    try {
      byte[] content = myStorage.read();
      DataInputStream str = myStorage.getInputStream();
      while(!str.atEnd()) {
        ArtifactInfo info = new LightArtifactInfo(content, str.getPosition());
        LightArtifactInfo.readAll(str, null);
        onEvent(new ArtifactInfoEvent(info));
      }
    } catch(IOException e) {
      if(e instanceof FileNotFoundException) {
        // a missing file is expected on a clean start
      }
    }
  }
  
  /**
   * Each record holds the URL string, the timestamp long, a count int, and then that many key-name
   * and value strings, the exact order LightArtifactInfo.readAll parses. Entries whose status is
   * not OK, such as placeholders, are never saved. The whole map is encoded in memory and handed
   * to DataFile in one write.
   */
  public void writeExternal() {
    if(!myStorage.isDirty()) return;
    synchronized(myArtifactMap) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        for(Map.Entry<String, ArtifactInfo> entry : myArtifactMap.entrySet()) {
          ArtifactInfo info = entry.getValue();
          if(info.getStatus() != ArtifactInfoStatus.OK)
            continue;
          DataInputStream.writeString(bos, entry.getKey());
          DataInputStream.writeLong(bos, info.getTimestamp());
          Collection<ArtifactPresentationKey> keys = info.getApplicableKeys();
          // only string-valued keys are stored, so the count must match them
          List<ArtifactPresentationKey> stringKeys = new ArrayList<ArtifactPresentationKey>(keys.size());
          for(ArtifactPresentationKey<?> key : keys) {
            if(key.getValueClass() == String.class)
              stringKeys.add(key);
          }
          DataInputStream.writeInt(bos, stringKeys.size());
          for(ArtifactPresentationKey<?> key : stringKeys) {
            String value = (String) info.getPresentation(key);
            // A missing value is stored as an empty string, so reading back always yields a
            // string.
            if(value == null)
              value = "";
            DataInputStream.writeString(bos, key.getName());
            DataInputStream.writeString(bos, value);
          }
        }
        myStorage.write(bos.toByteArray());
      } catch(IOException e) {
        // On failure DataFile.write does not reach its reset of the dirty flag, so the next call
        // tries again.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * A read-only view over one persisted record. Every getter decodes from a fresh stream at the
   * record's offset, and nothing is cached, so each getPresentation call parses the whole record
   * again. Status is always OK.
   */
  private static final class LightArtifactInfo implements ArtifactInfo {
    private final byte[] myBytes;
    private final int myDataOffset;
    
    public LightArtifactInfo(byte[] bytes, int dataOffset) {
      myBytes = bytes;
      myDataOffset = dataOffset;
    }

    public String getUrl() {
      return getStream().readString();
    }

    private DataInputStream getStream() {
      return new DataInputStream(myBytes, myDataOffset);
    }

    public ArtifactInfoStatus getStatus() {
      return ArtifactInfoStatus.OK;
    }

    public long getTimestamp() {
      DataInputStream str = getStream();
      str.readString(); // skip url
      return str.readLong();
    }

    /**
     * The lookup succeeds only if the key rebuilt by GenericKeys.fromExternalForm equals the
     * caller's key.
     */
    public <T> T getPresentation(ArtifactPresentationKey<T> key) {
      return (T) readAll().get(key);
    }

    public Collection<ArtifactPresentationKey> getApplicableKeys() {
      return readAll().keySet();
    }

    private Map<ArtifactPresentationKey, Object> readAll() {
      HashMap<ArtifactPresentationKey, Object> map = new HashMap<ArtifactPresentationKey, Object>();
      DataInputStream stream = getStream();
      readAll(stream, map);
      return map;
    }

    /**
     * With a null map it only moves the stream past one record, which is how readExternal finds
     * where the next one starts.
     */
    private static void readAll(DataInputStream str, @Nullable HashMap<ArtifactPresentationKey, Object> map) {
      str.readString(); // skip url
      str.readLong(); // ts
      int count = str.readInt();
      for(int i = 0; i < count; i++) {
        String key = str.readString();
        String value = str.readString();
        if(map != null) {
          ArtifactPresentationKey<String> keyObj = 
            GenericKeys.fromExternalForm(key, String.class);
          map.put(keyObj, value);
        }
      }
    }
  }
  
  /**
   * Placeholder for a URL with no loaded info. Status is null, the timestamp is the creation time,
   * and the ID comes from Utils.getHackedID. The other default keys give empty strings and unknown
   * keys give null. The null status keeps it out of writeExternal.
   */
  private static final class UrlOnlyArtifactInfo implements ArtifactInfo {
    private static Set<ArtifactPresentationKey> DEFAULT_KEYS = Collections.unmodifiableSet(new HashSet<ArtifactPresentationKey>(
      Arrays.asList(GenericKeys.ID, GenericKeys.SUMMARY, GenericKeys.SHORT_DESCRIPTION_HTML, GenericKeys.LONG_DESCRIPTION_HTML)));

    private final String myUrl;
    private final String myStringID;
    private final long myTimeStamp;

    public UrlOnlyArtifactInfo(String url) {
      myUrl = url;
      myStringID = Utils.getHackedID(myUrl);
      myTimeStamp = System.currentTimeMillis();
    }

    public String getUrl() {
      return myUrl;
    }

    @Nullable
    public ArtifactInfoStatus getStatus() {
      return null;
    }

    public long getTimestamp() {
      return myTimeStamp;
    }

    @Nullable
    public <T> T getPresentation(ArtifactPresentationKey<T> key) {
      if(GenericKeys.ID.equals(key)) {
        //noinspection unchecked
        return (T) myStringID;
      } else if(DEFAULT_KEYS.contains(key)) {
        return (T) "";
      } else {
        return null;
      }
    }

    public Collection<ArtifactPresentationKey> getApplicableKeys() {
      return DEFAULT_KEYS;
    }
  }
}
