/*
 * Emits RTF drawing-object groups ({\shp ...}) that paint a cell's fill, border line and drop
 * shadow, or open a text box, into an OutputBuffer. The constructor copies colors, line width and
 * per-side styles from an Adornment, setters may override them, and isInvisible tells the caller
 * when nothing would show. writeShape or writeTextBox opens the shape and writes its properties;
 * the caller may add writeBehindDocument or writeButtonLink and must finish with writeShapeEnd.
 * enlargeBounds, writeShape, writeShadow and writeShapePair change bounds, colors or width in
 * place, so calls follow that order, as writeSimpleShape shows.
 */
package com.inet.report.rtf;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;

/**
 * Writes a shape into a buffer.
 */
public class ShapeWriter {

    /** Property opening tag */
    static final byte[] PROP_OPEN = ReportHelper.getBytes( "{\\sp{\\sn " );

    /** Property name-value separation */
    static final byte[] PROP_VALUE_SEP = ReportHelper.getBytes( "}{\\sv " );

    /**
     * Value written as the shapeType property; writeShape and writeTextBox replace it, and
     * writeShapePair only acts once it is 1.
     */
    private int shapeType = 202;

    private RtfDocumentWriter container;

    private OutputBuffer out;

    private int left;

    private int top;

    private int right;

    private int bottom;

    private Adornment cellFormat;

    /**
     * Border color, -1 meaning no border. It is also the shadow color: setShadowColor, writeShadow
     * and writeShapePair all use this one field.
     */
    private int borderColor = -1;

    /**
     * Fill color, -1 meaning transparent. writeFill strips the alpha byte from it in place, so the
     * alpha is kept separately in fillAlpha.
     */
    private int fillColor = -1;

    /**
     * Alpha of the fill in the range 0..0xFF, taken from the fill color in the constructor; 0xFF
     * and 0 both suppress the fillOpacity property.
     */
    private int fillAlpha = 0xFF;

    private boolean shadow = false;

    /**
     * Line width in twips (20 per point); writeShadow raises values below 40 to 60 in place.
     */
    private int borderWidth = 0;

    /**
     * Per-side line styles in the order top, right, bottom, left; isInvisible checks all four,
     * writeLine reads only the first and only when there is no Adornment.
     */
    private int[] borderStyles = new int[4];

    /**
     * Selects margin-relative instead of page-relative anchoring in writeShapeHeader and is echoed
     * as the fLayoutInCell property.
     */
    private boolean layoutInCell;

    /**
     * @param left
     * @param top
     * @param width
     * @param height
     * @param cellFormat
     * @param container
     * @param out
     */
    ShapeWriter( int left, int top, int width, int height, Adornment cellFormat, RtfDocumentWriter container,
            OutputBuffer out ) {
        this.container = container;
        this.out = out;
        this.cellFormat = cellFormat;
        this.left = left;
        this.top = top;
        // Bounds are kept as edges, so a shape at left 100 with width 500 gets right 600.
        this.right = left + width;
        this.bottom = top + height;

        // Without an Adornment the defaults stay (no border, no fill, opaque, no shadow, zero
        // width and styles) until setters change them.
        if( cellFormat != null ) {
            borderColor = cellFormat.getResolvedBorderColor();
            fillColor = cellFormat.getBackground();
            fillAlpha = ColorUtils.getAlpha( fillColor );
            // A shadow needs a border color because the shadow is painted in that color.
            shadow = cellFormat.hasShadow() && borderColor != -1;
            borderWidth = cellFormat.getLineWidth();
            borderStyles[0] = cellFormat.getTopStyle();
            borderStyles[1] = cellFormat.getRightStyle();
            borderStyles[2] = cellFormat.getBottomStyle();
            borderStyles[3] = cellFormat.getLeftStyle();
        }

    }

    /**
     * Set the border width in twips.
     *
     * @param borderWidth
     */
    public void setBorderWidth( int borderWidth ) {
        this.borderWidth = borderWidth;
    }

    /**
     * Set the shadow color for the shape.
     *
     * @param borderColor
     */
    public void setShadowColor( int borderColor ) {
        // Shares the field with the line color, so this also colors the border line written by
        // writeLine.
        this.borderColor = borderColor;
    }

    /**
     * Set the border style for the top and the left side of the shape.
     *
     * @param style the line style, 0: no line, 2: double line.
     */
    public void setBorderStyle( int style ) {
        // Only top and left are set; right and bottom keep their values, which matters for
        // isInvisible, while writeLine reads only the top entry.
        borderStyles[0] = style;
        borderStyles[3] = style;
    }

