/*
 * Ties the server's shutdown to the end of the JVM through a single shutdown hook.
 */
package com.inet.pdfc;

import com.inet.persistence.MaintenanceMode;

/**
 * Prepares the process of the server before its plugins start.
 */
class ServerShutdownHook
{

    /**
     * Lets the server stop with its process: when the process ends, the host enters the maintenance state, which ends
     * the jobs, the sessions of the comparisons and the web server.
     */
    static void register()
    {
        // The hook thread runs only once the JVM starts shutting down, such as on normal exit or
        // an interrupt signal, and then calls MaintenanceMode.shutdown.
        Runtime.getRuntime().addShutdownHook( new Thread( MaintenanceMode::shutdown, "PDFC server shutdown" ) );
    }
}
