/*
 * Bridges SLF4J logger lookups to LogManager, creating one SlfLogger for each Logger2 and reusing
 * it on later requests for the same name.
 */
package org.slf4j.impl;

import com.inet.logging.LogManager;
import com.inet.logging.Logger2;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Caching LoggerFactory based on weak references
 *
 */
public class CachingLoggerFactory implements ILoggerFactory {

    /**
     * Keys are held weakly, and all access goes through a synchronized wrapper.
     */
    private Map<Logger2, Logger> loggers = Collections.synchronizedMap(new WeakHashMap<>());


    @Override
    public Logger getLogger(@Nonnull String name) {
        // create SlfLogger on demand
        final Logger2 logger2 = LogManager.getLogger(name);
        // A cache hit depends on LogManager returning an equal Logger2 for the same name.
        Logger logger = loggers.get(logger2);
        if (logger == null) {
            logger = new SlfLogger(logger2);
            loggers.put(logger2, logger);
        }

        return logger;
    }

}