    /**
     * Enable shadow. The shadow color and width must be set with
     * setShadowColor() and setBorderWidth() respectively.
     *
     * @param shadow if true enable shadow.
     */
    public void setShadow( boolean shadow ) {
        this.shadow = shadow;
    }

    /**
     * @param layoutInCell
     */
    void setLayoutInCell( boolean layoutInCell ) {
        this.layoutInCell = layoutInCell;
    }

    /**
     * Grows the shape when the Adornment reports an edge style above zero: left and top move 40
     * twips out, right and bottom 60, e.g. left 1000/right 2000 become 960/2060. Needs a non-null
     * cellFormat and changes the bounds for every later write.
     */
    protected void enlargeBounds() {
        int style = cellFormat.getEdgeStyle( true );
        if( style > 0 ) {
            left -= 40;
            top -= 40;
            right += 60;
            bottom += 60;
        }
    }

    /**
     * Tells whether writing the shape can be skipped. Example: no fill, black border, no shadow,
     * width 20 but all four styles 0 gives true, since no line, fill or shadow would be drawn.
     */
    protected boolean isInvisible() {
        if( cellFormat == null ) {
            return true;
        }
        //don't draw any shape if everything is transparent
        if( borderColor == -1 && fillColor == -1 ) {
            return true;
        }

        //no fill and neither a visible line nor a shadow
        if( fillColor == -1 && (borderColor == -1 || (!shadow && (borderWidth <= 0 || (borderStyles[0] <= 0
                && borderStyles[1] <= 0 && borderStyles[2] <= 0 && borderStyles[3] <= 0)))) ) {
            return true;
        }

        return false;
    }

    /**
     * Opens the shape and writes its visual properties; the caller must still close it with
     * writeShapeEnd. For types 202 and 75 the Adornment is consulted, so cellFormat must be set
     * for them; writeSimpleShape passes type 20 with no Adornment and never reaches that lookup.
     */
    protected void writeShape( int shapeType ) {
        this.shapeType = shapeType;
        // A framed edge with a border color moves left and top 20 twips out and right and bottom
        // 40 out, on top of any enlargeBounds change.
        if( (this.shapeType == 202 || this.shapeType == 75) && cellFormat.getEdgeStyle( true ) > 0 ) {
            if( borderColor != -1 ) {
                left -= 20;
                top -= 20;
                right += 40;
                bottom += 40;
            }
        }

        // Properties follow the header in the order fill, opacity, line, shadow; fLayoutInCell
        // comes last and the shape group is left open.
        writeShapeHeader();
        writeFill();
        writeFillOpacity();
        writeLine();
        writeShadow();
        out.write( PROP_OPEN );
        out.write( ReportHelper.getBytes( "fLayoutInCell" ) );
        out.write( PROP_VALUE_SEP );
        if( layoutInCell ) {
            out.write( ReportHelper.getBytes( "1}}" ) );
        } else {
            out.write( ReportHelper.getBytes( "0}}" ) );
        }
        out.write( '\n' );
    }

    /**
     * Writes the start of the shape with its position and the shape type.
     */
    private void writeShapeHeader() {
        out.write( ReportHelper.getBytes( "\n{\\shp{\\*\\shpinst" ) );
        out.write( ReportHelper.getBytes( "\\shpleft" ) );
        out.writeIntAsString( left );
        out.write( ReportHelper.getBytes( "\\shptop" ) );
        out.writeIntAsString( top );
        out.write( ReportHelper.getBytes( "\\shpright" ) );
        out.writeIntAsString( right );
        out.write( ReportHelper.getBytes( "\\shpbottom" ) );
        out.writeIntAsString( bottom );
        out.write( '\n' );
        out.write( ReportHelper.getBytes( "\\shpfhdr0" ) ); //0: main document, 1: header/footer
        // In-cell shapes are positioned relative to the margin, others relative to the page.
        if( layoutInCell ) {
            out.write( ReportHelper.getBytes( "\\shpbxmargin" ) );
            out.write( ReportHelper.getBytes( "\\shpbymargin" ) );
        } else {
            out.write( ReportHelper.getBytes( "\\shpbxpage" ) );
            out.write( ReportHelper.getBytes( "\\shpbypage" ) );
        }
        // \shpwr3 selects no text wrapping and \shpwrk0 wrapping on both sides.
        out.write( ReportHelper.getBytes( "\\shpwr3" ) );
        out.write( ReportHelper.getBytes( "\\shpwrk0" ) );
        out.write( ReportHelper.getBytes( "\\shpfblwtxt1" ) ); //0: over text, 1: behind text
        out.write( PROP_OPEN );
        out.write( ReportHelper.getBytes( "shapeType" ) );
        out.write( PROP_VALUE_SEP );
        out.writeIntAsString( shapeType );
        // Closes only the shapeType property; the \shp and \shpinst groups stay open for further
        // properties.
        out.write( ReportHelper.getBytes( "}}" ) );
    }

