// Stand-in for the PDF library's interface com.sun.pdfview.ParserListener; the content is read by Apache PDFBox.
package com.sun.pdfview;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import com.inet.cache.image.SerializableImage;
import com.sun.pdfview.control.ControlData;
import com.sun.pdfview.decrypt.PDFDecrypter;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.structure.StructureType;

/**
 * Receives the content of a page while it is parsed. Coordinates are those of the displayed page: origin at the top
 * left of the crop box, y downwards, in points.
 */
public interface ParserListener
{
    /**
     * The kinds of content a listener can ask for.
     */
    public enum ELEMENT_TYPE
    {
        text, shape, image, annotation, structure,
        /** the characters of text are taken from the ToUnicode map of the fonts */
        charMapping
    }

    /**
     * @param type a kind of content
     * @return true, if the parser should read it
     */
    boolean doRead( ELEMENT_TYPE type );

    /**
     * @param page the page whose content follows
     */
    void startPage( PDFPage page );

    /**
     * A string of a text drawing operator.
     *
     * @param font the font
     * @param fontSizePt the font size
     * @param transform from text space at the start of the string to the page, without the font size
     * @param text the characters
     * @param fillPaint the fill paint, null if the text is not filled
     * @param strokePaint the stroke paint, null if the text is not stroked
     * @param charWidths the advance of each character in text space, including the gap before it
     * @param kerning the gap before each character from the kerning of the operator, or null for none
     * @param replaceZeroChar not used
     * @param hasUnicodemapping true, if the characters come from a mapping of the font to Unicode
     */
    void addTextElement( PDFFont font, float fontSizePt, AffineTransform transform, String text, Paint fillPaint, Paint strokePaint,
                         double[] charWidths, double[] kerning, boolean replaceZeroChar, boolean hasUnicodemapping );

    /**
     * A stroked or filled path, or a clip.
     *
     * @param isClip true for a clip
     * @param pageIndex the page
     * @param offset the top left of the shape
     * @param shape the path on the page
     * @param stroke the stroke, null if not stroked
     * @param strokePaint the stroke paint, null if not stroked
     * @param fillPaint the fill paint, null if not filled
     */
    void addShapeElement( boolean isClip, int pageIndex, Point2D offset, Shape shape, BasicStroke stroke, Paint strokePaint,
                          Paint fillPaint );

    /**
     * @param image the image
     * @param transform from the unit square to the page
     * @param clip the clip on the page
     * @param pageIndex the page
     * @param isType3Glyph true for a glyph of a Type 3 font
     */
    void addImageElement( SerializableImage image, AffineTransform transform, Shape clip, int pageIndex, boolean isType3Glyph );

    /**
     * @param annotationObj the annotation dictionary
     * @param page the page
     * @param decrypter the security handler of the file
     * @param cacheAccess the caches of the file
     */
    void addAnnotationElement( PDFObject annotationObj, PDFPage page, PDFDecrypter decrypter, CacheAccess cacheAccess );

    /**
     * @param data a form field widget
     */
    void addControl( ControlData data );

    /**
     * @param crystalReports true, if the file was made by Crystal Reports
     */
    void setCrystalReportsExport( boolean crystalReports );

    /**
     * @param structureType the type of a structure element that begins
     */
    void startStructureElement( StructureType structureType );

    /**
     * @param structureType the type of the structure element that ends
     */
    void endStructureElement( StructureType structureType );
}
