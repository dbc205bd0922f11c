/*
 * Emits the entries of a PDF type 3 (radial) shading in DeviceRGB, which blends from a start
 * circle to an end circle through a colour function over a parametric domain. It is constructed as
 * a direct object, so it is not registered with the resource pool and is written inline wherever
 * its owner calls writeTo.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * Writes out a Function-Based Type-3 Radial Shading object.
 *
 *
 */
public class RadialShading extends PdfBlockObject {

    private double x0;

    private double y0;

    private double x1;

    private double y1;

    /**
     * Defaults to 0 to 1 until setDomain replaces both ends.
     */
    private double domainStart = 0.0;

    private double domainEnd = 1.0;

    private FunctionBase function;

    private double r0;

    private double r1;

    /**
     * Creates a radial shading
     *
     * @param context the context
     */
    public RadialShading( PdfDocumentContext context, double x0, double y0, double r0, double x1, double y1, double r1,
            FunctionBase fnct ) {
        super( context, WriteMode.DIRECT );
        this.x0 = x0;
        this.y0 = y0;
        this.r0 = r0;
        this.x1 = x1;
        this.y1 = y1;
        this.r1 = r1;
        this.function = fnct;
    }

    public void setDomain( double domainStart, double domainEnd ) {
        this.domainStart = domainStart;
        this.domainEnd = domainEnd;
    }

    @Override
    protected void writeEntries( OutputBuffer buf ) {
        // Coords holds the centre and radius of the start circle, then those of the end circle, in
        // the order x0 y0 r0 x1 y1 r1; the constructor takes its arguments in the same order.
        buf.writeString( "  /ShadingType 3\n  /ColorSpace /DeviceRGB\n  /Coords [ " );
        buf.writeDouble( x0, 6 );
        buf.write( ' ' );
        buf.writeDouble( y0, 6 );
        buf.write( ' ' );
        buf.writeDouble( r0, 6 );
        buf.write( ' ' );
        buf.writeDouble( x1, 6 );
        buf.write( ' ' );
        buf.writeDouble( y1, 6 );
        buf.write( ' ' );
        buf.writeDouble( r1, 6 );
        buf.write( ' ' );
        buf.writeString( " ]\n  /Domain [" );
        buf.writeDouble( domainStart, 6 );
        buf.write( ' ' );
        buf.writeDouble( domainEnd, 6 );
        buf.write( ' ' );
        buf.writeString( "] \n" );
        // Extend true true continues the end colours beyond the start and end circles.
        buf.writeString( "  /Extend [ true true ]\n" );
        buf.writeString( "  /Function " );
        function.writeTo( buf );
    }
}
