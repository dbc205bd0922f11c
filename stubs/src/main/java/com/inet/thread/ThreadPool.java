// Stand-in for the platform's class com.inet.thread.ThreadPool (the maker's platform is not served by any registry).
package com.inet.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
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

    // the running work of each session, to cancel it
    private final Map<RunnableSession, List<Future<?>>> works = new WeakHashMap<>();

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
     * @param <T> the type of the result, which is null
     * @return the running work
     */
    public <T> Work<T> startSubThread( Runnable work, RunnableSession session ) {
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
     * @param <T> the type of the result
     * @return the running work
     */
    public <T> Work<T> startSubThread( Callable<T> work, RunnableSession session ) {
        Future<T> future = executor.submit( () -> {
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
        } );
        if( session != null ) {
            synchronized( works ) {
                works.computeIfAbsent( session, s -> new ArrayList<>() ).add( future );
                works.get( session ).removeIf( Future::isDone );
            }
        }
        return new Work<>( future );
    }

    /**
     * Cancels the running work of a session.
     *
     * @param session the session
     */
    public void cancel( RunnableSession session ) {
        List<Future<?>> list;
        synchronized( works ) {
            list = works.remove( session );
        }
        if( list != null ) {
            list.forEach( future -> future.cancel( true ) );
        }
    }

    /**
     * Work that runs on a pool thread.
     *
     * @param <T> the type of the result
     */
    public static class Work<T> {

        private final Future<T> future;

        private Work( Future<T> future ) {
            this.future = future;
        }

        /**
         * Waits for the end of the work.
         *
         * @return the result of the work
         * @throws InterruptedException if the waiting thread is interrupted
         * @throws ExecutionException if the work failed
         */
        public T get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        /**
         * Waits for the end of the work; its failure is not reported.
         *
         * @throws InterruptedException if the waiting thread is interrupted
         */
        public void join() throws InterruptedException {
            try {
                future.get();
            } catch( ExecutionException | CancellationException ex ) {
                // the end of the work is all that counts
            }
        }
    }
}
