/*
 * Represents one shape property record: a 16-bit id carrying a complex bit (0x8000) and a flag bit
 * (0x4000), a 32-bit value, and for complex properties an extra byte array. write emits the id and
 * value into one buffer and the extra bytes into a second one, and getLength reports both
 * together. createDefaultProperties turns line, fill and shadow settings into an ordered list of
 * these records.
 */
package com.inet.report;

import com.inet.report.biff.OutputBuffer;

import java.util.ArrayList;

/**
 * contains properties for a shape
 */
public class ShapePropertyList {

    /**
     * Each constant pairs a base id with whether it carries complex data and whether the 0x4000
     * bit is set; PIBNAME is the only complex one, and PIB and PIBNAME the only flagged ones.
     */
    static enum ShapeProperty {
        LOCK_AGAINTS_GROUP( 0x007F, false, false ),
        FIT_TEXT_TO_SHAPE( 0x00BF, false, false ),
        PIB( 0x0104, false, true ),
        PIBNAME( 0x0105, true, true ),
        PICTURE_ACTIVE( 0x013F, false, false ),
        FILL_COLOR( 0x0181, false, false ),
        FILL_BACK_COLOR( 0x0182, false, false ),
        HIT_TEST( 0x01BF, false, false ),
        LINE_COLOR( 0x01C0, false, false ),
        LINE_WIDTH( 0x01CB, false, false ),
        LINE_STYLE( 0x01CD, false, false ),
        LINE_DASHING( 0x01CE, false, false ),
        DRAW_DASH( 0x01FF, false, false ),
        SHADOW_COLOR( 0x0201, false, false ),
        SHADOW_OPACITY( 0x0204, false, false ),
        SHADOW_OFFSETX( 0x0205, false, false ),
        SHADOW_OFFSETY( 0x0206, false, false ),
        SHADOW_ORIGINX( 0x0210, false, false ),
        SHADOW_ORIGINY( 0x0211, false, false ),
        DRAW_ANY_SHADOW( 0x023E, false, false ),
        SHADOW_OBSCURED( 0x023F, false, false ),
        SHADOW_BACKGROUND( 0x033F, false, false ),
        SHADOW_PRINT( 0x03BF, false, false );

        private int id;

        private boolean complexFlag;

        private boolean flagged;

        private ShapeProperty( int id, boolean complexFlag, boolean flagged ) {
            this.id = id;
            this.complexFlag = complexFlag;
            this.flagged = flagged;
        }

        private boolean isComplex() {
            return complexFlag;
        }

        private boolean isFlagged() {
            return flagged;
        }
    };

    /**
     * Base id with the complex and flag bits added; baseId keeps the plain id.
     */
    private int propertyId;

    private int baseId;

    private boolean fixedFlag;

    private boolean complex;

    private int value;

    private byte[] complexData;

    /**
     * For a complex property the data must be a byte[] or a String, converted with
     * ReportHelper.getBytes; null or any other type throws. PIBNAME ends up with id 0x0105 |
     * 0x8000 | 0x4000 = 0xC105.
     */
    ShapePropertyList( ShapeProperty prop, int value, Object complexData ) {
        baseId = prop.id;
        propertyId = prop.id;
        this.value = value;
        this.fixedFlag = prop.isFlagged();
        complex = prop.isComplex();
        if ( complex ) {
            propertyId |= 0x8000;
            if ( complexData instanceof byte[] ) {
                this.complexData = (byte[])complexData;
            } else if ( complexData instanceof String ) {
                this.complexData = ReportHelper.getBytes( (String)complexData );
            } else if ( complexData == null ) {
                throw new RuntimeException( "complex data for prop " + propertyId + " are not found" );
            } else {
                throw new RuntimeException( "this type of complex data: " + complexData.getClass()
                                            + " is not implemented" );
            }
        }
        if ( fixedFlag ) {
            propertyId |= 0x4000;
        }
    }

    /**
     * Complex bytes go to complexDataBuffer, not after the fixed bytes in dst.
     */
    void write( OutputBuffer dst, OutputBuffer complexDataBuffer ) {
        dst.writeInversShort( propertyId );
        dst.writeInverseInt( value );
        if ( complex ) {
            complexDataBuffer.write( complexData );
        }
    }

    /**
     * returns the length of this property
     *
     * @return length in byte
     */
    int getLength() {
        // The 6 bytes are the short id plus the int value; a complex property with 10 bytes of
        // data reports 16.
        return complex ? 6 + complexData.length : 6;
    }

    /**
     * is this property complex
     *
     * @return true, if complex
     */
    boolean isComplex() {
        return complex;
    }

