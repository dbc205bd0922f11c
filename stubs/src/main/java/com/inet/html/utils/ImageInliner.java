// Stand-in for the HTML engine of the maker's platform (no registry serves it): puts the images of a document into it as data URLs.
package com.inet.html.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Replaces the sources of the images of a document with data URLs, so that the HTML needs no other files.
 */
public class ImageInliner {

    /**
     * Inlines the images that can be read; the others keep their source.
     * @param doc the document
     */
    public void inlineImages( HTMLDocument doc ) {
        List<Element> images = new ArrayList<>();
        ElementIterator it = new ElementIterator( doc );
        for( Element elem = it.first(); elem != null; elem = it.next() ) {
            Object src = elem.getAttributes().getAttribute( HTML.Attribute.SRC );
            if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMG && src != null
                            && !src.toString().startsWith( "data:" ) ) {
                images.add( elem );
            }
        }
        for( Element elem : images ) {
            String src = elem.getAttributes().getAttribute( HTML.Attribute.SRC ).toString();
            try {
                URLConnection connection = new URL( doc.getBase(), src ).openConnection();
                byte[] data;
                try( InputStream in = connection.getInputStream() ) {
                    data = in.readAllBytes();
                }
                String type = connection.getContentType();
                if( type == null || !type.startsWith( "image/" ) ) {
                    type = URLConnection.guessContentTypeFromName( src );
                }
                SimpleAttributeSet attributes = new SimpleAttributeSet( elem.getAttributes() );
                attributes.addAttribute( HTML.Attribute.SRC, "data:" + ( type != null ? type : "image/png" ) + ";base64,"
                                + Base64.getEncoder().encodeToString( data ) );
                doc.setCharacterAttributes( elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset(), attributes, true );
            } catch( IOException e ) {
                // an image that cannot be read keeps its source
            }
        }
    }
}
