/*
 * Represents one tracker collection as a header row whose children are ArtifactInfoRow entries,
 * one per artifact URL. onUpdate compares the incoming URL list with the keys of myChildByUrlMap.
 * It builds rows from an ArtifactInfoCache snapshot for new URLs and removes rows for URLs that
 * were dropped, then refreshes filtering, the cached name and the table. New children go to
 * binary-search insertion points under TableFilteringRow.ROW_COMPARATOR. Detaching the row ends
 * its lifespan, and the detach registered in init then clears all artifact rows.
 */
package com.almworks.tracklink.toolwindow.table.model;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.toolwindow.table.IssueTableController;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifecycle;
import org.almworks.util.detach.Lifespan;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node contains info about artifact collections.
 */
public class ArtifactCollectionRow extends TableCollectionRow {
    /// the lifecycle of this row
    private final Lifecycle myLifespan = new Lifecycle();

    /// collection which this row contains information about
    private CollectionData myCollection;
    private String myIdPrefix;
    private int myIncludeCount;
    private String myCollectionName;
    /// controller to update table
    private final IssueTableController myController;
    /**
     * Maps each child's URL to its row; insertArtifacts and removeArtifacts keep it in step with
     * the children, and onUpdate compares new URL lists against its key set.
     */
    private final Map<String, ArtifactInfoRow> myChildByUrlMap = new HashMap<String, ArtifactInfoRow>();

    /**
     * Stores the initial collection data and runs init, so the name is cached and the clearing
     * detach is registered before the row is used.
     */
    public ArtifactCollectionRow(CollectionData data, IssueTableController controller, IssueTableModel model) {
        super(model);
        myCollection = data;
        myController = controller;
        init();
    }

    /**
     * Cycles the lifecycle first so the Detach goes into a fresh lifespan; when that lifespan is
     * ended through detach(), removeAllArtifacts runs.
     */
    protected void init() {
        myLifespan.cycle();
        myLifespan.lifespan().add(new Detach() {
            protected void doDetach() {
                removeAllArtifacts();
            }
        });
        cacheName();
    }

    public String getCollectionName() {
        return myCollectionName;
    }

    public Lifespan getLifespan() {
        return myLifespan.lifespan();
    }

    public void detach() {
        myLifespan.cycle();
    }

    /**
     * Must run again whenever myCollection is replaced, since getColumn reads only this cached
     * name and never the collection data.
     */
    public void cacheName() {
        CollectionData cdata = getCollectionData();
        myCollectionName = cdata.getProperty(CollectionData.COLLECTION_NAME);
    }

    /**
     * Show the name of this collection.
     */
    public String getColumn(int index) {
        // The index is ignored: for a collection named Bugs with 5 artifacts, 2 of which match the
        // filter, this builds "Bugs (2/5)" while filtering and "Bugs (5)" otherwise.
        StringBuffer buf = new StringBuffer();
        buf.append(myCollectionName).append(" (");

        if (myModel.isFiltering()) {
            // filtered total/total
            buf.append(myFilteringCache.include(myChildren, myModel.getFilterPattern()).size()).append('/');
        }
        buf.append(getCollectionSize()).append(")");
        return buf.toString();
    }

    /**
     * Return data of current collection.
     */
    public CollectionData getCollectionData() {
        return myCollection;
    }

    /**
     * Update collection info according to actual list of artifacts.
     */
    public void onUpdate(@Nullable CollectionData collectionData, @Nullable Collection<String> urls,
                         @NotNull ArtifactInfoCache cache)
    {
        // A null collectionData drops every row; otherwise the new data replaces the old one and
        // urls, which must then be non-null, is compared with the current children.
        if (collectionData != null) { // update collection
            setCollectionData(collectionData);
            boolean updated = false;

            // Example: current URLs {a, b} and new URLs {b, c} give urlsToRemove {a} and
            // urlsToInsert {c}; b keeps its existing row.
            final Set<String> urlsToRemove = new HashSet<String>(myChildByUrlMap.keySet());
            urlsToRemove.removeAll(urls);

            final Set<String> urlsToInsert = new HashSet<String>(urls);
            urlsToInsert.removeAll(myChildByUrlMap.keySet());

            if (!urlsToInsert.isEmpty()) {
                insertArtifacts(urlsToInsert, cache);
                updated = true;
            }
            if (!urlsToRemove.isEmpty()) {
                removeArtifacts(urlsToRemove);
                updated = true;
            }
            // Filtering, the name and the table are refreshed on every non-null update, whether or
            // not any row was inserted or removed.
            updateFiltering(true);
            cacheName(); // because name could have changed
            myController.getModel().fireTableDataChanged();
        } else { // if collection wasn't found
            removeAllArtifacts();
            myModel.fireTableDataChanged();
        }
    }

