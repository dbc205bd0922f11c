/*
 * Base of an axis of a 3D plot: it holds the title, fonts, paints and visibility, and places text
 * around projected points of the box. draw checks visibility and the dataset and then calls the
 * subclass, which draws ticks and title through drawTickLabel and drawTitle; both share one
 * placement routine that differs only in font, paint and extra distance.
 */
package com.inet.chart3d.series;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;

/**
 * An axis of a 3D plot with its title and tick labels; the plot keeps one for each index.
 */
public abstract class ChartItem {

    /** the index of the axis of the categories, along the front edge of the floor */
    public static final int CATEGORY = 0;

    /** the index of the axis of the series, along the right edge of the floor */
    public static final int SERIES = 1;

    /** the index of the value axis at the front left corner */
    public static final int VALUE = 2;

    /** the index of the value axis at the back right corner */
    public static final int VALUE_SECONDARY = 3;

    /** the default font of the labels */
    public static final Font DEFAULT_FONT = new Font( "SansSerif", Font.PLAIN, 10 );

    private final String title;

    private final int seriesIndex;

    /**
     * Set through setPlot; draw reads the plot from the context instead.
     */
    private Plot3D plot;

    private Font labelFont = DEFAULT_FONT;

    private Paint labelPaint = Color.BLACK;

    private Font tickLabelFont = DEFAULT_FONT;

    private Paint tickLabelPaint = Color.BLACK;

    private boolean visible = true;

    /**
     * Creates an axis.
     * @param title the title, may be null
     * @param seriesIndex the index, such as {@link #CATEGORY}
     */
    protected ChartItem( String title, int seriesIndex ) {
        this.title = title;
        this.seriesIndex = seriesIndex;
    }

    /**
     * @return the index of this axis
     */
    public int getSeriesIndex() {
        return seriesIndex;
    }

    /**
     * @param plot the plot of this axis
     */
    public void setPlot( Plot3D plot ) {
        this.plot = plot;
    }

    /**
     * @return the plot of this axis
     */
    public Plot3D getPlot() {
        return plot;
    }

    /**
     * @param font the font of the title
     */
    public void setLabelFont( Font font ) {
        this.labelFont = font;
    }

    /**
     * @param paint the paint of the title
     */
    public void setLabelPaint( Paint paint ) {
        this.labelPaint = paint;
    }

    /**
     * @param font the font of the tick labels
     */
    public void setTickLabelFont( Font font ) {
        this.tickLabelFont = font;
    }

    /**
     * @param paint the paint of the tick labels
     */
    public void setTickLabelPaint( Paint paint ) {
        this.tickLabelPaint = paint;
    }

    /**
     * @param visible whether the axis is drawn
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    /**
     * Draws the axis if it is visible.
     * @param canvas the canvas
     * @param context the drawing
     */
    public void draw( Graphics3D canvas, PlotContext context ) {
        // Nothing is drawn while the plot has no dataset, even when the axis is visible.
        if( visible && context.getPlot().getDataset() != null ) {
            drawAxis( canvas, context );
        }
    }

    /**
     * Draws the tick labels and the title.
     * @param canvas the canvas
     * @param context the drawing
     */
    protected abstract void drawAxis( Graphics3D canvas, PlotContext context );

    /**
     * Draws a tick label.
     * @param canvas the canvas
     * @param text the text
     * @param anchor the point of the label
     * @param align -1 to draw it left of the point, 0 below it, 1 right of it
     */
    protected void drawTickLabel( Graphics3D canvas, String text, Point3D anchor, int align ) {
        // Tick labels get no extra distance, only the base gap of 4 pixels.
        drawText( canvas, text, anchor, align, tickLabelFont, tickLabelPaint, 0 );
    }

    /**
     * Draws the title, one tick label line beyond the tick labels.
     * @param canvas the canvas
     * @param anchor the point of the axis next to which the title stands
     * @param align -1 left of the point, 0 below it, 1 right of it
     */
    protected void drawTitle( Graphics3D canvas, Point3D anchor, int align ) {
        // A null or empty title draws nothing; the extra distance is 1.5 tick font sizes, so a 10
        // point tick font puts the title 15 pixels beyond the tick labels' gap.
        if( title != null && title.length() > 0 ) {
            drawText( canvas, title, anchor, align, labelFont, labelPaint, tickLabelFont.getSize2D() * 1.5f );
        }
    }

    private static void drawText( Graphics3D canvas, String text, Point3D anchor, int align, Font font, Paint paint, float distance ) {
        Graphics2D g2 = canvas.getGraphics();
        // Font and paint stay set on the Graphics2D after drawing.
        g2.setFont( font );
        g2.setPaint( paint );
        FontMetrics metrics = g2.getFontMetrics();
        Point2D p = canvas.project( anchor );
        double width = metrics.stringWidth( text ), gap = 4 + distance;
        // A text 30 pixels wide at x = 100 with gap 4 starts at 66 for align -1, at 104 for align
        // 1 and at 85 for align 0.
        double x = align < 0 ? p.getX() - width - gap : align > 0 ? p.getX() + gap : p.getX() - width / 2;
        // Below the point the baseline drops by the ascent plus the gap, so the text's top sits
        // about gap pixels under it; left or right of it the baseline drops by half the ascent to
        // center the text on the point.
        double y = align == 0 ? p.getY() + metrics.getAscent() + gap : p.getY() + metrics.getAscent() / 2.0;
        g2.drawString( text, (float)x, (float)y );
    }
}
