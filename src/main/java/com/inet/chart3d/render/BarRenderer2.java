/*
 * Fills one face of a box or band with its paint, shades side faces darker, and outlines the face
 * when the plot shows edges.
 */
package com.inet.chart3d.render;

import java.awt.Color;
import java.awt.Paint;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Face3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;

/**
 * Draws the faces of the boxes and bands of a 3D plot; faces that do not face up or to the front are drawn darker.
 */
public class BarRenderer2 implements SeriesRenderer {

    /**
     * Draws a face.
     * @param face the face
     * @param canvas the canvas
     * @param context the drawing
     */
    public void drawFace( Face3D face, Graphics3D canvas, PlotContext context ) {
        Plot3D plot = context.getPlot();
        Paint paint = face.getPaint();
        Point3D[] p = face.getPoints();
        // Only the first three corners decide: a face whose first three share a height or a z
        // keeps its color, so in a box from addBox the x0 and x1 sides and a sloped top are
        // darker.
        boolean flat = p[0].getY() == p[1].getY() && p[1].getY() == p[2].getY();
        boolean front = p[0].getZ() == p[1].getZ() && p[1].getZ() == p[2].getZ();
        // Paints that are not a Color are never darkened.
        if( paint instanceof Color && !flat ) {
            paint = front ? paint : ((Color)paint).darker();
        }
        canvas.setPaint( paint );
        canvas.fillPolygon( face );
        if( plot.isShowEdges() ) {
            // The outline stroke stays set on the Graphics2D after this call.
            canvas.getGraphics().setStroke( plot.getOutlineStroke() );
            canvas.setPaint( plot.getOutlinePaint() );
            canvas.drawPolygon( face );
        }
    }
}
