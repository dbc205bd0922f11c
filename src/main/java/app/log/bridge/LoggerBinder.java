package app.log.bridge;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Bridge between slf4j and the application logger.
 */
public class LoggerBinder implements LoggerFactoryBinder {

    private static LoggerBinder INSTANCE = new LoggerBinder();
    private final ILoggerFactory loggerFactory;


    private LoggerBinder() {
        loggerFactory = new CachingLoggerFactory();
    }

    public static final LoggerBinder getSingleton() {
        return INSTANCE;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return CachingLoggerFactory.class.getName();
    }
}
