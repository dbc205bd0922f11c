package com.inet.report.render.session;

import com.inet.report.ReportHelper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton for shared ThreadPool that supports JobQueues shared by {@link RenderSession}.
 *
 */
public class RenderThreadPool {

    /**
     * Shared pool; the constructor is also public, so separate pools with their own queues and
     * counters can exist.
     */
    public static final RenderThreadPool INSTANCE = new RenderThreadPool();

    private static int threadCounter;

    private int workerCount;

    private final Object lock;

    private final ArrayList<RenderTask> tasks;

    private final ArrayList<RenderTask> priorityTasks;

    private final ArrayList<WorkerThread> workers;

    private final AtomicInteger liveWorkers;

    private final AtomicInteger activeTasks;

    private final AtomicInteger idleWorkers;

    public RenderThreadPool() {
        // Up to 5 concurrent normal tasks until setWorkerCount changes it.
        workerCount = 5;
        lock = new Object();
        tasks = new ArrayList<RenderTask>();
        priorityTasks = new ArrayList<RenderTask>();
        workers = new ArrayList<WorkerThread>();
        liveWorkers = new AtomicInteger();
        activeTasks = new AtomicInteger();
        idleWorkers = new AtomicInteger();
    }

    /**
     * Set the maximum number of concurrent tasks. This method also affects the number of Threads that are used.
     *
     * @param count maximum of concurrent tasks
     * @throws IllegalArgumentException if count is &lt; 1
     */
    public void setWorkerCount(int count) throws IllegalArgumentException {
        if (count < 1) {
            throw new IllegalArgumentException("Count of Worker to small: " + count);
        }
        // Only read by submit when deciding whether to start a thread; lowering it stops no
        // running worker.
        workerCount = count;
    }

    /**
     * Stops all threads and removes all tasks.
     */
    public void shutdown() {
        WorkerThread[] tmp;
        synchronized (lock) {
            tasks.clear();
            priorityTasks.clear();
            // Waiting workers wake only after this block releases the lock, and by then stopped is
            // already set, so they return. Busy workers finish their current task first.
            lock.notifyAll();
            tmp = workers.toArray(new WorkerThread[workers.size()]);
            for (WorkerThread worker : tmp) {
                worker.stopped = true;
            }
        }
        // Joined outside the lock, because workers need the lock to see stopped and exit.
        for (WorkerThread worker : tmp) {
            ReportHelper.waitForThread(worker);
        }
    }

    /**
     * Run the specified task in the render session.
     *
     * @param runnable task to run; may not be <code>null</code>.
     * @param session session; may not be <code>null</code>.
     * @throws IllegalArgumentException if session is null
     */
    public static void runInSession(Runnable runnable, RenderSession session) throws IllegalArgumentException {
        try {
            // onStart runs with the session already bound, so current() works inside it and inside
            // the task.
            RenderSessionContext.bind(session);
            session.onStart();
            runnable.run();
        } finally {
            // The finally always clears the slot, so a pooled thread never carries this session
            // into its next task; the session is still current during onDetach.
            session.onDetach();
            RenderSessionContext.remove();
        }
    }

    /**
     * Run the specified {@link Callable} in the render session.
     * 
     * @param callable task to call; may not be <code>null</code>.
     * @param session session; may not be <code>null</code>.
     * @param <T> return type of callable
     * @return object returned by callable
     * @throws Exception on exception thrown by callable
     */
    public static <T> T callInSession(Callable<T> callable, RenderSession session) throws Exception {
        try {
            RenderSessionContext.bind(session);
            session.onStart();
            return callable.call();
        } finally {
            session.onDetach();
            RenderSessionContext.remove();
        }
    }

    /**
     * Submit a task in this thread pool.
     *
     * @param runnable task to run; may not be <code>null</code>.
     * @param session session; may not be <code>null</code>.
     * @throws IllegalArgumentException if runnable is null or session is null
     */
    public void submit(Runnable runnable, RenderSession session) throws IllegalArgumentException {
        RenderTask task = new RenderTask(runnable, session);
        synchronized (lock) {
            tasks.add(task);
            // enlarge if all worker are used or none exists
            if (idleWorkers.get() < tasks.size() && activeTasks.get() + idleWorkers.get() < workerCount) {
                startWorker();
            }
            // Wakes one waiting worker; a newly started worker finds the task on its own.
            lock.notify();
        }
    }

