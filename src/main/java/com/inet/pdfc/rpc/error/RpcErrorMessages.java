/*
 * Gives each RPC error a fixed number and a MessageFormat pattern, which getMsg fills with the
 * caller's parameters.
 */
package com.inet.pdfc.rpc.error;

import com.inet.error.ErrorCode;

import java.text.MessageFormat;

/**
 * Error codes of the websocket RPC service, each with its message.
 */
public enum RpcErrorMessages implements ErrorCode
{
    /**
     * No profile of the given name; the parameters are the name and the list of the valid names.
     */
    invalidProfileName( 104001, "The profile ''{0}'' does not exist. Valid profiles are:{1}" );

    private int code;

    private String message;

    /**
     * Create a new error code.
     *
     * @param code the error code number
     * @param message the message pattern
     */
    private RpcErrorMessages( int code, String message )
    {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getErrorCodeNumber()
    {
        return code;
    }

    @Override
    public String getMsg( Object... params )
    {
        // The doubled quotes print as single quotes: the parameters "x" and " a, b" give "The
        // profile 'x' does not exist. Valid profiles are: a, b".
        return MessageFormat.format( message, params );
    }
}
