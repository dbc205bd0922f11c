package com.inet.pdfc.gui;

import java.awt.Rectangle;

/**
 * Marks UI elements which have a certain reasonable place to be placed in a surrounding bounds element.
 */
public interface Placeable {

    /**
     * Determine the position of the element in a neutral way, irrelevant to the last position in that area.
     * 
     * @param bounds the available space
     */
    public void layoutIn( Rectangle bounds );
}
