/*
 * Builds a type 1 tiling pattern whose single cell is an image XObject stretched to the cell size.
 * The constructor records the cell's drawing commands in the inherited content stream.
 * writeHeaderEntries then adds the pattern dictionary entries: bounding box, step sizes, an
 * optional matrix and a Resources dictionary naming the XObject under its key. The object is
 * registered as indirect at construction.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

import java.awt.geom.AffineTransform;

/**
 * A tiling pattern object.
 *
 */
public class TilingPattern extends ContentStream {

    private static final int PRECISION = 6;

    private PdfImage xObject;

    private AffineTransform transform;

    private double stepX;

    private double stepY;

    private double width;

    private double height;

    /**
     * Creates pattern
     *
     * @param context the context
     */
    public TilingPattern( PdfDocumentContext context, PdfImage xObject, double dWidth, double dHeight, AffineTransform atTransform ) {
        super( context, PdfObject.WriteMode.INDIRECT );
        this.xObject = xObject;
        // The steps equal the cell size, so tiles abut with no gap or overlap; for example, a 20
        // by 10 cell repeats every 20 units across and every 10 units up.
        this.stepX = dWidth;
        this.stepY = dHeight;
        this.width = dWidth;
        this.height = dHeight;
        this.transform = atTransform;
        // draw the XObject scaled to the size of the pattern cell
        saveState();
        // An image XObject is painted into the unit square, so scaling by width and height fills
        // the cell. Saving and restoring the state keeps this scaling out of later content in the
        // stream.
        concatMatrix( width, 0, 0, height, 0, 0 );
        drawXObject( xObject.getKey() );
        restoreState();
    }

    @Override
    protected void writeHeaderEntries( OutputBuffer buf ) {
        buf.writeString( "/Type /Pattern\n" );
        buf.writeString( "/PatternType 1\n" );
        buf.writeString( "/PaintType 1\n" );
        buf.writeString( "/TilingType 1\n" );
        buf.write( '\n' );
        buf.writeString( "/BBox [" );
        buf.writeDouble( 0.0, PRECISION );
        buf.write( ' ' );
        buf.writeDouble( 0.0, PRECISION );
        buf.write( ' ' );
        buf.writeDouble( width, PRECISION );
        buf.write( ' ' );
        buf.writeDouble( height, PRECISION );
        buf.writeString( "]\n" );
        buf.writeString( "/XStep " );
        buf.writeDouble( stepX, PRECISION );
        buf.write( '\n' );
        buf.writeString( "/YStep " );
        buf.writeDouble( stepY, PRECISION );
        buf.write( '\n' );
        // The Matrix entry is written only when a transform was given, and at 8 decimals rather
        // than the 6 used elsewhere here; without it the pattern uses the default pattern space.
        if( transform != null ) {
            buf.writeString( "/Matrix [" );
            buf.writeDecimal( transform.getScaleX(), 8, false );
            buf.write( ' ' );
            buf.writeDecimal( transform.getShearY(), 8, false );
            buf.write( ' ' );
            buf.writeDecimal( transform.getShearX(), 8, false );
            buf.write( ' ' );
            buf.writeDecimal( transform.getScaleY(), 8, false );
            buf.write( ' ' );
            buf.writeDecimal( transform.getTranslateX(), 8, false );
            buf.write( ' ' );
            buf.writeDecimal( transform.getTranslateY(), 8, false );
            buf.writeString( "]\n" );
        }
        // The key written here must match the name drawn in the constructor, and both come from
        // getKey. writeTo then writes the image inline or as a reference, depending on whether it
        // is numbered.
        buf.writeString( "/Resources << /XObject << /" + xObject.getKey() + " " );
        xObject.writeTo( buf );
        buf.writeString( "  >> >>\n" );
    }
}
