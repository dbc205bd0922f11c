package com.inet.pdfc.gui;

import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.gui.persistence.GuiPersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.work.WorkController;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.panels.SlidePanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

/**
 * Zeigt das Vergleichsergebnis als einblendbare Leiste an.
 */
public class ResultPanel extends SlidePanel implements Placeable, Palette, MouseListener
{

    /**
     * Looked up once when the class is initialized.
     */
    private static final String noDiffText = Msg.getMsg( "Result.NoDiff" );

    private static final String oneDiffText = Msg.getMsg( "Result.OneDiff" );

    private static final String manyDiffText = Msg.getMsg( "Result.ManyDiff" );

    private static final String filteredText = Msg.getMsg( "Result.Filtered" );

    /**
     * Color array for the red colored error box
     */
    public static final Color[] errorColors = new Color[]{ new Color( 177, 0, 0 ), new Color( 80, 0, 0 )};

    /**
     * Color array for the green colored OK box
     */
    public static final Color[] okColors = new Color[]{ new Color( 0, 168, 36 ), new Color( 0, 126, 27 )};

    // Merker das Maus von diesem Fenster abgefahren ist.
    private boolean mouseLeft = false;

    // Der Animator
    private DefaultAnimationRunner animationRunner;

    // Die Messagebar
    private TitledShadowPanel messageBar;

    // Hauptfenster
    private MainWindow mainWindow;

    // Interface to read the result data
    private ResultProvider stateHolder;

    // Is work running
    private WorkController workState;

    /**
     * Creates the result panel
     * 
     * @param main the {@link MainWindow}
     * @param stateHolder access to the result data
     */
    protected ResultPanel( MainWindow main, ResultProvider stateHolder )
    {
        super( SlidePanel.DIRECTION.fromTop );
        mainWindow = main;
        this.stateHolder = stateHolder;

        setLayout( new BorderLayout() );

        setSlideValue( 0 );

        setVisible( false );

        // Builds an initial green no-difference bar, so messageBar is never null after
        // construction.
        setCounts( 0, 0 );
    }

    /**
     * Sets the object that know if work runs.
     *
     * @param workState the work state
     */
    public void setWorkState( WorkController workState )
    {
        this.workState = workState;
    }

    /**
     * Shows the counts of different pages.
     * 
     * @param count
     *            the count of pages
     * @param filteredCount
     *            the filtered count of diffs
     */
    public void showCounts( int count, int filteredCount )
    {
        setCounts( count, filteredCount );
        // Slides in after one second, but only if showAfterDelay finds files and a suitable state.
        showAfterDelay( 1000 );
    }

    @SuppressWarnings( "hiding" )
    public void showMessage( final String text, final boolean error )
    {
        // A slide value of 0 means fully hidden.
        if( getSlideValue() == 0 )
        {
            setMessage( text, error );
            showAfterDelay( 1000 );
        }
        else
        {
            // The panel is already shown: slide it out, replace the message and slide it in again
            replaceMessage( text, error );
        }
    }

    private void replaceMessage( final String text, final boolean error )
    {
        if( animationRunner != null )
            animationRunner.cancel();

        animationRunner = new DefaultAnimationRunner();
        SlidePanelAnimation animation = new SlidePanelAnimation( this, 0.0f );
        animation.setDuration( 300 );
        animation.addAnimationListener( new AnimationAdapter()
        {
            @Override
            public void animationFinished()
            {
                setVisible( false );
                setMessage( text, error );
                // No start delay here. The panel may still stay hidden if there are no files or
                // the state is IDLE or START.
                showAfterDelay( 0 );
            }
        } );
        animationRunner.addAnimation( animation );
        animationRunner.start();
    }

    private void showAfterDelay( int delay )
    {
        if( animationRunner != null )
            animationRunner.cancel();

        // The previous runner is already cancelled at this point, so a pending show or hide is
        // dropped even when nothing new is shown.
        if( !mainWindow.hasFiles() )
            return;
        try
        {
            State state = ( (PersistenceFactory)ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class ) ).getPersistence( GuiPersistenceFactory.comparisonID )
                .getCompareState().getState();
            // No result is shown while idle or just starting. If the state cannot be read, the
            // panel is shown anyway.
            if( state == State.IDLE || state == State.START )
                return;
        }
        catch( AccessDeniedException | IllegalStateException | IOException e1 )
        {
            // state not readable, show the panel anyway
        }
        animationRunner = new DefaultAnimationRunner();

        SlidePanelAnimation animation = new SlidePanelAnimation( this, 1.0f );
        animation.setStartOffset( delay );
        animation.setDuration( 300 );
        animation.addAnimationListener( new AnimationAdapter()
        {

            @Override
            public void animationStarted()
            {
                setVisible( true );
            }

            @Override
            public void animationFinished()
            {
                // Hides on its own 30 seconds after it has fully slid in.
                hideAfterDelay( 30000 );
            }
        } );

