/*
 * Filters log calls by a numeric threshold and forwards the accepted ones to LogManager.log with
 * this logger's name. Each level method maps to a LogLevel and goes through log. That method drops
 * a message whose level value is above the current threshold. The threshold starts at 1, and
 * setLogLevel accepts only 0 to 99.
 */
package com.inet.logging;

import javax.annotation.Nonnull;

/**
 *  A basic Logger implementation.
 * 
 */
public class AbstractLogger implements Logger {

    private final @Nonnull String name;

    private int logLevel;

    /**
     * create a AbstractLogger for the given module.
     * 
     * @param name The name of the module.
     */
    public AbstractLogger(@Nonnull String name) {
        this.name = name;
        // Starting at 1 makes isError true and isWarning false until a level is set.
        logLevel = 1;
    }

    /**
     * Return the logger name.
     * 
     * @return The name of the logger
     */
    public @Nonnull
    String getName() {
        return name;
    }

    @Override
    public void status(Object msg) {
        log(LogLevel.STATUS, msg);
    }

    @Override
    public void debug(Object msg) {
        log(LogLevel.DEBUG, msg);
    }

    @Override
    public void error(Object msg) {
        log(LogLevel.ERROR, msg);
    }

    @Override
    public void fatal(Object msg) {
        log(LogLevel.FATAL, msg);
    }

    @Override
    public void info(Object msg) {
        log(LogLevel.INFO, msg);
    }

    @Override
    public void warn(Object msg) {
        log(LogLevel.WARN, msg);
    }

    protected void log(LogLevel level, Object msg) {
        // With the threshold at 3, a level whose value is 4 returns here and one of 3 or less is
        // forwarded.
        if (level.getValue() > logLevel) {
            return;
        }
        LogManager.log(name, level, msg);
    }

    @Override
    public void setLogLevel(int newLogLevel) {
        // A value outside 0..99 throws with the rejected number as its message and leaves the
        // current level unchanged.
        if (newLogLevel < 0 || newLogLevel > 99) {
            throw new IllegalArgumentException(String.valueOf(newLogLevel));
        }
        logLevel = newLogLevel;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public boolean isDebug() {
        // The checks use fixed thresholds: 4 or more enables debug, 3 info, 2 warning and 1 error,
        // and level 0 makes all four false.
        return logLevel >= 4;
    }

    @Override
    public boolean isInfo() {
        return logLevel >= 3;
    }

    @Override
    public boolean isWarning() {
        return logLevel >= 2;
    }

    @Override
    public boolean isError() {
        return logLevel >= 1;
    }
}
