package com.inet.report.biff;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportHelper;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wrapper around a ResourceBundle.
 */
public class MessageBundle
{
    private final ResourceBundle bundle;

    /**
     * Creates the MessageBundle for the given name of the message bundle.
     *
     * @param name the bundle name
     */
    public MessageBundle( String name )
    {
        ResourceBundle bd;
        try
        {
            // The bundle is loaded once, for the default locale at construction, through the
            // ClassLoaderManager class loader.
            bd = ResourceBundle.getBundle( name, Locale.getDefault(), ClassLoaderManager.getClassLoader() );
        }
        catch( MissingResourceException e )
        {
            // A missing bundle leaves bundle null, so every getMsg call then falls back to the
            // marked key.
            bd = null;
            ReportHelper.printStackTrace( e );
        }
        this.bundle = bd;
    }

    /**
     * Get the message with the given key.
     *
     * @param key the message
     * @return the message
     */
    public String getMsg( String key )
    {
        String msg;
        try
        {
            msg = bundle.getString( key );
        }
        catch( Throwable e )
        {
            // A missing key or bundle yields the key between dollar signs, for example "$title$".
            msg = "$" + key + "$"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return msg;
    }

    /**
     * Get the message with the given key and apply the given parameter. Can be {@code null}.
     *
     * @param key the key
     * @param parameter the parameter to apply the arguments of the message
     * @return the message
     */
    public String getMsg( String key, Object[] parameter )
    {
        String msg = getMsg( key );
        try
        {
            // If formatting fails, the unformatted message is returned. For example, "Value {0}"
            // with {"x"} gives "Value x".
            msg = MessageFormat.format( msg, parameter );
        }
        catch( Exception e )
        {
            // MessageFormat can be very complex and is applied on external data
        }
        return msg;
    }

    /**
     * Get the message based on the key and apply the argument to the message.
     *
     * @param key the key
     * @param arg the parameter
     * @return the message
     */
    public String getMessageWithArg( String key, String arg )
    {
        return getMsg( key, new Object[]{arg} );
    }

    /**
     * Get the message based on the key and apply the two given arguments to the message.
     *
     * @param key the key
     * @param arg1 the first parameter
     * @param arg2 the second parameter
     * @return the message
     */
    public String getMessageWithTwoArgs( String key, String arg1, String arg2 )
    {
        return getMsg( key, new Object[]{arg1, arg2} );
    }

    /**
     * Get the message based on the key and apply the three given arguments to the message.
     *
     * @param key the key
     * @param arg1 the first parameter
     * @param arg2 the second parameter
     * @param arg3 the third parameter
     * @return the message
     */
    public String getMessageWithThreeArgs( String key, String arg1, String arg2, String arg3 )
    {
        return getMsg( key, new Object[]{arg1, arg2, arg3} );
    }
}
