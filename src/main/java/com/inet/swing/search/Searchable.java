package com.inet.swing.search;

import java.util.List;

/**
 * A component that provides its own entries for the search.
 */
public interface Searchable {

    /**
     * @param search the search that collects the entries
     * @return the entries of this component
     */
    List<SearchEntry> getSearchEntries( SearchUtils search );

    /**
     * @param activateObjects the objects that show this component: a toggle button, or a list and its entry
     */
    void setActivateObjects( Object... activateObjects );
}
