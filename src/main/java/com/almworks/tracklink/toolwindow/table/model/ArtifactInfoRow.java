/*
 * Holds one artifact as a table row. The constructor takes a snapshot from ArtifactInfoCache by
 * URL, and setArtifactInfo copies its ID, summary and description presentations into string fields
 * that getColumn and getText read. Column 0 shows the ID and column 1 the summary, and each new
 * info also passes the ID to the parent's column-0 width. Stack-trace detection scans the cached
 * text once per info and then reuses the result.
 */
package com.almworks.tracklink.toolwindow.table.model;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.util.Utils;

/**
 * Node contains information about artifact.
 */
public class ArtifactInfoRow extends TableFilteringRow {
    private String myUrl;
    private ArtifactInfo myInfo;
    /**
     * Set back to true whenever new info arrives, so hasStackTrace scans the text once more and
     * keeps the result in hasStackTrace.
     */
    private boolean isFirstCheckStackTrace = true;
    private boolean isDataCached = false;
    private boolean hasStackTrace = false;
    private String myStringID = "";
    private String mySummary = "";
    private String myFullText = "";
    private int myNumID;
    private boolean myIsResolved = false;

    public ArtifactInfoRow(String url, ArtifactInfoCache cache, ArtifactCollectionRow parent) {
        super(parent);
        myUrl = url;
        setArtifactInfo(cache.getArtifactInfoSnapshot(url));
    }

    /**
     * After the superclass step, drops the URL, the info and the cached strings, so the row no
     * longer holds the artifact's data.
     */
    public void dereference() {
        super.dereference();
        myStringID = null;
        mySummary = null;
        myFullText = null;
        myInfo = null;
        myUrl = null;
    }

    public boolean hasStackTrace() {
        if (isFirstCheckStackTrace) {
            hasStackTrace = Utils.hasStackTrace(myFullText);
            isFirstCheckStackTrace = false;
        }
        return hasStackTrace;
    }

    /**
     * Prefers the raw HTML description, with its entities still in it, and uses the cached text
     * when that key is absent or its presentation is null.
     */
    public String getStackTrace() {
        if (myInfo.getApplicableKeys().contains(GenericKeys.LONG_DESCRIPTION_HTML)) {
            String presentation = myInfo.getPresentation(GenericKeys.LONG_DESCRIPTION_HTML);
            if (presentation != null) {
                return Utils.extractStackTrace(presentation);
            }
        }
        return Utils.extractStackTrace(myFullText);
    }

    public String getUrl() {
        return myUrl;
    }

    public String getColumn(int index) {
        switch (index) {
            case 0:
                return myStringID;
            case 1:
                return mySummary;
            default:
                return "";
        }
    }

    /**
     * With empty cached text, joins ID and summary with no separator, e.g. ID "12" and summary
     * "Crash" give "12Crash".
     */
    public String getText() {
        if (!myFullText.equals("")) {
            return myFullText;
        }
        return getColumn(0) + getColumn(1);
    }

    public int getID() {
        return myNumID;
    }

    public ArtifactInfo getArtifactInfo() {
        return myInfo;
    }

    public void setArtifactInfo(ArtifactInfo info) {
        // info must be non-null, because cacheData reads it straight away.
        assert info != null;
        myInfo = info;
        isFirstCheckStackTrace = true;
        cacheData();
        // A null ID is passed to the width update as an empty string.
        getParent().updateColumnWidth(0, myStringID != null ? myStringID : "");
    }

    public boolean isResolved() {
        return myIsResolved;
    }

    /**
     * A field keeps its previous value when its key is absent or its presentation is null. An
     * ID that is not a number, an empty one included, gives numeric ID 0.
     */
    private void cacheData() {
        if (myInfo.getApplicableKeys().contains(GenericKeys.ID)) {
            String presentation = myInfo.getPresentation(GenericKeys.ID);
            if (presentation != null) {
                myStringID = presentation;
                try {
                    myNumID = Utils.getNumericID(myStringID);
                } catch (NumberFormatException e) {
                    myNumID = 0;
                }
            }
        }
        if (myInfo.getApplicableKeys().contains(GenericKeys.SUMMARY)) {
            String presentation = myInfo.getPresentation(GenericKeys.SUMMARY);
            if (presentation != null) {
                mySummary = presentation;
            }
        }

        // Without a description key, the text is built from the URL and the summary cached just
        // above, so the summary must be read first; e.g. URL x and summary Crash give "x Crash".
        // In that case the resolved flag keeps its previous value.
        if (myInfo.getApplicableKeys().contains(GenericKeys.LONG_DESCRIPTION_HTML)) {
            String presentation = myInfo.getPresentation(GenericKeys.LONG_DESCRIPTION_HTML);
            if (presentation != null) {
                // Entities are stripped before the resolved check, so isResolved sees the same
                // text that getText returns.
                myFullText = Utils.removeHTMLEntities(presentation);
                myIsResolved = Utils.isResolved(myFullText);
            }
        } else {
            myFullText = myUrl + ' ' + mySummary;
        }
    }
}
