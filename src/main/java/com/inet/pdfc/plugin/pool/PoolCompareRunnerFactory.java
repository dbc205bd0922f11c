/*
 * Supplies PoolCompareRunner instances under the extension name "pooled" and holds one static
 * cached thread pool, created with the class and shared by the whole process.
 */
package com.inet.pdfc.plugin.pool;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates runners that run the comparisons in a pool of threads of this process.
 */
@InternalApi
public class PoolCompareRunnerFactory extends CompareRunnerFactory
{
    /**
     * Counts the threads the pool creates, across all factory instances, so that thread names stay
     * distinct.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * The threads of the comparisons. They do not keep the process alive.
     */
    static final ExecutorService POOL = Executors.newCachedThreadPool( r -> {
        // The first thread is named "Comparison 1" and the next "Comparison 2"; a number is never
        // reused, even after an idle thread ends.
        Thread thread = new Thread( r, "Comparison " + COUNT.incrementAndGet() );
        thread.setDaemon( true );
        return thread;
    } );

    @Override
    public String getExtensionName()
    {
        return "pooled";
    }

    @Override
    public CompareRunner createInstance()
    {
        return new PoolCompareRunner();
    }
}
