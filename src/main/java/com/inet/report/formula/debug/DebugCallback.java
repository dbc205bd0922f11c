package com.inet.report.formula.debug;

import com.inet.report.formula.FormulaElement;
import com.inet.report.formula.debug.DebugContext.ExecutionMode;

/**
 * Receives the events of a formula debugger.
 */
public interface DebugCallback {

    /**
     * The evaluation stopped.
     * @param mode the current mode
     * @param context the state of the evaluation
     * @return a value that replaces the value of the current call, or null
     */
    Object onSuspend( ExecutionMode mode, DebugContext context );

    /**
     * The evaluation failed.
     * @param context the state of the evaluation
     * @param exception the error
     */
    void onError( DebugContext context, Throwable exception );

    /**
     * A formula starts.
     * @param formula the formula
     */
    void onFormulaStarted( FormulaElement formula );

    /**
     * A formula ended.
     * @param result its value
     * @return the value to use
     */
    Object onResult( Object result );
}
