/*
 * Parses a hOCR XHTML file into a DOM in the constructor and collects its named meta tags. parse
 * then turns the word spans into HocrWord objects with text, font and pixel box, and it can run
 * again on the same document. Word properties come from semicolon-separated title attributes, read
 * by getBox and getProperty.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the words of a hOCR html file, as Tesseract writes it with tessedit_create_hocr=1.
 */
@InternalApi
public class HocrReader {

    private final Document document;

    private final Meta meta = new Meta();

    /**
     * Reads the file.
     *
     * @param file the hOCR file
     * @throws IllegalArgumentException if the file is missing or empty
     * @throws IOException if the file can't be read
     * @throws SAXException if the file is no valid XHTML
     * @throws ParserConfigurationException if no XML parser is available
     */
    public HocrReader( File file ) throws IOException, SAXException, ParserConfigurationException {
        // A missing path, a directory or an empty file is rejected before parsing, so the XML
        // parser never sees a file without data.
        if( !file.isFile() || file.length() == 0 ) {
            throw new IllegalArgumentException( "No hOCR data in " + file );
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // the DTD of XHTML is not loaded, no network access
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        document = factory.newDocumentBuilder().parse( file );
        NodeList metas = document.getElementsByTagName( "meta" );
        for( int i = 0; i < metas.getLength(); i++ ) {
            Element element = (Element)metas.item( i );
            if( element.hasAttribute( "name" ) ) {
                meta.addMeta( element.getAttribute( "name" ), element.getAttribute( "content" ) );
            }
        }
    }

    /**
     * @return true if the file was written by Tesseract
     */
    public boolean isInnternalUsage() {
        // The ocr-system meta tag names the engine that produced the file; a missing tag gives
        // false.
        String system = meta.getMetaMap().get( "ocr-system" );
        return system != null && system.startsWith( "tesseract" );
    }

    /**
     * Returns the words (class ocrx_word) in the order of the file. The font size is the x_size of the
     * enclosing line, else the height of the word.
     *
     * @return the words
     */
    public List<HocrWord> parse() {
        List<HocrWord> words = new ArrayList<>();
        NodeList spans = document.getElementsByTagName( "span" );
        for( int i = 0; i < spans.getLength(); i++ ) {
            Element element = (Element)spans.item( i );
            // Spans without the ocrx_word class, such as line spans, are skipped. The contains
            // check also accepts a class list that holds it.
            if( !element.getAttribute( "class" ).contains( "ocrx_word" ) ) {
                continue;
            }
            String text = element.getTextContent();
            int[] box = getBox( element.getAttribute( "title" ) );
            // The word height is the fallback size; for example, bbox 36 92 96 116 gives 116 - 92
            // = 24.
            double size = box[3] - box[1];
            String fontName = getProperty( element.getAttribute( "title" ), "x_font" );
            // Ancestors are walked from the nearest one outward, and the first x_size found wins.
            // The walk stops at the document node, which is not an Element.
            for( Node parent = element.getParentNode(); parent instanceof Element; parent = parent.getParentNode() ) {
                String lineSize = getProperty( ((Element)parent).getAttribute( "title" ), "x_size" );
                if( lineSize != null ) {
                    size = Double.parseDouble( lineSize );
                    break;
                }
            }
            // A strong or em descendant of the word span sets bold or italic; when both are
            // present the style is BOLD | ITALIC.
            int style = (element.getElementsByTagName( "strong" ).getLength() > 0 ? Font.BOLD : 0)
                        | (element.getElementsByTagName( "em" ).getLength() > 0 ? Font.ITALIC : 0);
            // The font is created at size 1 and then derived to the float size, so a fractional
            // size such as 24.5 keeps its value.
            Font font = new Font( fontName != null ? fontName : Font.SANS_SERIF, style, 1 ).deriveFont( (float)size );
            HocrWord word = new HocrWord( text.isEmpty() ? null : text, font );
            // The box holds two corners, so width and height are differences: 36 92 96 116 gives x
            // 36, y 92, width 60 and height 24.
            word.getArea().setBounds( box[0], box[1], box[2] - box[0], box[3] - box[1] );
            words.add( word );
        }
        return words;
    }

    /**
     * Reads the bounding box from a title like "bbox 36 92 96 116; x_wconf 95".
     */
    private static int[] getBox( String title ) {
        int[] box = new int[4];
        // A title without bbox leaves all four values at 0, and fewer than four numbers leave the
        // rest at 0. A value that is not a number throws NumberFormatException.
        String bbox = getProperty( title, "bbox" );
        if( bbox != null ) {
            String[] values = bbox.split( "\\s+" );
            for( int i = 0; i < 4 && i < values.length; i++ ) {
                box[i] = Integer.parseInt( values[i] );
            }
        }
        return box;
    }

    /**
     * Returns the value of a property of a hOCR title, null if the title does not hold it.
     */
    private static String getProperty( String title, String name ) {
        for( String property : title.split( ";" ) ) {
            property = property.trim();
            // The name must be followed by a space. For example, "bbox 36 92 96 116; x_wconf 95"
            // with the name x_wconf gives "95".
            if( property.startsWith( name + " " ) ) {
                return property.substring( name.length() + 1 ).trim();
            }
        }
        return null;
    }
}
