// Stand-in for the platform's class com.inet.lib.ui.UICondition (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition on the values of the user interface: a comparison of the value of a key, or an operator on inner
 * conditions. Terms chained with {@link #and} and {@link #or} are joined from left to right.
 */
public class UICondition {

    private UIConditionOperator operator;

    private String key;

    private Object value;

    private List<UICondition> conditions;

    /**
     * @param operator the comparison
     * @param key the key of the value
     * @param value the value to compare with
     */
    public UICondition( UIConditionOperator operator, String key, Object value ) {
        this.operator = operator;
        this.key = key;
        this.value = value;
    }

    /**
     * @param operator the operator on the inner conditions
     * @param conditions the inner conditions
     */
    public UICondition( UIConditionOperator operator, UICondition... conditions ) {
        this.operator = operator;
        this.conditions = new ArrayList<>( Arrays.asList( conditions ) );
    }

    /**
     * @param key the key of the value
     * @param operator the comparison
     * @param value the value to compare with
     * @return this condition, now also requiring the new term
     */
    public UICondition and( String key, UIConditionOperator operator, Object value ) {
        return join( UIConditionOperator.AND, new UICondition( operator, key, value ) );
    }

    /**
     * @param key the key of the value
     * @param operator the comparison
     * @param value the value to compare with
     * @return this condition, now also met by the new term
     */
    public UICondition or( String key, UIConditionOperator operator, Object value ) {
        return join( UIConditionOperator.OR, new UICondition( operator, key, value ) );
    }

    private UICondition join( UIConditionOperator junction, UICondition term ) {
        if( operator != junction ) {
            UICondition first = new UICondition( operator, key, value );
            first.conditions = conditions;
            operator = junction;
            key = null;
            value = null;
            conditions = new ArrayList<>();
            conditions.add( first );
        }
        conditions.add( term );
        return this;
    }
}
