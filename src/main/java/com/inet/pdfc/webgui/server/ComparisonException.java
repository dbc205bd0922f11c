package com.inet.pdfc.webgui.server;

import com.inet.error.HasErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonError;

import java.text.MessageFormat;

/**
 * Exception thrown to give a Error message to the client browser
 * 
 */
public class ComparisonException extends ClientMessageException implements HasErrorCode
{

    /**
     * Every constructor overwrites this, so 0 is never reported by a constructed instance.
     */
    private int errorCode = 0;

    /**
     * @param error the error
     * @param parameters the parameters
     */
    public ComparisonException( ComparisonError error, Object... parameters )
    {
        // The localized text is a MessageFormat pattern: {0}, {1} take the parameters in order,
        // and single quotes in the text escape formatting.
        super( MessageFormat.format( localize( error.getMessageKey() ), parameters ) );
        errorCode = error.getErrorCodeNumber();
    }

    /**
     * Generates and returns the message based on current client locale.
     *
     * @param key the key for the message.
     * @return the message string.
     */
    private static String localize( String key )
    {
        return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( key );
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.error.HasErrorCode#getErrorCode()
     */
    @Override
    public int getErrorCode()
    {
        return errorCode;
    }

}
