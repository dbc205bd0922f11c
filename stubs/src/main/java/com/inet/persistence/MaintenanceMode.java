// Stand-in for the platform's class com.inet.persistence.MaintenanceMode (the maker's platform is not served by any registry).
// The host enters the maintenance state when it shuts down and then calls the listeners.
package com.inet.persistence;

import com.inet.logging.LogManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The maintenance state of the persistence: while a maintenance (a backup, a move or the shutdown) is in progress,
 * the data are not changed.
 */
public class MaintenanceMode {

    /** No maintenance. */
    public static final int NONE = 0;

    /** A maintenance is in progress. */
    public static final int IN_PROGRESS = 1;

    private static volatile int state = NONE;

    private static final List<MaintenanceModeListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * @return the state, {@link #NONE} or {@link #IN_PROGRESS}
     */
    public static int getState() {
        return state;
    }

    /**
     * @param listener called when the host shuts down
     */
    public static void addListener( MaintenanceModeListener listener ) {
        LISTENERS.add( listener );
    }

    /**
     * Called by the host when it stops: enters the maintenance state and calls the listeners.
     */
    public static void shutdown() {
        state = IN_PROGRESS;
        for( MaintenanceModeListener listener : LISTENERS ) {
            try {
                listener.shutdown();
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().error( th );
            }
        }
    }
}
