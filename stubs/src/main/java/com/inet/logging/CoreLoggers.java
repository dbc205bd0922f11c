// Stand-in for the platform's class com.inet.logging.CoreLoggers (the maker's platform is not served by any registry).
package com.inet.logging;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The names of the core loggers of the application, whose level is set together.
 */
public class CoreLoggers {

    /**
     * The registered names of the core loggers.
     */
    public static final Set<String> CORE_LOGGERS = new ConcurrentSkipListSet<>();

    /**
     * Adds names to the core loggers.
     *
     * @param names the logger names
     */
    public static void addLoggers( String... names ) {
        Collections.addAll( CORE_LOGGERS, names );
    }
}
