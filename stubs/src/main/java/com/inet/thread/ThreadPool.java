// Stand-in for the platform's class com.inet.thread.ThreadPool (the maker's platform is not served by any registry).
package com.inet.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on pool threads with the session of the caller.
 */
public class ThreadPool {

    /**
     * The default pool.
     */
    public static final ThreadPool DEFAULT = new ThreadPool( "Sub Thread" );

    private final ExecutorService executor;

    private ThreadPool( String name ) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool( r -> {
            Thread thread = new Thread( r, name + " " + count.incrementAndGet() );
            thread.setDaemon( true );
            return thread;
        } );
    }

    /**
     * Runs work on a pool thread.
     *
     * @param work the work
     * @param session the session for the work, can be null
     * @return the running work
     */
    public Work startSubThread( Runnable work, RunnableSession session ) {
        return startSubThread( () -> {
            work.run();
            return null;
        }, session );
    }

    /**
     * Runs work with a result on a pool thread.
     *
     * @param work the work
     * @param session the session for the work, can be null
     * @return the running work
     */
    public Work startSubThread( Callable<?> work, RunnableSession session ) {
        return new Work( executor.submit( () -> {
            String name = Thread.currentThread().getName();
            if( session != null ) {
                session.setThreadLocal();
            }
            try {
                return work.call();
            } finally {
                if( session != null ) {
                    session.resetThreadLocal();
                }
                Thread.currentThread().setName( name );
            }
        } ) );
    }

    /**
     * Work that runs on a pool thread.
     */
    public static class Work {

        private final Future<?> future;

        private Work( Future<?> future ) {
            this.future = future;
        }

        /**
         * Waits for the end of the work.
         *
         * @return the result of the work
         * @throws InterruptedException if the waiting thread is interrupted
         * @throws ExecutionException if the work failed
         */
        public Object get() throws InterruptedException, ExecutionException {
            return future.get();
        }
    }
}
