/*
 * Shows a one-line message that slides in from the bottom, stays for three seconds and slides back
 * out. slideIn and hideAfter each cancel the running animation runner and start a new one, so only
 * the last request is in effect. The two animations are chained by a listener on the slide-in
 * animation, which calls hideAfter when it finishes. reset ends whatever animation is running and
 * puts the panel back in its hidden position.
 */
package com.inet.pdfc.gui.export;

import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.panels.SlidePanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SlideMessagePanel extends SlidePanel {

    private MessageLabelPanel messagePanel;

    private DefaultAnimationRunner animationRunner;

    private SlidePanelAnimation slideAnimation;

    /**
     * Read only when an animation is created, so a change does not affect an animation that is
     * already running.
     */
    private long duration = 300;

    /**
     * Set the duration of show and hide in ms. The default duration is 300.
     * 
     * @param duration the show and hide duration in ms
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Resets this panel. Stop all running animations. 
     */
    public void reset() {
        if( slideAnimation != null ) {
            // Drives the last animation to a time far past its end before the runner is cancelled.
            slideAnimation.animate( Long.MAX_VALUE );
        }
        if( animationRunner != null ) {
            // The slide value is reset only when a runner exists, that is, after slideIn or
            // hideAfter has been called once.
            setSlideValue( 0 );
            animationRunner.cancel();
        }
    }

    /**
     * Set a new message text.
     * 
     * @param text the message text.
     */
    public void setText(String text) {
        messagePanel.setText( text );
    }

    /**
     * Create a new panel with a message in a blue rectangle with round corners.
     * 
     * @param text the message
     */
    public SlideMessagePanel( String text ) {
        super( SlidePanel.DIRECTION.fromBottom );
        setLayout( new BorderLayout() );
        messagePanel = new MessageLabelPanel( text );
        add( messagePanel );
    }

    /**
     * The slide in animation.
     */
    public void slideIn() {
        if( animationRunner != null ) {
            animationRunner.cancel();
        }
        animationRunner = new DefaultAnimationRunner();
        // The target value 1 is the fully shown position; hideAfter animates back to 0.
        slideAnimation = new SlidePanelAnimation( this, 1f );
        slideAnimation.setStartOffset( 0 );
        slideAnimation.setDuration( duration );
        slideAnimation.addAnimationListener( new AnimationAdapter() {

            public void animationStarted() {
                setVisible( true );
            }

            public void animationFinished() {
                // Each completed slide-in starts the three-second hide, so a new slideIn call
                // restarts that delay.
                hideAfter( 3000 );
            }
        } );
        animationRunner.addAnimation( slideAnimation );
        animationRunner.start();
    }

    /**
     * The slide out animation starting after a given time.
     * 
     * @param offset the start delay
     */
    public void hideAfter(int offset) {
        // A slide value of 0 means the panel is fully hidden, so nothing is started.
        if( getSlideValue() == 0 ) {
            // already hidden
            return;
        }
        if( animationRunner != null ) {
            animationRunner.cancel();
        }
        animationRunner = new DefaultAnimationRunner();
        slideAnimation = new SlidePanelAnimation( this, 0f );
        slideAnimation.setStartOffset( offset );
        slideAnimation.setDuration( duration );
        animationRunner.addAnimation( slideAnimation );
        animationRunner.start();
    }

    private static class MessageLabelPanel extends JPanel {

        private static final Color BLUE = new Color( 51, 150, 255 );

        private static final Color DARK_BLUE = BLUE.darker();

        private JLabel label;

        public void setText(String text) {
            label.setText( text );
        }

        public MessageLabelPanel( String text ) {
            super( new BorderLayout() );
            setOpaque( false );
            setBorder( BorderFactory.createEmptyBorder( 2, 5, 2, 5 ) );
            label = new JLabel( text );
            label.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 10 ) );
            label.setHorizontalAlignment( SwingConstants.CENTER );
            label.setForeground( Color.white );
            add( label, BorderLayout.CENTER );
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2d.setColor( DARK_BLUE );
            // background:
            g2d.fillRoundRect( 10, 0, getWidth() - 20, 2 * getHeight(), 20, 20 );
            g2d.setPaint( BLUE );
            // The lighter fill, inset by one pixel, leaves a thin darker outline around it.
            g2d.fillRoundRect( 11, 1, getWidth() - 2 - 20, 2 * getHeight() - 2, 19, 19 );
        }

    }

}
