package com.inet.pdfc.error;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.error.HasErrorCode;

/**
 * Class to split the current exception to topic and message 
 * 
 *
 */
@JsonData
@PublicApi
public class ExceptionData implements HasErrorCode {

    private int errorCode;

    private String errorClass;

    private String message;

    private String stack;

    /**
     * Needed for JSON.
     */
    @SuppressWarnings("unused")
    ExceptionData() {
    
    }
    
    /**
     * Create a new object to identify an exception.
     * @param errorCode the error code for this exception
     * @param errorClass the error class 
     * @param message the error message
     * @param stack the message stack
     */
    public ExceptionData( int errorCode, String errorClass, String message, String stack ) {
        this.errorCode = errorCode;
        this.errorClass = errorClass;
        this.message = message;
        this.stack = stack;
    }

    /**
     * @return the error class
     */
    public String getErrorClass() {
        return this.errorClass;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Format is the error class, a colon and the message on one line, then the stack on the next;
     * null parts print as "null".
     */
    @Override
    public String toString() {
        return errorClass + ": " + message + "\n" + stack;
    }
    
    /**
     * @return the error message
     */
    public String getMessage() {
        return message;
    }
    /**
     * @return the stack
     */
    public String getStack() {
        return stack;
    }
    
    /**
     * Two instances are equal only when code, class, message and stack all match; a null field
     * matches only null.
     */
    @Override
    public boolean equals( Object obj ) {
        // Also rejects null, since instanceof is false for it.
        if( !( obj instanceof ExceptionData ) ) {
            return false;
        }
        ExceptionData other = (ExceptionData)obj;
        
        if( this.errorCode != other.errorCode ) {
            return false;
        }
        // Null-safe comparison, repeated below for message and stack.
        if( this.errorClass != null ? !this.errorClass.equals( other.errorClass ) : other.errorClass != null ) {
            return false;
        }
        if( this.message != null ? !this.message.equals( other.message ) : other.message != null ) {
            return false;
        }
        if( this.stack != null ? !this.stack.equals( other.stack ) : other.stack != null ) {
            return false;
        }
        return true;
    }
}
