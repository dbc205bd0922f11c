/*
 * Holds the mutable state of one list item in plain package fields; list and subList link the item
 * up and down the list tree that RtfList builds.
 */
package com.inet.report.font;

/**
 * One item of an RTF list: its text and font, the list it belongs to and the list nested under it.
 */
class RtfListInfo {

    int listId;

    int listOverrideId;

    /**
     * The nesting level, 0 for an item of a top list.
     */
    int level;

    String fontName;

    int fontStyle;

    int fontSize;

    String text;

    /**
     * True for an item made only to hold a nested list; it writes no text.
     */
    boolean empty;

    /**
     * The list that holds this item.
     */
    RtfList list;

    /**
     * The list nested under this item, or null.
     */
    RtfList subList;
}