    /**
     * Writes the drop shadow in the border color at about 40 percent opacity (26214 of 0x10000)
     * with equal X and Y offsets; does nothing unless shadow is set.
     */
    private void writeShadow() {
        if( !shadow ) {
            return;
        }

        out.write( PROP_OPEN );
        out.write( ReportHelper.getBytes( "shadowColor" ) );
        out.write( PROP_VALUE_SEP );
        out.writeIntAsString( borderColor );
        out.write( ReportHelper.getBytes( "}}" ) );
        out.write( ReportHelper.getBytes( "{\\sp{\\sn shadowOpacity}{\\sv 26214}}" ) );

        int style = cellFormat.getEdgeStyle( true );
        double factor = 4;
        if( style == 2 ) {
            factor = 5;
        }
        factor = TextRunWriter.UNIT_SCALE;
        // Widths under 2 points become 3 points (60 twips); this overwrites the field, which
        // writeShapePair later uses as its offset.
        if( borderWidth < 2 * 20 ) {
            borderWidth = 3 * 20;
        }
        // Twips to points (/20), then to EMU (9525/0.75 = 12700 per point): 60 twips give 3 *
        // 12700 = 38100.
        int offset = (int)(factor * borderWidth / 20.0 * 9525 / 0.75);
        out.write( ReportHelper.getBytes( "{\\sp{\\sn shadowOffsetX}{\\sv " ) );
        out.writeIntAsString( offset );
        out.write( ReportHelper.getBytes( "}}" ) );
        out.write( ReportHelper.getBytes( "{\\sp{\\sn shadowOffsetY}{\\sv " ) );
        out.writeIntAsString( offset );
        out.write( ReportHelper.getBytes( "}}" ) );

        out.write( ReportHelper.getBytes( "{\\sp{\\sn fShadow}{\\sv 1}}" ) );
        out.write( ReportHelper.getBytes( "{\\sp{\\sn f3D}{\\sv 0}}" ) );
    }

    /**
     * Writes the shadow of a button as two half transparent shapes at its right and its bottom side.
     */
    void writeShapePair() {
        // Works only after writeShape(1) and draws the shadow as two separate shapes instead of
        // the shadow property.
        if( shapeType != 1 ) {
            return;
        }

        // The border color becomes the fill and the border is removed, so both strips are plain
        // filled rectangles; these fields and the bounds stay changed after the call.
        if( cellFormat.hasShadow() && borderColor != -1 ) {
            fillColor = borderColor;
            borderColor = -1;
            int l = left;
            int t = top;
            int r = right;
            int b = bottom;

            // A double top border (style 2) pushes both strips out by the line width.
            int offset = borderStyles[0] == 2 ? borderWidth : 0;
            // Right strip: 75 twips wide, starting 15 past the right edge and shifted 90 down.
            // With bounds 0,0,1000,500 and no offset it spans 1015..1090 by 90..590.
            left = r + offset + 3 * 5;
            right = r + offset + 3 * 5 + 5 * 15;
            top = t + offset + 3 * 5 + 5 * 15;
            bottom = b + offset + 3 * 5 + 5 * 15;
            writeShapeHeader();
            writeLine();
            writeFill();
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "fillOpacity" ) );
            out.write( PROP_VALUE_SEP );
            // 0x8000 is half of the 0x10000 opacity scale.
            out.writeIntAsString( 0x8000 );
            out.write( ReportHelper.getBytes( "}}" ) );
            writeBehindDocument( true );
            writeShapeEnd();

