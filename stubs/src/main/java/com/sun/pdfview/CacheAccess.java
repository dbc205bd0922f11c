// Stand-in for the PDF library's interface com.sun.pdfview.CacheAccess; the PDF file is read by Apache PDFBox.
package com.sun.pdfview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;

import com.inet.cache.image.SerializableImage;
import com.sun.pdfview.font.FontGenerationListener;

/**
 * The caches of the application that a PDF file uses: for its fonts and its images.
 */
public interface CacheAccess extends FontGenerationListener
{
    /**
     * @param image the image
     * @return the key of the stored image, or null if it is not stored
     */
    Object putImage( SerializableImage image );

    /**
     * @param imageRef a key from {@link #putImage(SerializableImage)}
     * @return the image or null
     */
    SerializableImage getImage( Object imageRef );

    /**
     * @param font the base font
     * @param map the attributes to change
     * @return the derived font
     */
    Font deriveFont( Font font, HashMap<TextAttribute, Object> map );
}
