/*
 * Adapts the SLF4J Logger interface to Logger2. Every overload funnels into one private helper per
 * level, which fills SLF4J placeholders, passes the text to the delegate and then logs any
 * throwable as a separate entry at the same level. Markers are ignored, and trace maps to debug
 * both for output and for the enabled check. The delegate answers all level checks.
 */
package org.slf4j.impl;

import com.inet.logging.Logger2;

import org.slf4j.helpers.MessageFormatter;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * SLF4j Logger bridged to LogManager.
 *
 */
public class SlfLogger implements Logger {

    private final Logger2 delegate;


    /**
     * Package-private, so instances come from code in this package such as the caching factory.
     */
    SlfLogger(@Nonnull Logger2 logger2) {
        delegate = logger2;
    }

    //
    // Internal methods
    //

    private void logDebug(Throwable thrw, String message, Object... arguments) {
        delegate.debug(getMessage(message, arguments));
        // The throwable, if any, follows the formatted message as its own entry.
        if (thrw != null) delegate.debug(thrw);
    }

    /**
     * Same order as the debug helper: formatted message first, then the throwable.
     */
    private void logError(Throwable thrw, String message, Object... arguments) {
        delegate.error(getMessage(message, arguments));
        if (thrw != null) delegate.error(thrw);
    }

    private void logInfo(Throwable thrw, String message, Object... arguments) {
        delegate.info(getMessage(message, arguments));
        if (thrw != null) delegate.info(thrw);
    }

    private void logTrace(Throwable thrw, String message, Object... arguments) {
        // Logger2 has no trace level here, so trace output is written at debug level.
        delegate.debug(getMessage(message, arguments));
        if (thrw != null) delegate.debug(thrw);
    }

    private void logWarn(Throwable thrw, String message, Object... arguments) {
        delegate.warn(getMessage(message, arguments));
        if (thrw != null) delegate.warn(thrw);
    }

    private static String getMessage(String message, Object... arguments) {
        // A null message becomes the text null, and {} placeholders are filled from the arguments.
        // Example: a {} b with x gives a x b. Without arguments no formatting is done, so a {}
        // stays literal, and if formatting throws the unformatted text is kept.
        String msg = "null";
        if (message != null) msg = message;
        if ((arguments != null) && (arguments.length > 0)) {
            try {
                msg = MessageFormatter.arrayFormat(msg, arguments).getMessage();
            } catch (Exception e) { /* the string was no valid format */ }
        }
        return msg;
    }

    //
    //  Logger methods
    //

    @Override
    public void debug(String message) {
        // No arguments: the varargs array is empty and the message is used as is.
        logDebug(null, message);
    }

    @Override
    public void debug(String message, Object argument) {
        logDebug(null, message, argument);
    }

    @Override
    public void debug(String message, Object[] argumentArray) {
        // The array is passed on as the varargs array itself, so its elements become the
        // placeholder arguments.
        logDebug(null, message, argumentArray);
    }

    @Override
    public void debug(String message, Throwable thrw) {
        // The throwable is not used for formatting; it is logged after the message.
        logDebug(thrw, message);
    }

    // Marker - delegated to non marker alternative

    @Override
    public void debug(Marker marker, String message) {
        // The marker is dropped, so the output is the same as debug(String).
        logDebug(null, message);
    }

    @Override
    public void debug(String message, Object argument1, Object argument2) {
        logDebug(null, message, argument1, argument2);
    }

    @Override
    public void debug(Marker marker, String message, Object argument) {
        logDebug(null, message, argument);
    }

    @Override
    public void debug(Marker marker, String message, Object[] argumentArray) {
        logDebug(null, message, argumentArray);
    }

    @Override
    public void debug(Marker marker, String message, Throwable thrw) {
        logDebug(thrw, message);
    }

    @Override
    public void debug(Marker marker, String message, Object argument1, Object argument2) {
        logDebug(null, message, argument1, argument2);
    }

    @Override
    public void error(String message) {
        logError(null, message);
    }

    @Override
    public void error(String message, Object argument) {
        logError(null, message, argument);
    }

    @Override
    public void error(String message, Object[] argumentArray) {
        logError(null, message, argumentArray);
    }

    @Override
    public void error(String message, Throwable thrw) {
        logError(thrw, message);
    }

    // Marker - delegated to non marker alternative

    @Override
    public void error(Marker marker, String message) {
        logError(null, message);
    }

    @Override
    public void error(String message, Object argument1, Object argument2) {
        logError(null, message, argument1, argument2);
    }

    @Override
    public void error(Marker marker, String message, Object argument) {
        logError(null, message, argument);
    }

    @Override
    public void error(Marker marker, String message, Object[] argumentArray) {
        logError(null, message, argumentArray);
    }

    @Override
    public void error(Marker marker, String message, Throwable thrw) {
        logError(thrw, message);
    }

