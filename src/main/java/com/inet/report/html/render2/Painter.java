package com.inet.report.html.render2;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.graphics.LayoutSettings;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A graphics that records what charts, images and crosstab lines draw on it, so that the writer of the export format
 * can replay it on its own graphics or as an image.
 */
public class Painter extends BufferedGraphics2D {

    private final LayoutSettings settings;

    private Rectangle bounds;

    /**
     * Create a recording for the export format.
     * @param settings the settings of the format, which give the font metrics
     */
    public Painter( LayoutSettings settings ) {
        this.settings = settings;
    }

    @Override
    public FontMetrics getFontMetrics( Font font ) {
        FontMetrics metrics = settings.getFontMetrics( font );
        return metrics != null ? metrics : super.getFontMetrics( font );
    }

    /**
     * Sets the area that is painted.
     * @param bounds the area in pixels
     */
    public void setBounds( Rectangle bounds ) {
        this.bounds = bounds;
    }

    /**
     * Returns the area that is painted.
     * @return the area or null if not set
     */
    public Shape getShape() {
        return bounds;
    }

    /**
     * Replays the recording.
     * @param g the target graphics
     */
    public void paint( Graphics2D g ) {
        drawTo( g );
    }
}
