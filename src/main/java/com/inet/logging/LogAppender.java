package com.inet.logging;

import javax.annotation.Nonnull;

/**
 *  An interface for a logging appender.
 *
 */
public interface LogAppender {

    /**
     * Append a new event to the log.
     * 
     * @param event log event data
     */
    public void append(@Nonnull LogEvent event);

}
