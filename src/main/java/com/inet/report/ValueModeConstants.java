package com.inet.report;

/**
 * Constants for the striker options, this describe if a value shown in all groups, only in the first or last element of the group or if is
 * hidden.
 */
public interface ValueModeConstants
{

    /**
     * The text elements should be shown in all groups, the number element will show the result of a running summary.
     */
    static final int MODE_DEFAULT = 0;

    /**
     * The element will only be shown as the first text in the group and the first number in one group will be shown as static value and all
     * other values not displayed.
     */
    static final int MODE_FIRST = 1;

    /**
     * The element will only be shown as the last text in the group and the last number in one group will be shown as static value and all
     * other values not displayed.
     */
    static final int MODE_LAST = 2;

    /**
     * The value will be shown as a normale field.
     */
    static final int MODE_ALL = 3;

    /**
     * The value will be not visible.
     */
    static final int MODE_NONE = 4;

}
