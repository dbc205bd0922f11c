/*
 * Pairs the name of a presenter with the ExceptionData it raised, as an immutable value.
 */
package com.inet.pdfc.error;

import com.inet.annotations.PublicApi;

/**
 * The last exception that a presenter has thrown while presenting a result.
 */
@PublicApi
public class PresenterExceptionData {

    private final String presenter;

    private final ExceptionData exceptionData;

    /**
     * Create a new object.
     * @param presenter the name of the presenter
     * @param exceptionData the exception
     */
    public PresenterExceptionData( String presenter, ExceptionData exceptionData ) {
        this.presenter = presenter;
        this.exceptionData = exceptionData;
    }

    /**
     * @return the name of the presenter that has thrown the exception
     */
    public String getPresenter() {
        return presenter;
    }

    /**
     * @return the exception
     */
    public ExceptionData getExceptionData() {
        return exceptionData;
    }

    @Override
    public String toString() {
        // The presenter name comes first, then ": " and the string form of the exception data; a
        // null part prints as "null".
        return presenter + ": " + exceptionData;
    }
}
