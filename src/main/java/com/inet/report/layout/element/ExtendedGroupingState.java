package com.inet.report.layout.element;

/**
 * A extended model of the current running report state.
 */
public class ExtendedGroupingState extends StateBase {
    /** A section counter. */
    public int sectionCount;
}
