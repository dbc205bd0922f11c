/*
 * Chooses where the GUI log goes and at what level, driven by the system properties "log.file",
 * "runIDE" and "log.level", and leaves the actual setup to PDFCCorePlugin. Returning false on any
 * Throwable is what lets Startup retry with a log file inside the persistence folder.
 */
package com.inet.pdfc;

import com.inet.logging.LogManager;
import com.inet.pdfc.util.LogLevelTranslate;

import java.io.File;
import java.util.Properties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Configures the log file and log level of the gui.
 */
public class LoggingConfigurator {

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - local user filesystem.")
    static boolean setupLogging(File logFolder) {
        try {
            Properties p = System.getProperties();
            // inside the IDE the logging is only changed if a log file is given
            if (p.containsKey("log.file") || !"true".equalsIgnoreCase(p.getProperty("runIDE"))) {
                File newLogFile = logFolder;
                if (p.containsKey("log.file")) {
                    newLogFile = new File(p.getProperty("log.file"));
                }
                Startup.LOGGER_GUI.info("Logger change to: " + newLogFile);

                PDFCCorePlugin.configureLogging(newLogFile);
            }
            // The level is applied whether or not the log file was changed above.
            if (p.containsKey("log.level")) {
                PDFCCorePlugin.setLogLevel(LogLevelTranslate.getLogLevel(p.getProperty("log.level")));
            }

        } catch (Throwable e) {
            LogManager.getConfigLogger().error(e);
            return false;
        }
        return true;
    }

}
