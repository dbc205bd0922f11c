/*
 * Plain int holder for callers that share one count by reference; increment and decrement return
 * the value after the change. It has no synchronization.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * A mutable count, for example of the references to an item.
 */
public class Counter implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int value;

    /**
     * Creates a counter with a start value.
     * @param value the start value
     */
    public Counter( int value )
    {
        this.value = value;
    }

    /**
     * Adds one.
     * @return the new value
     */
    public int increment()
    {
        // Pre-increment returns the new value; past Integer.MAX_VALUE it wraps to
        // Integer.MIN_VALUE.
        return ++value;
    }

    /**
     * Subtracts one.
     * @return the new value
     */
    public int decrement()
    {
        return --value;
    }

    /**
     * Returns the count.
     * @return the value
     */
    public int getValue()
    {
        return value;
    }
}
