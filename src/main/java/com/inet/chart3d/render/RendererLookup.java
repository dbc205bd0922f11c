/*
 * Picks the renderer for a plot style and turns the dataset into shapes in box coordinates: cells
 * for surfaces, and faces of boxes or bands. Both lists are sorted by the current view of the
 * canvas, farthest first, so painting them in order lets nearer shapes cover farther ones; a new
 * view needs the lists built again.
 */
package com.inet.chart3d.render;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jfree.data.category.CategoryDataset;

import com.inet.chart3d.ChartStyle;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotGeometry;
import com.inet.chart3d.geom.CubeGeometry;
import com.inet.chart3d.geom.Face3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.RenderStyle;

/**
 * Chooses the renderer of a style and builds the shapes of the items of a plot, ordered from back to front.
 */
public final class RendererLookup {

    /**
     * One shared instance of each renderer; neither keeps fields, so every plot uses the same one.
     */
    private static final BarRenderer2 BARS = new BarRenderer2();

    private static final SurfaceRenderer SURFACE = new SurfaceRenderer();

    private RendererLookup() {
    }

    /**
     * @param style the style of a plot
     * @return its renderer, null for none
     */
    public static SeriesRenderer getRenderer( ChartStyle style ) {
        RenderStyle render = ChartStyle.rendererFor( style );
        // SURFACE maps to the surface renderer, NONE to null, and every other kind to the bar
        // renderer.
        return render == RenderStyle.SURFACE ? SURFACE : render == RenderStyle.NONE ? null : BARS;
    }

    /**
     * Builds the cells of the surface of a plot.
     * @param canvas the canvas that sorts them
     * @param plot the plot
     * @return the cells, farthest first
     */
    public static List getCubes( Graphics3D canvas, Plot3D plot ) {
        CategoryDataset data = plot.getDataset();
        int rows = data.getRowCount(), columns = data.getColumnCount();
        List<CubeGeometry> cubes = new ArrayList<>();
        // A grid of n rows gives n - 1 cells along the rows, so 4 rows give 3; a single row still
        // gives one cell, flat on that side because r1 clamps to 0, and 0 rows give none.
        for( int r = 0; r < Math.min( rows, Math.max( 1, rows - 1 ) ); r++ ) {
            for( int c = 0; c < Math.min( columns, Math.max( 1, columns - 1 ) ); c++ ) {
                int r1 = Math.min( r + 1, rows - 1 ), c1 = Math.min( c + 1, columns - 1 );
                cubes.add( new CubeGeometry( new Point3D[] { vertex( plot, r, c ), vertex( plot, r1, c ), vertex( plot, r1, c1 ), vertex( plot, r, c1 ) }, r, c ) );
            }
        }
        // Negating the depth puts the largest depth, the farthest cell, first.
        cubes.sort( Comparator.comparingDouble( ( CubeGeometry cube ) -> -canvas.depth( cube.getCenter() ) ) );
        return cubes;
    }

    private static Point3D vertex( Plot3D plot, int row, int column ) {
        CategoryDataset data = plot.getDataset();
        Number value = data.getValue( row, column );
        // Rows run along x and columns along z; a null value sits at the height of 0, which is 1
        // for a range of -5 to 5, not the floor.
        return new Point3D( PlotGeometry.toPosition( row, data.getRowCount() ), height( plot, value ), PlotGeometry.toPosition( column, data.getColumnCount() ) );
    }

    private static double height( Plot3D plot, Number value ) {
        return PlotGeometry.toHeight( plot, value == null ? 0 : value.doubleValue() );
    }

