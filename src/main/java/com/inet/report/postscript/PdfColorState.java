package com.inet.report.postscript;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;

import java.awt.Color;

/**
 * Tracks the current fill color in a PostScript/PDF output stream.
 */
class PdfColorState {


    private OutputBuffer writer;

    private Color color = Color.BLACK;

    PdfColorState( OutputBuffer writer )
    {
        this.writer = writer;
    }
    
    void blendColor( float[] first, float[] second )
    {
        float r = (first[0]+second[0])/2f;
        float g = (first[1]+second[1])/2f;
        float b = (first[2]+second[2])/2f;
        setColor( new Color( r, g, b ) );
    }
    
    void setColor( Color c )
    {
        this.color = c;
        if( c != null && c.getAlpha() != 0 ) {
            // write as packed color with red in the lowest byte and without alpha
            int rgb = (c.getBlue() & 0xFF) << 16 //
                | ( ( c.getGreen() & 0xFF ) << 8 ) //
                | ( c.getRed() & 0xFF );
            c = new Color( rgb );
        }

        int opacity = -1;
        if( c != null && c.getAlpha() != 0 ) {
          int rgb = c.getRGB();
            writeRgbColor( writer, rgb );
        }
    }

    protected Color getColor()
    {
        return color;
    }

    /**
     * Write a axial color gradient for a area to render.
     *
     * @param start left color in gradient
     * @param stop right color in gradient
     * @param x1 start point of the gradient
     * @param y1 start point of the gradient
     * @param x2 end point of the gradient
     * @param y2 end point of the gradient
     * @param metrics settings of the PostScript document
     * @param strictPSLevel2 not used
     */
    protected static void writeShadingPattern( float start[], float stop[], double x1, double y1, double x2, double y2,
                                               PsDocumentWriter metrics, boolean strictPSLevel2 )
    {
        if( metrics == null ) {
            return;
        }
        if( metrics.getLevel() >= 3 ) {
            OutputBuffer stream = metrics.getColorStream();
            stream.writeString( "<< /PatternType 2\n" );
            // build PROC stream for pattern
            // Type 2 pattern dictionary ** and shading dict
            stream.writeString( "   /Shading\n" );
            stream.writeString( "   << /ShadingType 2\n" );

            stream.writeString( "      /ColorSpace /DeviceRGB\n" );
            stream.writeString( "      /Coords [" + x1 + " " + y1 + " " + x2 + " " + y2 + "]" + "\n" );
            // shading function that smoothly transitions between the colors
            // for execution within the interval indicated by the Domain entry
            stream.writeString( "      /Function\n" );
            stream.writeString( "      << /FunctionType 2\n" );
            stream.writeString( "         /Domain [0 1]\n" );
            // to rgb
            stream.writeString( "         /Range [0 1 0 1 0 1]\n" );
            stream.writeString( "         /C0 [" + start[0] + " " + start[1] + " " + start[2] + "]" + "\n" );
            stream.writeString( "         /C1 [" + stop[0] + " " + stop[1] + " " + stop[2] + "]" + "\n" );
            stream.writeString( "         /N 1\n" );
            stream.writeString( "      >>\n" );
            stream.writeString( "      /Extend [true true]\n" );
            stream.writeString( "   >>\n" );
            stream.writeString( ">>\n" );
            stream.writeString( "matrix makepattern setpattern\n" );
        }
    }

    /**
     * Write a command to set the actual color. If color has a opacity of 255 less it is blended with the background color.
     *
     * @param out stream to write on
     * @param backgroundColor background under the color to use
     * @param color stroke or fill color to use
     */
    static final void writeFillColor( OutputBuffer out, int backgroundColor, int color )
    {
        if( ColorUtils.getAlpha( color ) != 255 ) {
            color = ColorUtils.blendPacked( backgroundColor, color );
        }
        writeRgbColor( out, color );
    }

    static final void writeRgbColor( OutputBuffer out, int rgb )
    {
        double r = ( rgb & 255 ) / 255.;
        double g = ( ( rgb >> 8 ) & 255 ) / 255.;
        double b = ( ( rgb >> 16 ) & 255 ) / 255.;
        PostScriptOps.writeDoubleTriple( out, r, g, b, " rg ");
    }

    /**
     * Calculate color value if alpha is respected.
     *
     * @param oldval original value
     * @param alpha alpha of the new value
     * @return merged part of the color
     */
    static final byte applyAlpha( int oldval, double alpha )
    {
        oldval = oldval & 255;

        return (byte)( oldval + ( 255 - oldval ) * alpha );
    }


}
