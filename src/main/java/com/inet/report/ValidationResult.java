package com.inet.report;

import java.io.Serializable;

/**
 * Value object to store state information of the object implementing the Stateful interface.
 */
public class ValidationResult implements Serializable {
     
    /**
     * The general set of states an object may take during validation.
     */
    public enum ValidationState {VALID, WARNING, ERROR, DEPENDING_ERROR, UNKNOWN}
    
    /**
     * state is never null. The constructor enforces this, and both fields are final.
     */
    private final ValidationState state;
    private final Object data;
    

    /**
     * Creates and initializes an object. 
     * @param state Defines state of the object with respect to the ValidationState enum. Must not be null.
     * @param data Optional data, can be null.
     */
    public ValidationResult(ValidationState state, Object data )
    {
       // A null state is rejected here. Data may be null.
       if( state == null)
            throw new IllegalArgumentException( "Argument state is null." );
       
        this.state = state;
        this.data = data;
    }
    
    /**
     * Gets the state of this object.
     * @return The state.
     */
    public ValidationState getState()
    {
        return state;
    }
    
    /**
     * Gets the data of this object. Can be null.
     * @return The object's data.
     */
    public Object getData()
    {
        return data;
    }

    /**
     * Checks if this objects state is one of the given states
     * @param states Functions tests against these states. If null or empty, false is returned.
     * @return True if the object's state is one of the given states.
     */
    public boolean isAnyOf(ValidationState ... states )
    {
        // Calling isAnyOf() with no arguments, or with a null array, gives false.
        if (states == null || states.length == 0) {
            return false;
        }

        for(ValidationState s : states)
        {
            // Identity comparison is exact for enum constants. Null entries never match, because
            // state is never null.
            if( s == state)
            {
                return true;
            }
        }
        
        return false;
    }
}
