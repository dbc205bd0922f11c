package com.inet.pdfc.gui.diffgroupdetail;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model delegating to a given {@code List}.
 * 
 * @param <T> the element type
 */
public class ListModelAdapter<T> extends AbstractListModel<T> {

    /**
     * The given list is used as it is, and no change events are ever fired, so it must not change
     * while this model is installed.
     */
    private List<T> items;

    /**
     * Creates a new instance delegating model request to the
     * given {@code List}.
     * 
     * @param aItems {@code List} to delegate to
     */
    public ListModelAdapter(List<T> aItems) {
        items = aItems;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt( int aIndex ) {
        return items.get(aIndex);
    }
}
