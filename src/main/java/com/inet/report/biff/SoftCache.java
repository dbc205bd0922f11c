package com.inet.report.biff;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A cache implementation, that stores the entries as soft references. The entries are removed from the cache if they
 * expire or the garbage collector has collected them.
 * <p>
 * Call {@link #stop()} to cancel the timer when the cache is no longer needed.
 * </p>
 */
public class SoftCache {

    /**
     * Use this constant as timout value to mark the object to be available "indefinitely". It will still be collectable
     * by the garbage collector, if it runs out of memory. Once it is collected, the resource will be removed from the
     * cache, to save space for the entry object.
     */
    public final static long NO_TIMEOUT = -1;

    /**
     * Hashtable synchronizes each call, and the sweep also locks the whole table.
     */
    private Hashtable<Object, SoftEntry> entries = new Hashtable<Object, SoftEntry>();

    /**
     * The timer is started with the first added entry and runs until {@link #stop()} is called.
     */
    private Timer timer = null;

    /**
     * The time in milliseconds between inspection of the cache - 0.5 minute
     */
    private long cleanupPeriod = 30000;

    private ArrayList<CacheListener> listeners = new ArrayList<CacheListener>();

    private long defaultTimeout;

    /**
     * Construct with no timeout.
     */
    public SoftCache() {
        setDefaultTimeout(NO_TIMEOUT);
    }

    /**
     * Construct with timeout.
     *
     * @param defaultTimeout milliseconds
     */
    public SoftCache(long defaultTimeout) {
        setDefaultTimeout(defaultTimeout);
    }

    /**
     * Starts the timer. Is called when the first entry is added.
     */
    private void startTimer() {
        // start timer
        timer = new Timer(true);
        // A daemon timer, so it does not keep the JVM alive. The first sweep runs one period after
        // the first put, and a later setPeriod does not change the running schedule.
        timer.schedule(new ExpiryTask(), cleanupPeriod, cleanupPeriod);
    }

    /**
     * Adds an object for the given key with the default timeout.
     *
     * @param key key to identify the
     * @param value object to cache
     */
    public void put(Object key, Object value) {
        putWithTimeout(key, value, defaultTimeout);
    }

    /**
     * Adds an object for the given key with the given timeout value.
     *
     * @param key key to identify the object.
     * @param value object to cache.
     * @param timeout time in milliseconds until the entry expires.
     */
    public void putWithTimeout(Object key, Object value, long timeout) {
        if (key == null) {
            throw new IllegalArgumentException("SoftCache.put(key, value) does not accept NULL for a key");
        }
        if (value == null) {
            throw new IllegalArgumentException("SoftCache.put(key, value) does not accept NULL for a value");
        }
        if (timeout != NO_TIMEOUT) {
            // Timeouts shorter than one sweep period are rejected, since expiry is only checked by
            // the sweep.
            if (timeout < cleanupPeriod) {
                throw new IllegalArgumentException("The value for timeout has to be at least one second (="
                    + cleanupPeriod + ")");
            }
        }
        // start timer if needed
        if (timer == null) {
            // A put after stop() starts a new timer.
            startTimer();
        }
        SoftEntry entry = new SoftEntry(value, timeout);
        // A put with an existing key replaces the entry and its timeout. Listeners get onPut in
        // both cases.
        entries.put(key, entry);
        fireEntryAdded(key);
    }

    /**
     * Returns the item with given ID if it is available. 'Touches' the access timestamp to prevent the item from
     * being expired.
     *
     * @param key ID of the object
     * @return the cached object or null, if it is not cached or the reference has been lost.
     */
    public Object get(Object key) {
        SoftEntry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // A collected value is removed here without notifying listeners; only the sweep fires
        // onReplaced.
        Object value = entry.ref.get();
        if (value == null) {
            entries.remove(key);
            return null;
        }
        // An entry past its expiry is not extended, but it is still returned until the next sweep
        // removes it.
        entry.touch(true);
        return value;
    }

    /**
     * Removes all items from the cache.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Cancels the timer and clears the cache.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        clear();
    }

    public long getDefaultTimeout() {
        return defaultTimeout;
    }

    /**
     * Sets the default timeout in milliseconds for this cache.
     *
     * @param defaultTimeout the default timeout
     */
    public void setDefaultTimeout(long defaultTimeout) {
        if (defaultTimeout == NO_TIMEOUT) {
            this.defaultTimeout = NO_TIMEOUT;
        } else if (defaultTimeout < cleanupPeriod) {
            throw new IllegalArgumentException("The value for timeout has to be at least one second (="
                + cleanupPeriod + ")");
        }
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Adds an entry listener
     *
     * @param l listener
     */
    public void addListener(CacheListener l) {
        if (l == null) {
            return;
        }
        listeners.add(l);
    }

    /**
     * Removes an entry listener
     *
     * @param l listener
     */
    public void removeListener(CacheListener l) {
        if (l == null) {
            return;
        }
        listeners.remove(l);
    }

    private void fireEntryAdded(Object id) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPut(id);
        }
    }

    private void fireEntryCollected(Object id) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onReplaced(id);
        }
    }

    private void fireEntryExpired(Object id) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onExpired(id);
        }
    }

    void setPeriod(long cleanupPeriod) {
        this.cleanupPeriod = cleanupPeriod;
    }

    static class SoftEntry {

        private final SoftReference ref;

        private long expiresAt = NO_TIMEOUT;

        private long timeout;

        SoftEntry(Object value, long timeout) {
            this.ref = new SoftReference(value);
            this.timeout = timeout;
            // initialize expiration
            touch(true);
        }

        /**
         * Returns true only for a timed entry whose expiry lies in the past. With extendTimeout, a
         * live entry is pushed to now + timeout. Example: with a timeout of 60000 ms and a period
         * of 30000 ms, an entry last touched at t=0 is removed by the first sweep after t=60000,
         * so no later than t=90000.
         */
        boolean touch(boolean extendTimeout) {
            if (timeout == NO_TIMEOUT) {
                return false;
            }
            long cur = System.currentTimeMillis();
            // expired?
            boolean expired = expiresAt != NO_TIMEOUT && expiresAt < cur;
            // bump back 'expires at'?
            if (extendTimeout && !expired) {
                expiresAt = cur + timeout;
            }
            return expired;
        }

    }

    /**
     * Runs through all entries and removes those, that either expired or had their reference collected.
     */
    class ExpiryTask extends TimerTask {
        @Override
        public void run() {
            synchronized (entries) {
                // Iterates over a snapshot of the keys so entries can be removed inside the loop.
                // Listeners are called on the timer thread while the table lock is held.
                Object[] keys = entries.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    SoftEntry entry = entries.get(keys[i]);
                    if (entry == null) {
                        // shouldn't happen, but anyway...
                        entries.remove(keys[i]);
                    } else {
                        // Expiry is checked before collection, so an entry that is both expired
                        // and collected fires only onExpired.
                        if (entry.touch(false)) {
                            entries.remove(keys[i]);
                            fireEntryExpired(keys[i]);
                        } else {
                            if (entry.ref.get() == null) {
                                entries.remove(keys[i]);
                                fireEntryCollected(keys[i]);
                            }
                        }
                    }
                }
            }
        }
    }

}
