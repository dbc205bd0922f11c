package com.inet.report.graphics;

import com.inet.report.font.FontKey;

/**
 * Receives entries.
 *
 */
public interface Listener {
    /**
     * Adds an entry.
     *
     * @param name
     *            the name
     * @param key
     *            the font
     * @param serial
     *            the serial number
     */
    public void addEntry(String name, FontKey key, int serial);
}
