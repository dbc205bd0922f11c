package com.inet.chart3d;

import com.inet.chart3d.geom.CubeGeometry;
import com.inet.chart3d.geom.Face3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Model3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.render.BarRenderer2;
import com.inet.chart3d.render.LabelPainter;
import com.inet.chart3d.render.RendererLookup;
import com.inet.chart3d.render.SeriesRenderer;
import com.inet.chart3d.render.SurfaceRenderer;
import com.inet.chart3d.series.ChartItem;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.supplier.PaintDrawingSupplier;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>Plot3D</code> class is designed to render {@link CategoryDataset} data on a 3D surface.
 */
public class Plot3D extends Plot {

    /**
     * Series are keyed by their series index. Paints are keyed by the index as a string, with "-1"
     * holding the fallback paint.
     */
    private Graphics3D canvas;
    private Hashtable<Integer, ChartItem> seriesItems;
    private Hashtable<String, Paint> paintCache;

    private boolean showGridLines;
    private Paint gridPaint;
    private Paint wallPaint;
    private Paint frontWallPaint;
    private Paint topPaint;
    private Paint bottomPaint;
    private Paint edgePaint;
    private boolean showEdges;

    private boolean useRowIndex;

    private CategoryDataset dataset;
    private boolean showValues;
    private boolean showLabels;
    private Font labelFont;
    private Paint labelPaint;
    private NumberFormat labelFormat;

    private ChartStyle style;

    private Range range;
    private boolean showAxes;

    /**
     * At most one of these is non-null. A positive stepSize gives fixed grid spacing; otherwise
     * the grid line count comes from PlotGeometry.
     */
    private Integer stepCount;
    private Double stepSize;

    private boolean inverted;


    /**
     * Creates a new plot with no dataset.
     */
    public Plot3D() {
        this( null );
    }


    /**
     * Creates a new {@link Plot3D} plot.
     *
     * @param dataset
     *            the dataset (<code>null</code> permitted).
     */
    public Plot3D( CategoryDataset dataset ) {
        super();

        setDataset( dataset );

        this.canvas = new Graphics3D();
        this.seriesItems = new Hashtable<>();
        this.paintCache = new Hashtable<>();

        this.showGridLines = true;
        this.gridPaint = Color.LIGHT_GRAY;
        this.frontWallPaint = new Color( 180, 180, 180 );
        this.wallPaint = new Color( 230, 230, 230 );
        this.topPaint = new Color( 221, 221, 221 );
        this.bottomPaint = new Color( 221, 221, 221 );
        this.edgePaint = new Color( 221, 221, 221 );
        this.showEdges = false;

        this.useRowIndex = true;

        this.showValues = false;
        this.showLabels = false;
        this.labelFont = ChartItem.DEFAULT_FONT;
        this.labelPaint = Color.BLACK;
        this.labelFormat = new DecimalFormat( "#" );

        this.style = ChartStyle.DEFAULT;
        this.showAxes = true;

        this.inverted = false;

        // Must come after paintCache is created, because the override clears that cache.
        setDrawingSupplier( new PaintDrawingSupplier() );
    }


    /**
     * Sets the 3D model.
     * 
     * @param model the model
     */
    public void setModel( Model3D model ) {
        canvas.setModel( model );
    }


    /**
     * Returns the 3D model.
     * 
     * @return The 3D model.
     */
    public Model3D getModel() {
        return canvas.getModel();
    }


    /**
     * @see Plot#draw( Graphics2D , Rectangle2D , Point2D , PlotState , PlotRenderingInfo )
     */
    @Override
    public void draw( Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState state, PlotRenderingInfo info ) {

        // Areas of 100 pixels or less in either direction are skipped silently. The no-data
        // message is shown only when data are missing.
        boolean insufficientSpace = area.getWidth() <= 100.0 || area.getHeight() <= 100.0;
        boolean noData = DatasetUtilities.isEmptyOrNull( getDataset() );

        if( insufficientSpace || noData ) {
            if (noData)
                drawNoDataMessage( g2, area );
            return;
        }

        // set stroke
        g2.setStroke( new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND ) );
        // Trim the plot area to provide space for insets
        getInsets().trim( area );
        // draw the plot background
        drawBackground( g2, area );

