/*
 * Emits the entries of a PDF type 2 (axial) shading in DeviceRGB: the start and end points of the
 * axis, a parametric domain, extension past both ends, and a colour function written through its
 * own writeTo. It is constructed as a direct object, so it is not registered with the resource
 * pool and is written inline wherever its owner writes it.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * Writes out a Function-Based Type-2 Axial Shading object.
 *
 *
 */
public class AxialShading extends PdfBlockObject {

    private double x0;

    private double y0;

    private double x1;

    private double y1;

    /**
     * The domain defaults to 0 to 1. setDomain replaces both ends, and the values go unchecked
     * into /Domain.
     */
    private double domainStart = 0.0;

    private double domainEnd = 1.0;

    private FunctionBase function;

    /**
     * Creates a Axial shading
     *
     * @param context the context
     */
    public AxialShading( PdfDocumentContext context, double x0, double y0, double x1, double y1, FunctionBase fnct ) {
        super( context, WriteMode.DIRECT );
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.function = fnct;
    }

    public void setDomain( double domainStart, double domainEnd ) {
        this.domainStart = domainStart;
        this.domainEnd = domainEnd;
    }

    @Override
    protected void writeEntries( OutputBuffer buf ) {

        buf.writeString( "  /ShadingType 2\n  /ColorSpace /DeviceRGB\n  /Coords [ " );
        buf.writeDouble( x0, 6 );
        buf.write( ' ' );
        buf.writeDouble( y0, 6 );
        buf.write( ' ' );
        buf.writeDouble( x1, 6 );
        buf.write( ' ' );
        buf.writeDouble( y1, 6 );
        buf.write( ' ' );
        buf.writeString( " ]\n  /Domain [" );
        buf.writeDouble( domainStart, 6 );
        buf.write( ' ' );
        buf.writeDouble( domainEnd, 6 );
        buf.write( ' ' );
        buf.writeString( "] \n" );
        // Extend true true keeps painting the end colours beyond both ends of the axis.
        buf.writeString( "  /Extend [ true true ]\n" );
        buf.writeString( "  /Function " );
        function.writeTo( buf );
    }
}
