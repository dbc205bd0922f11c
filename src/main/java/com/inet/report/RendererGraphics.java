/*
 * Sends what is drawn on a report page into the record stream of the renderer's footerElements
 * buffer. Every method that writes a record first calls flush. flush paints the drawing that
 * BufferedGraphics2D has kept in its provider list onto a page-sized ARGB image at 15 twips per
 * pixel, writes that image as a PNG record and empties the list. As a result, records and recorded
 * drawing land in the order they were drawn. dispose must be called at the end so that the last
 * recorded drawing is written.
 */
package com.inet.report;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The graphics of the page format of the Java viewer: rectangles, arcs, images and paints are written as records into
 * the page output of the renderer; what else is drawn on it is recorded and written as an image of the page before the
 * next record. Positions are in twips of the page.
 */
final class RendererGraphics extends BufferedGraphics2D
{
    /**
     * Record of an image: position, size, scale and the PNG or original bytes.
     */
    private static final int RECORD_IMAGE = 47;

    /**
     * The count of straight parts an arc is drawn with.
     */
    private static final int ARC_STEPS = 16;

    /**
     * Its footerElements buffer receives every record, and its data context supplies the page size
     * for flush.
     */
    private final ReportRendererJava2 renderer;

    /**
     * Kept here because fillRect and drawArc need the color as a packed int, while super.setColor
     * serves the recorded drawing.
     */
    private Color color = Color.BLACK;

    /**
     * Creates the drawing of a renderer.
     * @param renderer the renderer whose page output receives the records
     */
    RendererGraphics( ReportRendererJava2 renderer )
    {
        this.renderer = renderer;
    }

    /**
     * Sets the color of the following shapes.
     * @param color the color
     */
    @Override
    public void setColor( Color color )
    {
        this.color = color;
        super.setColor( color );
    }