        // Saved before clipping and restored after drawPlot, since drawing changes the clip,
        // composite and transform.
        Shape savedClip = g2.getClip();
        Composite originalComposite = g2.getComposite();
        AffineTransform savedTransform = g2.getTransform();

        // draw the plot contents
        g2.clip( area );

        drawPlot( g2, area );

        // restore clip, composite and transform
        g2.setClip( savedClip );
        g2.setComposite( originalComposite );
        g2.setTransform( savedTransform );
    }


    /**
     * Draws the 3D plot.
     * 
     * @param g2 g2
     * @param area area
     */
    protected void drawPlot( Graphics2D g2, Rectangle2D area ) {

        canvas.setGraphics( g2 );
        canvas.setPaint( Color.BLACK );

        PlotContext plotContext = new PlotContext( this, area );

        // A copy, so the area passed to draw keeps its bounds while the inner plot area shrinks by
        // the 3D insets.
        Rectangle2D cropArea = (Rectangle2D)area.clone();
        PlotGeometry.computeInsets( canvas, plotContext ).trim( cropArea );
        plotContext.setPlotArea( cropArea );
        
        Point2D translation = PlotGeometry.computeTranslation( canvas, plotContext );

        drawWalls( plotContext );
        drawSeries( plotContext );

        // Walls and series are already drawn, so the foreground alpha affects only what drawLabels
        // paints.
        canvas.getGraphics().setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, getForegroundAlpha() ) );

        drawLabels( plotContext );

        // Shifts back by the translation computed above; draw also restores the saved transform
        // afterwards.
        canvas.getGraphics().translate( -translation.getX(), -translation.getY() );
    }


    /**
     * Draws the walls, edges and grid lines for the 3D plot.
     * 
     * @param plotContext
     *            the plotting context.
     */
    protected void drawWalls( PlotContext plotContext ) {

        Point3D[] points = PlotGeometry.CORNERS;

        // define polygons for front, left and right walls
        Polygon3D f0 = new Polygon3D( new Point3D[]{ points[0], points[1], points[2], points[3] } );
        // Corners 0 to 3 outline the front wall; corners 4, 5 and 6 join them to close the left
        // and right walls.
        Polygon3D f1 = new Polygon3D( new Point3D[]{ points[0], points[4], points[5], points[1] } );
        Polygon3D f2 = new Polygon3D( new Point3D[]{ points[1], points[5], points[6], points[2] } );

        Paint origPaint = canvas.getPaint();

        // draw side walls (left, right)
        if( getWallPaint() != null ) {
            canvas.setPaint( getWallPaint() );
            canvas.fillPolygon( f1 ); // left wall
            canvas.fillPolygon( f2 ); // right wall
        }

        // draw front wall
        if( getFrontWallPaint() != null ) {
            canvas.setPaint( getFrontWallPaint() );
            canvas.fillPolygon( f0 );

            // the zero-plane may intersect the front wall
            drawZeroPlane();
        }

        if( getTopPaint() != null ) {
            canvas.setPaint( getTopPaint() );
            canvas.drawLine( points[0], points[3] ); // left
            canvas.drawLine( points[1], points[2] );
        }

        if( getBottomPaint() != null ) {
            canvas.setPaint( getBottomPaint() );
            canvas.drawLine( points[0], points[1] ); // left
            canvas.drawLine( points[3], points[2] );
        }

        if( getEdgePaint() != null ) {
            canvas.setPaint( getEdgePaint() );
            canvas.drawLine( points[0], points[4] ); // left
            canvas.drawLine( points[1], points[5] );
            canvas.drawLine( points[2], points[6] );
            canvas.drawLine( points[4], points[5] );
            canvas.drawLine( points[5], points[6] );
        }

        // draw gridlines
        if( isShowGridLines() && getGridPaint() != null ) {
            // draw horizontal grid lines on the front plane and the left plane
            if( stepSize != null && stepSize > 0 ) {
                canvas.setPaint( getGridPaint() );
                double min = range.getLowerBound();
                double max = range.getUpperBound();
                double size = stepSize;

                // Draws a line at each multiple of stepSize strictly below the upper bound, on a
                // wall 2 units high. Range 0..100 with step 25 gives a height of 0.5 and lines at
                // 0.5, 1.0 and 1.5; j = 4 reaches 100 and stops. The range field is read directly,
                // so it must be set or computed by getRange beforehand.
                for( int j = 1; true; j++ ) {
                    if( min + size * j >= max ) {
                        break;
                    }
                    double height = 2 / (max - min) * size;

                    Point3D p0 = points[0].offsetY( height * j );
                    Point3D p1 = points[1].offsetY( height * j );
                    Point3D p2 = points[2].offsetY( height * j );
                    canvas.drawLine( p0, p1 ); // left
                    canvas.drawLine( p1, p2 );
                }

                // reset
                canvas.setPaint( origPaint );
            } else {
                int lineCount = PlotGeometry.getGridLineCount( canvas, plotContext.getPlot() );
                if( lineCount > 1 ) {
                    canvas.setPaint( getGridPaint() );
                    // A lineCount of 4 gives steps of 0.5 and three lines, at 0.5, 1.0 and 1.5.
                    double heightIncrement = 2.0 / lineCount;

                    for( int j = 1; j < lineCount; j++ ) {
                        Point3D p0 = points[0].offsetY( heightIncrement * j );
                        Point3D p1 = points[1].offsetY( heightIncrement * j );
                        Point3D p2 = points[2].offsetY( heightIncrement * j );
                        canvas.drawLine( p0, p1 ); // left
                        canvas.drawLine( p1, p2 );
                    }
                }
            }
        }

        canvas.setPaint( origPaint );
    }


    // only draws the zero-plane for the surface style if it's in range
    private void drawZeroPlane() {
        // Only the surface renderer gets a zero plane.
        if( !(RendererLookup.getRenderer( getStyle() ) instanceof SurfaceRenderer) ) {
            return;
        }

        double min = range.getLowerBound();
        double max = range.getUpperBound();

        // The plane is drawn only when the range strictly spans zero.
        if( min >= 0 || max <= 0 ) {
            return;
        }

        // Min -50 and max 150 give 2 * 50 / 200 = 0.5; inverted, this becomes 1.5.
        double yo = 2 * Math.abs( min ) / (max - min); // ranges from 0 to 2 (where on the vertical scale the zero plane should be)
        yo = isInverted() ? 2 - yo : yo;

        Point3D[] p3d = PlotGeometry.CORNERS;
        Polygon3D zp = new Polygon3D( new Point3D[]{ p3d[0].offsetY( yo ), p3d[1].offsetY( yo ), p3d[2].offsetY( yo ), p3d[3].offsetY( yo ) } );

        // Gray at half opacity, so the walls behind stay visible.
        canvas.setPaint( new Color( 200, 200, 200, 128 ) );
        canvas.fillPolygon( zp );
    }


    /**
     * Renders series data.
     *
     * @param context context
     */
    protected void drawSeries( PlotContext context ) {
    	// Hashtable iteration order is unspecified, so series are not drawn in index order.
    	Iterator it = getSeriesIterator();
    	while (it.hasNext()) ((ChartItem) it.next()).draw(canvas, context);
    }


    /**
     * Renders labels for data values and/or labels.
     *
     * @param context context
     */
    protected void drawLabels( PlotContext context ) {
		Plot3D plot = context.getPlot();
		SeriesRenderer renderer = RendererLookup.getRenderer( plot.getStyle() );
		boolean drawVals = isShowValues();
		boolean drawLabels = isShowLabels();
		// In the surface style each cube is drawn and then its labels at once, so later cubes can
		// cover earlier labels. The bar style draws faces here and no labels.
		if( renderer instanceof SurfaceRenderer ) {
			List cubes = RendererLookup.getCubes( canvas, plot );
			for( int c = 0; c < cubes.size(); c++ ) {
				CubeGeometry cube = (CubeGeometry)cubes.get( c );
				((SurfaceRenderer)renderer).drawCube(cube, canvas, context );
				if( drawVals || drawLabels ) {
					LabelPainter.drawLabels( cube, canvas, context, drawVals, drawLabels );
				}
			}
		} else if( renderer instanceof BarRenderer2 ) {
			List faces = RendererLookup.getFaces( canvas, plot );
			for( int f = 0; f < faces.size(); f++ ) {
				((BarRenderer2)renderer).drawFace( (Face3D)faces.get( f ), canvas, context );
			}
		}
    }


    /**
     * Set the dataset for the plot and also instantiate a class to encapsulate an axis orientation.
     *
     * @param newDataset the new dataset
     */
    public void setDataset( CategoryDataset newDataset ) {
        // The plot stores a transposed FlippableDataset view, so getDataset returns that view, not
        // the argument, and the flip accessors rely on this cast. A null dataset stays null.
        this.dataset = newDataset == null ? null : new FlippableDataset( newDataset );
    }


    @Override
    public void setDrawingSupplier( DrawingSupplier supplier ) {
        super.setDrawingSupplier( supplier );
        // Paints are rebuilt from the new supplier on the next getSeriesPaint call.
        paintCache.clear();
    }


    /**
     * Returns the dataset.
     *
     * @return The dataset (possibly <code>null</code>).
     */
    public CategoryDataset getDataset() {
        return this.dataset;
    }


    /**
     * On the first call after a clear, caches one paint per index up to the larger of row and
     * column count. It also stores a fallback under "-1": if the supplier's sequence has no more
     * paints than that, the fallback repeats the sequence's last paint, else it is the next paint.
     * With 5 indexes and a sequence of 4, "-1" gets the paint of index 3. The supplier must be a
     * PaintDrawingSupplier.
     */
    public Paint getSeriesPaint( int row, int col ) {
        if( paintCache.isEmpty() && dataset != null ) {
            int max = Math.max( dataset.getRowCount(), dataset.getColumnCount() );
            PaintDrawingSupplier supplier = (PaintDrawingSupplier)getDrawingSupplier();
            for( int i = 0; i < max; i++ ) {
                String key = String.valueOf( i );
                Paint paint = supplier.getNextPaint();
                paintCache.put( key, paint );
            }
            String defaultKey = String.valueOf( -1 );
            int length = supplier.getSequenceLength();
            if( length <= max ) {
                paintCache.put( defaultKey, paintCache.get( String.valueOf( length - 1 ) ) );
            } else {
                paintCache.put( defaultKey, supplier.getNextPaint() );
            }
        }
        // The paint is chosen by row or by column index according to useRowIndex. An index not
        // cached yet gets the supplier's next paint and keeps it.
        String key = String.valueOf( isUseRowIndex() ? row : col );
        Paint paint = paintCache.get( key );
        if( paint == null ) {
            paint = getDrawingSupplier().getNextPaint();
            paintCache.put( key, paint );
        }
        return paint;
    }


    @Override
    public Paint getOutlinePaint() {
        // Returns the supplier's next outline paint on each call rather than a stored value.
        return getDrawingSupplier().getNextOutlinePaint();
    }


    @Override
    public Stroke getOutlineStroke() {
        return getDrawingSupplier().getNextOutlineStroke();
    }


    /**
     * Sets the chart style.
     *
     * @param style the new style
     */
    public void setStyle( ChartStyle style ) {
        this.style = style;
    }


    /**
     * Returns the chart style.
     *
     * @return The style.
     */
    public ChartStyle getStyle() {
        return this.style;
    }


    /**
     * Adds a series.
     *
     * @param item the item
     */
    public void addSeries( ChartItem item ) {
        item.setPlot( this );
        // A series with the same index replaces the earlier one.
        seriesItems.put( item.getSeriesIndex(), item );
    }


    /**
     * Returns the series for this plot with the given index.
     *
     * @param pos position
     *
     * @return The series.
     */
    public ChartItem getSeries( Integer pos ) {
        return seriesItems.get( pos );
    }


    /**
     * Removes a series for this plot.
     *
     * @param pos position
     */
    public void removeSeries( Integer pos ) {
        seriesItems.remove( pos );
    }


    public Iterator getSeriesIterator() {
        return seriesItems.values().iterator();
    }


    /**
     * Enabled/Disables the gridlines.
     *
     * @param isShown <code>true</code> if gridlines are displayed.
     */
    public void setShowGridLines( boolean isShown ) {
        this.showGridLines = isShown;
    }


    /**
     * Returns <code>true</code> if the gridlines are displayed and <code>false</code> if not.
     *
     * @return <code>boolean</code>.
     */
    public boolean isShowGridLines() {
        return this.showGridLines;
    }


    /**
     * Returns <code>true</code> if the data values should be shown on the chart and <code>false</code> if not.
     *
     * @return <code>boolean</code>.
     */
    public boolean isShowValues() {
        return this.showValues;
    }


    /**
     * Sets the flag to determine whether data values are visible on the chart.
     *
     * @param flag new flag
     */
    public void setShowValues( boolean flag ) {
        this.showValues = flag;
    }


    /**
     * Returns <code>true</code> if the data labels should be shown on the chart and <code>false</code> if not.
     *
     * @return <code>boolean</code>.
     */
    public boolean isShowLabels() {
        return this.showLabels;
    }


    /**
     * Sets the flag to determine whether data labels are visible on the chart.
     *
     * @param flag new flag
     */
    public void setShowLabels( boolean flag ) {
        this.showLabels = flag;
    }


    /**
     * Returns the value label font.
     *
     * @return The value label font (possibly <code>null</code>).
     */
    public Font getLabelFont() {
        return this.labelFont;
    }


    /**
     * Sets the value label font.
     *
     * @param font the font (<code>null</code> permitted).
     */
    public void setLabelFont( Font font ) {
        this.labelFont = font;
    }


    /**
     * Returns the value label paint.
     *
     * @return The value label paint (possibly <code>null</code>).
     */
    public Paint getLabelPaint() {
        return this.labelPaint;
    }


    /**
     * Sets the value label paint.
     *
     * @param paint the paint (<code>null</code> permitted).
     */
    public void setLabelPaint( Paint paint ) {
        this.labelPaint = paint;
    }


    /**
     * Returns the value label format.
     *
     * @return labelFormat (possibly <code>null</code>).
     */
    public NumberFormat getLabelFormat() {
        return this.labelFormat;
    }


    /**
     * Sets the value label format.
     *
     * @param labelFormat the format (<code>null</code> permitted).
     */
    public void setLabelFormat( NumberFormat labelFormat ) {
        this.labelFormat = labelFormat;
    }


    public boolean isUseRowIndex() {
        return useRowIndex;
    }


    public void setUseRowIndex( boolean useRowIndex ) {
        this.useRowIndex = useRowIndex;
    }


    /**
     * Returns the paint used for the gridlines.
     *
     * @return paint
     */
    public Paint getGridPaint() {
        return gridPaint;
    }


    /**
     * Sets the paint for the gridlines.
     *
     * @param paint paint
     */
    public void setGridPaint( Paint paint ) {
        gridPaint = paint;
    }


    /**
     * Returns the paint for the side walls.
     *
     * @return paint for the side walls
     */
    public Paint getWallPaint() {
        return wallPaint;
    }


    /**
     * Sets the paint for the side walls.
     *
     * @param paint paint for the side walls
     */
    public void setWallPaint( Paint paint ) {
        wallPaint = paint;
    }


    /**
     * Returns the paint for the front wall.
     *
     * @return paint for the front wall
     */
    public Paint getFrontWallPaint() {
        return frontWallPaint;
    }


    /**
     * Sets the paint for the front wall.
     *
     * @param paint paint for the front wall
     */
    public void setFrontWallPaint( Paint paint ) {
        frontWallPaint = paint;
    }


    /**
     * Returns the paint for the top.
     *
     * @return paint for the top
     */
    public Paint getTopPaint() {
        return topPaint;
    }


    /**
     * Sets the paint for the top.
     *
     * @param paint paint for the top
     */
    public void setTopPaint( Paint paint ) {
        topPaint = paint;
    }


    /**
     * Returns the paint for the bottom.
     *
     * @return paint for the bottom
     */
    public Paint getBottomPaint() {
        return bottomPaint;
    }


    /**
     * Sets the paint for the bottom.
     *
     * @param paint paint for the bottom
     */
    public void setBottomPaint( Paint paint ) {
        bottomPaint = paint;
    }


    /**
     * Returns the paint for the edges.
     *
     * @return paint for the edges
     */
    public Paint getEdgePaint() {
        return edgePaint;
    }
    
    /**
     * Returns whether to draw the edges of a cube geometry.
     * 
     * @return true when drawing the edges
     */
    public boolean isShowEdges() {
        return showEdges;
    }


    /**
     * Sets the paint for the edges.
     *
     * @param paint paint for the edges
     */
    public void setEdgePaint( Paint paint ) {
        edgePaint = paint;
    }
    
    /**
     * Sets whether to draw the edges of a cube geometry with the edge paint.
     * 
     * @param flag true when drawing the edges
     */
    public void setShowEdges( boolean flag ) {
        this.showEdges = flag;        
    }


    /**
     * Returns the flag to determine whether axes are visible on the chart.
     *
     * @return showAxes
     */
    public boolean isShowAxes() {
        return showAxes;
    }


    /**
     * Sets the flag to determine whether axes are visible on the chart.
     *
     * @param flag the flag
     */
    public void setShowAxes( boolean flag ) {
        this.showAxes = flag;
    }


    public void setStepCount( Integer count ) {
        stepCount = count;
        // Step count and step size exclude each other: setting one to a non-null value clears the
        // other, while setting null clears nothing.
        if( count != null ) {
            stepSize = null;
        }
    }


    public Integer getStepCount() {
        return stepCount;
    }


    /**
     * Returns the step size.
     *
     * @return step Size
     */
    public Double getStepSize() {
        return stepSize;
    }


    /**
     * Sets the step size.
     *
     * @param step the new step size
     */
    public void setStepSize( Double step ) {
        stepSize = step;
        if( step != null ) {
            stepCount = null;
        }
    }


    public Range getRange() {
        // Computed once from the dataset and cached. setDataset does not reset it, but
        // setRange(null) makes the next call recompute it.
        if( range == null && dataset != null ) {
            range = PlotGeometry.calculateRange( dataset );
        }
        return range;
    }


    /**
     * Permits overriding the automatically calculated range for this chart.
     *
     * @param range a range to use for all series and bars.
     */
    public void setRange( Range range ) {
        this.range = range;
    }


    /**
     * Needs a dataset, since the cast relies on setDataset wrapping every dataset.
     */
    public void setColumnsFlipped( boolean b ) {
        ((FlippableDataset)getDataset()).setColumnsFlipped( b );
    }


    public boolean isColumnsFlipped() {
        return ((FlippableDataset)getDataset()).isColumnsFlipped();
    }


    public void setRowsFlipped( boolean b ) {
        ((FlippableDataset)getDataset()).setRowsFlipped( b );
    }


    public boolean isRowsFlipped() {
        return ((FlippableDataset)getDataset()).isRowsFlipped();
    }


    /**
     * Returns the inverted flag of this plot.
     *
     * @return <code>boolean</code>.
     */
    public boolean isInverted() {
        return inverted;
    }


    /**
     * Sets the inverted flag of this plot.
     *
     * @param inverted the flag
     */
    public void setInverted( boolean inverted ) {
        this.inverted = inverted;
    }


    @Override
    public String getPlotType() {
        return "Plot3D";
    }

}
