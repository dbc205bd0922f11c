package com.inet.report.config.d.b.property;

/**
 * The exception thrown by Properties when setting a value.
 */
public class PropertyException extends Exception {

    private final String key;

    /**
     * Create an Exception with a key causing an error.
     * 
     * @param key the error key
     */
    public PropertyException(String key) {
        // No message or cause, so getMessage is null and callers read getKey instead.
        super();
        this.key = key;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
