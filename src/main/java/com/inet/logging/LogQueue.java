package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * Log events are stored in a Queue for async processing. The Queue does not grow dynamically; if it is full,
 * callers wait until the spooler thread has taken events from it.
 *
 */
class LogQueue {

    /** The size of the queue. If the queue becomes full, new log events must wait to be appended. */
    private static final int SIZE = 500;

    /**
     * Ring buffer in which a null slot means free. The queue is full when the slot at putIndex is
     * still occupied.
     */
    private static final LogEvent[] buffer = new LogEvent[SIZE];

    private static int putIndex;

    private static int takeIndex;

    /** Add an object to the queue. */
    static void put(LogEvent x) {
        synchronized (buffer) {
            while (buffer[putIndex] != null) {
                try {
                    buffer.wait();
                } catch (InterruptedException ex) {
                    // An interrupted producer drops its event and returns.
                    System.out.println(ex);
                    return;
                }
            }
            buffer[putIndex] = x;
            if (++putIndex >= SIZE) {
                putIndex = 0;
            }
            buffer.notify();
        }
    }

    /**
     * Gets an object from the queue. This is a blocking call. If an object is not available, then this method waits
     * until one is available.
     *
     * @return an object from the queue
     * @throws InterruptedException if the calling thread has been interrupted while waiting
     */
    @Nonnull
    static LogEvent take() throws InterruptedException {
        synchronized (buffer) {
            while (true) {
                LogEvent x = buffer[takeIndex];
                if (x != null) {
                    // Clearing the slot frees it for put(), which waits on exactly this condition.
                    buffer[takeIndex] = null;
                    if (++takeIndex >= SIZE) {
                        takeIndex = 0;
                    }
                    buffer.notify();
                    return x;
                }
                buffer.wait();
            }
        }

    }

    /** Determines if the queue is empty. */
    static boolean isEmpty() {
        synchronized (buffer) {
            // Slots are consumed in order, so the queue is empty exactly when the next slot to
            // take is null.
            return buffer[takeIndex] == null;
        }
    }

}
