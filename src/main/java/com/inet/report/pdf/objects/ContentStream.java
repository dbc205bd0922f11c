package com.inet.report.pdf.objects;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * All Content commands used for PDF Pages.
 */
public class ContentStream extends PdfStreamObject
{
    /**
     * Define the enums for the different cap modes
     */
    public enum LineCap
    {
        /**
         * Butt cap
         */
        BUTT_CAP( 0 ),

        /**
         * Round cap
         */
        ROUND_CAP( 1 ),

        /**
        * Square cap
        */
        SQUARE_CAP( 2 );

        /**
         * Numeric operand that setLineCap writes before the J operator. LineJoin's value is
         * written before j the same way.
         */
        private int value;

        private LineCap( int value )
        {
            this.value = value;
        }
    }

    /**
     * Defines the enums for different join modes.
     */
    public enum LineJoin
    {
        /**
         * Miter join
         */
        MITER( 0 ),

        /**
         * Round join
         */
        ROUND( 1 ),

        /**
         * Bevel join
         */
        BEVEL( 2 );

        private int value;

        private LineJoin( int value )
        {
            this.value = value;
        }
    }

    /**
     * Write comments into the pdf, if true.
     */
    private static boolean humanReadable = "true".equals( System.getProperty( "pdf.humanreadable", "" ) );

    private OutputBuffer buffer = new OutputBuffer();

    /**
     * Nesting depth for human-readable output. Saves, text blocks and marked content raise it by
     * one and their end operators lower it again.
     */
    private int indent = 1;

    /**
     * Create a content stream.
     *
     * @param document the document context
     * @param writeMode the write mode
     */
    public ContentStream( PdfDocumentContext document, PdfObject.WriteMode writeMode )
    {
        super( document, writeMode );
    }

