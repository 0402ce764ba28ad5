/*
 * Keeps the issue table model in step with the tracker connector and persists it through the
 * collections cache. init registers four listeners on one shared lifespan that detach ends: added
 * collections become rows, collection updates cache their urls and refresh the row, artifact info
 * changes go to the model, and find-artifact requests start a usages search. A row must be
 * attached before it can be updated, since updates for unknown ids are only logged. loadState
 * rebuilds rows and expand flags from a saved model; getState writes the model into the cache.
 */
package com.almworks.tracklink.toolwindow.table;

import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.TypedKey;
import com.almworks.tracker.eapi.alpha.AddCollectionAcceptor;
import com.almworks.tracker.eapi.alpha.ArtifactCollectionConfigurationManager;
import com.almworks.tracker.eapi.alpha.ArtifactCollectionMonitor;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoEvent;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracker.eapi.alpha.CollectionUpdateEvent;
import com.almworks.tracker.eapi.alpha.FindArtifactAcceptor;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.collections.CollectionsCache;
import com.almworks.tracklink.findusages.FindUtils;
import com.almworks.tracklink.toolwindow.table.model.ArtifactCollectionRow;
import com.almworks.tracklink.toolwindow.table.model.IssueTableModel;
import com.almworks.tracklink.util.Utils;
import com.almworks.util.Log;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.almworks.util.detach.DetachComposite;
import org.almworks.util.detach.Lifespan;

public class IssueTableController {
  private static final String COLLECTION_ELEM = "collection";
  private static final String ID_ATTR = "id";
  private static final String COLLAPSED_NODES_ELEM = "ExpandedNodes";
  private static final String COLLAPSED_NODE_ELEM = "ExpandedNode";

  /**
   * Shared lifespan for every registration made in init; detaching it ends all of them at once,
   * while per-row watches use each row's own lifespan.
   */
  private final DetachComposite myLifespan = new DetachComposite();

  private final IssueTableModel myModel;

  private final PluginBaseComponents myBaseComponents;

  /**
   * Called when the user adds a collection through the tracker: the collection becomes a row, then
   * the project window is brought to the front.
   */
  private final AddCollectionAcceptor myCollectionAcceptor = new AddCollectionAcceptor() {
    public void acceptAddCollection(CollectionData collectionData) {
      onCollectionAttached(collectionData);
      Utils.toFront(myBaseComponents.getProject());
    }
  };

  private final EventListener<CollectionUpdateEvent> myCollectionUpdateListener = new EventListener<CollectionUpdateEvent>() {
    public void onEvent(CollectionUpdateEvent event) {
      onCollectionChanged(event);
    }
  };

  private final EventListener<ArtifactInfoEvent> myArtifactInfoEventListener = new EventListener<ArtifactInfoEvent>() {
    public void onEvent(ArtifactInfoEvent event) {
      onArtifactInfoChanged(event.getArtifactInfo());
    }
  };

  /**
   * Null or empty url lists are ignored; otherwise the project is brought to the front and usages
   * of all given urls are searched in it.
   */
  private final FindArtifactAcceptor myFindArtifactAcceptor = new FindArtifactAcceptor() {
    @Override
    public void acceptFindArtifacts(Collection<String> urls) {
      if (urls == null || urls.isEmpty()) {
        return;
      }
      Utils.toFront(myBaseComponents.getProject());
      FindUtils.findUsages(myBaseComponents.getProject(), urls.toArray(new String[urls.size()]));
    }
  };

  private void onArtifactInfoChanged(ArtifactInfo artifactInfo) {
    myModel.updateArtifactInfo(artifactInfo);
  }

  public IssueTableController(IssueTableModel model, PluginBaseComponents baseComponents) {
    myModel = model;
    myBaseComponents = baseComponents;
  }

  public IssueTableModel getModel() {
    return myModel;
  }

  /**
   * Registers the listeners; with no connector or cache it stops without registering anything, and
   * the assert reports that only when assertions are enabled.
   */
  public void init() {
    TrackerConnector connector = myBaseComponents.getConnector();
    if (connector == null) {
      assert false : this;
      return;
    }

    ArtifactInfoCache cache = myBaseComponents.getArtifactInfoCache();
    if (cache == null) {
      assert false : this;
      return;
    }

    ArtifactCollectionMonitor monitor = connector.getArtifactCollectionMonitor();
    monitor.events().addListener(myLifespan, CollectionUpdateEvent.class, myCollectionUpdateListener);

    ArtifactCollectionConfigurationManager collectionManager = connector.getArtifactCollectionConfigurationManager();
    collectionManager.registerAddCollectionAcceptor(myLifespan, myCollectionAcceptor);

    cache.listenArtifactInfo(myLifespan, myArtifactInfoEventListener);
    connector.getFindArtifactManager().registerFindArtifactAcceptor(myLifespan, myFindArtifactAcceptor);
  }

  protected void detach() {
    myLifespan.detach();
  }

