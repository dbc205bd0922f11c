/*
 * Draws one surface cell in the paint of its item, with the plot style choosing a plain fill, a
 * solid cell with sides, or a wire frame.
 */
package com.inet.chart3d.render;

import com.inet.chart3d.ChartStyle;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.CubeGeometry;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;

/**
 * Draws a surface cell by cell: filled, filled with sides down to the floor (solid) or as a wire frame (honeycomb).
 */
public class SurfaceRenderer implements SeriesRenderer {

    /**
     * Draws a cell.
     * @param cube the cell
     * @param canvas the canvas
     * @param context the drawing
     */
    public void drawCube( CubeGeometry cube, Graphics3D canvas, PlotContext context ) {
        Plot3D plot = context.getPlot();
        Polygon3D top = new Polygon3D( cube.getTop() );
        boolean wire = plot.getStyle().equals( ChartStyle.SURFACE_HONEYCOMB );
        if( plot.getStyle().equals( ChartStyle.SURFACE_SOLID ) ) {
            Point3D[] t = cube.getTop();
            canvas.setPaint( plot.getSeriesPaint( cube.getRow(), cube.getColumn() ) );
            // Solid cells first hang a side from each top edge down to height 0, the modulo
            // joining the last corner to the first; the top is filled afterwards and covers them.
            for( int i = 0; i < t.length; i++ ) {
                Point3D a = t[i], b = t[(i + 1) % t.length];
                canvas.fillPolygon( new Polygon3D( new Point3D[] { a, b, new Point3D( b.getX(), 0, b.getZ() ), new Point3D( a.getX(), 0, a.getZ() ) } ) );
            }
        }
        canvas.setPaint( plot.getSeriesPaint( cube.getRow(), cube.getColumn() ) );
        // The honeycomb style only outlines the top in the item paint and fills nothing.
        if( wire ) {
            canvas.drawPolygon( top );
            return;
        }
        canvas.fillPolygon( top );
        // Plain SURFACE always gets outlines in the outline paint, other filled styles only when
        // the plot shows edges.
        if( plot.isShowEdges() || plot.getStyle().equals( ChartStyle.SURFACE ) ) {
            canvas.setPaint( plot.getOutlinePaint() );
            canvas.drawPolygon( top );
        }
    }
}
