/*
 * Keeps a collection row's child rows and works out which of them the table currently shows.
 * updateFiltering rebuilds the visible list from the model's filter string and the expanded flag.
 * myVisibleLenght counts those children plus the collection row itself. setCollectionExpanded
 * reruns the filtering and notifies the model. Adding or removing children touches only
 * myChildren, so the visible length changes only on the next updateFiltering call.
 */
package com.almworks.tracklink.toolwindow.table.model;

import gnu.trove.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public abstract class TableCollectionRow extends TableAbstractRow {

    /**
     * All children in insertion order; myVisibleChildren is this same list, a list from the
     * filtering cache, or an empty list.
     */
    protected final List<TableFilteringRow> myChildren = new ArrayList<TableFilteringRow>();
    protected List<TableFilteringRow> myVisibleChildren = Collections.emptyList();
    private String lastFilter = "";
    private int myIDMaxWidth = 0;
    private boolean isCollectionExpanded = true;
    protected IssueTableModel myModel;
    protected FilteringCache myFilteringCache = new FilteringCache();
    /**
     * Table rows this collection takes up: 1 for the collection row itself plus its visible
     * children.
     */
    private int myVisibleLenght = 1;

    public TableCollectionRow(IssueTableModel model) {
        myModel = model;
    }

    public void updateFiltering(boolean forceUpdate) {
        String filter = myModel.getFilterString();
        // Skips the work when the filter text is unchanged unless forced; expanding or collapsing
        // passes true because the filter text stays the same.
        if (!filter.equals(lastFilter) || forceUpdate) {
            lastFilter = filter;
            if (isCollectionExpanded) {
                // If filtering is off or the filter is empty, every child is shown; otherwise the
                // visible list comes from the filtering cache for the model's pattern.
                if (myModel.isFiltering() && !filter.equals("")) {
                    Pattern pattern = myModel.getFilterPattern();
                    myVisibleChildren = myFilteringCache.include(myChildren, pattern);
                } else {
                    myVisibleChildren = myChildren;
                }
                // Example: 5 children with 2 matching gives 3 rows; a collapsed collection gives 1
                // whatever its children.
                myVisibleLenght = myVisibleChildren.size() + 1;
            } else {
                myVisibleChildren = Collections.emptyList() ;
                myVisibleLenght = 1;
            }
        }
    }

    /**
     * Returns -1 when the row is not visible, for example when it is filtered out or the
     * collection is collapsed.
     */
    public int getPosByChild(TableFilteringRow row) {
        return myVisibleChildren.indexOf(row);
    }

    public TableFilteringRow getChildByPos(int index) {
        if (index >= 0 && index < myVisibleChildren.size())
            return myVisibleChildren.get(index);
        else
            return null;
    }

    public void removeAllChildren() {
        myChildren.clear();
        myVisibleChildren.clear();
        myFilteringCache.clear();
    }

    public boolean isCollectionExpanded() {
        return isCollectionExpanded;
    }

    public void setCollectionExpanded(boolean expanded) {
        if (isCollectionExpanded != expanded) {
            isCollectionExpanded = expanded;
            updateFiltering(true);
            myModel.fireTableDataChanged();
        }
    }

    public int getCollectionSize() {
        return myChildren.size();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Expanded: ");
        if (isCollectionExpanded)
            buffer.append("yes");
        else
            buffer.append("no");
        buffer.append(" childs:");
        buffer.append(myChildren.size());
        return buffer.toString();
    }

    public final  List<TableFilteringRow> getChildren() {
       return Collections.unmodifiableList(myChildren);
    }

    public int getCollectionVisibleLength() {
        return myVisibleLenght;
    }

    public void addChild(TableFilteringRow row) {
        myChildren.add(row);
    }

    protected void insert(ArtifactInfoRow artifactNode, int index) {
        myChildren.add(index, artifactNode);
    }

    public void removeChild(TableFilteringRow row) {
        myChildren.remove(row);
    }

    public void forEachChild(TObjectProcedure<TableFilteringRow> proc) {
        for (TableFilteringRow child : myChildren) {
            proc.execute(child);
        }
    }

    /**
     * Only column 0 is tracked, keeping the longest text length seen; the value only grows and is
     * not reset when children are removed.
     */
    public void updateColumnWidth(int i, String columnText) {
        if (i == 0) {
            if (columnText.length() > myIDMaxWidth)
                myIDMaxWidth = columnText.length();
        }
    }

    public int getColuntWidth(int i) {
        return myIDMaxWidth;
    }
}
