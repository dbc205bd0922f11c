/*
 * Listens for the viewer's print preview property and, on each change, shows itself fully opaque
 * and animates its alpha to zero over 300 ms, then hides itself when the animation finishes. A new
 * change cancels the running animation first, so each fade restarts from full cover.
 */
package com.inet.pdfc.gui;

import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.panels.AlphaPanel;
import de.anormalmedia.vividswinganimations.panels.AlphaPanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.Graphics;

/**
 * Overlay of the comparison area that covers the switch between the dual view and the print preview: it appears with
 * the background color and fades out, so the new view shows up gradually.
 */
public class FadingPreviewPanel extends AlphaPanel implements Palette {

    private DefaultAnimationRunner runner;

    /**
     * @param viewer the comparison view whose print preview switches are covered
     */
    public FadingPreviewPanel( ComparePanel viewer ) {
        setOpaque( false );
        setVisible( false );
        // Any change of the property, on or off, starts a fade.
        viewer.addPropertyChangeListener( "prop_print_preview", e -> fadeOut() );
    }

    /**
     * Shows the cover and fades it out.
     */
    private void fadeOut() {
        if( runner != null ) {
            // Stops the previous fade so that two runners never drive the alpha at once.
            runner.cancel();
        }
        setAlpha( 1f );
        setVisible( true );
        runner = new DefaultAnimationRunner();
        AlphaPanelAnimation animation = new AlphaPanelAnimation( this, 0f );
        animation.setDuration( 300 );
        animation.addAnimationListener( new AnimationAdapter() {
            @Override
            public void animationFinished() {
                setVisible( false );
            }
        } );
        runner.addAnimation( animation );
        runner.start();
    }

    @Override
    protected void paintComponent( Graphics g ) {
        // Paints only the solid fill; how transparent it appears is set through setAlpha by the
        // fade.
        g.setColor( silverGrey );
        g.fillRect( 0, 0, getWidth(), getHeight() );
    }
}
