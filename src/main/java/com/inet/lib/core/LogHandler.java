/*
 * Logging contract with four severity levels plus a reset; CompositeLogHandler forwards every call
 * to its registered handlers.
 */
package com.inet.lib.core;

public interface LogHandler {
    public void info(String message);
    public void error(String message);
    public void warn(String message);
    public void debug(String message);
    
    public void reset();
}
