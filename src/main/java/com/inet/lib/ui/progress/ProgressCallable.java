package com.inet.lib.ui.progress;

import java.util.concurrent.Callable;

/**
 * Similar to {@link Callable} but with the ability to attach a {@link ProgressListener}.
 * 
 */
public interface ProgressCallable<V> extends Callable<V> {

    /**
     * ProgressRunner registers itself here to receive messages and progress.
     */
    void addListener( ProgressListener listener );

    void removeListener( ProgressListener listener );

    /**
     * {@inheritDoc}
     */
    @Override
    V call() throws Exception;

    /**
     * ProgressRunner calls this when the user presses Cancel; call then returns null.
     */
    void cancel();

}
