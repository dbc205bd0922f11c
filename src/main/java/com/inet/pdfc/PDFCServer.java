/*
 * Starts the server. A static initializer runs before main and checks the Java specification
 * version. A version below 1.8, or 16 and above, only produces a message: on standard error when
 * headless, otherwise in an error dialog. Startup goes on either way. main sets the default
 * configuration name, builds a config scope name from it and passes the arguments to
 * ProcessStarter. Only when that returns false does this process register the shutdown hook and
 * initialize plugins.
 */
package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.process.ProcessStarter;

import java.awt.GraphicsEnvironment;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

/**
 * Main server class.
 */
@InternalApi
public class PDFCServer
{

    /**
     * Main method
     * @param args command line arguments
     */
    public static void main( String[] args )
    {
        // This must be set before the next line, which reads it both for the default scope and for
        // the name suffix.
        ConfigurationManager.NAME_DEFAULT = "i-net PDFC";
        String configScopeName = ConfigurationManager.getScopeName( ConfigurationUtils.getDefaultConfigScope( ConfigurationManager.NAME_DEFAULT ) ) + '/' + ConfigurationManager.NAME_DEFAULT;
        if( !ProcessStarter.start( PDFCServer.class, args, configScopeName ) )
        {
            ServerShutdownHook.register();
            PluginManager.initConditionally();
        }
    }

    static
    {
        try
        {
            AccessController.doPrivileged( (PrivilegedAction<String>)( () -> {
                String vmVersionString = System.getProperty( "java.vm.specification.version" );
                // A value such as "11" parses to 11.0 and passes the range check, while "17" gives
                // 17.0 and triggers the too-new message. A string that does not parse throws, and
                // the outer catch prints it.
                double vmVersion = Double.parseDouble( vmVersionString );
                String message = null;
                if( vmVersion < 1.8 )
                {
                    message = "Your Java version " + vmVersionString + " is too old. Please try a newer version of Java. " + "The minimum version is " + 1.8 + "\n"
                            + "Current Java installation directory: " + System.getProperty( "java.home" );
                }
                else if( vmVersion >= 16.0 )
                {
                    message = "Your Java version " + vmVersionString + " is too new and has never been tested with this software. "
                            + "Please update to the latest version of the product or switch to Java version " + 15 + "\n"
                            + "Current Java installation directory: " + System.getProperty( "java.home" );
                }
                if( message != null )
                {
                    if( GraphicsEnvironment.isHeadless() )
                    {
                        System.err.println( message );
                    }
                    else
                    {
                        JOptionPane.showMessageDialog( null, message, "Setup Error", JOptionPane.ERROR_MESSAGE );
                    }
                }
                return null;
            } ) );
        }
        catch( Throwable t )
        {
            // Any failure, a parse error included, is only printed, so class initialization and
            // server startup continue.
            t.printStackTrace( System.err );
        }
    }
}