    /**
     * Get the content as program.
     *
     * @return the content
     */
    public OutputBuffer getBuffer()
    {
        // Direct writes to this buffer skip indentation. They must end each operator with a line
        // break themselves.
        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData()
    {
        return buffer.toByteArray();
    }

    /**
     * Set the stroke color
     *
     * @param color the color
     */
    public void setStrokeColor( int color )
    {
        indentLine();
        writeRgb( color );
        buffer.writeAscii( "RG" );
        buffer.write( '\n' );
    }

    /**
     * Set the fill color
     *
     * @param color the color
     */
    public void setFillColor( int color )
    {
        indentLine();
        writeRgb( color );
        buffer.writeAscii( "rg" );
        buffer.write( '\n' );
    }

    /**
     * Write the color for the given RGB color.
     *
     * @param color the color
     */
    private void writeRgb( int color )
    {
        // PDF colour components lie in 0..1, so 255 becomes 1.0 and 128 becomes about 0.501961 at
        // six digits. Each value ends with a space so the operator can follow directly.
        double r = ColorUtils.getRed( color ) / 255.0;
        buffer.writeDouble( r, 6 );
        buffer.write( ' ' );

        double g = ColorUtils.getGreen( color ) / 255.0;
        buffer.writeDouble( g, 6 );
        buffer.write( ' ' );

        double b = ColorUtils.getBlue( color ) / 255.0;
        buffer.writeDouble( b, 6 );
        buffer.write( ' ' );
    }

    /**
     * Set the line width.
     *
     * @param width the width
     */
    public void setLineWidth( double width )
    {
        indentLine();
        buffer.writeDouble( width, 6 );
        buffer.write( ' ' );
        buffer.write( 'w' );
        buffer.write( '\n' );
    }

    /**
     * Clear the dash pattern so that it will be solid lines.
     */
    public void clearDash()
    {
        indentLine();
        // An empty dash array with phase 0 gives a solid line.
        buffer.writeAscii( "[] 0" );
        buffer.write( ' ' );
        buffer.write( 'd' );
        buffer.write( '\n' );
    }

    /**
     * Sets the dash pattern.
     *
     * @param phase the start offset of the dash pattern
     * @param dashArray the lengths of the dot and space elements of the pattern
     */
    public void setDash( float phase, float... dashArray )
    {
        indentLine();
        buffer.writeAscii( "[" );
        // A null or empty array writes "[] phase d", which also gives a solid line.
        if( dashArray != null )
        {
            for( int i = 0; i < dashArray.length; i++ )
            {
                buffer.writeFloat( dashArray[i] );
                buffer.write( ' ' );
            }
        }
        buffer.writeAscii( "] " );
        buffer.writeFloat( phase );
        buffer.write( ' ' );
        buffer.write( 'd' );
        buffer.write( '\n' );
    }

    /**
     * Set the line cap.
     *
     * @param lineCap the cap
     */
    public void setLineCap( LineCap lineCap )
    {
        indentLine();
        buffer.writeIntAsString( lineCap.value );
        buffer.write( ' ' );
        buffer.write( 'J' );
        buffer.write( '\n' );
    }

    /**
     * Set the line join.
     *
     * @param lineJoin the join
     */
    public void setLineJoin( LineJoin lineJoin )
    {
        indentLine();
        buffer.writeIntAsString( lineJoin.value );
        buffer.write( ' ' );
        buffer.write( 'j' );
        buffer.write( '\n' );
    }

    /**
     * Write pos into the buffer.
     *
     * @param x the x pos
     * @param y the y pos
     */
    private void writePoint( double x, double y )
    {
        buffer.writeDouble( x, 6 );
        buffer.write( ' ' );

        buffer.writeDouble( y, 6 );
        buffer.write( ' ' );
    }

    /**
     * Begin a new subpath.
     *
     * @param x the x pos
     * @param y the y pos
     */
    public void moveTo( double x, double y )
    {
        indentLine();
        writePoint( x, y );
        buffer.write( 'm' );
        buffer.write( '\n' );
    }

    /**
     * Add a new line form the last point the the current location. After the
     * call the last point will be x, y. Opposed to the moveTo it will add a new
     * line in the already started path.
     *
     * @param x the x pos
     * @param y the y pos
     */
    public void lineTo( double x, double y )
    {
        indentLine();
        writePoint( x, y );
        buffer.write( 'l' );
        buffer.write( '\n' );
    }

    /**
     * Add a bezier curve form the last point to x3, y3. The two other points
     * are only reference points and not necessary in the path at the end.
     *
     * @param x1 the x pos of the first point
     * @param y1 the y pos of the first point
     * @param x2 the x pos of the second point
     * @param y2 the y pos of the second point
     * @param x3 the x pos of the third point
     * @param y3 the y pos of the third point
     */
    public void curveTo( double x1, double y1, double x2, double y2, double x3, double y3 )
    {
        indentLine();
        writePoint( x1, y1 );
        writePoint( x2, y2 );
        writePoint( x3, y3 );
        buffer.write( 'c' );
        buffer.write( '\n' );
    }

    /**
     * Add a rectangle with the lower left corner and the size.
     *
     * @param x lower left x
     * @param y lower left y
     * @param width the width
     * @param height the height
     */
    public void appendRect( double x, double y, double width, double height )
    {
        indentLine();
        writePoint( x, y );
        // The re operator takes width and height as its second pair, not the opposite corner.
        writePoint( width, height );
        buffer.writeAscii( "re" );
        buffer.write( '\n' );
    }

    /**
     * Close a subpath by drawing a line to the last start point of the subpath.
     */
    public void closePath()
    {
        indentLine();
        buffer.write( 'h' );
        buffer.write( '\n' );
    }

    /**
     * Stroke the opened path.
     */
    public void stroke()
    {
        indentLine();
        buffer.write( 'S' );
        buffer.write( '\n' );
    }

    /**
     * Fill the open path.
     *
     * @param evenOdd <code>true</code> if the even odd (alternating)rule should
     * be used.
     */
    public void fill( boolean evenOdd )
    {
        // f* fills by the even-odd rule, plain f by the nonzero winding rule.
        indentLine();
        buffer.write( 'f' );
        if( evenOdd )
        {
            buffer.write( '*' );
        }
        buffer.write( '\n' );
    }

    /**
     * Perform either a filling and a stroking operation in one composite
     * operation.
     */
    public void fillAndStroke()
    {
        indentLine();
        buffer.write( 'B' );
        buffer.write( '\n' );
    }

    /**
     * Intersect the clipping area with the current path.
     */
    public void clip()
    {
        // W only marks the current path as a clip. The clip takes effect once the path is ended by
        // a painting operator or by endPath.
        indentLine();
        buffer.write( 'W' );
        buffer.write( '\n' );
    }

    /**
     * End a path without filling or stroking it, like a clip path.
     */
    public void endPath()
    {
        indentLine();
        buffer.write( 'n' );
        buffer.write( '\n' );
    }

    /**
     * Write comment into a pdf for human reading, if activated.
     *
     * @param text the text
     */
    public void writeComment( String text )
    {
        // Does nothing unless the pdf.humanreadable system property is "true". Characters outside
        // 32..127 become '_', so each comment stays one ASCII line and cannot break the stream.
        if( humanReadable )
        {
            // Each text line becomes its own '%' comment line. String.split drops trailing empty
            // lines.
            String[] lines = text.split( "\n" );
            for( String line : lines )
            {
                indentLine();
                buffer.write( '%' );
                for( int i = 0; i < line.length(); i++ )
                {
                    char ch = line.charAt( i );
                    if( ch >= 32 && ch <= 127 )
                    {
                        buffer.write( ch );
                    }
                    else
                    {
                        // replace all no print character
                        buffer.write( '_' );
                    }
                }
                buffer.write( '\n' );
            }
        }
    }

    /**
     * Draw a XObject into the stream.
     *
     * @param identifier the name of the XObject, without prefixing /
     */
    public void drawXObject( String identifier )
    {
        indentLine();
        buffer.write( '/' );
        buffer.writeAscii( identifier );
        buffer.write( ' ' );
        buffer.writeAscii( "Do" );
        buffer.write( '\n' );
    }

    /**
     * concats the current matrix with the new matrix.
     *
     * @param m00 matrix.m00
     * @param m10 matrix.m10
     * @param m01 matrix.m01
     * @param m11 matrix.m11
     * @param m02 matrix.m02
     * @param m12 matrix.m12
     */
    public void concatMatrix( double m00, double m10, double m01, double m11, double m02, double m12 )
    {
        // The cm operands a b c d e f map to m00 m10 m01 m11 m02 m12, the same order
        // concatTransform reads from AffineTransform.
        indentLine();
        buffer.writeDouble( m00, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m10, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m01, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m11, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m02, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m12, 6 );
        buffer.write( ' ' );
        buffer.writeAscii( "cm" );
        buffer.write( '\n' );
    }

    /**
     * concats the current matrix with the new matrix.
     *
     * @param transform the affine transform
     */
    public void concatTransform( AffineTransform transform )
    {
        indentLine();
        buffer.writeDouble( transform.getScaleX(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getShearY(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getShearX(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getScaleY(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getTranslateX(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getTranslateY(), 6 );
        buffer.write( ' ' );
        buffer.writeAscii( "cm" );
        buffer.write( '\n' );
    }

    /**
     * Save the PDF graphics state.
     */
    public void saveState()
    {
        indentLine();
        buffer.write( 'q' );
        buffer.write( '\n' );
        // Each saveState must be matched by a restoreState, because the indent depth is shared
        // with text and marked-content blocks.
        indent++;
    }

    /**
     * Restore the PDF graphics state.
     */
    public void restoreState()
    {
        // The depth is lowered before indenting so that Q lines up with its q.
        indent--;
        indentLine();
        buffer.write( 'Q' );
        buffer.write( '\n' );
    }

    /**
     * Set a new graphic state that should previous declared in a dictionary.
     *
     * @param identifier the name of the state form the page dictionary, without
     * prefixing /
     */
    public void setGraphicsState( String identifier )
    {
        indentLine();
        buffer.write( '/' );
        buffer.writeAscii( identifier );
        buffer.writeAscii( " gs" );
        buffer.write( '\n' );
    }

    /**
     * Begin a new text block.
     */
    public void beginText()
    {
        indentLine();
        buffer.writeAscii( "BT" );
        buffer.write( '\n' );
        indent++;
    }
    /**
     * Set the active font for the text
     *
     * @param name the name of the font
     * @param size the font size
     */

    public void setFont( String name, int size )
    {
        indentLine();
        buffer.write( '/' );
        buffer.writeAscii( name );
        buffer.write( ' ' );
        buffer.writeIntAsString( size );
        buffer.write( ' ' );
        buffer.writeAscii( "Tf" );
        buffer.write( '\n' );
    }

    /**
     * Sets the text render mode, which specifies whether showing text shall cause glyph outlines 
     * to be stroked, filled, used as a clipping boundary, or some combination of the three.
     *
     * @param mode the text render mode
     */
    public void setTextRenderMode( int mode )
    {
        indentLine();
        buffer.writeIntAsString( mode );
        buffer.write( ' ' );
        buffer.writeAscii( "Tr" );
        buffer.write( '\n' );
    }

    /**
     * End the text block.
     */
    public void endText()
    {
        // The depth is lowered before writing, so ET lines up with its BT.
        indent--;
        indentLine();
        buffer.writeAscii( "ET" );
        buffer.write( '\n' );
    }
    /**
     * Write a text into the stream.
     *
     * @param text the test
     * @param pdfFont the used font
     */
    public void showText( String text, PdfFont pdfFont )
    {
        indentLine();
        // The font writes the encoded string operand, since the byte form depends on the font's
        // encoding.
        pdfFont.writeEncoding( text, buffer );
        buffer.writeAscii( " Tj\n" );
    }

    /**
     * Set the active text matrix for the next text output.
     *
     * @param m00 matrix.m00
     * @param m10 matrix.m10
     * @param m01 matrix.m01
     * @param m11 matrix.m11
     * @param m02 matrix.m02
     * @param m12 matrix.m12
     */
    public void setTextMatrix( double m00, double m10, double m01, double m11, double m02, double m12 )
    {
        indentLine();
        buffer.writeDouble( m00, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m10, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m01, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m11, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m02, 6 );
        buffer.write( ' ' );
        buffer.writeDouble( m12, 6 );
        buffer.write( ' ' );
        buffer.writeAscii( "Tm" );
        buffer.write( '\n' );
    }

    /**
     * Set the active text matrix for the next text output.
     *
     * @param transform the text/affine transformation
     */
    public void setTextTransform( AffineTransform transform )
    {
        indentLine();
        buffer.writeDouble( transform.getScaleX(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getShearY(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getShearX(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getScaleY(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getTranslateX(), 6 );
        buffer.write( ' ' );
        buffer.writeDouble( transform.getTranslateY(), 6 );
        buffer.write( ' ' );
        buffer.writeAscii( "Tm" );
        buffer.write( '\n' );
    }

    /**
     * Set the char spacing 
     *
     * @param charSpace the char space
     */
    public void setCharSpacing( double charSpace )
    {
        indentLine();
        buffer.writeDouble( charSpace, 6 );
        buffer.write( ' ' );
        buffer.writeAscii( "Tc" );
        buffer.write( '\n' );
    }

    /**
     * Append the shape as a path.
     *
     * @param shape the shape
     * @return true if the winding rule is the even odd rule
     */
    public boolean appendPath( Shape shape )
    {
        // A null transform yields untransformed coordinates. The returned flag is meant for
        // fill(boolean) and tells which fill rule the shape uses.
        PathIterator path = shape.getPathIterator( null );
        double coords[] = new double[6];
        double lastX = 0;
        double lastY = 0;
        // An empty shape still gets a degenerate subpath at 0,0, so a following paint or clip
        // operator has a path to act on.
        if( path.isDone() )
        {
            //make sure at least one point is placed (i.e. the path isn't empty)
            moveTo( 0, 0 );
            closePath();
        }
        while( !path.isDone() )
        {
            int segment = path.currentSegment( coords );
            double x = coords[0];
            double y = coords[1];
            switch( segment )
            {
                case PathIterator.SEG_MOVETO :
                    {
                        moveTo( x, y );
                        lastX = x;
                        lastY = y;
                        break;
                    }
                case PathIterator.SEG_LINETO :
                    {
                        lineTo( x, y );
                        lastX = x;
                        lastY = y;
                        break;
                    }
                case PathIterator.SEG_QUADTO :
                    {
                        //convert the quad to a cubic:
                        //(q0,q1,q2) -> c1 = 1/3*q0 + 2/3*q1, c2=2/3*q1+1/3*q2, c3=q2
                        double x2 = coords[2];
                        double y2 = coords[3];
                        // With q0=(0,0), q1=(3,3) and q2=(6,0) this writes the control points
                        // (2,2) and (4,2) and ends at (6,0).
                        curveTo( ( lastX + x * 2 ) / 3d, ( lastY + y * 2 ) / 3d, ( x2 + x * 2 ) / 3d, ( y2 + y * 2 ) / 3d, x2, y2 );
                        // lastX and lastY hold the current point, which is the start point the
                        // next quad conversion needs.
                        lastX = x2;
                        lastY = y2;
                        break;
                    }
                case PathIterator.SEG_CUBICTO :
                    {
                        double x2 = coords[2];
                        double y2 = coords[3];
                        double x3 = coords[4];
                        double y3 = coords[5];
                        curveTo( x, y, x2, y2, x3, y3 );
                        lastX = x3;
                        lastY = y3;
                        break;
                    }
                case PathIterator.SEG_CLOSE :
                    {
                        closePath();
                        break;
                    }
                default :
                    // PathIterator defines only the five segment types above.
                    throw new IllegalArgumentException( "SegmentType:" + segment );
            }
            path.next();
        }
        return path.getWindingRule() == PathIterator.WIND_EVEN_ODD;
    }

    /**
     * Select the pattern for fill and set the name of the pattern resource.
     *
     * @param name of the pattern
     */
    public void setPatternFill( String name )
    {
        indentLine();
        // The pattern is set for both stroking (CS/SCN) and filling (cs/scn).
        buffer.writeAscii( "/Pattern CS /" );
        buffer.writeAscii( name );
        buffer.writeAscii( " SCN\n" );

        indentLine();
        buffer.writeAscii( "/Pattern cs /" );
        buffer.writeAscii( name );
        buffer.writeAscii( " scn\n" );
    }

    /**
     * Write 2*level spaces to get a formating for humans.
     */
    private void indentLine()
    {
        // Two spaces per level. Top-level lines get two spaces because indent starts at 1.
        if( humanReadable )
        {
            for( int i = 0; i < indent; i++ )
            {
                buffer.write( ' ' );
                buffer.write( ' ' );
            }
        }
    }

    /**
     * Append the content of this stream to the given stream.
     *
     * @param content the target content stream
     */
    public void append( ContentStream content )
    {
        // Writes this stream's content into the target's buffer. Content written directly into
        // that buffer is not indented for the target's depth.
        buffer.copyTo( content.buffer );
    }

    /**
     * Begin a new marked content block with the tag /Tx.
     */
    public void beginMarkedContent()
    {
        indentLine();
        buffer.writeAscii( "/Tx BMC" );
        buffer.write( '\n' );
        // Must be matched by endMarkedContent to keep the indent depth balanced.
        indent++;
    }

    /**
     * End a marked content block.
     */
    public void endMarkedContent()
    {
        indent--;
        indentLine();
        buffer.writeAscii( "EMC" );
        buffer.write( '\n' );
    }
}
