package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.Startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class runs {@link Runnable}s some time after they were submitted.
 */
class DelayedRunner implements Runnable {

  /**
   * Maps each runnable to the earliest time in milliseconds at which it may run. Access is guarded
   * by the map itself.
   */
  private HashMap<Runnable, Long> pending = new HashMap<>();

  /**
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    // Due tasks are collected and removed under the lock, then run outside it. Other threads can
    // schedule meanwhile, and a task can schedule itself again.
    List<Runnable> rs = new ArrayList<>();
    for( ; ; ) {

      long now = System.currentTimeMillis();

      rs.clear();
      synchronized( pending ) {
        for( Map.Entry<Runnable, Long> e : pending.entrySet() ) {
          // The map is polled every 200 ms, so a task can start that much later than its delay.
          if( e.getValue() < now ) {
            rs.add( e.getKey() );
          }
        }
        for( Runnable r : rs ) {
          pending.remove( r );
        }
      }
      for( Runnable r : rs ) {
        try {
          r.run();
        } catch( Throwable t ) {
          Startup.LOGGER_GUI.error( t );
        }
      }
      try {
        Thread.sleep( 200 );
      } catch( InterruptedException e ) {
        // On interrupt, all pending tasks run at once regardless of their time, and then the
        // runner ends.
        synchronized( pending ) {
          for( Map.Entry<Runnable, Long> entry : pending.entrySet() ) {
            entry.getKey().run();

          }

        }
        return;
      }
    }
  }

  /**
   * Add a {@link Runnable} to be executed after the given delay in milliseconds. If the {@link Runnable}
   * is still pending, it runs only once.
   * <p>
   * <strong>Note:</strong> It is not guaranteed to run after the given delay, it can be longer.
   *
   * @param runnable the {@link Runnable}
   * @param delay    the delay in milliseconds
   */
  public void schedule( Runnable runnable, long delay ) {
    synchronized( pending ) {
      // Scheduling a runnable that is still pending replaces its time, so its delay restarts from
      // now.
      pending.put( runnable, System.currentTimeMillis() + delay );
    }

  }

}
