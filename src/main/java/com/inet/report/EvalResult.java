package com.inet.report;

import java.io.Serializable;

/**
 * hasResult tells "never set" apart from "set to null".
 */
public class EvalResult implements Serializable {

    private PropertyFormula formula;
    private boolean hasResult;
    private Object result;

    EvalResult() {
    }

    /**
     * Sets formula.
     * 
     * @param r the formula
     */
    public void setFormula( PropertyFormula r ) {
        formula = r;
    }

    /**
     * @return Returns the formula.
     */
    public PropertyFormula getFormula() {
        return formula;
    }

    /**
     * @return Returns the value, or null if no result was set.
     */
    public Boolean getValue() {
        // This returns null only before setResult is called. After setResult(null), or after
        // setting a non-Boolean result, it returns FALSE.
        if( !hasResult )
            return null;
        if( result instanceof Boolean )
            return ( (Boolean)result );
        return Boolean.FALSE;
    }

    /**
     * @return Returns the result.
     */
    public Object getResult() {
        return result;
    }

    /**
     * @param result The result to set.
     */
    void setResult( Object result ) {
        // Once set, hasResult is never cleared, so getValue never returns null again.
        hasResult = true;
        this.result = result;
    }

}
