package com.inet.pdfc.gui.settings;

import com.inet.pdfc.ui.PDFCSliderUI;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;

/**
 * This class implements the slider for the color picker. It implements the slider itself and manages the picked color
 * realization.
 */
public abstract class ColorSlider extends JSlider {
    private Color color;

    private PDFCSliderUI ui;

    /**
     * calculate the tooltip.
     *
     * @return the tooltip text, can be null
     */
    protected abstract String createTooltip();

    /**
     * Get the selected color at the given index.
     *
     * @param index index of the color
     * @return the color at the given index
     */
    protected abstract Color colorAt( int index );

    /**
     * Get the selected color.
     * @return the selected color
     */
    public Color getSelectedColor() {
        return colorAt( getValue() );
    }

    Color getColor() {
        return color;
    }

    /**
     * set the current color.
     *
     * @param color color to set
     */
    public void setColor( Color color ) {
        this.color = color;
    }

    protected ColorSlider( Color color, int maxValue ) {
        this.color = color;
        setMaximum( maxValue );
        // Every value change replaces the stored color with colorAt of the new position, so the
        // color always follows the slider position.
        addChangeListener( ( e ) -> {
            this.color = colorAt( getValue() );
            repaint();
        } );
        // setColor is overridable and runs during construction. Subclass overrides therefore run
        // before their own fields are set and must not depend on them.
        setColor( color );
        // The installed UI must be a PDFCSliderUI, otherwise this cast throws ClassCastException.
        this.ui = ( PDFCSliderUI ) getUI();
        setToolTipText( createTooltip() );
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        Graphics2D g2 = ( Graphics2D ) g;
        g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );

        // The color strip starts at x = 6 (see fillRect) and is 13 pixels narrower than the
        // slider.
        int width = getWidth() - 13;
        int height = 4;
        int elements = getMaximum();
        /**
         * draw colors in rectangles with this width
         */
        double xStep = width / 1.0 / elements;

        int radius = (int) (Math.min( height, width ) /2.0);
        // Number of elements inside the rounded end. With radius 2 and xStep 0.26, that is 7
        // elements at each end.
        int borderElements = ( int )( radius / xStep );
        int lastOvalPos = elements - borderElements;
        for( int i = 0; i < elements; i++ ) {

            double yRadius = 0;
            // The end elements take their height from a circle of the given radius, so both ends
            // of the strip are drawn rounded.
            if( i < borderElements ) {
                double xDiff = radius - i * xStep;
                yRadius = Math.sqrt( radius * radius - xDiff * xDiff );
            } else if( lastOvalPos < i ) {
                double xDiff = (i-lastOvalPos ) * xStep;
                yRadius = Math.sqrt( radius * radius - xDiff * xDiff );
            } else {
                yRadius = height/2;
            }
            if( yRadius > height /2 ) {
                yRadius = (height /2);
            }

            g2.setColor( colorAt( i ) );
            // The width is rounded up so that fractional steps overlap instead of leaving gaps
            // between rectangles.
            g2.fillRect( ( int ) ( i * xStep )+6, 3+(( int ) (height/2.0 - yRadius)), ( int ) Math.ceil( xStep ), 3 + ( int ) ( 2 * yRadius ) );
        }

        // Track and thumb are painted after the colors so they appear on top of the strip.
        ui.paintTransparentTrack( g );
        ui.paintThumb( g );
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getToolTipText( MouseEvent event ) {
        // The tooltip is rebuilt on every mouse event, so it always shows the current value.
        return createTooltip();
    }
}
