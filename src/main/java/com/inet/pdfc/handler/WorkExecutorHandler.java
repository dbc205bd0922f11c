package com.inet.pdfc.handler;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.gui.ProgressDisplayer;
import com.inet.pdfc.gui.e;
import com.inet.pdfc.gui.g;
import com.inet.pdfc.gui.m;
import com.inet.pdfc.gui.n;
import com.inet.pdfc.gui.u;
import com.inet.pdfc.gui.v;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.util.Pair;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handler for the MainFrame and PDFCanvas.
 *
 */
@InternalApi
public class WorkExecutorHandler extends ResultModelUpdater
{

    private m folder;

    private n header;

    private com.inet.pdfc.gui.c canvas;

    private g resultPanel;

    private float initialProgress;

    private boolean blocking = false;

    public WorkExecutorHandler( m folder, n header, com.inet.pdfc.gui.c canvas, g resultPanel )
    {
        super( canvas.I() );
        this.folder = folder;
        this.header = header;
        this.canvas = canvas;
        this.resultPanel = resultPanel;
        initialProgress = 0;
    }

    /**
     * Disables and resets some Components before the executor starts.
     * 
     * @param notifyListener notifier
     */
    public void actionPrepareStartExecutor( ActionListener notifyListener )
    {
        header.aH();
        folder.a( e.STOP );
        // A new run always starts unblocked so its chunks reach the model.
        setBlocking( false );

        // reset GUI
        canvas.I().clear();
        resultPanel.ag();

        // The listener is notified only after the model has been cleared.
        ActionEvent a = new ActionEvent( this, 0, "" );
        notifyListener.actionPerformed( a );
        // Reset so that the first positive progress value of the next run triggers the frame
        // switch below again.
        initialProgress = 0;
    }

    /**
     * Redirects from the DataGenerator to the GUI.
     * 
     * @param chunk Chunk to add to the data model
     */
    @Override
    public void addData( Chunk chunk )
    {
        // The generator may call this from a worker thread, so chunks from other threads are
        // queued on the event dispatch thread in arrival order; calls already on that thread are
        // handled at once.
        if( SwingUtilities.isEventDispatchThread() )
        {
            handleChunk( chunk );
        }
        else
        {
            SwingUtilities.invokeLater( () -> handleChunk( chunk ) );
        }
    }

    private void handleChunk( Chunk chunk )
    {
        if( !blocking )
        {
            ((DataGeneratorListener)new ResultModelUpdater( canvas.I() )).addData( chunk );
        }
        if( !blocking && chunk instanceof ProgressState )
        {
            ProgressState progressState = (ProgressState)chunk;
            final float value = progressState.calculateProgressValue();
            switch( progressState.getId() )
            {
                // States without active work switch the display off and show 0, whatever value was
                // calculated.
                case IDLE:
                case QUEUED:
                case CANCELED:
                case UPDATE_DOCUMENT:
                case FINISHED:
                    folder.setCurrentProgress( 0, ProgressDisplayer.State.OFF );
                    break;
                case ERROR:
                    folder.setCurrentProgress( value, ProgressDisplayer.State.ERROR );
                    break;
                default:
                    folder.setCurrentProgress( value, ProgressDisplayer.State.NORMAL );
                    int state = canvas.V().getExtendedState();
                    // Runs at most once per run: initialProgress stays non-zero after the first
                    // positive value, and only while the frame is neither maximized nor in another
                    // combined state.
                    if( initialProgress == 0 && value > 0 && (state == Frame.ICONIFIED || state == Frame.NORMAL) )
                    {
                        initialProgress = value;
                        v view = canvas.V();
                        new com.inet.pdfc.gui.b( view ).a( true );
                    }
                    break;
            }
        }
    }

    /**
     * Sets the folder panel back to the play state.
     */
    public void actionCancel()
    {
        folder.a( e.PLAY );
    }

    /**
     * Sets the result values and restores the enabled state.
     */
    public void actionFinish()
    {
        final Runnable finishTask = () -> {
            folder.a( e.RESTART );

            // Counts are read inside the task, so chunks queued earlier with invokeLater are
            // already in the model.
            int differencesCheck = canvas.I().getDifferencesCount( false );
            int differencesLayout = canvas.I().getDifferencesCount( true );

            resultPanel.a( differencesCheck, differencesLayout );
            canvas.S().as();
            canvas.F().as();
            canvas.G().as();
            canvas.z();
        };

        v view = canvas.V();
        if( view.aX() )
        {
            // already visible or not minimized => do it now
            SwingUtilities.invokeLater( finishTask );
        }
        else if( ( view.getExtendedState() & Frame.MAXIMIZED_BOTH ) == Frame.MAXIMIZED_BOTH )
        {
            // maximized => switch the view directly
            view.t( true );
            SwingUtilities.invokeLater( finishTask );
        }
        else
        {
            // maximize the main frame, so there is no progress panel above
            new com.inet.pdfc.gui.b( view )
            {
                // The finish task is queued from this override instead of right away.
                @Override
                protected void x()
                {
                    SwingUtilities.invokeLater( finishTask );
                }
            }.a( true );
        }
    }

    /**
     * Returns the pdfs to compare, shows an error if a folder compare is not possible.
     * 
     * @return the files to compare; both files are <code>null</code> if an error was shown
     */
    public Pair<File> getFileToCompare()
    {
        // Callers must handle both files being null after the error dialog.
        File f1, f2;
        if( folder.aA() )
        {
            new u( canvas.V(), Msg.getMsg( "Error.Title.Error" ), Msg.getMsg( "Error.NoFolderCompare" ), null, //$NON-NLS-1$ //$NON-NLS-2$
                JOptionPane.ERROR_MESSAGE ).setVisible( true );
            f1 = null;
            f2 = null;
        }
        else
        {
            f1 = folder.ae();
            f2 = folder.af();
        }
        Pair<File> files = new Pair<File>( f1, f2 );
        return files;
    }

    /**
     * Sets if the current state can/should accept model updates.
     * 
     * @param blocking if <code>true</code> model updates are not accepted
     */
    public void setBlocking( boolean blocking )
    {
        this.blocking = blocking;
    }
}
