/*
 * Checked exception carrying a message and an optional cause. The transfer servlet serializes it
 * into the response when a manager lookup, a manager call or result serialization fails.
 */
package com.inet.report.database.beandatasource;

import java.io.Serializable;

/**
 * A exception that is thrown from the methods of the manager class.
 */
public class BeanDataSourceException extends Exception implements Serializable
{

    /**
     * Create an exception with the given message.
     *
     * @param message the message of the exception.
     */
    public BeanDataSourceException( String message )
    {
        super( message );
    }

    /**
     * Create an exception with the given message and (optional) server exception
     *
     * @param message string A terse description of this exception which may be translated into some local language 
     * for displaying to end users.
     * @param ex the exception to nest inside this one (can be null).
     */
    public BeanDataSourceException( String message, Throwable ex )
    {
        // Passing null as the cause is allowed and leaves the cause unset.
        super( message, ex );
    }

}
