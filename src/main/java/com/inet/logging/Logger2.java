package com.inet.logging;

public interface Logger2 {

    /**
     * The default equals DEBUG, the most verbose named level.
     */
    public final static int DEFAULT_LEVEL = 4;

    /**
     * Larger numbers are more verbose. AbstractLogger's isDebug, isInfo, isWarning and isError use
     * these thresholds: 4, 3, 2 and 1.
     */
    public final static int DEBUG = 4;

    public final static int INFO = 3;

    public final static int WARN = 2;

    public final static int ERROR = 1;

    /**
     * FATAL is 0, the lowest value that setLogLevel accepts.
     */
    public final static int FATAL = 0;

    /**
     * Log a status message
     */
    public void status(Object msg);

    /**
     * Log a debug message.
     */
    public void debug(Object msg);

    /**
     * Log an error message.
     */
    public void error(Object msg);

    /**
     * Log a fatal message.
     */
    public void fatal(Object msg);

    /**
     * Log an informational message.
     */
    public void info(Object msg);

    /**
     * Log a warning message.
     */
    public void warn(Object msg);

    /**
     * Set the logging level on this logger. Valid values are 0 (minimal) to 99 (maximum).
     *
     * @param logLevel the log level to change to.
     */
    public void setLogLevel(int logLevel);

    /**
     * Get the logging level on this logger.
     */
    public int getLogLevel();

    /**
     * Returns the debug status of this logger. This can be used to bypass expensive checks when engaging in debugging.
     * 
     * @return true if debugging is enabled.
     */
    public boolean isDebug();

    /**
     * Returns the info status of this logger. This can be used to bypass expensive checks when engaging in info debug.
     * 
     * @return true if info log is enabled.
     */
    public boolean isInfo();

    /**
     * Returns the warning status of this logger. This can be used to bypass expensive checks when engaging in warning
     * debug.
     * 
     * @return true if warning is enabled.
     */
    public boolean isWarning();

    /**
     * Returns the error status of this logger. This can be used to bypass expensive checks when engaging in error debug.
     * 
     * @return true if error is enabled.
     */
    public boolean isError();
}
