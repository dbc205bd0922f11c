package com.inet.viewer;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base class for all running tasks. A progress runs in its own thread and reports its status, total and current value
 * to the registered PropertyChangeListeners.
 */
public abstract class Progress implements Runnable {

    /**
     * Fresh not yet started Progress object.
     */
    public final static int STATUS_INITIAL = 0;

    /**
     * Progress is running.
     */
    public final static int STATUS_RUNNING = 1;

    /**
     * Progress is finished.
     */
    public final static int STATUS_FINISHED = 2;

    /**
     * Progress is canceled.
     */
    public final static int STATUS_CANCELED = 3;

    /**
     * Progress is crashed. This state is entered if an exception is handled.
     */
    public final static int STATUS_FAILED = 4;

    /**
     * Status for no status.
     */
    public static final int STATUS_NONE = -1;

    /**
     * Primary progress type.
     */
    public final static int TYPE_PRIMARY = 0;

    /**
     * Secondary progress type.
     */
    public final static int TYPE_SECONDARY = 1;

    /**
     * Tertiary progress type.
     */
    public final static int TYPE_TERTIARY = 2;

    /**
     * Quaternary progress type.
     */
    public final static int TYPE_QUATERNARY = 3;

    /**
     * Progress has an error.
     */
    public static final int STATUS_ERROR = 4;

    /**
     * Progress is waiting, the total value is zero.
     */
    public static final int STATUS_WAITING = 5;

    /**
     * Property name for the progress status. E.g. STATUS_CANCELED, STATUS_RUNNING, ...
     */
    public static final String PROP_STATUS = "ProgressStatus";

    /**
     * Property name for the max total value.
     *
     * @see #getTotal()
     * @see #setTotal(int)
     */
    public static final String PROP_TOTAL = "ProgressTotal";

    /**
     * Property name for the current progress value. A change event for this property will be executed immediate.
     *
     * @see #getProgress()
     * @see #setProgress(int)
     */
    public static final String PROP_STEP = "ProgressStep";

    /**
     * Property name for the indeterminate value.
     *
     * @see #isIndeterminate()
     * @see #setIndeterminate(boolean)
     */
    public static final String PROP_INDETERMINATE = "ProgressIndeterminate";

    /**
     * The status.
     */
    private int status = STATUS_NONE;

    /**
     * manages all PropertyChangeListeners.
     */
    protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport( this );

    /**
     * the type of the progress.
     */
    private int type;

    /**
     * maximum value
     */
    private int total;

    /**
     * current value.
     */
    private int progress;

    /**
     * indeterminate state, the progress has no known total value
     */
    private boolean indeterminate = false;

    /**
     * String to the error message.
     */
    private String errorMessage;

    /**
     * The viewer this progress was created with.
     */
    private ReportViewer2 context;

    /**
     * a viewer listener to start error handling.
     */
    private ViewerListener errorHandler;

    /**
     * Passed to the error handler in handleError. It stays null when the viewer constructor is
     * given no viewer.
     */
    private Component component;

    /**
     * currently running Thread.
     */
    Thread thread;

    /**
     * Creates a new progress.
     *
     * @param component the component that is passed to the error handler
     * @param errorHandler the listener for the error handling, can be null
     * @param type the type of the progress (TYPE_PRIMARY, TYPE_SECONDARY, ...)
     */
    public Progress( Component component, ViewerListener errorHandler, int type ) {
        this.type = type;
        this.errorHandler = errorHandler;
        this.component = component;
        // This fires the first status event, from -1 to STATUS_INITIAL. A fresh
        // PropertyChangeSupport has no listeners yet, so no one receives it here.
        setStatus( STATUS_INITIAL );
    }

    /**
     * Creates a new progress. If a viewer is given, this object is registered in the progress registry of the viewer.
     *
     * @param viewer the viewer, can be null
     * @param type the type of the progress (TYPE_PRIMARY, TYPE_SECONDARY, ...)
     */
    public Progress( ReportViewer2 viewer, int type ) {
        this.type = type;
        this.context = viewer;
        if (viewer != null) {
            ProgressRegistry registry = viewer.getDocumentManager().getViewerOptions();
            // Registration happens before setStatus below, so the registry's StatusListener and
            // listeners already see the INITIAL status event. The registry receives this object
            // before the subclass constructor has run.
            registry.add( this );
            component = viewer.getComponent();
            errorHandler = viewer.getDocumentManager().getViewerEventListener();
        }
        setStatus( STATUS_INITIAL );
    }

