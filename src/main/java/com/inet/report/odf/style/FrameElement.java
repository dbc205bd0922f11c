/*
 * Writes a shape as an ODF draw:frame, wrapped in a draw:a hyperlink when a URL is given.
 * writeOpeningTag opens the optional link and then the frame, sets its name, style, optional text
 * style and position and size in centimetres, and adds any transform last. writeClosingTag ends
 * the frame first and then the link, which mirrors that nesting; the two calls must be paired
 * around the frame's content.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Abstract class to represent a draw:frame element.
 * 
 */
abstract class FrameElement extends ShapeElement {
    private final String name;

    private final String textStyleName;

    private final String url;

    /**
     * The frame name is built once from frameId, so id 3 gives "Frame 3".
     */
    FrameElement( OdsArchive source, GraphicStyle styleInfo, String textStyle, final Rectangle2D bounds,
            AffineTransform transfrom, String url, int frameId ) {
        super( source, styleInfo, bounds, transfrom );
        name = frameName( frameId );
        textStyleName = textStyle;
        this.url = url;
    }

    /**
     * Write opening tag.
     * 
     * @throws ReportException2
     */
    @Override
    void writeOpeningTag() throws ReportException2 {
        OdsArchive out = getWriter();
        // The link element is opened before the frame so that the frame ends up nested inside it;
        // a null URL means no link.
        if( url != null ) {
            out.writeStartElement( "draw:a" );
            out.writeAttribute( "xlink:type", "simple" );
            out.writeAttribute( "xlink:href", url );
        }
        out.writeStartElement( "draw:frame" );
        out.writeAttribute( "draw:name", name );
        // Reads the style's name at write time, so the style has to be named before this runs.
        out.writeAttribute( "draw:style-name", getStyle().getName() );
        if( textStyleName != null ) {
            out.writeAttribute( "draw:text-style-name", textStyleName );
        }
        Rectangle2D bounds = getBounds();
        out.writeAttribute( "svg:x", OdfUnits.toCentimetersFromUnits( bounds.getX() ) );
        out.writeAttribute( "svg:y", OdfUnits.toCentimetersFromUnits( bounds.getY() ) );
        out.writeAttribute( "svg:width", OdfUnits.toCentimetersFromUnits( bounds.getWidth() ) );
        out.writeAttribute( "svg:height", OdfUnits.toCentimetersFromUnits( bounds.getHeight() ) );
        // The transform is written as an attribute, so it has to come while the frame's start tag
        // is still open, before any child content.
        writeTransform( out );
    }

    /**
     * Write closing tag.
     * 
     * @throws ReportException2
     */
    @Override
    void writeClosingTag() throws ReportException2 {
        OdsArchive out = getWriter();
        out.writeEndElement();
        // A second end tag is needed only when writeOpeningTag opened a draw:a, and it is tested
        // on the same url field so both methods agree.
        if( url != null ) {
            out.writeEndElement();
        }
    }

    String frameName( int id ) {
        return "Frame " + id;
    }

    String getName() {
        return name;
    }

    String getUrl() {
        return url;
    }
}
