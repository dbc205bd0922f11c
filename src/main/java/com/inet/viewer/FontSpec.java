package com.inet.viewer;

import java.awt.Font;

/**
 * Holds a Font together with an id and a fit mode.
 */
public class FontSpec {

    /**
     * The id of the font
     */
    int id;

    /**
     * The fit mode of the font
     */
    int fit;

    /**
     * The font
     */
    Font font;
}
