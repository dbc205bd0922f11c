// Stand-in for the platform's interface com.inet.error.ErrorCode (the maker's platform is not served by any registry).
package com.inet.error;

import java.util.Arrays;

/**
 * An error code, usually a constant of an enum.
 */
public interface ErrorCode {

    /**
     * @return the name of the error code
     */
    String name();

    /**
     * @return the number of the error code
     */
    int getErrorCodeNumber();

    /**
     * @param params the parameters of the message
     * @return the message: the name of the error code, its number and the parameters
     */
    default String getMsg( Object... params ) {
        StringBuilder msg = new StringBuilder( name() ).append( " (" ).append( getErrorCodeNumber() ).append( ')' );
        if( params != null && params.length > 0 ) {
            msg.append( ": " ).append( Arrays.toString( params ) );
        }
        return msg.toString();
    }

    /**
     * Throws any throwable without declaring it.
     *
     * @param th the throwable
     * @return never returns
     */
    static RuntimeException throwAny( Throwable th ) {
        ErrorCode.<RuntimeException> sneakyThrow( th );
        return null;
    }

    private static <T extends Throwable> void sneakyThrow( Throwable th ) throws T {
        throw (T)th;
    }
}
