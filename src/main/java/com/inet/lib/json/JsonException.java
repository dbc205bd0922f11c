package com.inet.lib.json;

/**
 * A runtime exception thrown on errors while reading JSON data.
 */
public class JsonException extends RuntimeException {

    /**
     * A new JsonException with the specified detail message. 
     *
     * @param message the detail message.
     */
    JsonException( String message ) {
        super( message );
    }

    /**
     * A new JsonException with the specified cause.
     *
     * @param cause the cause of the exception.
     */
    private JsonException( Throwable cause ) {
        // Private, so wrapping goes through wrap, which never nests a JsonException inside
        // another.
        super( cause );
    }

    /**
     * Wrap the given exception in a {@link JsonException}, if necessary.
     *
     * @param ex
     *            the exception to wrap.
     * @return the given exception, if it was {@link JsonException}, otherwise a wrapping {@link JsonException}.
     */
    /**
     * A new JsonException with the specified detail message and cause.
     *
     * @param message the detail message.
     * @param cause the cause of the exception.
     */
    JsonException( String message, Throwable cause ) {
        super( message, cause );
    }

    /**
     * Same as {@link #wrap(Throwable)}.
     *
     * @param ex the exception
     * @return the JsonException
     */
    static JsonException create( Throwable ex ) {
        return wrap( ex );
    }

    static JsonException wrap( Throwable ex ) {
        // Returned unchanged, so the original message and stack trace are kept.
        if( ex instanceof JsonException ) {
            return (JsonException)ex;
        }
        return new JsonException( ex );
    }
}