    @Override
    public void error(Marker marker, String message, Object argument1, Object argument2) {
        logError(null, message, argument1, argument2);
    }

    @Override
    public String getName() {
        // Returns this class's name for every instance, not the name requested from the factory,
        // which is not stored.
        return SlfLogger.class.getName();
    }

    @Override
    public void info(String message) {
        logInfo(null, message);
    }

    @Override
    public void info(String message, Object argument) {
        logInfo(null, message, argument);
    }

    @Override
    public void info(String message, Object[] argumentArray) {
        logInfo(null, message, argumentArray);
    }

    @Override
    public void info(String message, Throwable thrw) {
        logInfo(thrw, message);
    }

    // Marker - delegated to non marker alternative

    @Override
    public void info(Marker marker, String message) {
        logInfo(null, message);
    }

    @Override
    public void info(String message, Object argument1, Object argument2) {
        logInfo(null, message, argument1, argument2);
    }

    @Override
    public void info(Marker marker, String message, Object argument) {
        logInfo(null, message, argument);
    }

    @Override
    public void info(Marker marker, String message, Object[] argumentArray) {
        logInfo(null, message, argumentArray);
    }

    @Override
    public void info(Marker marker, String message, Throwable thrw) {
        logInfo(thrw, message);
    }

    @Override
    public void info(Marker marker, String message, Object argument1, Object argument2) {
        logInfo(null, message, argument1, argument2);
    }

    @Override
    public boolean isDebugEnabled() {
        // Asks the delegate on every call rather than keeping a level here.
        return delegate.isDebug();
    }

    // Marker - delegated to non marker alternative

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return delegate.isDebug();
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isError();
    }

    // Marker - delegated to non marker alternative

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return delegate.isError();
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfo();
    }

    // Marker - delegated to non marker alternative

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return delegate.isInfo();
    }

    @Override
    public boolean isTraceEnabled() {
        // Trace counts as enabled exactly when debug is, matching where trace output goes.
        return delegate.isDebug();
    }

    // Marker - delegated to non marker

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return delegate.isDebug();
    }

    @Override
    public boolean isWarnEnabled() {
        // Warn maps to the delegate's warning level.
        return delegate.isWarning();
    }

    // Marker - delegated to non marker

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return delegate.isWarning();
    }

    @Override
    public void trace(String message) {
        // Written at debug level through the trace helper.
        logTrace(null, message);
    }

    @Override
    public void trace(String message, Object argument) {
        logTrace(null, message, argument);
    }

    @Override
    public void trace(String message, Object[] argumentArray) {
        logTrace(null, message, argumentArray);
    }

    @Override
    public void trace(String message, Throwable thrw) {
        logTrace(thrw, message);
    }

    // Marker - delegated to non-marker

    @Override
    public void trace(Marker marker, String message) {
        logTrace(null, message);
    }

    @Override
    public void trace(String message, Object argument1, Object argument2) {
        logTrace(null, message, argument1, argument2);
    }

    @Override
    public void trace(Marker marker, String message, Object argument) {
        logTrace(null, message, argument);
    }

    @Override
    public void trace(Marker marker, String message, Object[] argumentArray) {
        logTrace(null, message, argumentArray);
    }

    @Override
    public void trace(Marker marker, String message, Throwable thrw) {
        logTrace(thrw, message);
    }

    @Override
    public void trace(Marker marker, String message, Object argument1, Object argument2) {
        logTrace(null, message, argument1, argument2);
    }

    @Override
    public void warn(String message) {
        logWarn(null, message);
    }

    @Override
    public void warn(String message, Object argument) {
        logWarn(null, message, argument);
    }

    @Override
    public void warn(String message, Object[] argumentArray) {
        // As with the other levels, the array's elements are the placeholder arguments.
        logWarn(null, message, argumentArray);
    }

    @Override
    public void warn(String message, Throwable thrw) {
        logWarn(thrw, message);
    }

    // Marker - delegated to non marker alternative

    @Override
    public void warn(Marker marker, String message) {
        logWarn(null, message);
    }

    @Override
    public void warn(String message, Object argument1, Object argument2) {
        logWarn(null, message, argument1, argument2);
    }

    @Override
    public void warn(Marker marker, String message, Object argument) {
        logWarn(null, message, argument);
    }

    @Override
    public void warn(Marker marker, String message, Object[] argumentArray) {
        logWarn(null, message, argumentArray);
    }

    @Override
    public void warn(Marker marker, String message, Throwable thrw) {
        // The marker is ignored; the message and the throwable are logged at warning level as two
        // entries.
        logWarn(thrw, message);
    }

    @Override
    public void warn(Marker marker, String message, Object argument1, Object argument2) {
        // Two arguments fill the first two placeholders; any further placeholders stay as they
        // are.
        logWarn(null, message, argument1, argument2);
    }

}
