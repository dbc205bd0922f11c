/*
 * Paints form-field appearances into a content stream. Callers give positions in twips, measured
 * downward from the field's top left corner. The canvas and its Painter divide by 20 to get points
 * and flip y against the field height, since the PDF y axis points up. drawText looks up a font
 * through the document's object factory and writes a positioned text object, while the Painter
 * fills and strokes rectangles and bevelled borders.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.ReportException2;
import com.inet.report.font.FontKey;
import com.inet.report.font.TextChunk;
import com.inet.report.graphics.Adornment;
import com.inet.report.pdf.objects.ContentStream;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;
import com.inet.report.pdf.objects.PdfPage;

import java.awt.Color;

/**
 * Paints the appearance of a form field into its content stream. Coordinates are in twips with the origin at the top
 * left corner of the field.
 */
public class RenderCanvas {

    private final PdfDocumentContext context;

    private final PdfPage page;

    /**
     * Holds the content stream and the field height; drawText also writes through its stream.
     */
    private final Painter painter;

    /**
     * Creates a canvas.
     *
     * @param context the document
     * @param page the object whose resources hold the fonts, for example the appearance
     * @param content the content stream to paint into
     * @param height the height of the field in twips
     */
    public RenderCanvas( PdfDocumentContext context, PdfPage page, ContentStream content, int height ) {
        this.context = context;
        this.page = page;
        this.painter = new Painter( content, height );
    }

    /**
     * @return the painter of the shapes
     */
    public Painter getPainter() {
        return painter;
    }

    /**
     * Draws a text.
     *
     * @param text the text and its font
     * @param x the left edge
     * @param y the base line
     * @param rotation the rotation in degrees, counter clockwise
     * @throws ReportException2 if no font can be found for the text
     */
    public void drawText( TextChunk text, int x, int y, int rotation ) throws ReportException2 {
        FontKey key = text.getFontKey();
        int size = key.getFont().getSize();
        // The font is looked up by name, style and size, with the text and the resource owner
        // passed along; a failed lookup surfaces as the declared ReportException2.
        PdfFont font = context.getObjectFactory().getFont( key.getFont().getName(), key.getFont().getStyle(), size, text.getText(), page );
        ContentStream cs = painter.content;
        double angle = Math.toRadians( rotation );
        double cos = Math.cos( angle ), sin = Math.sin( angle );
        cs.beginText();
        // The size is given in twips and set in whole points, with a minimum of 1: 230 twips give
        // 11 points, and 10 twips give 1.
        cs.setFont( font.getKey(), Math.max( 1, size / 20 ) );
        // Rotates the text around its start point and places that start in points with y flipped.
        // Rotation 90 gives the matrix (0, 1, -1, 0), so the text runs upward; with field height
        // 400, x 40 and y 300, the start is (2, 5).
        cs.setTextMatrix( cos, sin, -sin, cos, x / 20.0, (painter.height - y) / 20.0 );
        cs.showText( text.getText(), font );
        cs.endText();
    }

    /**
     * Paints the shapes. The sizes are in twips.
     */
    public static class Painter {

        private final ContentStream content;

        /**
         * The field height in twips, which toPdf uses to flip y; the height parameters of the
         * methods below shadow it.
         */
        private final int height;

        Painter( ContentStream content, int height ) {
            this.content = content;
            this.height = height;
        }

        /**
         * @return the content stream
         */
        public ContentStream getContentStream() {
            return content;
        }

        /**
         * Fills the background of the field.
         *
         * @param x left
         * @param y top
         * @param width width
         * @param height height
         * @param color the RGB color
         */
        public void fillBackground( int x, int y, int width, int height, int color ) {
            fillRect( x, y, width, height, color );
        }

