package com.inet.lib.search;

/**
 * Steps that SearchEntry.show runs in reverse order of addition.
 */
public interface Activatable {

    /**
     * internal method to activate the actual action to suit this class
     */
    void activate();

    /**
     * Return activation label
     *
     * @return label
     */
    String getLabel();
}