            // The bottom strip reuses right and bottom from the right strip; in the same example
            // it spans 75..1090 by 515..590, so the strips meet at the corner.
            left = l + offset + 5 * 15;
            top = b + offset + 3 * 5;
            writeShapeHeader();
            writeLine();
            writeFill();
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "fillOpacity" ) );
            out.write( PROP_VALUE_SEP );
            out.writeIntAsString( 0x8000 );
            out.write( ReportHelper.getBytes( "}}" ) );
            writeBehindDocument( true );
            writeShapeEnd();
        }
    }

    /**
     * Write a simple shape.
     *
     * @param left the left position
     * @param top the top position
     * @param width the width
     * @param height the height
     * @param borderStyle the border style
     * @param borderWidth the border width
     * @param borderColor the border color
     * @param container
     * @param out
     */
    static void writeSimpleShape( int left, int top, int width, int height, int borderStyle, int borderWidth,
            int borderColor, RtfDocumentWriter container, OutputBuffer out ) {
        // No Adornment is passed, so all styling comes from the setters; setShadowColor is used
        // because it sets the border color field.
        ShapeWriter shapeWriter = new ShapeWriter( left, top, width, height, null, container, out );
        shapeWriter.setBorderStyle( borderStyle );
        shapeWriter.setBorderWidth( borderWidth );
        shapeWriter.setShadowColor( borderColor );
        // Type 20 skips the Adornment lookup in writeShape, and with a null format writeLine uses
        // the style set for the top side.
        shapeWriter.writeShape( 20 );
        shapeWriter.writeBehindDocument( false );
        shapeWriter.writeShapeEnd();
    }

    /**
     * Writes the fill color of the shape or a transparent fill.
     */
    private void writeFill() {
        // A set fill writes its color and turns fFilled on; the masking below changes the field
        // itself, e.g. 0x80FF0000 is stored and written as 16711680.
        if( fillColor != -1 ) {
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "fillColor" ) );
            out.write( PROP_VALUE_SEP );
            fillColor &= 0x00FFFFFF; //Write the color without the alpha value. Alpha is written with fillOpacity
            out.writeIntAsString( fillColor );
            out.write( ReportHelper.getBytes( "}}" ) );
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "fFilled" ) ); //0 hide background, 1: shown
            out.write( PROP_VALUE_SEP );
            out.write( ReportHelper.getBytes( "1}}" ) );
        } else {
            // Without a fill the shape is made transparent through zero opacity.
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "fillOpacity" ) ); //opacity as a fraction of 0x10000
            out.write( PROP_VALUE_SEP );
            out.write( ReportHelper.getBytes( "0}}" ) );
        }
    }

    /**
     * Write the alpha value of the fill color.
     */
    private void writeFillOpacity() {
        // Opaque (0xFF) and zero alpha write nothing; otherwise opacity = 0x10000 * alpha / 0xFF,
        // e.g. alpha 0x80 gives 65536 / (255/128) = 32896.
        if( fillAlpha != 0 && fillAlpha != 0xFF ) {
            double f = 0xFF / (double)fillAlpha;
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "fillOpacity" ) ); //opacity as a fraction of 0x10000
            out.write( PROP_VALUE_SEP );
            out.writeIntAsString( (int)(0x10000 / f) );
            out.write( ReportHelper.getBytes( "}}" ) );
        }
    }

    /**
     * Writes the line properties of the shape.
     */
    private void writeLine() {
        // With an Adornment its edge style decides the line, otherwise the top-side style set
        // through setBorderStyle.
        int lineStyle = borderStyles[0];
        if( cellFormat != null ) {
            lineStyle = cellFormat.getEdgeStyle( true );
        }
        // Both a nonzero style and a border color are needed; otherwise fLine 0 hides the line.
        if( lineStyle != 0 && borderColor != -1 ) {
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "lineColor" ) );
            out.write( PROP_VALUE_SEP );
            out.writeIntAsString( borderColor );
            out.write( ReportHelper.getBytes( "}}" ) );

            // Style 2 (double) triples the width.
            int f = 1;
            if( lineStyle == 2 ) { //double line for border
                f = 3;
            }
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "lineWidth" ) );
            out.write( PROP_VALUE_SEP );
            //convert twips to EMUs 12700 EMU == 1 point
            int width = (int)(f * borderWidth / 20 * 9525 / 0.75);
            // The division by 20 is integer, so width is cut to whole points first: 30 twips
            // single give 1 * 12700 = 12700 EMU, double give 90 / 20 = 4, i.e. 50800.
            out.writeIntAsString( width );
            out.write( ReportHelper.getBytes( "}}" ) );

            // A double border maps to lineStyle 1; other positive styles set lineDashing: 3 gives
            // 1, 4 gives 2, anything else 0.
            if( lineStyle == 2 ) {
                out.write( PROP_OPEN );
                out.write( ReportHelper.getBytes( "lineStyle" ) );
                out.write( PROP_VALUE_SEP );
                out.write( ReportHelper.getBytes( "1}}" ) );
            } else if( lineStyle > 0 ) {
                out.write( PROP_OPEN );
                out.write( ReportHelper.getBytes( "lineDashing" ) );
                out.write( PROP_VALUE_SEP );
                if( lineStyle == 3 ) {
                    //dashed
                    out.writeIntAsString( 1 );
                } else if( lineStyle == 4 ) {
                    //dotted
                    out.writeIntAsString( 2 );
                } else {
                    //solid
                    out.writeIntAsString( 0 );
                }
                out.write( ReportHelper.getBytes( "}}" ) );
            }

            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "fLine" ) );
            out.write( PROP_VALUE_SEP );
            out.write( ReportHelper.getBytes( "1}}" ) );
        } else {
            out.write( PROP_OPEN );
            out.write( ReportHelper.getBytes( "fLine" ) );
            out.write( PROP_VALUE_SEP );
            out.write( ReportHelper.getBytes( "0}}" ) );
        }
    }

    /**
     * Writes the start of a text box shape.
     */
    protected void writeTextBox() {
        // Opens a text box (type 75) anchored horizontally to the margin and vertically to the
        // paragraph, at z-order 0. No fill or line is written here; the caller adds properties and
        // closes it with writeShapeEnd.
        shapeType = 75;

        out.write( ReportHelper.getBytes( "\n{\\shp{\\*\\shpinst" ) );
        out.write( ReportHelper.getBytes( "\\shpleft" ) );
        out.writeIntAsString( left );
        out.write( ReportHelper.getBytes( "\\shptop" ) );
        out.writeIntAsString( top );
        out.write( ReportHelper.getBytes( "\\shpright" ) );
        out.writeIntAsString( right );
        out.write( ReportHelper.getBytes( "\\shpbottom" ) );
        out.writeIntAsString( bottom );
        out.write( '\n' );
        out.write( ReportHelper.getBytes( "\\shpfhdr0" ) ); //0: main document, 1: header/footer
        out.write( ReportHelper.getBytes( "\\shpbxmargin" ) );
        out.write( ReportHelper.getBytes( "\\shpbxignore" ) );
        out.write( ReportHelper.getBytes( "\\shpbypara" ) ); //paragraph
        out.write( ReportHelper.getBytes( "\\shpbyignore" ) );
        out.write( ReportHelper.getBytes( "\\shpwr3" ) );
        out.write( ReportHelper.getBytes( "\\shpwrk0" ) );

        //behind: 1, front: 0
        out.write( ReportHelper.getBytes( "\\shpfblwtxt1" ) );
        out.write( ReportHelper.getBytes( "\\shpz0" ) );
        out.write( PROP_OPEN );
        out.write( ReportHelper.getBytes( "shapeType" ) );
        out.write( PROP_VALUE_SEP );
        out.writeIntAsString( shapeType );
        out.write( ReportHelper.getBytes( "}}" ) );
    }

    /**
     * Write a hyperlink for this shape.
     *
     * @param url
     */
    void writeButtonLink( String url ) {
        // Does nothing without a URL or a buffer.
        if( url == null || out == null ) {
            return;
        }

        // The URL is written unescaped as both the hyperlink target and its source, and fIsButton
        // then marks the shape as a button.
        out.write( PROP_OPEN );
        out.write( ReportHelper.getBytes( "pihlShape" ) );
        out.write( PROP_VALUE_SEP );
        out.write( ReportHelper.getBytes( "{\\*\\hl{\\hlfr " ) );
        out.write( ReportHelper.getBytes( url ) );
        out.write( '}' );
        out.write( ReportHelper.getBytes( "{\\hlsrc " ) );
        out.write( ReportHelper.getBytes( url ) );
        out.write( '}' );
        out.write( ReportHelper.getBytes( "}}}" ) );
        out.write( PROP_OPEN ); //make button if 1
        out.write( ReportHelper.getBytes( "fIsButton" ) );
        out.write( PROP_VALUE_SEP );
        out.write( ReportHelper.getBytes( "1}}" ) );
    }

    void writeBehindDocument( boolean isBehind ) {
        // Writes fBehindDocument as 1 or 0; it belongs inside an open shape, before writeShapeEnd.
        out.write( PROP_OPEN );
        out.write( ReportHelper.getBytes( "fBehindDocument" ) );
        out.write( PROP_VALUE_SEP );
        if( isBehind ) {
            out.write( ReportHelper.getBytes( "1}}" ) );
        } else {
            out.write( ReportHelper.getBytes( "0}}" ) );
        }
    }

    /**
     * Closes the shape.
     */
    void writeShapeEnd() {
        if( out == null ) {
            return;
        }

        // Closes the \shp and \shpinst groups opened by writeShapeHeader or writeTextBox.
        out.write( ReportHelper.getBytes( "}}" ) );
        out.write( '\n' );
    }

}
