package com.inet.lib.ui.progress;

import com.inet.lib.core.ResourceManager;
import com.inet.lib.i18n.Msg;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Executes a {@link ProgressCallable} instance in background but displays a progress dialog meanwhile.<br>
 * <br>
 * The dialog will only show up if the call duration exceeds some time limit (500ms).<br>
 * <br>
 * See {@link AbstractProgressTask} for implementing a Callable.
 * 
 * @param <V> the same return type as for {@link ProgressCallable}.
 */
public class ProgressRunner<V> implements ProgressListener, ActionListener {

    /**
     * The dialog is shown only if the worker is still running after this delay, so short tasks
     * never show it.
     */
    private final static long DIALOG_DELAY_MS = 500;

    /**
     * Interval at which the cancel timer checks whether the dialog should close.
     */
    protected final static int TIMER_INTERVAL_MS = 100;

    private ProgressModel model;

    ProgressView view;

    final ProgressCallable<V> task;

    final Component parent;

    /** the value from the callable */
    V result;

    private boolean cancelled;

    SwingWorker<V, Void> worker;

    private ExecutionException executionError;

    private InterruptedException interruptedError;

    private Timer cancelTimer;

    /**
     * Create a new {@link ProgressRunner}.
     * 
     * @param parent where to display the progress dialog. May be null.
     * @param task execute a {@link ProgressCallable} task and {@link #call()} it with a progress dialog.
     */
    public ProgressRunner( Component parent, ProgressCallable<V> task ) {
        this.parent = parent;
        this.task = task;
        // createModel and createView are overridable and run inside this constructor, before any
        // subclass fields are initialised.
        this.model = createModel();
        this.view = createView( model );
        view.addActionListener( this );
        // The task reports its progress through this runner's onMessage and onProgress.
        task.addListener( this );
    }

    /**
     * Get the view of the dialog
     * 
     * @return the view
     */
    public ProgressView getView() {
        return view;
    }

    /**
     * Create the dialog's view from the data model<br>
     * This method can be used to provide custom UI elements.
     * 
     * @param model the data model
     * @return the created ProgressView
     */
    protected ProgressView createView( ProgressModel model ) {
        return new ProgressViewPanel( model );
    }

    /**
     * Create the dialog's data model<br>
     * This method can be used to provide specialized data models
     * 
     * @return the created ProgressModel
     */
    protected ProgressModel createModel() {
        return new DefaultProgressModel();
    }

    /**
     * EventQueue.invokeAndWait throws when called on the dispatch thread, so the runnable is run
     * directly there.
     */
    private static void invokeAndWait( Runnable r ) throws InterruptedException, InvocationTargetException {
        if( EventQueue.isDispatchThread() ) {
            r.run();
        } else {
            EventQueue.invokeAndWait( r );
        }
    }

    /**
     * Runs the task in background and shows up a dialog with a progress bar meanwhile.
     * 
     * @return the return value of the {@link ProgressCallable} if available otherwise null
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public V call() throws InterruptedException, ExecutionException {

        try {
            invokeAndWait( new Runnable() {

                @Override
                public void run() {
                    Window parentWindow = parent == null ? null : SwingUtilities.getWindowAncestor( parent );

                    // A parent that is itself a window becomes the owner directly.
                    if( parent instanceof Window ) {
                        parentWindow = (Window)parent;
                    }

                    final JDialog dialog;
                    // A null owner gives an ownerless dialog. A Window that is neither a Dialog
                    // nor a Frame is used as the owner through the Window constructor.
                    if( parentWindow instanceof Dialog ) {
                        dialog = new JDialog( (Dialog)parentWindow, true );
                    } else if( parentWindow == null || parentWindow instanceof Frame ) {
                        dialog = new JDialog( (Frame)parentWindow, true );
                    } else {
                        dialog = new JDialog( parentWindow, Dialog.ModalityType.APPLICATION_MODAL );
                    }
                    dialog.setUndecorated( true );
                    worker = new ProgressWorker( ProgressRunner.this, dialog );
                    dialog.add( view.getComponent() );
                    dialog.pack();
                    dialog.setLocationRelativeTo( parentWindow );
                    // wait releases this monitor, so ProgressWorker.done can enter its own
                    // synchronized block during the delay. Nothing calls notify, so the wait lasts
                    // the full delay.
                    synchronized( dialog ) {
                        worker.execute();
                        try {
                            dialog.wait( DIALOG_DELAY_MS );
                            // If the task finished within the delay, the dialog is never shown;
                            // the closeDialog queued from done disposes it unseen.
                            if( !worker.isDone() ) {
                                startCancelTimer( dialog );
                                // The modal setVisible blocks here, with events still processed,
                                // until closeDialog hides the dialog after completion or
                                // cancellation.
                                dialog.setVisible( true );
                            }
                        } catch( InterruptedException ex ) {
                            ResourceManager.getInstance().getLogHandler().debug( ex.getMessage() );
                        }
                    }
                }
            } );
        } catch( InvocationTargetException ex1 ) {
            throw new ExecutionException( ex1 );
        }

        // After a cancel the worker may still be running; only a finished worker's errors are
        // collected.
        collectWorkerResult();

        if( executionError != null ) {
            // errors that occurred within the worker's task
            throw executionError;
        }

        if( interruptedError != null ) {
            // interrupted while fetching the worker's result
            throw interruptedError;
        }

        // A cancelled run returns null even if the task produced a result.
        if( cancelled ) {
            return null;
        } else {
            return result;
        }

    }

    @Override
    public void onMessage( String msg ) {
        // After a cancel, updates are ignored so that the canceling message stays visible.
        if( !cancelled ) {
            model.setMessage( msg );
            view.refresh();
        }
    }

    @Override
    public void onProgress( int per ) {
        if( !cancelled ) {
            model.setValue( per );
            view.refresh();
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        model.setMessage( Msg.getMsg( "ProgressRunner.canceling" ) );
        // The message is set first so that onMessage, which is blocked once cancelled is true,
        // cannot overwrite it.
        cancelled = true;
        task.cancel();
        view.refresh();
    }

    /** hides and disposes the dialog and stops the timers */
    void closeDialog( final JDialog dialog ) {
        // May be called from any thread; hiding, disposing and stopping the timers happen on the
        // dispatch thread.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                dialog.setVisible( false );
                dialog.dispose();
                if( cancelTimer != null ) {
                    cancelTimer.stop();
                }
                view.stopTimer();
            }
        } );
    }

    final void startCancelTimer( final JDialog dialog ) {
        // After a cancel, this closes the dialog without waiting for the task, so call can return
        // while the task is still running.
        cancelTimer = new Timer( TIMER_INTERVAL_MS, new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( cancelled ) {
                    closeDialog( dialog );
                }
            }
        } );
        cancelTimer.start();
    }

    final void collectWorkerResult() {
        try {
            if( worker.isDone() ) {
                // The return value is ignored because ProgressWorker already stored it in result;
                // get is used only to rethrow the task's exception.
                worker.get(); // will throw exception
            }
        } catch( InterruptedException ex ) {
            interruptedError = ex;
        } catch( ExecutionException ex ) {
            executionError = ex;
        }
    }

    /**
     * Return true if the user did cancel the task
     * 
     * @return true if cancelled
     */
    public boolean isCanceled() {
        return cancelled;
    }

}
