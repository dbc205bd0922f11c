/*
 * slf4j finds this class by its fixed name and calls getSingleton() and then getLoggerFactory(),
 * so all slf4j loggers come from one CachingLoggerFactory.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Bridge between slf4j and the application logger.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

    /**
     * Created when the class loads, so every lookup shares the same factory.
     */
    private static StaticLoggerBinder INSTANCE = new StaticLoggerBinder();
    private final ILoggerFactory loggerFactory;


    private StaticLoggerBinder() {
        loggerFactory = new CachingLoggerFactory();
    }

    public static final StaticLoggerBinder getSingleton() {
        return INSTANCE;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        // Only the class name is reported to slf4j; no instance is created here.
        return CachingLoggerFactory.class.getName();
    }
}
