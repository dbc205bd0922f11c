// Stand-in for the platform's class com.inet.thread.ServerLock (the maker's platform is not served by any registry).
// The host is one server, so the locks are kept in this process.
package com.inet.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * A named read or write lock that is held until it is closed; it does not belong to a thread.
 */
public class ServerLock implements AutoCloseable {

    private static final Map<String, int[]> LOCKS = new HashMap<>();

    private final String name;

    private final boolean write;

    private boolean closed;

    private ServerLock( String name, boolean write ) {
        this.name = name;
        this.write = write;
    }

    /**
     * Takes the lock without waiting.
     *
     * @param name the name of the lock
     * @param write true for the exclusive write lock, false for a shared read lock
     * @return the lock or null if it is held by others
     */
    public static ServerLock tryLock( String name, boolean write ) {
        synchronized( LOCKS ) {
            // [0] the number of readers, [1] 1 while written
            int[] state = LOCKS.computeIfAbsent( name, n -> new int[2] );
            if( state[1] > 0 || (write && state[0] > 0) ) {
                return null;
            }
            state[write ? 1 : 0]++;
            return new ServerLock( name, write );
        }
    }

    /**
     * Releases the lock; a second call does nothing.
     */
    @Override
    public void close() {
        synchronized( LOCKS ) {
            if( closed ) {
                return;
            }
            closed = true;
            int[] state = LOCKS.get( name );
            state[write ? 1 : 0]--;
            if( state[0] == 0 && state[1] == 0 ) {
                LOCKS.remove( name );
            }
        }
    }
}
