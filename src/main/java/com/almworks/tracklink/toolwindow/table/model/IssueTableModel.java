/*
 * Lays out artifact collections as one flat Swing table column: each collection contributes a
 * header row and its visible children, in the insertion order of myCollectionMap. Every
 * table-change event first recomputes myCollectionPositionsMap, which holds each collection's
 * starting row, and myRowCount, so position lookups are current only after a fire.
 * getRowByPosition and getPositionByRow convert between table positions and row objects through
 * those offsets. The model also tracks the selected row, the filter string and pattern, and the
 * expanded state that storeState saves for each collection.
 */
package com.almworks.tracklink.toolwindow.table.model;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracklink.collections.CollectionsCache;
import com.almworks.tracklink.util.StringBundle;

import gnu.trove.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class IssueTableModel extends AbstractTableModel {
    public static final String EMPTY_FILTER_STRING = "";
    public static final Pattern EMPTY_FILTER_PATTERN = Pattern.compile(EMPTY_FILTER_STRING);
    public static final int ABSENT = -1;

    /**
     * Collection IDs in table order, rebuilt by storeState together with myModelBean, which maps
     * each ID to whether that collection was expanded.
     */
    public List<String> myModelBeanOrderedList = new ArrayList<String>(3);
    public Map<String, Boolean> myModelBean = new HashMap<String, Boolean>(3);

    private final Map<String, ArtifactCollectionRow> myCollectionMap = new LinkedHashMap<String, ArtifactCollectionRow>();
    private final Map<TableCollectionRow, Integer> myCollectionPositionsMap = new HashMap<TableCollectionRow, Integer>();
    private String myFilterString = EMPTY_FILTER_STRING;
    private Pattern myFilterPattern = EMPTY_FILTER_PATTERN;
    private boolean myFiltering = false;
    private TableAbstractRow mySelectedRow = null;
    private int myRowCount;

    public TableAbstractRow getSelectedRow() {
        return mySelectedRow;
    }

    /**
     * Recomputes the offsets before listeners run; fireTableDataChanged and the other
     * AbstractTableModel fire methods all pass through here, so listeners see the new row count.
     */
    public void fireTableChanged(TableModelEvent e) {
        updateRowCountAndPositions();
        super.fireTableChanged(e);
    }

    /**
     * Example: collections with visible lengths 3 and 2 get starting rows 0 and 3, and the row
     * count becomes 5.
     */
    private void updateRowCountAndPositions() {
        int sum = 0;
        myCollectionPositionsMap.clear();
        for (TableCollectionRow c : myCollectionMap.values()) {
            int collectionVisibleLength = c.getCollectionVisibleLength();
            myCollectionPositionsMap.put(c, sum);
            sum += collectionVisibleLength;
        }
        myRowCount = sum;
    }

    public Pattern getFilterPattern() {
        return myFilterPattern;
    }

    public int getRowCount() {
        return myRowCount;
    }

    public TableCollectionRow getCollection(String id) {
        return myCollectionMap.get(id);
    }

    public int getCollectionSize() {
        return myCollectionMap.size();
    }

    public Collection<ArtifactCollectionRow> getCollections() {
        return Collections.unmodifiableCollection(myCollectionMap.values());
    }

    public String getFilterString() {
        // Returns the empty string while filtering is off, even if an earlier filter string is
        // still stored.
        return isFiltering() ? myFilterString : EMPTY_FILTER_STRING;
    }

    public boolean isFiltering() {
        return myFiltering;
    }

    public void setArtifactCollectionExpand(String ID, boolean exp) {
        if (myCollectionMap.containsKey(ID)) {
            myCollectionMap.get(ID).setCollectionExpanded(exp);
        }
    }

    /**
     * A non-empty filter is matched literally and case-insensitively, and the empty pattern is
     * used if compiling fails; an empty filter turns filtering off but leaves the previous pattern
     * in place. Collections refilter before the table fires.
     */
    public void setFilterString(String filter) {
        if (filter.length() > 0) {
            myFiltering = true;
            try {
                myFilterPattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
            } catch (Exception e) {
                myFilterPattern = EMPTY_FILTER_PATTERN;
            }
        } else {
            myFiltering = false;
        }
        myFilterString = filter;
        updateCollectionFilters();
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return 1;
    }

    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return StringBundle.get("Column.ID");
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * The cell value is the row object itself, for any column.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getRowByPosition(rowIndex);
    }

    public void addCollection(ArtifactCollectionRow data, String id) {
        myCollectionMap.put(id, data);
    }

    /**
     * Detaching each collection ends its lifespan, which clears its artifact rows, before the map
     * is emptied.
     */
    public void doDetatch() {
        for (ArtifactCollectionRow collection : myCollectionMap.values()) {
            collection.detach();
        }
        myCollectionMap.clear();
    }

    public void forEachArtifact(final TObjectProcedure<TableFilteringRow> procedure) {
        for (TableCollectionRow collectionRow : myCollectionMap.values()) {
            collectionRow.forEachChild(procedure);
        }
    }

    public void forEachCollection(TObjectProcedure<TableCollectionRow> proc) {
        for (TableCollectionRow collectionRow : myCollectionMap.values()) {
            proc.execute(collectionRow);
        }
    }

    public Collection<TableCollectionRow> getCollapsedCollections() {
        Collection<TableCollectionRow> collapsed = new ArrayList<TableCollectionRow>();
        for (TableCollectionRow collection : myCollectionMap.values()) {
            if (!collection.isCollectionExpanded()) {
                collapsed.add(collection);
            }
        }
        return collapsed;
    }

    public TableAbstractRow getItemsBySelection(int selection) {
        return getRowByPosition(selection);
    }


    /**
     * Returns the selected row's table position, or -1 when nothing is selected; if an artifact
     * row has no visible position, findParent makes it fall back to its collection's header
     * position.
     */
    public int getSelectedPos(boolean findParent) {
        int res = -1;
        if (mySelectedRow != null) {
            if (mySelectedRow instanceof ArtifactInfoRow) {
                TableFilteringRow infoRow = (TableFilteringRow) mySelectedRow;
                res = getPositionByRow(mySelectedRow);
                if (res == -1 && findParent && infoRow.getParent() != null) {
                    Integer parentPos = myCollectionPositionsMap.get(infoRow.getParent());
                    res = parentPos != null ? parentPos : -1;
                }
            } else {
                Integer selected = myCollectionPositionsMap.get(mySelectedRow);
                res = selected != null ? selected : -1;
            }
        }
        return res;
    }

    /**
     * Checks collections in table order; a child's position is its index in the collection plus
     * one for the header, e.g. child 1 of a collection starting at row 3 is at row 5.
     */
    public int getPositionByRow(TableAbstractRow row) {
        for (TableCollectionRow collection : myCollectionMap.values()) {
            int colPos = myCollectionPositionsMap.get(collection);
            if (row == collection) {
                return colPos;
            }
            int filteringPos = collection.getPosByChild((TableFilteringRow) row);
            if (filteringPos != ABSENT) {
                return filteringPos + colPos + 1;
            }
        }
        return ABSENT;
    }

    public boolean hasCollection(String id) {
        return myCollectionMap.containsKey(id);
    }

    public TableCollectionRow removeCollectionFromMap(String id) {
        return myCollectionMap.remove(id);
    }

    private void updateCollectionFilters() {
        for (TableCollectionRow collectionRow : myCollectionMap.values()) {
            collectionRow.updateFiltering(false);
        }
    }

    /**
     * With storeCollectionSelection false, only an artifact row replaces the selection, so a
     * header position keeps the previous one; an empty table leaves the selection unchanged.
     */
    public void setSelectedPos(int pos, boolean storeCollectionSelection) {
        if (getRowCount() > 0) {
            TableAbstractRow row = getRowByPosition(pos);
            if (storeCollectionSelection) {
                mySelectedRow = getRowByPosition(pos);
            } else if (row instanceof ArtifactInfoRow) {
                mySelectedRow = getRowByPosition(pos);
            }
        }
    }

    /**
     * A collapsed collection answers for any position in its range; otherwise the header's own
     * position gives the collection and later positions give children. Example: with starts 0 and
     * 3, position 4 gives child 0 of the second collection.
     */
    public TableAbstractRow getRowByPosition(int pos) {
        if (pos == ABSENT) {
            return null;
        } else {
            TableCollectionRow collection = getCollectionByRow(pos);
            if (!collection.isCollectionExpanded()) {
                return collection;
            } else {
                int collectionItemPos = myCollectionPositionsMap.get(collection);
                if (collectionItemPos == pos) {
                    return collection;
                }
                return collection.getChildByPos(pos - collectionItemPos - 1);
            }
        }

    }

    /**
     * Returns the last collection whose starting row is at or before rowPos, which works because
     * the map's order matches ascending starting rows.
     */
    public TableCollectionRow getCollectionByRow(int rowPos) {
        TableCollectionRow lastCol = null;
        for (TableCollectionRow collection : myCollectionMap.values()) {
            if (myCollectionPositionsMap.get(collection) > rowPos) {
                return lastCol;
            }
            lastCol = collection;
        }
        return lastCol;
    }

    /**
     * Offers the info to every collection, so the artifact is updated wherever it appears, and
     * fires the table once at the end.
     */
    public void updateArtifactInfo(ArtifactInfo info) {
        for (ArtifactCollectionRow collection : myCollectionMap.values()) {
            collection.updateArtifact(info);
        }
        fireTableDataChanged();
    }

    /**
     * Returns the position of the first child of the first collection with more than one visible
     * row, or -1 if there is none.
     */
    public int findFirstVisiblePos() {
        for (TableCollectionRow tableCollectionRow : myCollectionMap.values()) {
            if (tableCollectionRow.getCollectionVisibleLength() > 1) {
                return getPositionByRow(tableCollectionRow.getChildByPos(0));
            }
        }
        return -1;
    }

    /**
     * Update myModelBean map to store new values.
     *
     * @param collectionsCache storage to be updated
     */
    public void storeState(CollectionsCache collectionsCache) {
        // Both bean structures are rebuilt from scratch, so collections removed since the last
        // call drop out.
        myModelBean.clear();
        myModelBeanOrderedList.clear();
        for (Map.Entry<String, ArtifactCollectionRow> collection : myCollectionMap.entrySet()) {
            ArtifactCollectionRow collectionNode = collection.getValue();
            final CollectionData collectionData = collection.getValue().getCollectionData();
            myModelBean.put(collectionData.getCollectionId(), collectionNode.isCollectionExpanded());
            myModelBeanOrderedList.add(collectionData.getCollectionId());

            final List<String> urls = new ArrayList<String>(collectionNode.getCollectionSize());
            for (TableFilteringRow child : collectionNode.getChildren()) {
                // URLs are listed in the collection's child order and taken from each row's
                // ArtifactInfo.
                final ArtifactInfoRow infoNode = (ArtifactInfoRow) child;
                urls.add(infoNode.getArtifactInfo().getUrl());
            }
            collectionsCache.store(collectionData, urls);
        }
    }
}
