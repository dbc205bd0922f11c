package com.inet.report.biff;

/**
 * Defines the methods that will be called when special events happen in a {@link TimerCache}.
 *
 */
public interface CacheListener
{
    /**
     * Called after every put, including one that replaces a key.
     */
    void onPut( Object key );

    void onReplaced( Object key );

    void onExpired( Object key );
}
