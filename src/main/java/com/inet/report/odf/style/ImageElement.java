/*
 * Frame-based drawing element that embeds image bytes in the archive and writes a `draw:image`
 * reference to them. The image is registered with the writer when the object is built, and the
 * returned path becomes the link target.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

class ImageElement extends FrameElement {
    private final String imagePath;

    ImageElement( OdsArchive writer, GraphicStyle style, String name, byte[] img, Rectangle2D area, AffineTransform transformation,
                         String caption, int overflowStyle ) {
        super( writer, style, name, area, transformation, caption, overflowStyle );
        // The bytes are handed to the archive at construction, so every instance adds an image
        // entry even if it is never written.
        imagePath = writer.addImageEntry( img );

    }

    @Override
    void writeOpeningTag() throws ReportException2 {

        super.writeOpeningTag();
    }

    @Override
    void writeClosingTag() throws ReportException2 {
        OdsArchive writer = getWriter();
        // Written before `super.writeClosingTag`, so the image sits inside whatever the frame's
        // opening tag started.
        writer.writeStartElement( "draw:image" );
        writer.writeAttribute( "xlink:href", imagePath );
        writer.writeAttribute( "xlink:type", "simple" );
        writer.writeAttribute( "xlink:show", "embed" );
        writer.writeAttribute( "xlink:actuate", "onLoad" );
        writer.writeEndElement();
        super.writeClosingTag();

    }

    /**
     * @return the imagePath
     */
    String getImagePath() {
        return imagePath;
    }
}
