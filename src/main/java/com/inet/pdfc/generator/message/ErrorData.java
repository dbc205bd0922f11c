package com.inet.pdfc.generator.message;

import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.presenter.BasePresenter;

/**
 * The chunk contains informations about an error.
 *
 */
public class ErrorData implements Chunk {
    /**
     * The fields are set only in the constructor, so an ErrorData does not change after creation,
     * apart from the logged flag. A null error is stored as given.
     */
    private ExceptionData error;
    private int errorSource;
    private boolean fatal;
    private boolean logged;

    /**
     * Create a new ErrorData
     *
     * @param error the error
     * @param errorSource the ordinal of the error source
     * @param fatal true if the error is fatal
     */
    public ErrorData(ExceptionData error, int errorSource, boolean fatal) {
        this.error = error;
        this.errorSource = errorSource;
        this.fatal = fatal;
    }

    @SuppressWarnings( "unused" )
    private ErrorData() {
        // for json
    }

    /**
     * Get the error
     *
     * @return the exception
     */
    public ExceptionData getError() {
        return error;
    }

    /**
     * Get the error source.
     *
     * @return the ordinal of the error source
     * @see BasePresenter.ERROR_SOURCE
     */
    public int getSource() {
        return errorSource;
    }

    /**
     * Is the this error fatal.
     *
     * @return true if this error is fatal
     */
    public boolean isInterrupt() {
        return fatal;
    }

    /**
     * Marks the error as reported to the user.
     */
    public void setLogged() {
        logged = true;
    }

    @Override
    public ChunkType getType() {
        return ChunkType.error;
    }
}
