package com.inet.lib.search;

import javax.swing.JList;

/**
 * Select a {@link JList} object
 */
public class ListSelectAction implements Activatable {

    private JList list;
    private int index;

    /**
     * constructor
     *
     * @param list   containing the select index
     * @param source index to select
     */
    public ListSelectAction(javax.swing.JList list, int source) {
        this.list = list;
        this.index = source;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() {
        // Only acts while the list is showing; the index is used as given.
        if (list.isShowing()) {
            list.setSelectedIndex(index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        // No label for this step.
        return null;
    }

}
