package com.inet.pdfc.gui.settings.regex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs scheduled tasks once their delay has expired.
 */
class DelayedTaskRunner implements Runnable
{

    /**
     * Each task is keyed by its Runnable instance. Scheduling the same instance again replaces its
     * deadline, so repeated calls postpone it rather than queue it twice.
     */
    private HashMap<Runnable,Long> pendingTasks = new HashMap<Runnable, Long>();

    /**
     * {@inheritDoc}
     */
    public void run()
    {

        List<Runnable> runNowList = new ArrayList<Runnable>();

        while( true )
        {

            long currentTimeMillis = System.currentTimeMillis();

            runNowList.clear();
            synchronized( pendingTasks )
            {
                // Due tasks are collected first and removed afterwards, because removing entries
                // while iterating the entry set would throw a ConcurrentModificationException. A
                // task runs only once its deadline has strictly passed.
                for( Map.Entry<Runnable, Long> entry : pendingTasks.entrySet() )
                {
                    if( entry.getValue() < currentTimeMillis )
                    {
                        runNowList.add( entry.getKey() );
                    }
                }
                for( Runnable runnable : runNowList )
                {
                    pendingTasks.remove( runnable );
                }
            }

            for( Runnable runnable : runNowList )
            {
                // run outside of synchronized block to not block the thread for other calls
                try
                {
                    // A Throwable is caught and logged, so one failing task does not end the
                    // polling loop.
                    runnable.run();
                }
                catch( Throwable e )
                {
                    Logger.getLogger( "TIMER" ).error( e );
                }
            }

            try
            {
                // Polling every 200 ms means a task runs between its delay and roughly 200 ms plus
                // the run time of earlier tasks after it.
                Thread.sleep( 200 );
            }
            catch( InterruptedException e )
            {
                //exit, execute all pending tasks before
                synchronized( pendingTasks )
                {
                    // On interrupt, every remaining task runs at once, whatever its deadline,
                    // while the lock is held. Then the thread ends.
                    for( Map.Entry<Runnable, Long> entry : pendingTasks.entrySet() )
                    {
                        entry.getKey().run();
                    }
                }
                return;
            }

        }
    }

    /**
     * Schedule the specified task to run after the specified delay.
     *
     * @param onTimeOut The task to run
     * @param millis The time after which the task is supposed to run.
     */
    public void schedule( Runnable onTimeOut, long millis )
    {
        synchronized( pendingTasks )
        {
            // The deadline is absolute, counted from this call.
            pendingTasks.put( onTimeOut, System.currentTimeMillis() + millis );
        }
    }

}
