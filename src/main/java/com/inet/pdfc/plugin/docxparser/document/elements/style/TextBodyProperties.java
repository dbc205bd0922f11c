/*
 * Reads a DrawingML text body properties element once, in the constructor, into insets, rotation,
 * anchor, vertical text direction and wrap mode; afterwards the object only answers getters.
 * Insets are converted from EMU to whole twips. Rotation is converted from sixty-thousandths of a
 * degree to radians. Anchor or vertical values that have no matching enum constant are logged, and
 * the defaults of top and horizontal are kept.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import org.apache.poi.ooxml.util.POIXMLUnits;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBodyProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAnchoringType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextVerticalType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextWrappingType;

public class TextBodyProperties {


    /**
     * Vertical text type of a text body. The constant names match the values of the vert attribute.
     */
    public enum TextDirection {
        horz, // Horizontal
        vert, // Vertical 90 degree rotation
        vert270, // Vertical 270 degree rotation
        eaVert// Horizontal in a Vertical Area
    }

    /**
     * Constant names must equal the anchor attribute's strings, because setAnchor maps them with
     * valueOf. Any other value is logged and ignored.
     */
    public enum TextAnchor {
        t, // Anchor text at top
        ctr, // Anchor text at center
        b, // Anchor text at bottom
    }

    /**
     * Insets are stored in twips and truncated to int.
     */
    private int topInset;
    private int leftInset;
    private int bottomInset;
    private int rightInset;
    /**
     * Rotation is stored in radians.
     */
    private double rotation;

    private TextAnchor anchor = TextAnchor.t;
    private TextDirection vertical = TextDirection.horz;
    private STTextWrappingType.Enum wrap;

    public TextBodyProperties( CTTextBodyProperties textBodyPr ) {
        // parseLength yields EMU. The int cast drops any fractional twip.
        topInset = (int)DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( textBodyPr.xgetTIns() ) );
        bottomInset = (int)DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( textBodyPr.xgetBIns() ) );
        leftInset = (int)DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( textBodyPr.xgetLIns() ) );
        rightInset = (int)DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( textBodyPr.xgetRIns() ) );
        // getRot is in sixty-thousandths of a degree, and the integer division drops the fraction
        // before conversion. 5400000 gives 90 degrees, which is π/2, but 90000 gives 1 degree, not
        // 1.5.
        rotation = Math.toRadians( textBodyPr.getRot() / 60000 );
        STTextAnchoringType.Enum a = textBodyPr.getAnchor();
        if( a != null ) {
            setAnchor( a.toString() );
        }
        STTextVerticalType.Enum vert = textBodyPr.getVert();
        if( vert != null ) {
            setVertical( vert.toString() );
        }
        wrap = textBodyPr.getWrap();
    }

    /**
     * On an unknown value the error is logged and the anchor keeps its previous value, top by
     * default.
     */
    private void setAnchor( String val ) {
        try {
            anchor = TextAnchor.valueOf( val );
        } catch( Exception e ) {
            IllegalArgumentException iae =
                    new IllegalArgumentException( "Not implemented anchor type '" + val + "'" );
            iae.initCause( e );
            DocXParserPlugin.LOGGER.error( iae );
        }
    }

    private void setVertical( String val ) {
        try {
            vertical = TextDirection.valueOf( val );
        } catch( Exception e ) {
            IllegalArgumentException iae =
                    new IllegalArgumentException( "Not implemented vertical text type '" + val + "'" );
            iae.initCause( e );
            DocXParserPlugin.LOGGER.error( iae );
        }
    }

    public TextDirection getVertical() {
        return vertical;
    }

    public int getTopInset() {
        return topInset;
    }

    public int getLeftInset() {
        return leftInset;
    }

    public int getRightInset() {
        return rightInset;
    }

    /**
     * An unset wrap, or any mode other than square, gives false.
     */
    public boolean isSquareWrap() {
        return wrap == STTextWrappingType.SQUARE;
    }

}
