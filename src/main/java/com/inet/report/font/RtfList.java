/*
 * Builds a tree of lists in which each RtfList holds its items in order and an item can own one
 * nested list through its subList field. The constructor sets the level and links the new list
 * under its parent item. add sets each item's back reference to its list. Both links therefore
 * stay paired as long as lists and items are joined only through these methods.
 */
package com.inet.report.font;

import java.util.ArrayList;

/**
 * A list of the RTF parser: its items in order, nested under an item of the enclosing list.
 */
class RtfList {

    /**
     * The item this list hangs under; null for a top list.
     */
    final RtfListInfo parentItem;

    final int listId;

    /**
     * The numbering type of the list, see RtfParser.fromRtfType.
     */
    final int type;

    /**
     * The nesting level, 0 for a top list.
     */
    final int level;

    private final ArrayList<RtfListInfo> items = new ArrayList<>();

    /**
     * Creates a list and hangs it under its parent item.
     * @param parentItem the item of the enclosing list, or null for a top list
     * @param listId the id of the list
     * @param type the numbering type
     */
    RtfList( RtfListInfo parentItem, int listId, int type ) {
        this.parentItem = parentItem;
        this.listId = listId;
        this.type = type;
        // One level deeper than the parent item, so a list under a level-1 item is level 2.
        this.level = parentItem == null ? 0 : parentItem.level + 1;
        if( parentItem != null ) {
            // A second list created under the same item replaces the first as its subList.
            parentItem.subList = this;
        }
    }

    /**
     * @param item the item to append
     */
    void add( RtfListInfo item ) {
        // The back link is set before the item is stored, so every item returned by getItem knows
        // its list.
        item.list = this;
        items.add( item );
    }

    /**
     * Appends an empty item at the level of this list, to hold a nested list.
     * @return the new item
     */
    RtfListInfo createItem() {
        RtfListInfo item = new RtfListInfo();
        item.empty = true;
        item.level = level;
        add( item );
        return item;
    }

    /**
     * @return the last item or null
     */
    RtfListInfo getLastItem() {
        // Gives null for an empty list instead of throwing.
        return items.isEmpty() ? null : items.get( items.size() - 1 );
    }

    int size() {
        return items.size();
    }

    RtfListInfo getItem( int i ) {
        return items.get( i );
    }
}