        /**
         * Fills a rectangle.
         *
         * @param x left
         * @param y top
         * @param width width
         * @param height height
         * @param color the RGB color
         */
        public void fillRect( int x, int y, int width, int height, int color ) {
            content.setFillColor( color );
            // A line width of 0 appends the rectangle without an inset, so it covers the full
            // area.
            rect( x, y, width, height, 0 );
            content.fill( false );
        }

        /**
         * Draws the outline of a rectangle.
         *
         * @param x left
         * @param y top
         * @param width width
         * @param height height
         * @param color the RGB color
         * @param lineWidth the line width in points
         */
        public void drawRect( int x, int y, int width, int height, int color, int lineWidth ) {
            content.setStrokeColor( color );
            content.setLineWidth( lineWidth );
            // The line width is in points and the inset in twips, hence the factor 20: a width of
            // 2 points insets each edge by 20 twips, which is 1 point.
            rect( x, y, width, height, lineWidth * 20 );
            content.stroke();
        }

        /**
         * Draws the border of a field: the outline in the color and width of the adornment, within a beveled or inset
         * field also the light upper left and the dark lower right inner edges.
         *
         * @param x left
         * @param y top
         * @param width width
         * @param height height
         * @param adornment the line width and color
         * @param light the color of the upper left inner edge, or null
         * @param shadow the color of the lower right inner edge, or null
         * @param pressed true to swap the colors of the inner edges
         */
        public void drawBorder( int x, int y, int width, int height, Adornment adornment, Color light, Color shadow, boolean pressed ) {
            // A border is at least 20 twips (one point) wide, even if the adornment gives less or
            // none.
            int lineWidth = Math.max( adornment.getLineWidth(), 20 );
            int color = adornment.getResolvedBorderColor();
            // Without a resolved colour, the outline is black.
            content.setStrokeColor( color == Adornment.NO_COLOR ? 0 : color );
            content.setLineWidth( lineWidth / 20.0 );
            rect( x, y, width, height, lineWidth );
            content.stroke();
            if( light != null && shadow != null ) {
                Color upper = pressed ? shadow : light;
                Color lower = pressed ? light : shadow;
                // The inner edges lie one and a half line widths inside the outline: with 20 twips
                // that is 30 twips, or 1.5 points, from each edge.
                int in = lineWidth * 3 / 2;
                // The mask drops the alpha byte and keeps the RGB value that the stream takes.
                content.setStrokeColor( upper.getRGB() & 0xffffff );
                // The upper edge runs from the lower left up to the upper left and on to the upper
                // right, in the line width set for the outline.
                content.moveTo( (x + in) / 20.0, toPdf( y + height - in ) );
                content.lineTo( (x + in) / 20.0, toPdf( y + in ) );
                content.lineTo( (x + width - in) / 20.0, toPdf( y + in ) );
                content.stroke();
                content.setStrokeColor( lower.getRGB() & 0xffffff );
                // The lower edge runs from the upper right down to the lower right and back to the
                // lower left, meeting the upper edge at both ends.
                content.moveTo( (x + width - in) / 20.0, toPdf( y + in ) );
                content.lineTo( (x + width - in) / 20.0, toPdf( y + height - in ) );
                content.lineTo( (x + in) / 20.0, toPdf( y + height - in ) );
                content.stroke();
            }
        }

        /**
         * Appends a rectangle, inset by half the line width so that the stroke stays inside.
         */
        private void rect( int x, int y, int width, int height, int lineWidth ) {
            // appendRect takes the lower left corner, so y comes from the bottom edge. For x 0, y
            // 0, 200 by 100 twips, a line width of 20 and a field height of 100, it appends (0.5,
            // 0.5) with a size of 9 by 4 points.
            double half = lineWidth / 2.0;
            content.appendRect( (x + half) / 20.0, toPdf( y + height - half ), (width - lineWidth) / 20.0, (height - lineWidth) / 20.0 );
        }

        private double toPdf( double y ) {
            // Uses the painter's field height, not a height passed to the calling method.
            return (height - y) / 20.0;
        }
    }
}
