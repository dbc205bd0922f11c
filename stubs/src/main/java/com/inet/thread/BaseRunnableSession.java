// Stand-in for the platform's class com.inet.thread.BaseRunnableSession (the maker's platform is not served by any registry).
package com.inet.thread;

/**
 * A session without own values.
 */
public class BaseRunnableSession implements RunnableSession {

    @Override
    public void setThreadLocal() {
        SessionLocator.set( this );
    }

    @Override
    public void resetThreadLocal() {
        SessionLocator.set( null );
    }
}
