/*
 * Builds the label of a surface cell from its row name and formatted value, then draws it centered
 * over the projected center of the cell.
 */
package com.inet.chart3d.render;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.CubeGeometry;
import com.inet.chart3d.geom.Graphics3D;

/**
 * Draws the value and the name of the item of a cell above its middle.
 */
public final class LabelPainter {

    private LabelPainter() {
    }

    /**
     * Draws the labels of a cell.
     * @param cube the cell
     * @param canvas the canvas
     * @param context the drawing
     * @param values true to draw the value
     * @param labels true to draw the row name
     */
    public static void drawLabels( CubeGeometry cube, Graphics3D canvas, PlotContext context, boolean values, boolean labels ) {
        Plot3D plot = context.getPlot();
        StringBuilder text = new StringBuilder();
        if( labels ) {
            text.append( plot.getDataset().getRowKey( cube.getRow() ) );
        }
        // The value is read even when only names are drawn; a null value adds nothing.
        Number value = plot.getDataset().getValue( cube.getRow(), cube.getColumn() );
        if( values && value != null ) {
            // The space appears only after a name, so row East with a value formatted as 12 gives
            // East 12.
            text.append( text.length() > 0 ? " " : "" ).append( plot.getLabelFormat().format( value ) );
        }
        if( text.length() == 0 ) {
            // Returning here leaves the font and paint of the Graphics2D untouched.
            return;
        }
        Graphics2D g2 = canvas.getGraphics();
        g2.setFont( plot.getLabelFont() );
        g2.setPaint( plot.getLabelPaint() );
        FontMetrics metrics = g2.getFontMetrics();
        Point2D p = canvas.project( cube.getCenter() );
        // A text 40 pixels wide at x = 100 starts at 80, and its baseline is raised by the descent
        // so the lowest pixels end at the center point.
        g2.drawString( text.toString(), (float)(p.getX() - metrics.stringWidth( text.toString() ) / 2.0), (float)(p.getY() - metrics.getDescent()) );
    }
}
