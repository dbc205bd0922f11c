package com.inet.viewer;

import com.inet.ui.controls.ProgressBar;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Panel shows the icon and the progressbar of a document specific action. One element handles only one action and
 * one report panel.
 */
public class TaskProgressPanel extends JPanel implements PropertyChangeListener
{

    /** The icon showen in front of the progressbar */
    private JLabel iconLabel = new JLabel();

    /** The cancel button at the right side of the progressbar */
    private JButton cancelButton = new JButton();

    /** The progress bar shown in middle position. */
    private ProgressBar progressBar = new ProgressBar();

    /** Specific type, that handled by the element */
    private int type;

    /** The owner report panel */
    private ReportViewer2 owner;

    /** Listener to the running task */
    private RunningTaskListener taskListener = new RunningTaskListener();

    /** List of all running tasks assigned to this report panel. */
    private ArrayList runningTasks = new ArrayList();

    /**
     * Reset the progressbar to unknown state
     */
    Runnable resetAction = new Runnable()
    {
        // A total of 0 returns the bar to its unknown state. Posted to the event thread by
        // resetProgressLater.
        public void run()
        {
            progressBar.setTotal( 0 );
            iconLabel.setEnabled( false );
            cancelButton.setEnabled( false );
            repaint();
        }
    };

    /**
     * action bound to the stop button.
     */
    private final ViewerAction cancelAction = new ViewerAction( null, "cancel", "stop.gif", 0, 0, 0, null )
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // stop the last task only!
            if( runningTasks.size() > 0 )
            {
                ( (Progress)runningTasks.get( runningTasks.size() - 1 ) ).cancel();
            }
        }
    };

    /**
     * Create the panel.
     * 
     * @param owner the owner viewer.
     * @param type type specific for source
     * @param icon icon for progress bar
     */
    public TaskProgressPanel( ReportViewer2 owner, int type, ImageIcon icon )
    {
        super();
        iconLabel.setIcon( icon );
        this.owner = owner;
        this.type = type;
        layoutComponents();
    }

    /**
     * Setup UI of panel.
     */
    private void layoutComponents()
    {
        // panel metrics
        this.setPreferredSize( new Dimension( 100, 25 ) );
        // Preferred, minimum and maximum are all 100x25, so layouts never resize the panel.
        this.setMinimumSize( new Dimension( 100, 25 ) );
        this.setMaximumSize( new Dimension( 100, 25 ) );
        // set border
        this.setBorder( BorderFactory.createEtchedBorder() );

        // prepare buttons
        cancelButton.setAction( cancelAction );
        // The type keeps button names distinct between the panels of one viewer.
        cancelButton.setName( "btnCancel" + type ); // name part of identifier not to be translated
        cancelButton.setRolloverEnabled( true );
        cancelButton.setFocusable( false );
        // Must follow setAction, which copies the action's name into the button text; only the
        // icon remains.
        cancelButton.setText( "" ); // disable ToolBar action text //$NON-NLS-1$
        cancelButton.setPreferredSize( new Dimension( 16, 16 ) );
        cancelButton.setMinimumSize( new Dimension( 16, 16 ) );
        cancelButton.setMaximumSize( new Dimension( 16, 16 ) );
        cancelButton.setBorder( BorderFactory.createEmptyBorder() );

        this.setLayout( new GridBagLayout() );
        // Icon and cancel button stay disabled until a task reports a total above 0.
        iconLabel.setEnabled( false );
        cancelButton.setEnabled( false );
        this.add( iconLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                     new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        this.add( progressBar, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                       GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        this.add( cancelButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                        GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
    }

    /**
     * Change the max value of the progress bar after progress has started.
     * 
     * @param max the max.
     */
    private void setProgressLater( final int max )
    {
        // Task events may come from other threads, so Swing state is changed on the event thread.
        // A total of 0 disables icon and cancel button.
        SwingUtilities.invokeLater( new Runnable()
        {

            public void run()
            {
                progressBar.setTotal( max );
                iconLabel.setEnabled( max > 0 );
                cancelButton.setEnabled( max > 0);
            }
        } );
    }

    /**
     * Set the actual position of the progress.
     * 
     * @param value the value
     */
    private void setProgress( int value )
    {
        progressBar.setValue( value );
    }

    /**
     * Set the text mode of the progress bar.
     * 
     * @param textMode the text mode representing the progress value.
     */
    public void updateProgress( int textMode )
    {
        progressBar.setTextMode( textMode );
    }

    /**
     * Reset the progressbar.
     */
    private void resetProgressLater()
    {
        SwingUtilities.invokeLater( resetAction );
    }

    /**
     * Unregister the from the viewer
     */
    void unregister()
    {
        // Counterpart of register: stops the timer and detaches from the viewer options, which
        // otherwise keep referencing this panel.
        progressBar.stopTimer();
        owner.getDocumentManager().getViewerOptions().removePropertyChangeListener( this );
    }

    /**
     * Register to the viewer. And start the progress timer.
     */
    void register()
    {
        progressBar.startTimer();
        owner.getDocumentManager().getViewerOptions().addPropertyChangeListener( this );
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange( PropertyChangeEvent e )
    {
        // Only "LastRunning" is handled; its new value must be a Progress or null.
        if( e.getPropertyName().equals( "LastRunning" ) )
        {
            final Progress progress = (Progress)e.getNewValue();
            // filter for this panel
            if( progress == null || progress.getType() != type || progress.getContext() != owner )
            {
                // Null values and tasks of another type or another viewer are ignored by this
                // panel.
                return;
            }
            // The list is locked because task events arrive on other threads; the contains check
            // keeps a task and its listener from being added twice.
            synchronized( runningTasks )
            {
                if( !runningTasks.contains( progress ) )
                {
                    runningTasks.add( progress );
                    progress.addPropertyChangeListener( taskListener );
                }
            }
        }
    }

    /**
     * Observer for progress bar to react to the progress events.
     */
    class RunningTaskListener implements PropertyChangeListener
    {

        /**
         * {@inheritDoc}
         */
        public void propertyChange( PropertyChangeEvent evt )
        {
            Progress source = (Progress)evt.getSource();
            Progress lastTask = null;
            synchronized( runningTasks )
            {
                // A task that is finished or has STATUS_WAITING is dropped and no longer observed.
                if( source.isFinished() || source.getStatus() == Progress.STATUS_WAITING )
                {
                    source.removePropertyChangeListener( this );
                    runningTasks.remove( source );
                }
                if( runningTasks.size() > 0 )
                {
                    lastTask = (Progress)runningTasks.get( runningTasks.size() - 1 );
                }
            }
            // the event of the last task should update the progress bar for this panel.
            if( lastTask != null )
            {
                // Only the most recently added task drives the bar, matching the cancel action,
                // which stops only that task. Events of earlier tasks just keep the list current.
                if( lastTask == (Progress)evt.getSource() )
                {
                    setProgressLater( lastTask.getTotal() );
                    progressBar.setIndeterminate( lastTask.isIndeterminate() );
                    setProgress( lastTask.getProgress() );
                }
            }
            else
            {
                // With no task left the bar is reset on the event thread.
                resetProgressLater();
            }
        }

    }
}
