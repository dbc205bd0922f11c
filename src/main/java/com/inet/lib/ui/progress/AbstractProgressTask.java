package com.inet.lib.ui.progress;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of a {@link ProgressCallable} (and {@link ProgressListener}).<br>
 * <br>
 * See {@link ProgressRunner} for executing a ProgressTask like:
 * 
 * <pre>
 * Component parentComponent = ...;
 * ProgressRunner&lt;Result&gt; runner = new ProgressRunner&lt;Result&gt;( parentComponent,
 * 			new AbstractProgressTask&lt;Result&gt;() {
 * {@code @}Override
 * 			public Result call() throws Exception {
 * 					onMessage( "Doing something" );
 * 					// progress 50 of 100 steps
 * 					onProgress( 50 );
 *        			// the worker task ...
 *      }
 *   });
 * Result result = runner.call();
 * </pre>
 * 
 */
public abstract class AbstractProgressTask<T> implements ProgressListener, ProgressCallable<T> {

    /**
     * Listeners are notified in the order they were added; a listener added twice is notified
     * twice.
     */
    private List<ProgressListener> listeners = new ArrayList<ProgressListener>();

    public AbstractProgressTask() {
        super();
    }

    @Override
    public void addListener( ProgressListener listener ) {
        listeners.add( listener );
    }

    @Override
    public void removeListener( ProgressListener listener ) {
        listeners.remove( listener );
    }

    @Override
    public void onMessage( String msg ) {
        // Runs on the thread that calls onMessage. Adding or removing a listener from inside a
        // callback throws ConcurrentModificationException.
        for( ProgressListener l : listeners ) {
            l.onMessage( msg );
        }
    }

    @Override
    public void onProgress( int per ) {
        // per is passed on unchanged, with no range check.
        for( ProgressListener l : listeners ) {
            l.onProgress( per );
        }
    }

    @Override
    public abstract T call() throws Exception;

    @Override
    public abstract void cancel();

}
