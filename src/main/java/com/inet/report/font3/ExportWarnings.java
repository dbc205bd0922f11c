/*
 * Deduplicates warning texts across all exports and threads in one static set that is never
 * emptied.
 */
package com.inet.report.font3;

import com.inet.report.ReportHelper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs the limits that an export meets, each message once.
 */
class ExportWarnings {

    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Logs a warning unless the same one was logged before.
     * @param message the warning
     */
    static void warn( String message ) {
        // add returns true only for the first caller with a given text.
        if( WARNED.add( message ) ) {
            ReportHelper.warn( message );
        }
    }
}