        animationRunner.addAnimation( animation );
        animationRunner.start();
    }

    /**
     * Hide the result panel
     */
    public void hidePanel()
    {
        hideAfterDelay( 0 );
    }

    private void hideAfterDelay( int delay )
    {
        // Nothing to hide, and a running animation is left untouched.
        if( getSlideValue() == 0f )
            return;

        if( animationRunner != null )
            animationRunner.cancel();

        animationRunner = new DefaultAnimationRunner();

        SlidePanelAnimation animation = new SlidePanelAnimation( this, 0.0F );
        animation.setStartOffset( delay );
        animation.setDuration( 300 );
        animation.addAnimationListener( new AnimationAdapter()
        {
            @Override
            public void animationFinished()
            {
                setVisible( false );
            }
        } );
        animationRunner.addAnimation( animation );
        animationRunner.start();
    }

    /**
     * Set the text with the counts
     * 
     * @param counts
     *            the counts
     * @param filteredCount
     *            the filtered counts
     */
    public void setCounts( int counts, int filteredCount )
    {
        // Red whenever there is at least one difference; green only for 0.
        setMessage( buildCountMessage( counts, filteredCount ), counts != 0 );
    }

    /**
     * Build the message for unfiltered and filtered diffs
     * 
     * @param counts
     *            the counts
     * @param filteredCount
     *            the filtered count
     * @return the message
     */
    public static String buildCountMessage( int counts, int filteredCount )
    {
        // For example, (0, 0) gives the no-difference text; (1, 1) gives the one-difference text;
        // (5, 3) gives "5 <many> (3 <filtered>)".
        String message = noDiffText;
        if( counts == 1 )
            message = oneDiffText;
        else if( counts > 1 )
            message = counts + " " + manyDiffText;

        if( filteredCount != counts )
            message += ( " (" + filteredCount + " " + filteredText + ")" );

        return message;
    }

    /**
     * Set the message
     * 
     * @param text
     *            the message text
     * @param error
     *            red if <code>true</code>, green if <code>false</code>
     */
    public void setMessage( final String text, final boolean error )
    {
        // Each call replaces the bar. The listener is removed from the old bar so that only the
        // current bar hides the panel on a click.
        removeAll();

        if( messageBar != null )
            messageBar.removeMouseListener( this );
        Color light = null, dark = null;
        if( error )
        {
            light = errorColors[0];
            dark = errorColors[1];
        }
        else
        {
            light = okColors[0];
            dark = okColors[1];
        }
        messageBar = new TitledShadowPanel( text, light, dark, mainWindow );
        messageBar.addMouseListener( this );

        add( messageBar, BorderLayout.NORTH );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBounds( int x, int y, int width, int height )
    {
        // Moves the panel under the tree lock, as ProgressSlidePanel.layoutIn does.
        synchronized( getTreeLock() )
        {
            super.setBounds( x, y, width, height );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseClicked( MouseEvent e )
    {
        hidePanel();
        // After a click, the panel reappears only once the mouse has left its area and come back.
        mouseLeft = false;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseEntered( MouseEvent e )
    {
        // Nicht verwendet
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseExited( MouseEvent e )
    {
        // Nicht verwendet
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mousePressed( MouseEvent e )
    {
        // Nicht verwendet
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseReleased( MouseEvent e )
    {
        // Nicht verwendet
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layoutIn( Rectangle screenBounds )
    {
        int halfWidth = screenBounds.width / 2;
        // Same centring as the progress bar. A width of 1000 gives x + 250 and a width of 500.
        setBounds( screenBounds.x + halfWidth / 2, screenBounds.y, halfWidth, getPreferredSize().height );
    }

    /**
     * Shows the panel again when the mouse returns to its area after having left it.
     * 
     * @param e MouseEvent
     */
    public void onMouseMoved( MouseEvent e )
    {
        // setWorkState must have been called before mouse moves arrive.
        if( isVisible() || workState.isRunning() || workState.isCancelled() || stateHolder.isReady() )
            return;
        Rectangle bounds = getBounds();
        Container container = getParent();
        if( container == null )
            return;
        Point location = container.getLocationOnScreen();
        bounds.translate( location.x, location.y );
        bounds.height -= 15;
        // Converted to screen coordinates, trimmed 15 px at the bottom, then grown 5 px on each
        // side. A 60 px tall panel at y is hit from y - 5 to y + 50.
        bounds.grow( 5, 5 );
        if( bounds.contains( e.getLocationOnScreen() ) )
        {
            // Shown again only on re-entry after the mouse has left the area.
            if( mouseLeft )
                showAfterDelay( 0 );
        }
        else
        {
            // Set on any move outside the area, including before the panel was ever shown.
            mouseLeft = true;
        }
    }
}
