package com.inet.report.graphics;

/**
 * The overflow modes of a text element.
 */
public enum OverflowMode {
    /**
     * The constant names are lower case, and name() and valueOf() use them exactly as written.
     */
    staticlayout,

    oneline,

    linebreak,

    multicells,

    mergecells,

    singlecell,

    none;

}
