/*
 * Base for a daemon worker thread: subclasses implement run for the work and getValue and
 * getMessage so that a progress display can read the state while the work runs.
 */
package com.inet.report;

/**
 * A thread that does a long work and tells how far it got, for a progress display.
 */
public abstract class ProgressThread extends Thread
{
    /**
     * Creates the thread; it runs as a daemon so it never keeps the program alive.
     */
    protected ProgressThread()
    {
        // Called in the constructor because setDaemon throws IllegalThreadStateException once the
        // thread has started.
        setDaemon( true );
    }

    /**
     * Returns the progress of the work.
     * @return the progress in percent, from 0 to 100
     */
    public abstract int getValue();

    /**
     * Returns a text that tells what the work does at the moment.
     * @return the message
     */
    public abstract String getMessage();
}
