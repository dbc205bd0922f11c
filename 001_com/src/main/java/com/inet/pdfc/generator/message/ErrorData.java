package com.inet.pdfc.generator.message;

import com.inet.pdfc.presenter.BasePresenter;

/**
 * The chunk contains informations about an error.
 *
 */
public class ErrorData implements Chunk {
    /**
     * All fields are set only in the constructor, so an ErrorData does not change after creation.
     * A null error is stored as given.
     */
    private Throwable error;
    private BasePresenter.ERROR_SOURCE errorSource;
    private boolean fatal;

    /**
     * Create a new ErrorData
     *
     * @param error the error
     * @param errorSource the error source
     * @param fatal true if the error is fatal
     */
    public ErrorData(Throwable error, BasePresenter.ERROR_SOURCE errorSource, boolean fatal) {
        this.error = error;
        this.errorSource = errorSource;
        this.fatal = fatal;
    }

    /**
     * Get the error
     *
     * @return the exception
     */
    public Throwable getError() {
        return error;
    }

    /**
     * Get the error source.
     *
     * @return the error source
     * @see BasePresenter.ERROR_SOURCE
     */
    public BasePresenter.ERROR_SOURCE getErrorSource() {
        return errorSource;
    }

    /**
     * Is the this error fatal.
     *
     * @return true if this error is fatal
     */
    public boolean isFatal() {
        return fatal;
    }
}
