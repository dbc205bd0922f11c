package com.inet.logging;

/**
 * Filter used to filter log events.
 *
 */
public class LogFilter {

    /**
     * Whether or not to suppress the stack trace of the specified <code>LoggingEvent</code>. This method only applies
     * to the stream appender and exceptions. This method will be called for each event.
     * 
     * @param event the event
     * @return true we don't want to log this stack trace.
     */
    public boolean accept(LogEvent event) {
        // The default never suppresses, so stack traces are always written in full.
        return false;
    }

}
