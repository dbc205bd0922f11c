/*
 * Fills and then outlines a single shape, each step only when its paint is set, on a copy of the
 * graphics context. The fill comes first so the outline is painted over it.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.utilities.Util;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class RenderShape extends RenderBaseObject {

    private final Shape shape;
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final BasicStroke stroke;

    public Shape getShape() {
        return shape;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public RenderShape( Shape shape, Paint strokePaint, Paint fillPaint, BasicStroke stroke ) {
        this.shape = shape;

        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;

        this.stroke = stroke;
    }

    @Override
    public void renderPage( Graphics2D graphics, Rectangle2D imgBounds ) {
        // With no outline, only a warning is logged and nothing is drawn.
        if( shape == null ) {
            Util.LOGGER.warn( "Shape element has no shape outline!" );
            return;
        }
        // Working on a copy keeps paint and stroke changes out of the caller's context. The copy
        // is disposed at the end.
        Graphics2D sub = (Graphics2D)graphics.create();

        if( fillPaint != null ) {
            sub.setPaint( fillPaint );
            sub.fill( shape );
        }
        if( strokePaint != null ) {
            sub.setPaint( strokePaint );
            // A null stroke or a zero width leaves the context's current stroke in use for the
            // outline.
            if( stroke != null && stroke.getLineWidth() > 0.0f ) {
                sub.setStroke( stroke );
            }
            sub.draw( shape );
        }
        sub.dispose();
    }
}
