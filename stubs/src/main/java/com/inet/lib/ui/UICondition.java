// Stand-in for the platform's class com.inet.lib.ui.UICondition (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on the values of the user interface: terms combined with "or" and "and", "and" binding first.
 */
public class UICondition {

    private final List<List<Object[]>> alternatives = new ArrayList<>();

    UICondition( String key, UIConditionOperator operator, Object value ) {
        or( key, operator, value );
    }

    /**
     * @param key the key of the value
     * @param operator the comparison
     * @param value the value to compare with
     * @return this condition
     */
    public UICondition or( String key, UIConditionOperator operator, Object value ) {
        alternatives.add( new ArrayList<>() );
        return and( key, operator, value );
    }

    /**
     * @param key the key of the value
     * @param operator the comparison
     * @param value the value to compare with
     * @return this condition
     */
    public UICondition and( String key, UIConditionOperator operator, Object value ) {
        alternatives.get( alternatives.size() - 1 ).add( new Object[] { key, operator, value } );
        return this;
    }
}