    /**
     * Fills a rectangle with the current color.
     * @param x the left side
     * @param y the top side
     * @param width the width
     * @param height the height
     */
    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        // Flushing first puts earlier recorded drawing beneath this rectangle in the output.
        flush();
        OutputBuffer out = renderer.footerElements;
        renderer.setStrokeGradient( ColorUtils.toPackedColor( color ), null, out );
        // The record number comes first; the rectangle fields written by writeRectFields follow
        // it.
        out.writeNumber( 35 );
        renderer.writeRectFields( out, x, y, width, height );
    }

    /**
     * Draws the outline of an arc with the current color, as straight lines.
     * @param x the left side of the bounds
     * @param y the top side of the bounds
     * @param width the width of the bounds
     * @param height the height of the bounds
     * @param start the start angle in degrees
     * @param arc the angle of the arc in degrees
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int start, int arc )
    {
        flush();
        OutputBuffer out = renderer.footerElements;
        renderer.setFillGradient( ColorUtils.toPackedColor( color ), null, out );
        // The start point is computed once, and each step's end becomes the next step's start, so
        // the 16 segments join.
        Point2D last = arcPoint( x, y, width, height, start );
        for( int i = 1; i <= ARC_STEPS; i++ )
        {
            // Dividing by a double keeps fractional steps: start 0 and arc 90 give end angles
            // 5.625, 11.25, up to 90.
            Point2D next = arcPoint( x, y, width, height, start + arc * i / (double)ARC_STEPS );
            out.writeNumber( 45 );
            // pos marks where the fields begin, so insertLength can place the byte count of
            // exactly these fields before them.
            int pos = out.size();
            // The casts truncate toward zero, so ends of neighbouring segments can differ from the
            // exact curve by under one twip.
            out.writeNumber( (int)last.getX() );
            out.writeNumber( (int)last.getY() );
            out.writeNumber( (int)next.getX() );
            out.writeNumber( (int)next.getY() );
            out.writeNumber( 1 );
            out.writeNumber( 15 );
            out.insertLength( pos, out.size() - pos );
            last = next;
        }
    }

    /**
     * Fills an ellipse with the current color, as horizontal bands.
     * @param x the left side of the bounds
     * @param y the top side of the bounds
     * @param width the width of the bounds
     * @param height the height of the bounds
     * @param start the start angle in degrees, ignored: the whole ellipse is filled
     * @param arc the angle of the arc in degrees, ignored
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int start, int arc )
    {
        // Each band is about 15 twips, one image pixel, high; a height of 150 gives 10 bands, and
        // a height under 30 still gives 1.
        int bands = Math.max( 1, height / 15 );
        for( int i = 0; i < bands; i++ )
        {
            // middle maps the band centre onto -1..1: with 10 bands, band 0 gives -0.9 and half is
            // sqrt(0.19) times width/2, about 0.44 of it.
            double middle = ( i + 0.5 ) / bands * 2 - 1;
            int half = (int)( Math.sqrt( 1 - middle * middle ) * width / 2 );
            // Each band's height is the difference of two rounded positions, so bands touch
            // without gaps even when height does not divide evenly; 100 in 6 bands gives 16 and 17
            // alternately.
            fillRect( x + width / 2 - half, y + i * height / bands, 2 * half, ( i + 1 ) * height / bands - i * height / bands );
        }
    }

    /**
     * Returns the graphics to draw charts and beans on.
     * @return this graphics
     */
    Graphics2D getGraphics2D()
    {
        // Drawing recorded before this call is written out first, so what the caller draws next
        // starts a fresh image layered after earlier records.
        flush();
        return this;
    }

    /**
     * Writes what was drawn so far as an image of the page.
     */
    @Override
    public void dispose()
    {
        flush();
    }

    /**
     * Writes an image record.
     * @param data the bytes of the image
     * @param x the left side
     * @param y the top side
     * @param width the width
     * @param height the height
     * @param scale the scale of the image
     */
    void writeImage( byte[] data, int x, int y, int width, int height, int scale )
    {
        flush();
        // flush still runs for null data, so recorded drawing is written even when no image
        // follows.
        if( data == null )
        {
            return;
        }
        OutputBuffer out = renderer.footerElements;
        out.writeNumber( RECORD_IMAGE );
        int pos = out.size();
        out.writeNumber( x );
        out.writeNumber( y );
        out.writeNumber( width );
        out.writeNumber( height );
        out.writeNumber( scale );
        // The byte count precedes the bytes so that a reader knows where the image data ends
        // inside the record.
        out.writeNumber( data.length );
        out.write( data );
        out.insertLength( pos, out.size() - pos );
    }

    /**
     * Writes a gradient paint record.
     * @param record the record: 20 for the fill, 21 for the stroke
     * @param paint the paint
     */
    void writePaint( int record, GradientPaint paint )
    {
        flush();
        OutputBuffer out = renderer.footerElements;
        out.writeNumber( record );
        int pos = out.size();
        out.writeNumber( (int)paint.getPoint1().getX() );
        out.writeNumber( (int)paint.getPoint1().getY() );
        out.writeNumber( (int)paint.getPoint2().getX() );
        out.writeNumber( (int)paint.getPoint2().getY() );
        out.writeNumber( ColorUtils.toPackedColor( paint.getColor1() ) );
        out.writeNumber( ColorUtils.toPackedColor( paint.getColor2() ) );
        // The cyclic flag is written as 1 or 0 after the two packed colors.
        out.writeNumber( paint.isCyclic() ? 1 : 0 );
        out.insertLength( pos, out.size() - pos );
    }

    /**
     * Writes what was drawn on the graphics of {@link #getGraphics2D()} as an image of the page.
     */
    private void flush()
    {
        // Nothing was drawn since the last flush, so no empty page image is written.
        if( getGraphicsProvider().getList().isEmpty() )
        {
            return;
        }
        int width = renderer.getDataContext().getPageWidth();
        int height = renderer.getDataContext().getPageHeight();
        // Page twips divided by 15 give pixels, for example a page 12240 twips wide gives 816
        // pixels; the minimum of 1 keeps BufferedImage from throwing on a zero size.
        BufferedImage image = new BufferedImage( Math.max( 1, width / 15 ), Math.max( 1, height / 15 ), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        // The scale lets the recorded drawing, which is in twips, land on pixels.
        g.scale( 1 / 15.0, 1 / 15.0 );
        drawTo( g );
        g.dispose();
        // The list is emptied before writeImage, whose own call to flush then returns at once
        // instead of recursing.
        getGraphicsProvider().getList().clear();
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write( image, "png", bytes );
            // The image spans the whole page from 0,0 in twips, with scale 1.
            writeImage( bytes.toByteArray(), 0, 0, width, height, 1 );
        }
        catch( IOException e )
        {
            // On a failure the recorded drawing is already cleared, so it is not written at all.
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Returns a point of an ellipse at an angle.
     */
    private static Point2D arcPoint( int x, int y, int width, int height, double degrees )
    {
        double angle = Math.toRadians( degrees );
        // y subtracts the sine because page y grows downward, so 90 degrees gives the top centre
        // and angles turn counterclockwise.
        return new Point2D.Double( x + width / 2.0 + Math.cos( angle ) * width / 2.0, y + height / 2.0 - Math.sin( angle ) * height / 2.0 );
    }
}
