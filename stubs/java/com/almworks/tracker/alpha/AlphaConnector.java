// Stand-in for the tracker API's connector (stubs/): it connects to a TrackerApp stand-in running
// in this process, chosen as the starter says, and answers from that tracker's workspace data.
// Every callback arrives on the Swing event thread.
package com.almworks.tracker.alpha;

import com.almworks.dup.util.EventSource;
import com.almworks.dup.util.ValueModel;
import com.almworks.tracker.eapi.alpha.AddCollectionAcceptor;
import com.almworks.tracker.eapi.alpha.ArtifactCollectionConfigurationManager;
import com.almworks.tracker.eapi.alpha.ArtifactCollectionMonitor;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoEvent;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.ArtifactLoadOption;
import com.almworks.tracker.eapi.alpha.ArtifactLoader;
import com.almworks.tracker.eapi.alpha.ArtifactOpener;
import com.almworks.tracker.eapi.alpha.ArtifactPresentationKey;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracker.eapi.alpha.CollectionUpdateEvent;
import com.almworks.tracker.eapi.alpha.ConnectionState;
import com.almworks.tracker.eapi.alpha.ConnectorProperty;
import com.almworks.tracker.eapi.alpha.FindArtifactAcceptor;
import com.almworks.tracker.eapi.alpha.FindArtifactManager;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracker.eapi.alpha.TrackerConnectionStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracker.eapi.alpha.TrackerStarter;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifespan;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