    /**
     * Starts this Progress in a new thread.
     * @throws ReportException if the progress is already running
     */
    public final void start() {
        // Only a live thread blocks a start. A finished, canceled or failed progress can be
        // started again with a new thread.
        if (thread != null && thread.isAlive()) {
            throw new ReportException( "Progress '" + getName() + "' is already running" );
        }

        thread = new Thread( this, getName() );
        thread.setPriority( Thread.NORM_PRIORITY );

        // set the status to STATUS_RUNNING
        setStatus( STATUS_RUNNING );
        // Clears the message left by an earlier failed run. The status is set before
        // thread.start(), so listeners and waiters see RUNNING before run() begins.
        setErrorMessage( null );
        if (indeterminate) {
            // Daemon, so an indeterminate task never keeps the JVM alive. A total of 1 keeps it
            // out of STATUS_WAITING and lets findActiveProgress in the registry, which needs a
            // total above zero, select it.
            thread.setDaemon( true );
            setTotal( 1 );
        }
        thread.start();
    }

    /**
     * returns the name of the progress.
     * @return the name of the progress.
     */
    public abstract String getName();

    /**
     * cancels this progress.
     */
    public abstract void cancel();

    /**
     * returns the type of the progress.
     * @return the type of the progress.
     */
    public int getType() {
        return type;
    }

    /**
     * Waits until this progress is finished. The finished state is canceled, failed or succeeded. See {@link #STATUS_CANCELED},
     * {@link #STATUS_FAILED}, {@link #STATUS_FINISHED}.
     */
    public void waitUntilFinished() {
        try {
            synchronized (this) {
                // The loop guards against spurious wakeups; setStatus calls notifyAll on every
                // change. An interrupt ends the wait silently, so this can return before the
                // progress is finished.
                while (!isFinished()) {
                    wait();
                }
            }
        } catch (InterruptedException ie) {
            // stop waiting
        }
    }

    /**
     * Returns the indeterminate state.
     *
     * @return the indeterminate state.
     */
    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * Sets the indeterminate state. Useful if the total value is unknown.
     *
     * @param indeterminate The indeterminate state.
     */
    public void setIndeterminate( boolean indeterminate ) {
        boolean oldIndeterminate = this.indeterminate;
        this.indeterminate = indeterminate;
        // PropertyChangeSupport drops the event when old and new value are equal, so setting the
        // same state again notifies no one.
        changeSupport.firePropertyChange( PROP_INDETERMINATE, oldIndeterminate, indeterminate );
    }

