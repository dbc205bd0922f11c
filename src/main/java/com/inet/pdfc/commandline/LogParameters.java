/*
 * Defines three value-taking command line options for logging: log level, log file and the
 * per-file error limit. Each enum constant holds its option key, shortcut and message keys, and
 * execute switches on the constant to apply the value. On success each branch also removes the
 * matching property from the profile held in the comparison parameters. Invalid level or
 * error-limit values only print a localized error to standard error.
 */
package com.inet.pdfc.commandline;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.pdfc.util.LogLevelTranslate;

import java.io.File;
import java.io.IOException;

/**
 * Command line parameters to set log level, log file and max error limit.
 *
 */
public class LogParameters {

    /**
     * Command line parameters to log level, log file and max error limit.
     *
     */
    public enum LogParameter implements CommandLineParameter {

        /**
         * All three constants use the four-argument constructor, so each requires a value and gets
         * its help text resolved once, when the enum is initialized.
         */
        LOG_LEVEL("loglevel", (char)0, "ConsoleTool.MissingLogLevel", "ConsoleTool.Help.LOG.Level"),
        LOG_FILE("logfile", (char)0, "ConsoleTool.MissingLogFile", "ConsoleTool.Help.LOG.File"),
        LOG_MAXERROR("logmaxerror", (char)0, "ConsoleTool.MissingLogMaxError", "ConsoleTool.Help.LOG.MaxError");

        private String key;

        private char shortcut;

        private boolean valueRequired;

        private String missingArgMessage;

        private String helpMessage;

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public char getShortcut() {
            return shortcut;
        }

        @Override
        public boolean hasValue() {
            return valueRequired;
        }

        @Override
        public String getMissingArgMsg() {
            return missingArgMessage;
        }

        @Override
        public void execute(final PDFC.ComparisonParameters parameters, final String optionalParameter) {
            switch (this) {
                case LOG_LEVEL:
                    // Compares case-insensitively against the fixed level names, so "DEBUG"
                    // matches "debug"; the return skips the error message, and only when no name
                    // matches does control reach the error print.
                    for(String level : logLevels) {
                        if(level.equalsIgnoreCase(optionalParameter)) {
                            // The level is translated from the text as the user typed it, not from
                            // the matching entry in the list.
                            PDFCCorePlugin.setLogLevel(LogLevelTranslate.getLogLevel(optionalParameter));
                            ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.LOG_LEVEL.name());
                            return;
                        }
                    }
                    System.err.println( Msg.getMsg( "ConsoleTool.Error.InvalidLogLevel", getKey(), optionalParameter) ); //$NON-NLS-1$
                    break;
                case LOG_FILE:{
                    File logfile = FileNameUtil.getUserFile( optionalParameter );
                    // If creating the file fails, only a message is printed to standard output;
                    // logging is still configured with the file and the profile property is still
                    // removed.
                    if( !logfile.exists() ) {
                        try {
                            logfile.createNewFile();
                        } catch( IOException e ) {
                            System.out.println(Msg.getMsg( "ConsoleTool.Error.CreateLogFile", optionalParameter ));
                        }
                    }
                    PDFCCorePlugin.configureLogging( logfile );
                    ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.LOG_FILE.name());
                    break;
                }
                case LOG_MAXERROR:{
                    // Allows an optional leading minus, so "25" and "-1" pass; a digit string too
                    // long for an int passes the check but makes parseInt throw
                    // NumberFormatException.
                    if( optionalParameter.matches( "[0-9]+" ) || optionalParameter.matches( "-[0-9]+" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                        final int maxErrors = Integer.parseInt( optionalParameter );
                        parameters.getSettings().setSetting(maxErrors, Settings.MAX_ERRORS_PER_FILE.name());
                        // The limit goes to both the settings and the console presenter, so both
                        // see the same value.
                        parameters.getPresenter( ConsolePresenter.class ).setMaxErrors( maxErrors );
                        ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.MAX_ERRORS_PER_FILE.name());
                    } else {
                        System.err.println( Msg.getMsg( "ConsoleTool.Error.InvalidLogMaxError", getKey(), optionalParameter ) ); //$NON-NLS-1$
                    }
                    break;
                }
            }
        }

        @Override
        public String getHelpMessage() {
            return "  " + helpMessage;
        }

        /**
         * Sets only key, shortcut and whether a value is needed; the missing-argument and help
         * messages stay null unless the four-argument constructor fills them.
         */
        private LogParameter( String key, char shortcut, boolean valueRequired ) {
            this.key = key;
            this.shortcut = shortcut;
            this.valueRequired = valueRequired;
        }

        /**
         * The missing-argument message is kept as a message key and returned untranslated, while
         * the help key is translated here right away.
         */
        private LogParameter( String key, char shortcut, String missingArgMessage, String helpMessageKey ) {
            this( key, shortcut, true );
            this.missingArgMessage = missingArgMessage;
            this.helpMessage = Msg.getMsg(helpMessageKey);
        }
    };

    /**
     * Accepted names for the loglevel option; any other value is reported as invalid.
     */
    private final static String[] logLevels = new String[] { "all", "debug", "info", "warn", "error", "off" };
}
