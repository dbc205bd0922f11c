/*
 * Handles the configuration option: execute looks the given name up among the user configurations
 * first, then the global ones, and makes the first one found current in the ConfigurationManager.
 * An unknown name only prints an error to standard error; the current configuration stays as it
 * was and no exception is thrown.
 */
package com.inet.pdfc.commandline;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.CommandLineParameter;

/**
 * Command line parameter that selects the stored configuration to use, by its name.
 */
public class ConfigParameter implements CommandLineParameter {

    @Override
    public String getKey() {
        return "configuration";
    }

    @Override
    public char getShortcut() {
        return (char)0;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    public String getMissingArgMsg() {
        // Returns a message key rather than the message text.
        return "ConsoleTool.MissingConfiguration";
    }

    @Override
    public void execute( PDFC.ComparisonParameters parameters, String optionalParameter ) {
        // The user's configuration of that name is preferred over the system one.
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration config = manager.get( Configuration.SCOPE_USER, optionalParameter );
        if( config == null ) {
            config = manager.get( Configuration.SCOPE_GLOBAL, optionalParameter );
        }
        if( config != null ) {
            manager.setCurrent( config );
        } else {
            System.err.println( Msg.getMsg( "ConsoleTool.Error.UnknownConfiguration", optionalParameter ) );
        }
    }

    @Override
    public String getHelpMessage() {
        return "  " + Msg.getMsg( "ConsoleTool.Help.Configuration" );
    }
}