public class AlphaConnector implements TrackerConnector, TrackerStarter, ArtifactLoader, ArtifactOpener,
  ArtifactCollectionConfigurationManager, FindArtifactManager
{
  /** How long the stand-in tracker takes to set up a connection or download an issue. */
  static final int WORK_DELAY = 300;

  private final Map<ConnectorProperty, String> myProperties = new EnumMap<ConnectorProperty, String>(ConnectorProperty.class);
  private final ValueModel<TrackerConnectionStatus> myStatus =
    new ValueModel<TrackerConnectionStatus>(new TrackerConnectionStatus(ConnectionState.NOT_CONNECTED, null, null));
  private final EventSource myArtifactEvents = new EventSource();
  private final EventSource myCollectionEvents = new EventSource();
  private final List<Collection<String>> mySubscriptions = new CopyOnWriteArrayList<Collection<String>>();
  private final List<String> myWatches = new CopyOnWriteArrayList<String>();
  private final List<AddCollectionAcceptor> myAddAcceptors = new CopyOnWriteArrayList<AddCollectionAcceptor>();
  private final List<FindArtifactAcceptor> myFindAcceptors = new CopyOnWriteArrayList<FindArtifactAcceptor>();
  private final Runnable myRegistryListener = new Runnable() {
    public void run() {
      reconnect();
    }
  };
  private boolean myStarted;
  private TrackerApplication myDiscoveryApplication;
  private File myDiscoveryWorkspace;
  private File myWorkspace;
  private TrackerApp myTracker;

  public void setProperty(ConnectorProperty property, String value) {
    myProperties.put(property, value);
  }

  String getName() {
    return myProperties.get(ConnectorProperty.NAME);
  }

  public synchronized void start() {
    myStarted = true;
    TrackerApp.addListener(myRegistryListener);
    reconnect();
  }

  public synchronized void stop() {
    myStarted = false;
    TrackerApp.removeListener(myRegistryListener);
    reconnect();
  }

  public void configureLogging(File directory) {
  }

  public TrackerStarter getTrackerStarter() {
    return this;
  }

  public ArtifactLoader getArtifactLoader() {
    return this;
  }

  public ArtifactOpener getArtifactOpener() {
    return this;
  }

  public ArtifactCollectionMonitor getArtifactCollectionMonitor() {
    return myMonitor;
  }

  public ArtifactCollectionConfigurationManager getArtifactCollectionConfigurationManager() {
    return this;
  }

  public FindArtifactManager getFindArtifactManager() {
    return this;
  }

  // TrackerStarter

  public ValueModel<TrackerConnectionStatus> getConnectionStatus() {
    return myStatus;
  }

  public synchronized void useTrackerDiscovery(TrackerApplication application, File preferredWorkspace) {
    myWorkspace = null;
    myDiscoveryApplication = application;
    myDiscoveryWorkspace = preferredWorkspace == null ? null : preferredWorkspace.getAbsoluteFile();
    reconnect();
  }

  public synchronized void useTrackerWorkspace(File workspace) {
    myWorkspace = workspace.getAbsoluteFile();
    myDiscoveryApplication = null;
    myDiscoveryWorkspace = null;
    reconnect();
  }

  public void startTracker(TrackerApplication application) throws IOException {
    TrackerApp.start(application, null);
  }

  public void startTracker(TrackerApplication application, File workspace) throws IOException {
    TrackerApp.start(application, workspace);
  }

  private synchronized TrackerApp chooseTracker() {
    if (!myStarted)
      return null;
    TrackerApp found = null;
    for (TrackerApp app : TrackerApp.getRunning()) {
      if (myWorkspace != null) {
        if (myWorkspace.equals(app.getWorkspace()))
          return app;
      } else if (myDiscoveryApplication == null || myDiscoveryApplication == app.getApplication()) {
        if (found == null || app.getWorkspace().equals(myDiscoveryWorkspace))
          found = app;
      }
    }
    return found;
  }

  private void reconnect() {
    TrackerApp tracker = chooseTracker();
    TrackerApp old;
    synchronized (this) {
      old = myTracker;
      myTracker = tracker;
    }
    if (old == tracker)
      return;
    if (old != null)
      old.disconnect(this);
    if (tracker != null) {
      tracker.connect(this);
      myStatus.setValue(new TrackerConnectionStatus(ConnectionState.CONNECTED, tracker.getName(), tracker.getWorkspace().getPath()));
      for (Collection<String> subscription : mySubscriptions)
        answer(tracker, subscription, ArtifactLoadOption.NONE);
      for (String id : myWatches)
        answerCollection(tracker, id);
    } else {
      myStatus.setValue(new TrackerConnectionStatus(old != null ? ConnectionState.CONNECTION_CLOSED : ConnectionState.NOT_CONNECTED, null, null));
    }
  }

  private synchronized TrackerApp getTracker() {
    return myTracker;
  }

  // ArtifactLoader

  public EventSource events() {
    return myArtifactEvents;
  }

  public void subscribeArtifacts(Object presentationTemplate, Lifespan life, Collection<String> urls, ArtifactLoadOption option) {
    final Collection<String> subscription = new ArrayList<String>(urls);
    mySubscriptions.add(subscription);
    life.add(new Detach() {
      protected void doDetach() {
        mySubscriptions.remove(subscription);
      }
    });
    TrackerApp tracker = getTracker();
    if (tracker != null)
      answer(tracker, urls, option);
  }

  private void answer(final TrackerApp tracker, Collection<String> urls, ArtifactLoadOption option) {
    Properties data = tracker.load();
    long timestamp = new File(tracker.getWorkspace(), TrackerApp.DATA_FILE).lastModified();
    for (final String url : urls) {
      if (url == null)
        continue;
      String prefix = tracker.findIssue(data, url);
      String state = prefix == null ? null : data.getProperty(prefix + "state", "local");
      if ("local".equals(state)) {
        Map<ArtifactPresentationKey, Object> values = new HashMap<ArtifactPresentationKey, Object>();
        values.put(GenericKeys.ID, data.getProperty(prefix + "id", ""));
        values.put(GenericKeys.SUMMARY, data.getProperty(prefix + "summary", ""));
        values.put(GenericKeys.SHORT_DESCRIPTION_HTML, data.getProperty(prefix + "short", ""));
        values.put(GenericKeys.LONG_DESCRIPTION_HTML, data.getProperty(prefix + "long", ""));
        fireInfo(new Info(url, ArtifactInfoStatus.OK, timestamp, values));
      } else if (prefix == null) {
        fireInfo(new Info(url, ArtifactInfoStatus.NO_ARTIFACT, 0, null));
      } else if ("remote".equals(state) && option != ArtifactLoadOption.NONE) {
        fireInfo(new Info(url, ArtifactInfoStatus.WAIT_DOWNLOADING, 0, null));
        later(tracker, url, "local");
      } else if ("noconnection".equals(state) && option == ArtifactLoadOption.MAYBE_CREATE_CONNECTION_AND_DOWNLOAD) {
        fireInfo(new Info(url, ArtifactInfoStatus.WAIT_CONNECTION_SETUP, 0, null));
        later(tracker, url, "remote");
      } else {
        fireInfo(new Info(url, "noconnection".equals(state) ? ArtifactInfoStatus.NO_CONNECTION : ArtifactInfoStatus.NO_ARTIFACT, 0, null));
      }
    }
  }

  /** After the tracker's work is done, the issue has the new state and is answered again. */
  private void later(final TrackerApp tracker, final String url, final String newState) {
    Timer timer = new Timer(WORK_DELAY, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tracker.setIssueState(url, newState);
        if (getTracker() == tracker)
          answer(tracker, Collections.singleton(url), ArtifactLoadOption.MAYBE_DOWNLOAD);
      }
    });
    timer.setRepeats(false);
    timer.start();
  }

  private void fireInfo(ArtifactInfo info) {
    myArtifactEvents.fire(new ArtifactInfoEvent(info));
  }

  // ArtifactOpener

  public void openArtifacts(final Collection<String> urls) {
    final TrackerApp tracker = getTracker();
    if (tracker != null) {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          tracker.openArtifacts(urls);
        }
      });
    }
  }

  // ArtifactCollectionMonitor

  private final ArtifactCollectionMonitor myMonitor = new ArtifactCollectionMonitor() {
    public EventSource events() {
      return myCollectionEvents;
    }

    public void watchCollection(Object presentationTemplate, Lifespan life, String collectionId) {
      AlphaConnector.this.watchCollection(life, collectionId);
    }
  };

  private void watchCollection(Lifespan life, final String collectionId) {
    myWatches.add(collectionId);
    life.add(new Detach() {
      protected void doDetach() {
        myWatches.remove(collectionId);
      }
    });
    TrackerApp tracker = getTracker();
    if (tracker != null)
      answerCollection(tracker, collectionId);
  }

  /** A collection the tracker no longer has is answered as invalid; the infos of its issues follow. */
  private void answerCollection(TrackerApp tracker, String collectionId) {
    Collection<String> urls = tracker.getCollectionUrls(collectionId);
    CollectionData data = null;
    for (CollectionData d : tracker.getCollections(false)) {
      if (d.getCollectionId().equals(collectionId))
        data = d;
    }
    if (data == null)
      data = new CollectionData(collectionId, false, Collections.<com.almworks.dup.util.TypedKey<String>, String>emptyMap());
    myCollectionEvents.fire(new CollectionUpdateEvent(data, urls == null ? Collections.<String>emptyList() : urls));
    if (urls != null)
      answer(tracker, urls, ArtifactLoadOption.NONE);
  }

  // ArtifactCollectionConfigurationManager

  public void registerAddCollectionAcceptor(Lifespan life, final AddCollectionAcceptor acceptor) {
    myAddAcceptors.add(acceptor);
    life.add(new Detach() {
      protected void doDetach() {
        myAddAcceptors.remove(acceptor);
      }
    });
  }

  public void requestAddDefaultCollections() {
    TrackerApp tracker = getTracker();
    if (tracker != null) {
      for (CollectionData data : tracker.getCollections(true))
        acceptAddCollection(data);
    }
  }

  public void requestAddCollectionAction() {
    final TrackerApp tracker = getTracker();
    if (tracker != null) {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          tracker.requestAddCollection(AlphaConnector.this);
        }
      });
    }
  }

  void acceptAddCollection(final CollectionData data) {
    onEventThread(new Runnable() {
      public void run() {
        for (AddCollectionAcceptor acceptor : myAddAcceptors)
          acceptor.acceptAddCollection(data);
      }
    });
  }

  // FindArtifactManager

  public void registerFindArtifactAcceptor(Lifespan life, final FindArtifactAcceptor acceptor) {
    myFindAcceptors.add(acceptor);
    life.add(new Detach() {
      protected void doDetach() {
        myFindAcceptors.remove(acceptor);
      }
    });
  }

  void acceptFindArtifacts(final Collection<String> urls) {
    onEventThread(new Runnable() {
      public void run() {
        for (FindArtifactAcceptor acceptor : myFindAcceptors)
          acceptor.acceptFindArtifacts(urls);
      }
    });
  }

  private static void onEventThread(Runnable runnable) {
    EventQueue.invokeLater(runnable);
  }

  private static class Info implements ArtifactInfo {
    private final String myUrl;
    private final ArtifactInfoStatus myStatus;
    private final long myTimestamp;
    private final Map<ArtifactPresentationKey, Object> myValues;

    Info(String url, ArtifactInfoStatus status, long timestamp, Map<ArtifactPresentationKey, Object> values) {
      myUrl = url;
      myStatus = status;
      myTimestamp = timestamp;
      myValues = values == null ? Collections.<ArtifactPresentationKey, Object>emptyMap() : values;
    }

    public String getUrl() {
      return myUrl;
    }

    public ArtifactInfoStatus getStatus() {
      return myStatus;
    }

    public long getTimestamp() {
      return myTimestamp;
    }

    public <T> T getPresentation(ArtifactPresentationKey<T> key) {
      return (T) myValues.get(key);
    }

    public Collection<ArtifactPresentationKey> getApplicableKeys() {
      return myValues.keySet();
    }
  }
}
