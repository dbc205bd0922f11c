/*
 * Signals an exceeded quota with the name and number of PdfcErrorCode.quotaExceed, while its
 * message is always the text passed to the constructor.
 */
package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;

/**
 * Exception to indicate, that the quota of comparison are now reached.
 */
@InternalApi
public class QuotaExceededException extends PdfcException {

    /**
     * @param message message to show
     */
    public QuotaExceededException( String message ) {
        // Only the message text differs from quotaExceed; name and number are delegated to it.
        super( new ErrorCode() {

            @Override
            public String name() {
                return PdfcErrorCode.quotaExceed.name();
            }

            @Override
            public int getErrorCodeNumber() {
                return PdfcErrorCode.quotaExceed.getErrorCodeNumber();
            }

            @Override
            public String getMsg( Object... obj ) {
                // Any format arguments are ignored, so the given message is returned unchanged.
                return message;
            }
        } );
    }

}