  /**
   * Returns the row for the collection, creating it if needed; an id already in the model returns
   * its existing row without a new watch, so repeated attaches keep one row and one watch.
   */
  private ArtifactCollectionRow onCollectionAttached(CollectionData collectionData) {
    CollectionsCache collectionsCache = myBaseComponents.getCollectionsCache();
    // A collection the cache does not know yet is stored with an empty url list, so it restores as
    // empty until its first update; the urls of a known one are kept.
    if (collectionsCache.restore(collectionData.getCollectionId()) == null)
      collectionsCache.store(collectionData, Collections.<String>emptyList());

    if (myModel.hasCollection(collectionData.getCollectionId()))
      return (ArtifactCollectionRow) myModel.getCollection(collectionData.getCollectionId());

    ArtifactCollectionRow row = new ArtifactCollectionRow(collectionData, this, myModel);
    myModel.addCollection(row, collectionData.getCollectionId());
    myModel.fireTableDataChanged();

    // The watch is bound to the row's lifespan rather than the controller-wide one; without a
    // connector the row is still added but not watched.
    Lifespan lifespan = row.getLifespan();
    TrackerConnector connector = myBaseComponents.getConnector();
    if (connector != null) {
      connector.getArtifactCollectionMonitor().watchCollection(this, lifespan, collectionData.getCollectionId());
    }
    return row;
  }

  /**
   * @param event - collection update event
   */
  public void onCollectionChanged(CollectionUpdateEvent event) {
    ArtifactInfoCache cache = myBaseComponents.getArtifactInfoCache();
    CollectionsCache collectionsCache = myBaseComponents.getCollectionsCache();
    CollectionData collectionData = event.getCollectionData();
    String collectionId = event.getCollectionData().getCollectionId();

    // A valid collection with a known row gets its urls cached before the row is refreshed, so a
    // later restore sees the same list; an invalid one means the collection is gone and its row is
    // removed.
    if (collectionData.isValid()) {
      if (myModel.hasCollection(collectionId)) {
        ArtifactCollectionRow row = (ArtifactCollectionRow) myModel.getCollection(collectionId);
        Collection<String> artifactUrls = event.getArtifactUrls();
        collectionsCache.store(collectionData, artifactUrls);
        row.onUpdate(collectionData, artifactUrls, cache);
      } else {
        // Updates for ids not yet in the model are dropped; the row must come from
        // onCollectionAttached first.
        Log.warn("new collection come first in onCollectionAttached");
      }
    } else {
      if (myModel.hasCollection(collectionId)) {
        removeCollection(collectionId);
      } else {
        Log.warn("new collection come first in onCollectionAttached");
      }
    }
  }

  /**
   * The id is expected to be in the model, which the assert checks when assertions are on. The
   * cache entry is forgotten, the row is emptied with null data and no urls, and only then
   * detached.
   */
  public void removeCollection(String id) {
    ArtifactCollectionRow collectionNode = (ArtifactCollectionRow) myModel.removeCollectionFromMap(id);
    assert collectionNode != null : "Nothing to remove";

    ArtifactInfoCache cache = myBaseComponents.getArtifactInfoCache();
    CollectionsCache collectionsCache = myBaseComponents.getCollectionsCache();

    collectionsCache.forgetCollection(id);
    collectionNode.onUpdate(null, Collections.<String>emptyList(), cache);
    collectionNode.detach();
  }

  /**
   * Stores the model state using the collections cache.
   */
  public void getState() {
    // Returns nothing: the model writes its own state into the collections cache, which loadState
    // later restores collections from.
    CollectionsCache collectionsCache = myBaseComponents.getCollectionsCache();
    myModel.storeState(collectionsCache);
  }

  public void loadState(IssueTableModel loadedModel) {
    CollectionsCache collectionsCache = myBaseComponents.getCollectionsCache();
    for (String id : loadedModel.myModelBeanOrderedList) {
      if (!StringUtil.isEmpty(id))
      {
        Pair<CollectionData, ? extends Set<String>> restore = collectionsCache.restore(id);
        // An id the cache cannot restore gets a placeholder collection with no urls: "favorites"
        // in any letter case is named "Favorites", any other id "(Unknown)", e.g. "FAVORITES"
        // gives "Favorites".
        if(restore == null) {
          Map<TypedKey<String>, String> props = new HashMap<TypedKey<String>, String>();
          props.put(CollectionData.COLLECTION_NAME, "favorites".equalsIgnoreCase(id) ? "Favorites" : "(Unknown)");
          addData(new CollectionData(id, false, props), new HashSet<String>());
        } else {
          addData(restore.getFirst(), restore.getSecond());
        }
      }
      // A missing flag means collapsed; empty ids create no row but still get a flag set.
      Boolean exp = loadedModel.myModelBean.get(id);
      myModel.setArtifactCollectionExpand(id, exp == null ? false : exp);
    }
  }

  /**
   * Attaching first guarantees a row, since onCollectionAttached returns either a new or the
   * existing one; the given urls are then applied to it.
   */
  private void addData(CollectionData collectionData, Set<String> artifactUrls) {
    ArtifactInfoCache cache = myBaseComponents.getArtifactInfoCache();
    if (cache == null) {
      assert false : this;
      return;
    }

    ArtifactCollectionRow collectionNode = onCollectionAttached(collectionData);
    collectionNode.onUpdate(collectionData, artifactUrls, cache);
  }

  public PluginBaseComponents getBaseComponents() {
    return myBaseComponents;
  }
}