    /**
     * returns the base id
     *
     * @return base id
     */
    int getBaseId() {
        return ( baseId );
    }

    /**
     * creates a list of ShapePropertyList with default properties
     *
     * @param line         true, if we want to draw a border around a shape
     * @param defLineColor default color
     * @param defLineWidth default width (in twips)
     * @param defLineStyle default style
     * @param fillColor    default fillcolor
     * @param shadow       true, if shadow is drawn
     * @return list of properties
     */
    static ArrayList<ShapePropertyList> createDefaultProperties( boolean line, int defLineColor, int defLineStyle, int defLineWidth, int fillColor, boolean shadow ) {
        ArrayList<ShapePropertyList> properties = new ArrayList<>();
        // A fill color of -1 means no fill.
        boolean fill = fillColor != -1;

        // Scales twips so that 20 twips give 12700; 15 twips give 9525.
        int lineWidth = defLineWidth * 12700 / 20;
        properties.add( new ShapePropertyList( ShapeProperty.LOCK_AGAINTS_GROUP, 0x01fb0080, null ) );
        properties.add( new ShapePropertyList( ShapeProperty.FIT_TEXT_TO_SHAPE, 0x00040004, null ) );
        properties.add( new ShapePropertyList( ShapeProperty.PICTURE_ACTIVE, 0x00060000, null ) );

        // The hit-test value gets 0x10 added when the shape is filled.
        int hitTest = 0x00100000 + ( fill ? 0x10 : 0 );
        properties.add( new ShapePropertyList( ShapeProperty.HIT_TEST, hitTest, null ) );
        if ( fill ) {
            properties.add( new ShapePropertyList( ShapeProperty.FILL_COLOR, fillColor, null ) );
        }
        int lineStyle = 0;
        int lineDashing = 0;
        // Border properties appear only when line is true; dashed and dotted set dashing 1 and 2,
        // double sets style 1 and a fixed width of 38100, while single, none and unknown codes
        // change nothing.
        if ( line ) {
            switch ( defLineStyle ) {
                case CellLineFormat.LINE_STYLE_DASHED:
                    lineDashing = 1;
                    break;
                case CellLineFormat.LINE_STYLE_DOTTED:
                    lineDashing = 2;
                    break;
                case CellLineFormat.LINE_STYLE_DOUBLE:
                    lineStyle = 1;
                    lineWidth = 2 * 19050;
                    break;
                case CellLineFormat.STYLE_NONE:
                case CellLineFormat.LINE_STYLE_SINGLE:
                default:
            }
            properties.add( new ShapePropertyList( ShapeProperty.LINE_COLOR, defLineColor, null ) );
            // The width is left out for an undashed 12700 line, as from a 20-twip single border,
            // but written for any dashed or dotted line.
            if ( lineWidth != 12700 || lineDashing != 0 ) {
                properties.add( new ShapePropertyList( ShapeProperty.LINE_WIDTH, lineWidth, null ) );
            }
            if ( lineStyle != 0 ) {
                properties.add( new ShapePropertyList( ShapeProperty.LINE_STYLE, lineStyle, null ) );
            }
            if ( lineDashing != 0 ) {
                properties.add( new ShapePropertyList( ShapeProperty.LINE_DASHING, lineDashing, null ) );
            }
            properties.add( new ShapePropertyList( ShapeProperty.DRAW_DASH, 0x00080008, null ) );
        }
        // The shadow reuses the line color, and its properties are added even when no border is
        // drawn.
        if ( shadow ) {
            properties.add( new ShapePropertyList( ShapeProperty.SHADOW_COLOR, defLineColor, null ) );
            properties.add( new ShapePropertyList( ShapeProperty.SHADOW_OFFSETX, 0x0000693D, null ) );
            properties.add( new ShapePropertyList( ShapeProperty.SHADOW_OFFSETY, 0x0000693D, null ) );
            properties.add( new ShapePropertyList( ShapeProperty.SHADOW_ORIGINX, 0xffff8000, null ) );
            properties.add( new ShapePropertyList( ShapeProperty.SHADOW_ORIGINY, 0xffff8000, null ) );
            properties.add( new ShapePropertyList( ShapeProperty.SHADOW_OBSCURED, 0x00020002, null ) );
            properties.add( new ShapePropertyList( ShapeProperty.SHADOW_BACKGROUND, 0x00180010, null ) );
            properties.add( new ShapePropertyList( ShapeProperty.SHADOW_PRINT, 0x00020000, null ) );
        }
        return ( properties );
    }

}
