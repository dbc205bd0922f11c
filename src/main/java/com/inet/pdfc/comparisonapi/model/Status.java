/*
 * Reports the progress, the state name and the error message of a comparison as JSON.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.State;

/**
 * The state of a comparison
 */
@JsonData
public class Status extends DefaultOutputElement
{
    private float progress;

    private String state;

    private String error;

    /**
     * @param progress the progress of the comparison
     * @param state the state of the comparison
     * @param error the error of the comparison or null
     */
    public Status( float progress, State state, ExceptionData error )
    {
        this.progress = progress;
        // Only the enum constant name of the state is kept, so state must not be null here.
        this.state = state.name();
        // Only the message of the error is kept; without an error the field stays null.
        this.error = error == null ? null : error.getMessage();
    }
}
