package com.inet.report.rows;

/**
 * This exception was thrown, if the record limit reached
 *
 */
public class RowLimitException extends RuntimeException
{

    /**
     * create an exception with out a message
     */
    public RowLimitException()
    {
    }

    /**
     * create an exception with a message.
     *
     * @param message the message.
     */
    public RowLimitException( String message )
    {
        // Unchecked, so it can leave row reading without being declared in any throws clause.
        super( message );
    }

}
