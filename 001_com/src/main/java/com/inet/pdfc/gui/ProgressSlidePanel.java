package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.i18n.Messages;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;
import de.anormalmedia.vividswinganimations.panels.AlphaPanelAnimation;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.panels.SlidePanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * The panel to show the progress status.
 */
public class ProgressSlidePanel extends SlidePanel implements GuiConstants, VisibleAreaListener, ZoomListener {

    /** The delay in milliseconds for showing the progress panel. */
    private static final int SHOW_DELAY_MS = 5000;

    /**
     * Time range in milliseconds between now and the end in order to show the
     * progress panel.
     */
    private static final int ESTIMATE_THRESHOLD_MS = 10000;

    /** The background color. */
    private static final Color BG_COLOR = new Color( 100, 100, 100 );

    /** The border color. */
    private static final Color DARK_COLOR = new Color( 70, 70, 70 );

    private DefaultAnimationRunner animationRunner;

    private RoundedLabelPanel messagePanel;

    /** The start time of the progress measurement. */
    private long startTime;

    /** If the progress panel is shown. */
    private boolean progressShown;

    /**
     * Constructor.
     */
    public ProgressSlidePanel() {
        // create slider panel
        super( DIRECTION.fromTop );

        setLayout( new BorderLayout() );
        // Starts fully slid out and invisible until progress is shown.
        setSlideValue( 0f );

        setVisible( false );
        setOpaque( false );

        // create the text panel itself
        messagePanel = new RoundedLabelPanel( " ", BG_COLOR, DARK_COLOR );
        add( messagePanel, BorderLayout.CENTER );
    }

    /**
     * Reset the panel. Has to be called before starting calculation.
     */
    public void reset() {
        startTime = System.currentTimeMillis();
        progressShown = false;
        messagePanel.setBackgroundColor( BG_COLOR );
    }

    /**
     * Hide the progress panel.
     */
    public void hideProgress() {
        // Nothing is animated unless the panel was actually shown.
        if( progressShown ) {
            animate( false );
        }
    }

    /**
     * Show the progress panel.
     */
    public void showProgress() {
        animate( true );
        progressShown = true;
        messagePanel.setBackgroundColor( BG_COLOR );
    }

    /**
     * {@inheritDoc}
     *
     * @param value the progress in percent
     */
    @Override
    public void onOverlapChanged( float value ) {
        // The value arrives in percent, so 0.001 here means 0.1 percent.
        double progress = value / 100;
        if( progress < 0.001 ) {
            // no prediction based on one per mille progress
            return;
        }

        // predict the time based on the last value, we assume a constant
        // speed for the next duration
        long current = System.currentTimeMillis();
        long spendTime = current - startTime;
        // Assumes constant speed. For example, 20000 ms spent at 25 percent gives 20000 * 0.75 /
        // 0.25 = 60000 ms remaining.
        int estimatedTime = (int)(spendTime * (1 - progress) / progress);

        // Shown only once, after at least 5 s have passed and while at least 10 s are estimated to
        // remain.
        if( spendTime >= SHOW_DELAY_MS && estimatedTime >= ESTIMATE_THRESHOLD_MS && !progressShown ) {
            showProgress();
        }

        // compute estimated minutes, at least one
        int minutesLeft = estimatedTime / (60 * 1000) + 1;
        messagePanel.setText( String.format( Messages.getMsg( "Header.ProgressText" ), Double.valueOf( progress * 100 ), Integer.valueOf( minutesLeft ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onZoomChanged( float zoom ) {
        // nothing to do
    }

    /**
     * Perform the main showing/hiding animation.
     *
     * @param show true to show the panel, false to hide it
     */
    private void animate( boolean show ) {
        // A running show or hide animation is cancelled, so the two never run at the same time.
        if( animationRunner != null ) {
            animationRunner.cancel();
        }
        animationRunner = new DefaultAnimationRunner();

        final AbstractAnimation slideAn = new SlidePanelAnimation( this, show ? 1f : 0f );
        if( show ) {
            // make sure the panel is shown
            setVisible( true );
        } else {
            // The panel becomes invisible only in the finish callback of this slide animation.
            slideAn.addAnimationListener( new AnimationListener() {
                @Override
                public void animationFinished() {
                    setVisible( false );
                }

                @Override
                public void animationStarted() {
                }
            } );
        }

        AbstractAnimation fadeAn = new AlphaPanelAnimation( messagePanel, show ? 1f : 0f );
        AnimatedFrame frame = Repository.get( AnimatedFrame.class );
        // The frame may be missing from the repository, which counts as not maximised.
        boolean isMaximised = frame != null && (frame.isExpanded() || ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH));
        if( isMaximised ) {
            // the rounded corners are hidden behind the maximized gui border,
            // therefore a slide operation is fine
            slideAn.setStartOffset( 0 );
            slideAn.setDuration( show ? 300 : 200 );
            animationRunner.addAnimation( slideAn );
            messagePanel.setAlpha( 1 );
        } else {
            // Without maximising, the slide position is fixed fully in and only the alpha fade
            // shows. The alpha starts at the end opposite its target.
            messagePanel.setAlpha( show ? 0 : 1 );
            // fade in or out with a delay of 50ms
            fadeAn.setStartOffset( 50 );
            fadeAn.setDuration( show ? 300 : 200 );
            animationRunner.addAnimation( fadeAn );
            setSlideValue( 1 );
        }

        animationRunner.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVisibleAreaChanged( Rectangle area ) {
        int w = area.width;
        // When maximised, the panel is half the area wide and centred. For example, an area 800
        // wide gives x = area.x + 200 and a width of 400.
        int x = w / 2;
        // bounds are changed while holding the AWT tree lock
        synchronized( getTreeLock() ) {
            AnimatedFrame frame = Repository.get( AnimatedFrame.class );
            boolean isMaximised = frame != null && (frame.isExpanded() || ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH));
            if( isMaximised ) {
                setBounds( area.x + x / 2, area.y, x, getPreferredSize().height );
            } else {
                // This changes the passed rectangle itself: the panel fills the area shifted 12
                // pixels down.
                area.y = area.y + 12;
                setBounds( area );
            }
        }
    }

    /**
     * Set the text of the label.
     *
     * @param text the text
     */
    public void setText( String text ) {
        messagePanel.setText( text );
    }

    /**
     * Set the background color.
     *
     * @param color background color
     */
    @Override
    public void setBackground( Color color ) {
        // messagePanel is null until the constructor has created it, so earlier calls are ignored.
        if( messagePanel != null ) {
            messagePanel.setBackgroundColor( color );
            repaint();
        }
    }
}
