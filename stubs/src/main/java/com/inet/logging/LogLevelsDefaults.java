// Stand-in for the platform's class com.inet.logging.LogLevelsDefaults (the maker's platform is not served by any registry).
package com.inet.logging;

import java.util.HashMap;

/**
 * The log levels per logger name as stored in the configuration (JSON).
 */
public class LogLevelsDefaults extends HashMap<String, Integer> {
}