    public void setCollectionData(CollectionData collection) {
        myCollection = collection;
    }

    /**
     * Removes all artifacts from current collection.
     */
    private boolean removeAllArtifacts() {
        // Returns false without changes when the collection is empty; otherwise each artifact
        // child is dereferenced, all children are removed and the URL map ends up empty.
        Set<String> dereferencedUrls = new HashSet<String>();
        if (getCollectionSize() == 0) {
            return false;
        }
        for (TableFilteringRow child : myChildren) {
            if (child instanceof ArtifactInfoRow) {
                ArtifactInfoRow anode = (ArtifactInfoRow) child;
                anode.dereference();
                dereferencedUrls.add(anode.getUrl());
            }
        }
        removeAllChildren();
        deactivateUnreferenced(dereferencedUrls);
        return true;
    }

    /**
     * Removes the given URLs and then clears the map, so it is empty afterwards whatever set was
     * passed.
     */
    private void deactivateUnreferenced(Set<String> dereferencedUrls) {
        for (String dereferencedUrl : dereferencedUrls) {
            myChildByUrlMap.remove(dereferencedUrl);
        }
        myChildByUrlMap.clear();
    }

    /**
     * Add all artifacts contained in current collection to cached map.
     */

    private void insertArtifacts(Collection<String> urls, ArtifactInfoCache cache) {
        // Each new row takes its info from the cache snapshot and is inserted at its sorted
        // position, so the children stay ordered as rows are added one at a time.
        for (String url : urls) {
            ArtifactInfoRow artifactNode = new ArtifactInfoRow(url, cache, this);
            myChildByUrlMap.put(url, artifactNode);
            insert(artifactNode, findIndexFor(artifactNode));
        }
    }


    /**
     * binarySearch needs myChildren already sorted by ROW_COMPARATOR, which holds as long as
     * children are added only at positions returned here.
     */
    private int findIndexFor(ArtifactInfoRow newNode) {
        int count = myChildren.size();
        if (count == 0)
            return 0;

        // A row that compares equal gives its own index, so the new row goes before it; a miss
        // gives -(insertion point) - 1, e.g. r = -3 becomes index 2.
        int r = Collections.binarySearch(myChildren, newNode, TableFilteringRow.ROW_COMPARATOR);
        // not found: convert to the insertion point
        if (r < 0)
            r = -r - 1;

        assert r >= 0 && r <= count;
        return r;
    }

    /**
     * Requires a non-empty set; each row is looked up before its map entry is removed, because
     * findChild reads the map.
     */
    private void removeArtifacts(Set<String> urls) {
        assert !urls.isEmpty();
        for (String url : urls) {
            final ArtifactInfoRow anode = findChild(url);
            removeChild(anode);
            myChildByUrlMap.remove(url);
        }
    }

    /**
     * Only a collection that holds a row for the info's URL changes anything; the others return at
     * once.
     */
    public void updateArtifact(ArtifactInfo newInfo) {
        ArtifactInfoRow artRow = findChild(newInfo.getUrl());
        if (artRow != null) {
            artRow.setArtifactInfo(newInfo);
            // Cached filter results were computed from the old text, so all of them are dropped
            // before refiltering.
            myFilteringCache.clear(); // reload changed info
            if (myModel.isFiltering()) {
                updateFiltering(true);
            }
        }
    }

    @Nullable
    public ArtifactInfoRow findChild(final String url) {
        // Returns null when no child has this URL.
        return myChildByUrlMap.get(url);
    }
}
