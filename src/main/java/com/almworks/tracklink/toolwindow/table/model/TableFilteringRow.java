/*
 * Base for a child row that can be tested against the filter pattern and rendered with its matches
 * in bold; each row keeps a link to its parent collection and to the last pattern it was tested
 * with.
 */
package com.almworks.tracklink.toolwindow.table.model;

import com.almworks.tracklink.util.Utils;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TableFilteringRow extends TableAbstractRow {

    public static final Comparator<TableFilteringRow> ROW_COMPARATOR = new RowComparator();
    private Matcher myMatcher;
    private Pattern myPattern;
    private TableCollectionRow myParent;

    public abstract String getText();

    public abstract int getID();

    public TableFilteringRow(TableCollectionRow parent) {
        myParent = parent;
    }

    /**
     * After this, getParent returns null and replaceAndHtml has no pattern until include runs
     * again.
     */
    public void dereference() {
        myParent = null;
        myMatcher = null;
        myPattern = null;
    }

    public TableCollectionRow getParent() {
        return myParent;
    }

    /**
     * Stores the pattern for later replaceAndHtml calls and reports whether it matches anywhere in
     * getText(), not only the whole text.
     */
    public boolean include(Pattern pattern) {
        myPattern = pattern;
        myMatcher = myPattern.matcher(getText());
        return myMatcher.find();
    }

    /**
     * Requires include to have run first, since the pattern comes from that call; the text is
     * escaped and every match is wrapped in bold tags.
     */
    public String replaceAndHtml(String text) {
        return "<html>" + Utils.escapeAndMarkMatches(myPattern, text, "<b>", "</b>") + "</html>" ;
    }

    private static class RowComparator implements Comparator<TableFilteringRow> {
        /**
         * Orders rows by ascending ID; comparing instead of subtracting keeps very large or
         * negative IDs from overflowing.
         */
        public int compare(TableFilteringRow o1, TableFilteringRow o2) {
            int ID1 = o1.getID();
            int ID2 = o2.getID();
            if (ID1 == ID2)
                return 0;
            else
                return ID1 > ID2 ? 1 : -1;
        }
    }
}
