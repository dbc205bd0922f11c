package com.inet.logging;

/**
 *
 * This class encapsulates all the information to be logged in a single event.
 *
 */
public class LogEvent {

    private final String module;

    private final Object source;

    private final LogLevel level;

    /**
     * The message may be a Throwable, and StreamAppender then writes a stack trace instead of the
     * text.
     */
    private final Object message;

    private final String threadId;

    /**
     * All fields are final and set here, so the event can be handed from the calling thread to the
     * spooler thread unchanged.
     */
    LogEvent(String module, Object source, LogLevel level, Object message, String threadId) {
        this.module = module;
        this.source = source;
        this.level = level;
        this.message = message;
        this.threadId = threadId;
    }

    /**
     * @return the name of the logging module
     */
    public String getModule() {
        return module;
    }

    /**
     * @return the source of the logging message
     */
    public Object getSource() {
        return source;
    }

    /**
     * @return the level of the logging message
     */
    public LogLevel getLevel() {
        return level;
    }

    /**
     * @return the message of the logging message
     */
    public Object getMessage() {
        return message;
    }

    /**
     * @return the Thread ID of the thread where the logging message is appended
     */
    public String getThreadId() {
        return threadId;
    }

}
