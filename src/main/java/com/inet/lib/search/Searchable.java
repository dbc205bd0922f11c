package com.inet.lib.search;

import java.util.List;

/**
 * Provides support for searching using the {@link SearchEngine}.
 */
public interface Searchable {
    /**
     * Collect the searchable Items.
     * @param collector the {@link ComponentCollector}, if you want to collect the child components.
     * @return the list of {@link SearchEntry} items that match this searchable.
     */
    List<SearchEntry> collect(ComponentCollector collector);

    /**
     * Called when an action is dispatched.
     * @param args arguments passed to an action when it's dispatched.
     */
    void dispatch( Object... args );

    /**
     * Called by the search engine to give this component a reference to the
     * search engine.
     * @param engine the engine.
     */
    void attach( SearchEngine engine );
}