    /**
     * Sets the status of the progress. See {@link #STATUS_CANCELED}, {@link #STATUS_FAILED}, {@link #STATUS_FINISHED}.
     * @param status the status of the progress. See {@link #STATUS_CANCELED}, {@link #STATUS_FAILED}, {@link #STATUS_FINISHED}.
     */
    public void setStatus( int status ) {
        int oldStatus = this.status;
        this.status = status;
        // Listeners run synchronously on this thread before waiters are woken, so the registry's
        // list removal is done when waitUntilFinished returns. notifyAll runs even when the status
        // did not change.
        changeSupport.firePropertyChange( PROP_STATUS, oldStatus, this.status );
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Returns if this progress is finished. The finished state is canceled, failed or succeeded. See {@link #STATUS_CANCELED},
     * {@link #STATUS_FAILED}, {@link #STATUS_FINISHED} and isCanceled() and isFailed().
     *
     * @return true, if the progress is canceled, failed or finished.
     */
    public boolean isFinished() {
        // STATUS_ERROR has the same value as STATUS_FAILED, so it also counts as finished and
        // failed.
        return status == STATUS_CANCELED || status == STATUS_FINISHED || status == STATUS_FAILED;
    }

    /**
     * Returns if the progress is canceled.
     *
     * @return return true, if the progress is canceled.
     * @see #STATUS_CANCELED
     * @see #isFinished()
     * @see #isFailed()
     */
    public boolean isCanceled() {
        return status == STATUS_CANCELED;
    }

    /**
     * Returns if the progress is failed.
     *
     * @return return true, if the progress is failed.
     * @see #STATUS_FAILED
     * @see #isFinished()
     * @see #isCanceled()
     */
    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    /**
     * Sets the maximum value. If it is zero then the status changes to STATUS_WAITING.
     *
     * @param total the maximum value
     */
    public void setTotal( int total ) {
        int oldTotal = this.total;
        this.total = total;
        // Zero switches any current status, even INITIAL or a finished one, to STATUS_WAITING. A
        // non-zero value only leaves WAITING, and negative values count as non-zero. The status
        // event fires before the total event.
        if (total == 0) {
            setStatus( STATUS_WAITING );
        } else if (getStatus() == STATUS_WAITING) {
            setStatus( STATUS_RUNNING );
        }
        changeSupport.firePropertyChange( PROP_TOTAL, oldTotal, total );
    }

    /**
     * Return the maximum value. Value is not set use isIndeterminate().
     *
     * @return the maximum value
     * @see #isIndeterminate()
     */
    public int getTotal() {
        return total;
    }

    /**
     * Sets the actual value.
     *
     * @param progress the actual value.
     */
    public void setProgress( int progress ) {
        // The value is not checked against total.
        int oldProgress = this.progress;
        this.progress = progress;
        changeSupport.firePropertyChange( PROP_STEP, oldProgress, this.progress );
    }

    /**
     * Return the actual value.
     *
     * @return the actual progress value.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Returns the viewer this progress was created with.
     * This method can return null, that would mean that the progress was created without a viewer.
     *
     * @return the viewer this progress was created with.
     */
    public ReportViewer2 getContext() {
        return this.context;
    }

    /**
     * returns the status of this progress.
     * @return the status of this progress.
     * @see #STATUS_CANCELED
     * @see #STATUS_FAILED
     * @see #STATUS_FINISHED
     */
    public int getStatus() {
        return status;
    }

    /**
     * returns the error message of the progress.
     *
     * @return the error message of the progress.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * sets the error message of the progress.
     *
     * @param message the error message of the progress.
     */
    public void setErrorMessage( String message ) {
        this.errorMessage = message;
    }

    /**
     * Sets the failed status and passes the exception to the error handler, or prints it if there is no error handler.
     * @param exception the exception
     */
    public void handleError( Throwable exception ) {
        // The message is stored before the status changes, so status listeners and woken waiters
        // can already read it. It is null if the exception has no message, and a null exception
        // throws NullPointerException here.
        setErrorMessage( exception.getMessage() );
        setStatus( STATUS_FAILED );
        if (errorHandler == null) {
            Log2.printStackTrace( exception );
        } else {
            // The status is already FAILED here, so a registered progress has already been removed
            // from its registry list.
            errorHandler.onError( exception, component );
        }
    }

    /**
     * Adds a PropertyChangeListener to the listener list. The listener is registered for all properties.
     * <p>
     * The same listener object may be added more than once, and will be called as many times as it is added. If <code>listener</code> is null, no exception is thrown and no action is performed.
     * </p>
     *
     * @param listener the PropertyChangeListener to be added
     */
    public void addPropertyChangeListener( PropertyChangeListener listener ) {
        changeSupport.addPropertyChangeListener( listener );
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * <p>
     * This removes a PropertyChangeListener that was registered for all properties. If <code>listener</code> was added more than once to the same event source, it will be notified one less time after being removed. If <code>listener</code> is null, or was never added,
     * no exception is thrown and no action is taken.
     *
     * @param listener the PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener( PropertyChangeListener listener ) {
        changeSupport.removePropertyChangeListener( listener );
    }

    /**
     * Removes all PropertyChangeListeners.
     */
    protected void cleanUp() {
        // The loop works on a copied array, so removing listeners inside it is allowed. A listener
        // added twice appears twice and is removed completely. This also removes the registry's
        // StatusListener and the listeners copied in by the registry.
        PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
        for (int i = 0; i < listeners.length; i++) {
            changeSupport.removePropertyChangeListener( listeners[i] );
        }
    }
}
