// Stand-in for the platform's interface com.inet.graphics.buffered.GraphicsFilter (the maker's platform is not served by any registry).
package com.inet.graphics.buffered;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.function.Supplier;

/**
 * Decides which recorded commands are drawn when a {@link BufferedGraphics2D} is drawn to a graphics.
 */
public interface GraphicsFilter {

    /**
     * Whether the command is drawn.
     * @param command the recorded command
     * @param transform the transform of the recording at the command
     * @param clip the clip at the command
     * @param paint the paint at the command
     * @param stroke the stroke at the command
     * @return true to draw the command, false to skip it
     */
    boolean canDraw( BufferedGraphicsCommand command, Supplier<AffineTransform> transform, Supplier<Shape> clip, Supplier<Paint> paint,
                     Supplier<Stroke> stroke );
}