    /**
     * Builds the faces of the boxes or bands of a plot.
     * @param canvas the canvas that sorts them
     * @param plot the plot
     * @return the faces, farthest first
     */
    public static List getFaces( Graphics3D canvas, Plot3D plot ) {
        CategoryDataset data = plot.getDataset();
        int rows = data.getRowCount(), columns = data.getColumnCount();
        // Each row slot is 2 / rows wide and a box takes 0.7 / rows of it; with 4 rows the slot is
        // 0.5 and the box 0.175.
        double dx = 0.7 / rows, dz = 0.7 / columns;
        // The base is the height of zero, or of the lower bound when the range starts above zero:
        // a range of -5 to 5 gives base 1, a range of 2 to 10 gives 0.
        double base = PlotGeometry.toHeight( plot, Math.max( 0, plot.getRange().getLowerBound() ) );
        List<Face3D> faces = new ArrayList<>();
        RenderStyle render = ChartStyle.rendererFor( plot.getStyle() );
        for( int r = 0; r < rows; r++ ) {
            for( int c = 0; c < columns; c++ ) {
                Number value = data.getValue( r, c );
                double x = PlotGeometry.toPosition( r, rows ), z = PlotGeometry.toPosition( c, columns ), h = height( plot, value );
                Paint paint = plot.getSeriesPaint( r, c );
                // SERIES joins each row to the next with a sloping box, so the last row adds no
                // faces; a null neighbour counts as 0.
                if( render == RenderStyle.SERIES && r + 1 < rows ) {
                    addBox( faces, paint, x, PlotGeometry.toPosition( r + 1, rows ), base, h, height( plot, data.getValue( r + 1, c ) ), z - dz / 2, z + dz / 2 );
                } else if( render == RenderStyle.GROUP && c + 1 < columns ) {
                    addBand( faces, paint, z, PlotGeometry.toPosition( c + 1, columns ), base, h, height( plot, data.getValue( r, c + 1 ) ), x - dx / 2, x + dx / 2 );
                } else if( render == RenderStyle.CUBE && value != null ) {
                    // Null values get no cube. A floating cube reaches down from its top by
                    // min(dx, dz) but not below 0; other cubes span from the base to the value, so
                    // with base 1 a value at height 0.4 gives a box from 0.4 to 1.
                    double bottom = plot.getStyle().equals( ChartStyle.FLOATING_CUBES ) ? Math.max( 0, h - Math.min( dx, dz ) ) : Math.min( base, h );
                    addBox( faces, paint, x - dx / 2, x + dx / 2, bottom, Math.max( base, h ), Math.max( base, h ), z - dz / 2, z + dz / 2 );
                }
            }
        }
        faces.sort( Comparator.comparingDouble( ( Face3D face ) -> -canvas.depth( face ) ) );
        return faces;
    }

    /**
     * Adds the sides of a box along x whose top may slope from height h0 at x0 to h1 at x1.
     */
    private static void addBox( List<Face3D> faces, Paint paint, double x0, double x1, double bottom, double h0, double h1, double z0, double z1 ) {
        // The bottom corners a, b, c, d have tops ta, tb, tc, td, with ta and td at h0 and tb and
        // tc at h1; the faces are the z0 and z1 sides, the x0 and x1 sides and the top, with no
        // bottom face.
        Point3D a = new Point3D( x0, bottom, z0 ), b = new Point3D( x1, bottom, z0 ), c = new Point3D( x1, bottom, z1 ), d = new Point3D( x0, bottom, z1 );
        Point3D ta = new Point3D( x0, h0, z0 ), tb = new Point3D( x1, h1, z0 ), tc = new Point3D( x1, h1, z1 ), td = new Point3D( x0, h0, z1 );
        faces.add( new Face3D( new Point3D[] { a, b, tb, ta }, paint ) );
        faces.add( new Face3D( new Point3D[] { d, c, tc, td }, paint ) );
        faces.add( new Face3D( new Point3D[] { a, d, td, ta }, paint ) );
        faces.add( new Face3D( new Point3D[] { b, c, tc, tb }, paint ) );
        faces.add( new Face3D( new Point3D[] { ta, tb, tc, td }, paint ) );
    }

    /**
     * Adds the sides of a band along z whose top slopes from height h0 at z0 to h1 at z1.
     */
    private static void addBand( List<Face3D> faces, Paint paint, double z0, double z1, double bottom, double h0, double h1, double x0, double x1 ) {
        // Here b and c sit at z1, so the top slopes along z; the faces are the x0 and x1 sides,
        // the z0 and z1 ends and the top.
        Point3D a = new Point3D( x0, bottom, z0 ), b = new Point3D( x0, bottom, z1 ), c = new Point3D( x1, bottom, z1 ), d = new Point3D( x1, bottom, z0 );
        Point3D ta = new Point3D( x0, h0, z0 ), tb = new Point3D( x0, h1, z1 ), tc = new Point3D( x1, h1, z1 ), td = new Point3D( x1, h0, z0 );
        faces.add( new Face3D( new Point3D[] { a, b, tb, ta }, paint ) );
        faces.add( new Face3D( new Point3D[] { d, c, tc, td }, paint ) );
        faces.add( new Face3D( new Point3D[] { a, d, td, ta }, paint ) );
        faces.add( new Face3D( new Point3D[] { b, c, tc, tb }, paint ) );
        faces.add( new Face3D( new Point3D[] { ta, tb, tc, td }, paint ) );
    }
}
