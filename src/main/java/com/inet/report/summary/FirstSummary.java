/*
 * Returns the first argument of the first accumulate call since creation or reset; hasValue, not a
 * null check, makes even a null first value stick.
 */
package com.inet.report.summary;

public class FirstSummary extends Summary{

    private Object currentValue = null;
    private boolean hasValue = false;

    @Override
    void accumulate( Object data1, Object data2 ) {
        if(!hasValue){
            currentValue = data1;
            hasValue = true;
        }
    }

    @Override
    Object result() {
        return currentValue;
    }

    @Override
    void reset() {
        currentValue = null;
        hasValue = false;
    }

}
