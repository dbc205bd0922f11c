/*
 * Converts the disconnect setting from minutes to milliseconds. Example: a setting of 5 gives 5 ×
 * 60 × 1000 = 300000, computed in long arithmetic.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.pdfc.server.PDFCServerPlugin;

/**
 * Common values of the comparison persistences.
 */
public abstract class AbstractPersistence
{

    /**
     * @return the time in milliseconds after which a viewer without access counts as disconnected, from the
     *         setting {@link PDFCServerPlugin#USER_DISCONNECT_TIME}
     */
    public static long getDisconnectMillis()
    {
        return PDFCServerPlugin.USER_DISCONNECT_TIME_VALUE.get().longValue() * 60 * 1000;
    }
}