    /**
     * Get the current number of queued tasks.
     *
     * @return count of queued tasks.
     */
    public int getTaskCount() {
        return tasks.size();
    }

    /**
     * Submit a task in this thread pool, that has increased priority.
     *
     * @param runnable task to run; may not be <code>null</code>.
     * @param session session; may not be <code>null</code>.
     * @throws IllegalArgumentException if runnable is null or session is null
     */
    public void submitPriority(Runnable runnable, RenderSession session) throws IllegalArgumentException {
        RenderTask task = new RenderTask(runnable, session);
        synchronized (lock) {
            priorityTasks.add(task);
            // enlarge if all worker are used or none exists
            if (idleWorkers.get() < priorityTasks.size()) {
                startWorker();
            }
            lock.notify();
        }
    }

    private void startWorker() {
        WorkerThread worker = new WorkerThread();
        worker.start();
        // Called with the lock held; the new worker counts as idle until it takes a task.
        liveWorkers.getAndIncrement();
        idleWorkers.getAndIncrement();

        workers.add(worker);
    }

    private class WorkerThread extends Thread {

        private boolean stopped;

        public WorkerThread() {
            super("RenderThreadPool-" + (++threadCounter));
            try {
                // Daemon, so idle pool threads do not keep the JVM alive.
                setDaemon(true);
                setPriority(NORM_PRIORITY);
            } catch (Exception ex) {
            }
        }

        @Override
        public void run() {
            try {
                while (true) {

                    // read next task
                    RenderTask task;
                    boolean highPriority;
                    synchronized (lock) {
                        // wait for next task
                        while (true) {
                            if (stopped) {
                                // shutdown
                                return;
                            }
                            // Priority tasks are always taken first; each list is served in order
                            // of submission.
                            if (priorityTasks.size() > 0) {
                                task = priorityTasks.remove(0);
                                highPriority = true;
                                break;
                            }
                            if (tasks.size() > 0) {
                                task = tasks.remove(0);
                                highPriority = false;
                                break;
                            }
                            // Releases the lock while waiting; the loop checks stopped and both
                            // lists again after every wake-up.
                            lock.wait();
                        }
                    }

                    // run task
                    try {
                        idleWorkers.getAndDecrement();
                        // Only normal tasks count in activeTasks, the value submit compares with
                        // workerCount.
                        if (!highPriority) {
                            activeTasks.getAndIncrement();
                        }
                        // An exception from the task is not caught inside the loop; it ends this
                        // worker after the finally restores the counters.
                        runInSession(task.getRunnable(), task.getSession());
                    } finally {
                        if (!highPriority) {
                            activeTasks.getAndDecrement();
                        }
                        idleWorkers.getAndIncrement();
                    }
                }

            } catch (Error e) {
                ReportHelper.printStackTrace(e);
                // Errors are logged and rethrown; other throwables are only logged.
                throw e;
            } catch (Throwable e) {
                ReportHelper.printStackTrace(e);
            } finally {
                // Drops the idle count held by this thread as it exits.
                idleWorkers.getAndDecrement();
                liveWorkers.getAndDecrement();
            }
        }
    }

    private static class RenderTask {

        private final Runnable runnable;

        private final RenderSession session;

        /**
         * @param r runnable
         * @param s session
         * @throws IllegalArgumentException if runnable or session is null
         */
        RenderTask(Runnable r, RenderSession s) throws IllegalArgumentException {
            if (r == null) {
                throw new IllegalArgumentException("Runnable is null");
            }
            if (s == null) {
                throw new IllegalArgumentException("RenderSession is null");
            }
            runnable = r;
            session = s;
            // Called in the submitting thread; runInSession calls onDetach on the worker after the
            // task runs.
            session.onAttach();
        }

        /**
         * Get the runnable.
         *
         * @return runnable
         */
        public Runnable getRunnable() {
            return runnable;
        }

        /**
         * Get the session.
         *
         * @return session
         */
        public RenderSession getSession() {
            return session;
        }
    }
}
