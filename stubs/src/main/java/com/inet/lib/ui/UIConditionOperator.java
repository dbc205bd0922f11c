// Stand-in for the platform's enum com.inet.lib.ui.UIConditionOperator (the maker's platform is not served by any registry).
package com.inet.lib.ui;

/**
 * The comparison of a condition of the user interface.
 */
public enum UIConditionOperator {
    /** The value equals the given one. */
    EQ
}
