package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.error.BaseErrorCode;
import com.inet.error.HasErrorCode;

/**
 * Thrown if the license for the PDF generator is invalid.
 *
 */
@InternalApi
public class InvalidLicenseException extends IllegalStateException implements HasErrorCode
{
    /**
     * Every instance carries the LicenseInvalid code, whatever the message. Being an
     * IllegalStateException, it is unchecked. ExceptionDataFactory creates no stack trace for it.
     */
    private final int errorCode = BaseErrorCode.LicenseInvalid.getErrorCodeNumber();

    /**
     * Constructor with a message.
     * 
     * @param msg the message of this Exception
     */
    public InvalidLicenseException( String msg )
    {
        super( msg );
    }

    /**
     * Constructor with a message from ErrorCode.
     */
    public InvalidLicenseException()
    {
        // Uses the message defined for the LicenseInvalid code.
        this( BaseErrorCode.LicenseInvalid.getMsg() );
    }

    @Override
    public int getErrorCode()
    {
        return errorCode;
    }
}
