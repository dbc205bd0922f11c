/*
 * Shows a bar that slides in from the top with compare progress as a percentage and the estimated
 * minutes left. reset starts the clock, and setCurrentProgress estimates the time left from the
 * elapsed time. The bar appears only once a run looks long, and hides when the state turns OFF.
 * Whether the bar slides or fades, and where layoutIn places it, depends on the same test: the
 * main window has a panel open or is maximized.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Msg;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;
import de.anormalmedia.vividswinganimations.panels.AlphaPanelAnimation;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.panels.SlidePanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Panel mit Fortschrittsanzeige.
 */
public class ProgressSlidePanel extends SlidePanel implements ProgressDisplayer, Placeable, Palette
{

    /**
     * These colors are used as the message bar's fill color.
     */
    private static final Color lightGrey2 = new Color( 100, 100, 100 );
    private static final Color darkGrey2 = new Color( 70, 70, 70 );

    // Der Animator
    private DefaultAnimationRunner animationRunner;

    // Die Messagebar
    private TitledShadowPanel messageBar;

    // Hilfsvariablen zum Berechnen der Restzeit
    private long startTime;
    /**
     * Set to true once the bar has been shown for this run, so it is shown at most once per run
     * and hideIfShown only animates a bar that is visible.
     */
    private boolean longShown;

    // Hauptfenster
    private MainWindow mainWindow;

    /**
     * Erzeugt eine Fortschrittsanzeige.
     *
     * @param main Referenz auf das HauptFenster
     */
    public ProgressSlidePanel( final MainWindow main )
    {
        super( SlidePanel.DIRECTION.fromTop );
        mainWindow = main;

        setLayout( new BorderLayout() );

        // The panel starts fully slid out and hidden until showBar runs.
        setSlideValue( 0 );

        setVisible( false );

        setOpaque( false );

        messageBar = new TitledShadowPanel( " ", lightGrey2, darkGrey2, main );
        add( messageBar, BorderLayout.CENTER );
    }

    public void reset()
    {
        // Must run before the progress updates of each run, because the time-left estimate is
        // measured from this start time.
        startTime = System.currentTimeMillis();
        longShown = false;
        messageBar.setFillColor( lightGrey2 );
    }


    /**
     * Animiere das Ausblenden der Leiste
     */
    public void hideIfShown()
    {
        if( longShown )
        {
            animate( false );
        }
    }

    /**
     * Animiere das Einblenden der Leiste
     */
    public void showBar()
    {
        animate( true );
        longShown = true;
        messageBar.setFillColor( lightGrey2 );
    }

    /**
     * Setze wie viel Prozent bereits bearbeitet wurde.
     *
     * @param percent Wie viel Prozent bereits fertig sind. Werte unter 0,1 Prozent werden ignoriert.
     */
    @Override
    @SuppressFBWarnings( value = "FORMAT_STRING_MANIPULATION", justification = "String format has no access to the inner structure of the code.")
    public void setCurrentProgress( float percent, State state )
    {
        if( state == State.OFF )
        {
            hideIfShown();
            return;
        }
        // The percentage is turned into a fraction. Below 0.1 percent the update is skipped,
        // because dividing by a fraction near zero would give a huge estimate.
        double percentAsFactor = percent / 100.0F;
        if( percentAsFactor < 0.001 )
        {
            return;
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        // Time left is the elapsed time scaled by remaining over done. For example, 25 percent
        // after 20000 ms gives 20000 × 0.75 / 0.25 = 60000 ms.
        int timeLeft = (int)( elapsedTime * ( 1.0 - percentAsFactor ) / percentAsFactor );

        // Ist erreicht ob die Anzeige gestartet werden muss.
        if( elapsedTime >= 5000L && timeLeft >= 10000 && !longShown )
        {
            // The bar is shown only after at least 5 seconds have passed and at least 10 seconds
            // are still expected.
            showBar();
        }

        // 60000 ms gives 60000 / 60000 + 1 = 2 minutes. Any value under a minute shows as 1.
        int timeLeftInMinutes = timeLeft / 60000 + 1; // Immer eine Min dazurechnen.

        messageBar.setText( String.format( Msg.getMsg( "Header.ProgressText" ), Double.valueOf( 100.0 * percentAsFactor ), Integer.valueOf( timeLeftInMinutes ) ) );
    }

    /**
     * Faehrt die Animation fuer das Ein- bzw. Ausblenden
     *
     * @param slideIn Soll die Leiste ein oder ausgefahren werden
     */
    private void animate( boolean slideIn )
    {
        // Any running animation is cancelled first, so a slide-in and a slide-out never fight over
        // the slide value.
        if( animationRunner != null ) animationRunner.cancel();

        animationRunner = new DefaultAnimationRunner();

        AbstractAnimation animationSlide = new SlidePanelAnimation( this, slideIn ? 1f : 0f );
        if( slideIn )
        {
            // The panel must be visible before sliding in. When sliding out, it is hidden only
            // after the animation has finished.
            setVisible( true );
        }
        else
        {
            animationSlide.addAnimationListener( new AnimationListener()
            {
                @Override
                public void animationStarted()
                {
                    // Nothing to do here
                }

                @Override
                public void animationFinished()
                {
                    setVisible( false );
                }
            } );
        }
        AbstractAnimation animationFade = new AlphaPanelAnimation( messageBar, slideIn ? 1f : 0f );

        // With a panel open or the window maximized, the bar slides at full opacity. Otherwise it
        // is fixed fully slid in and only its alpha fades, starting after 50 ms.
        if( mainWindow != null && ( mainWindow.isPanelOpen() || ( mainWindow.getExtendedState() & Frame.MAXIMIZED_BOTH ) == Frame.MAXIMIZED_BOTH ) )
        {
            animationSlide.setStartOffset( 0 );
            animationSlide.setDuration( slideIn ? 300 : 200 );

            animationRunner.addAnimation( animationSlide );
            messageBar.setAlpha( 1.0f );
        }
        else
        {
            messageBar.setAlpha( slideIn ? 0f : 1f );
            animationFade.setStartOffset( 50 );
            animationFade.setDuration( slideIn ? 300 : 200 );
            animationRunner.addAnimation( animationFade );
            setSlideValue( 1f );
        }

        animationRunner.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layoutIn( Rectangle screenBounds )
    {
        int halfWidth = screenBounds.width/2;
        synchronized( getTreeLock() )
        {
            if( mainWindow != null && ( mainWindow.isPanelOpen() || ( mainWindow.getExtendedState() & Frame.MAXIMIZED_BOTH ) == Frame.MAXIMIZED_BOTH ) )
            {
                // The panel gets half the width and is centered. For example, a width of 1000 at x
                // 0 gives x 250 and width 500.
                setBounds( screenBounds.x + halfWidth/2, screenBounds.y, halfWidth, getPreferredSize().height );
            }
            else
            {
                // Um 12 px nach unten versetzen.
                screenBounds.y+= 12;

                // In the other case, the panel takes the full given bounds, moved down by 12
                // pixels.
                setBounds( screenBounds );
            }
        }
    }

    /**
     * Setzt den Text des Displays
     * @param text der neue Text
     */
    public void setText( String text )
    {
        messageBar.setText( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground( Color bgColor )
    {
        // The message bar is null while the superclass constructor may still call this method, so
        // the call is ignored until the bar exists.
        if( messageBar != null )
        {
            messageBar.setFillColor( bgColor );
            repaint();
        }
    }
}
