/*
 * Immutable set of frame values; the package-private fields are read directly by FrameRect when it
 * builds its color and stroke.
 */
package com.inet.lib.swing.frame;

/**
 * The style of the frame of a {@link FrameRect}: the width of its line, the arc of its corners and the opacity of
 * its color.
 */
public class FrameStyle {

    final int lineWidth;

    final int arc;

    /**
     * Replaces the alpha of the frame color in FrameRect.
     */
    final int alpha;

    /**
     * @param lineWidth the width of the frame line in pixels
     * @param arc the arc of the corners in pixels
     * @param alpha the opacity of the frame color, 0 to 255
     */
    public FrameStyle( int lineWidth, int arc, int alpha ) {
        this.lineWidth = lineWidth;
        this.arc = arc;
        this.alpha = alpha;
    }
}
