package com.almworks.tracklink.toolwindow.table.model;

/**
 * Base type for the rows IssueTableModel holds; each row supplies its own text per column.
 */
abstract public class TableAbstractRow {
    public TableAbstractRow() {
    }

    /**
     * Returns corresponding value of column representation for viewing without any limitation.
     */
    public abstract String getColumn(int index);
}
