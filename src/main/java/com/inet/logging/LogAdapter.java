package com.inet.logging;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;

/**
 * Adapter class to implement commons-logging with the Logging feature.
 */
public class LogAdapter implements Log {

    /**
     * All calls are forwarded to this logger; its level decides what is written.
     */
    private final Logger2 delegate;

    /**
     * Constructs a {@link Log} instance using the given module name.
     *
     * @param logName to be used for logging
     */
    public LogAdapter(@Nonnull String logName) {
        // Failures are printed to standard error before being rethrown, because logging itself may
        // not be usable yet.
        try {
            delegate = LogManager.getLogger(logName);
        } catch (Error e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Logs a message.
     *
     * @param msg the message to log.
     */
    @Override
    public void debug(Object msg) {
        debug(msg, null);
    }

    /**
     * logs a message with the exception stack trace.
     * 
     * @param msg message to be logged
     * @param err Exception to be dumped.
     */
    @Override
    public void debug(Object msg, Throwable err) {
        // The message and the exception become two separate events. A null or empty String message
        // is skipped, so a bare exception produces only one event.
        if (!isNullOrEmpty(msg)) {
            delegate.debug(msg);
        }
        if (err != null) {
            delegate.debug(err);
        }
    }

    @Override
    public void error(Object msg) {
        error(msg, null);
    }

    /**
     * logs a message with the exception stack trace.
     * 
     * @param msg message to be logged
     * @param err Exception to be dumped.
     */
    @Override
    public void error(Object msg, Throwable err) {
        if (!isNullOrEmpty(msg)) {
            delegate.error(msg);
        }
        if (err != null) {
            delegate.error(err);
        }
    }

    @Override
    public void fatal(Object msg) {
        fatal(msg, null);
    }

    /**
     * logs a message with the exception stack trace.
     * 
     * @param msg message to be logged
     * @param err Exception to be dumped.
     */
    @Override
    public void fatal(Object msg, Throwable err) {
        if (!isNullOrEmpty(msg)) {
            delegate.fatal(msg);
        }
        if (err != null) {
            delegate.fatal(err);
        }
    }

    @Override
    public void info(Object msg) {
        info(msg, null);
    }

    @Override
    public void info(Object msg, Throwable err) {
        if (!isNullOrEmpty(msg)) {
            delegate.info(msg);
        }
        if (err != null) {
            delegate.info(err);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return delegate.isDebug();
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isError();
    }

    @Override
    public boolean isFatalEnabled() {
        // Fatal messages are always reported as enabled, whatever the configured level.
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfo();
    }

    /**
     * Trace is enabled together with debug.
     */
    @Override
    public boolean isTraceEnabled() {
        return delegate.isDebug();
    }

    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarning();
    }

    @Override
    public void trace(Object msg) {
        trace(msg, null);
    }

    @Override
    public void trace(Object msg, Throwable err) {
        // Trace has no level of its own and is written as debug.
        if (!isNullOrEmpty(msg)) {
            delegate.debug(msg);
        }
        if (err != null) {
            delegate.debug(err);
        }
    }

    @Override
    public void warn(Object msg) {
        warn(msg, null);
    }

    /**
     * Logs a message and exception.
     *
     * @param msg the message to log.
     * @param err Exception to be dumped.
     */
    @Override
    public void warn(Object msg, Throwable err) {
        if (!isNullOrEmpty(msg)) {
            delegate.warn(msg);
        }
        if (err != null) {
            delegate.warn(err);
        }
    }

    /**
     * Returns whether the given object is null or an empty String.
     * 
     * @param object the object to check, may be anything.
     * @return whether the given object is null or an empty String.
     */
    private static boolean isNullOrEmpty(final Object object) {
        // Only a String is tested for emptiness. Any other object is logged even if its text is
        // empty.
        if (object == null) {
            return true;
        } else if (object.getClass() == String.class) {
            return ((String)object).isEmpty();
        } else {
            return false;
        }
    }
}
