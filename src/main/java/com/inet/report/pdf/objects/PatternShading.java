/*
 * Writes a type 2 (shading) pattern dictionary that places a shading object under a pattern matrix
 * taken from an AffineTransform. The constructor registers the pattern as an indirect object. The
 * shading is written through its writeTo, so it appears inline or as a reference depending on
 * whether it has an object number.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

import java.awt.geom.AffineTransform;

/**
 * A shading pattern
 *
 */
public class PatternShading extends PdfBlockObject {

    private static final int PRECISION = 6;

    private AffineTransform transform;

    private PdfObject shading;

    /**
     * Creates pattern
     *
     * @param context the context
     */
    public PatternShading( PdfDocumentContext context, AffineTransform transform, PdfObject shading ) {
        super( context, WriteMode.INDIRECT );
        this.shading = shading;
        // Copying the transform keeps later changes to the caller's instance out of the written
        // matrix.
        this.transform = new AffineTransform( transform );
    }

    @Override
    protected void writeEntries( OutputBuffer buf ) {
        buf.writeString( "/Type /Pattern\n/PatternType 2\n" );
        buf.writeString( "/Matrix [" );
        // The six values follow the PDF matrix order a b c d e f, which in AffineTransform terms
        // is scaleX, shearY, shearX, scaleY, translateX, translateY.
        buf.writeDouble( transform.getScaleX(), PRECISION );
        buf.write( ' ' );
        buf.writeDouble( transform.getShearY(), PRECISION );
        buf.write( ' ' );
        buf.writeDouble( transform.getShearX(), PRECISION );
        buf.write( ' ' );
        buf.writeDouble( transform.getScaleY(), PRECISION );
        buf.write( ' ' );
        buf.writeDouble( transform.getTranslateX(), PRECISION );
        buf.write( ' ' );
        buf.writeDouble( transform.getTranslateY(), PRECISION );
        buf.writeString( "]\n" );
        buf.writeString( "/Shading \n" );
        shading.writeTo( buf );
        buf.write( '\n' );
    }
}
