// Stand-in for the platform's enum com.inet.lib.ui.UIConditionOperator (the maker's platform is not served by any registry).
package com.inet.lib.ui;

/**
 * The operator of a condition of the user interface.
 */
public enum UIConditionOperator {
    /** The value of the key equals the given one. */
    EQ,
    /** The one inner condition is not met. */
    NOT,
    /** All inner conditions are met. */
    AND,
    /** At least one inner condition is met. */
    OR
}
