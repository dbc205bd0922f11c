package com.inet.viewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * This is a "Worker" thread (also called consumer-thread) obtaining and running the tasks from a
 * queue of Runnables.
 */
class TaskWorker extends Progress {

    /**
     * A component to check for isDisplayable. If its root pane was displayable and
     * is no longer, the worker thread is interrupted.
     */
    JComponent component2;

    private String name = "Worker";

    private volatile boolean cancelled = false;

    /**
     * caches the fact that the rootPane has been displayable
     */
    private boolean rootDisplayable;

    final private List queue = Collections
        .synchronizedList(new ArrayList());

    /**
     * The currently running task
     */
    Runnable current;

    /**
     * Creates a new worker.
     *
     * @param component
     *            for further referencing to check parent-status
     */
    public TaskWorker(ReportViewer2 owner, JComponent component, int type) {
        super(owner, type);
        setIndeterminate(true);
        this.component2 = component;
        // Records whether the root pane was already displayable. Only after that does a root that
        // is gone or hidden end the worker.
        if (component != null && component.getRootPane() != null
            && component.getRootPane().isDisplayable())
            rootDisplayable = true;
    }

    /**
     * Adds a new job to the queue.
     *
     * @param r
     *            the Runnable with the code to execute
     */
    final void enqueue(Runnable r) {
        if (r == null)
            throw new NullPointerException("Runnable is null");
        synchronized (queue) {
            queue.add(r);
            setTotal(queue.size());
            // Wakes the worker waiting in takeNext.
            queue.notify();
        }
    }

    /**
     * Throws when cancelled, or when the root pane was displayable once and is now missing or not
     * displayable. A root that becomes displayable later arms this check.
     */
    private final void checkAlive() throws InterruptedException {
        if (cancelled
        || (rootDisplayable && this.component2 != null
        && (this.component2.getRootPane() == null || !this.component2
        .getRootPane().isDisplayable())))
            throw new InterruptedException();
        if (this.component2 != null && this.component2.getRootPane() != null
        && this.component2.getRootPane().isDisplayable())
            rootDisplayable = true;
    }

    /**
     * Clears current, then waits in 5 second slices so checkAlive still runs when no task arrives.
     * Tasks come back in FIFO order.
     */
    private final Runnable takeNext() throws Exception {
        synchronized (queue) {
            current = null;
            if (queue.size() > 0)
                checkAlive();
            while (queue.size() == 0) {
                checkAlive();
                setTotal(0);
                queue.wait(5000);
            }
            return (Runnable) queue.remove(0);
        }
    }

    /**
     * removes everything from the queue but the first element
     */
    final void keepLatest() {
        synchronized (queue) {
            if (queue.size() > 0) {
                Runnable lastRun = (Runnable) queue.get(0);
                queue.clear();
                queue.add(lastRun);
            }
        }
    }

    /**
     * Removes all instances of the given class from the queue
     *
     * @param runnable
     *            a class of type Runnable
     */
    final void removeInstancesOf(Class runnable) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++)
                if (runnable.isInstance(queue.get(i))) {
                    queue.remove(i);
                    // Steps back after a removal so the element that shifted into index i is
                    // tested too.
                    i--;
                }
        }
    }

    protected List getQueue() {
        return queue;
    }

    protected void cleanUp() {
        super.cleanUp();
        this.current = null;
    }

    public void run() {
        try {
            // the main loop, waiting forever for a new Runnable, running it, do once again
            while (!Thread.currentThread().isInterrupted()
                && !cancelled) {
                try {
                    current = takeNext();
                    // current names the running task until takeNext clears it.
                    current.run();
                    setTotal(queue.size());
                } catch (java.lang.InterruptedException e) {
                    Log2.debug("Interrupted worker thread");
                    setStatus(STATUS_FINISHED);
                    return;
                } catch (ReportException ex) {
                    // A ReportException whose message contains "interrupted" or "Rendering was
                    // stopped" ends the worker like an interrupt; its message must not be null.
                    // Other errors are logged and the loop goes on.
                    if (ex.getMessage().indexOf("interrupted") != -1 || ex.getMessage().indexOf("Rendering was stopped") != -1) {
                        //this just means, the rendering of the current page was interrupted by a new request
                        Log2.debug("Interrupted worker thread");
                        setStatus(STATUS_FINISHED);
                        return;
                    }
                    Log2.printStackTrace(ex);
                } catch (Throwable t) {
                    Log2.printStackTrace(t);
                }
            }
            Log2.debug("Interrupted worker thread");
            setStatus(STATUS_FINISHED);
        } finally {
            cleanUp();
        }
    }

    /**
     * The name of this worker.
     */
    public String getName() {
        return this.name;
    }

    public void cancel() {
        // The queue is trimmed and the thread interrupted before cancelled is set; both the loop
        // and checkAlive read that flag.
        keepLatest();
        if (thread != null)
            thread.interrupt();
        setStatus(STATUS_CANCELED);
        cancelled = true;
    }

    /**
     * Sets the name of this worker to the given String s.
     *
     * @param s
     *            the new name of this worker
     */
    public void setName(String s) {
        this.name = s;
    }
}
