package com.inet.viewer;

import java.util.Vector;

/**
 * The text runs of a page.
 */
class PageDetails {

    /** The text runs in the order of the page data. */
    final Vector<TextRun> runs = new Vector<TextRun>();
}
