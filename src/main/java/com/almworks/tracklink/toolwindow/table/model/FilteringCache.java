/*
 * Caches, for each literal filter string, the ordered set of rows that matched it, together with
 * its compiled Pattern. include answers a repeated filter from the cache. For a longer filter, it
 * tests only the rows stored under the longest cached prefix instead of the whole collection.
 * update re-tests one changed row against every cached pattern, and clear drops everything.
 */
package com.almworks.tracklink.toolwindow.table.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Cache of filtered strings.
 */
public class FilteringCache {
    private int myMaxCapacity;
    private int myCurCapacity;
    private final Map<String, Pattern> myPatternMap = new HashMap<String, Pattern>();
    private final Map<String, LinkedHashSet<TableFilteringRow>> myFilterMap = new HashMap<String, LinkedHashSet<TableFilteringRow>>();

    public void clear() {
        myFilterMap.clear();
        myPatternMap.clear();
    }

    /**
     * Adds the row to each cached set it now matches and removes it from each set it no longer
     * matches; an added row goes to the end of that set's order.
     */
    public void update(TableFilteringRow row) {
        for (String pattern : myFilterMap.keySet()) {
            Pattern p = myPatternMap.get(pattern);
            boolean include = row.include(p);
            Set<TableFilteringRow> set = myFilterMap.get(pattern);
            boolean contains = set.contains(row);
            if (include && !contains) {
                set.add(row);
            } else if (!include && contains) {
                set.remove(row);
            }
        }
    }

    public List<TableFilteringRow> include(Collection<TableFilteringRow> rowCollection, Pattern pattern) {
        LinkedHashSet<TableFilteringRow> newRowSet = null;
        String stringPattern = pattern.pattern();

        newRowSet = myFilterMap.get(stringPattern);

        // A hit returns a copy, so callers cannot change the cached set.
        if (newRowSet != null) {
            return new ArrayList<TableFilteringRow>(newRowSet);
        } else { // get max prefix
            String prefix = getMaxPrefix(stringPattern);

            newRowSet = new LinkedHashSet<TableFilteringRow>();
            Set<TableFilteringRow> helpSet = null;
            // Example: with "ab" and "abc" cached, the filter "abcd" is tested only against the
            // rows stored under "abc".
            if (prefix == null) {
                for (TableFilteringRow filteringRow : rowCollection) {
                    if (filteringRow.include(pattern)) {
                        newRowSet.add(filteringRow);
                    }
                }
            } else {
                helpSet = myFilterMap.get(prefix);
                for (TableFilteringRow filteringRow : helpSet) {
                    if (filteringRow.include(pattern)) {
                        newRowSet.add(filteringRow);
                    }
                }
            }
            // Empty results are not cached, so they are recomputed on every call and never act as
            // a prefix; myCurCapacity grows by the set size plus 10, e.g. 3 rows add 13.
            if (newRowSet.size() > 0) {
                myFilterMap.put(stringPattern, newRowSet);
                myPatternMap.put(stringPattern, pattern);
                myCurCapacity += newRowSet.size() + 10;

                return new ArrayList<TableFilteringRow>(newRowSet);
            } else {
                return Collections.EMPTY_LIST;
            }
        }
    }

    /**
     * Returns the longest cached key that filter starts with, or null; a zero-length key never
     * wins because its length must exceed the starting size of 0.
     */
    public String getMaxPrefix(String filter) {
        int size = 0;
        String prefix = null;
        for (String s : myFilterMap.keySet()) {
            if (filter.startsWith(s) && size < s.length()) {
                size = s.length();
                prefix = s;
            }
        }
        return prefix;
    }
}
