package com.inet.report.pool;

import com.inet.lib.collections.ObjectList;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.util.ArrayList;

/**
 * Thread pool. Maintains a set of Threads and a job list to distribute various tasks.
 */
public class ThreadPool {

    /**
     * Maximum number of threads.
     */
    private int maxSize;

    /**
     * Current number of threads.
     */
    private int threadCount;

    /**
     * Name of the pool. Used to define the names of the threads.
     */
    private String name;

    private ObjectList queue;

    /**
     * Array of worker threads
     */
    private ArrayList<Worker> workers;

    /**
     * Waiting workers. Each of them is waiting for a job.
     */
    private int waitingCount = 0;

    /**
     * Creates a thread pool with the configured maximum number of threads.
     * @param name     of the pool. Used to define the names of the threads
     */
    public ThreadPool( String name ) {
        queue = new ObjectList();
        workers = new ArrayList<Worker>();

        try {
            // A config value that is missing, unreadable or not a number falls back to 5 threads.
            maxSize = Integer.parseInt( ReportEnvironment.config.get( ConfigProperty.maxActiveRequests.getKey(), ConfigProperty.maxActiveRequests.getDefault() ) );
        } catch( Throwable t ) {
            maxSize = 5;
        }
        this.name = name;
    }

    /**
     * Creates a thread pool.
     * @param name     of the pool. Used to define the names of the threads
     * @param poolSize Maximum number of Threads managed by this pool
     */
    public ThreadPool( String name, int poolSize ) {
        queue = new ObjectList();
        workers = new ArrayList<Worker>();
        maxSize = poolSize;
        this.name = name;
    }

    /**
     * Starts a new Thread. A new Thread will be created if no idle Thread is available and the maximum number of Threads is not exceeded.
     * @param runner the Job to run.
     */
    public synchronized void start( Runnable runner ) {
        // A worker is added only when more jobs are queued than workers are waiting and the limit
        // allows it; a maxSize of 0 means no limit.
        queue.addElement( runner );

        // new Worker created?
        if( waitingCount < queue.size() && ( threadCount < maxSize || maxSize == 0 ) ) {
            // Create a new Worker
            Worker worker = new Worker( name, threadCount++ );
            // Ids come from threadCount, giving names such as "name-0" and "name-1". threadCount
            // drops when a worker ends, so a later worker can get an id that was already used.
            worker.start();
            addWorker( worker );
        }

        // notify waiting Workers
        this.notify();
    }

    /**
     * Clears the job queue.
     */
    public void clear() {
        queue.clear();
    }

    /**
     * Returns the size of the queue, not the size of the ThreadPool.
     * 
     * @return the size of the queue
     */
    public int size() {
        return queue.size();
    }

    /**
     * Waits for the next job and removes it from the queue.
     * @return the next job, or null if the worker was stopped without a job being available
     */
    synchronized Runnable take() {
        // waitingCount counts the workers inside take, so start can tell whether a queued job
        // already has a waiting worker.
        waitingCount++;

        // wait for a job at first
        while( queue.size() == 0 ) {
            // take is called only from Worker.run, so the current thread is always a Worker.
            Worker worker = (Worker)Thread.currentThread();
            try {
                // a stop request is handled like an interruption
                if( worker.isStopRequested() ) {
                    throw new InterruptedException();
                }
                this.wait();
            } catch( InterruptedException ex ) {
                // A stop request or interrupt ends the wait even when no job is queued. In that
                // case null is returned and the worker's loop exits.
                worker.shutdown();
                break;
            } catch( Exception ignore ) {
                // intentionally left empty
            }
        }

        // get the new runnable and remove from queue
        Runnable result = null;
        if( queue.size() > 0 ) {
            result = (Runnable)queue.firstElement();
            queue.removeElementAt( 0 );
        }
        waitingCount--;
        return result;
    }

    /**
     * Shuts down the worker threads of this ThreadPool.
     */
    public synchronized void shutdown() {
        for( Thread workerThread : workers ) {
            ReportHelper.waitForThread( workerThread );
        }
    }

    /**
     * Removes the worker from the list, because it has stopped.
     * @param worker The worker
     */
    synchronized void removeWorker( Worker worker ) {
        workers.remove( worker );
    }

    /**
     * Adds an worker to the list.
     * @param worker The worker
     */
    private synchronized void addWorker( Worker worker ) {
        workers.add( worker );
    }

    /**
     * Jobs are executed by workers. Each worker is a thread.
     */
    public class Worker extends Thread {

        private Runnable currentTask;
        private boolean stopRequested = false;

        /**
         * Creates a Worker.
         * @param prefix name prefix of the thread
         * @param id ID of this worker
         */
        public Worker( String prefix, int id ) {
            super( prefix + "-" + id );
            try {
                setDaemon( true );
                setPriority( Thread.NORM_PRIORITY );
            } catch( Exception ex ) {
                // not important
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void interrupt() {
            // The stop flag is set before interrupting, so a worker waiting in take stops instead
            // of waiting again.
            shutdown();
            super.interrupt();
        }

        /**
         * Tells the Worker to end. Ends after the current runnable is finished.
         */
        public void shutdown() {
            // A worker running a job finishes it first, because the flag is checked after each job
            // and before each wait.
            stopRequested = true;
        }

        /**
         * Returns whether the worker was told to end.
         * @return true if a stop was requested
         */
        public boolean isStopRequested() {
            return stopRequested;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            try {
                do {
                    currentTask = ThreadPool.this.take();
                    if( currentTask != null ) {
                        try {
                            currentTask.run();
                        } catch( Exception ex ) {
                            ReportHelper.printStackTrace( ex );
                        }
                        currentTask = null;
                    }
                } while( !stopRequested );
            } catch( Error ww ) {
                ReportHelper.printStackTrace( ww );
                throw ww;
            } catch( Exception ww ) {
                ReportHelper.printStackTrace( ww );
            } finally {
                threadCount--;
                currentTask = null;
                // a thread has terminated. remove it from the list
                removeWorker( this );
            }
        }
    }
}
