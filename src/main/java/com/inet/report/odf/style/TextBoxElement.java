/*
 * Writes a text box that holds one paragraph and one span with the text and its text style name.
 * Position, size and transform go to FrameElement. The box content is written before
 * super.writeClosingTag runs, so it ends up inside whatever the frame opened.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A text box element.
 */
class TextBoxElement extends FrameElement {
    private final String text;
    private final String styleName;
    
    TextBoxElement(OdsArchive writer, GraphicStyle style, String name, String styleId, String text,
            Rectangle2D dimensions, AffineTransform transform, int zOrderPosition) { 
        super(writer, style, name, dimensions, transform, null, zOrderPosition);
        this.styleName = styleId;
        this.text = text;
    }

    @Override
    void writeOpeningTag() throws ReportException2 {
        super.writeOpeningTag();
    }
    
    @Override
    void writeClosingTag() throws ReportException2 {
        OdsArchive writer = getWriter();
        // The three elements are started in order and ended in reverse, which leaves the stream
        // balanced before the frame is closed.
        writer.writeStartElement("draw:text-box");
        writer.writeStartElement("text:p");
        writer.writeStartElement("text:span");
        writer.writeAttribute("text:style-name", this.styleName);
        writer.writeCharacters(this.text);
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
        super.writeClosingTag();
    }
}
