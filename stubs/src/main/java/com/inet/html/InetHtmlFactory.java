// Stand-in for the HTML engine of the maker's platform (no registry serves it): the view factory, on the views of Swing's HTMLEditorKit.
package com.inet.html;

import com.inet.html.views.HtmlRootView;

import java.awt.Font;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * Creates the views of an {@link InetHtmlDocument}: an {@link HtmlRootView} for the root element and the views of
 * Swing for the content, measured with the fonts of the font factory.
 */
public class InetHtmlFactory implements ViewFactory {

    private final ViewFactory htmlFactory = new HTMLEditorKit().getViewFactory();

    private final PainterFactory painterFactory;

    private final InetHtmlFontFactory fontFactory;

    /**
     * @param painterFactory creates the painter of the root view
     * @param fontFactory supplies the fonts of the text
     */
    public InetHtmlFactory( PainterFactory painterFactory, InetHtmlFontFactory fontFactory ) {
        this.painterFactory = painterFactory;
        this.fontFactory = fontFactory;
    }

    /**
     * Whether images are scaled down to the width of the content. The stand-in lays images out in their own size.
     * @param autoScaleImages true to scale
     */
    public void setAutoScaleImages( boolean autoScaleImages ) {
        // images keep their size in the stand-in
    }

    @Override
    public View create( Element elem ) {
        Document doc = elem.getDocument();
        if( doc instanceof InetHtmlDocument ) {
            ( (InetHtmlDocument)doc ).setFontFactory( fontFactory );
        }
        if( elem.getParentElement() == null ) {
            return new HtmlRootView( elem, htmlFactory.create( elem ), painterFactory.createInstance() );
        }
        View view = htmlFactory.create( elem );
        if( view instanceof ImageView ) {
            // the layout needs the size of the images at once
            ( (ImageView)view ).setLoadsSynchronously( true );
        }
        return view;
    }

    /**
     * The fonts of Java.
     */
    public static class DefaultFontFactory implements InetHtmlFontFactory {

        @Override
        public Font getFont( String family, int style, int size, String text ) {
            return new Font( family, style, size );
        }

        @Override
        public Font getFont( String family, int style, float size, String text ) {
            return new Font( family, style, 1 ).deriveFont( size );
        }

        @Override
        public boolean requiresText() {
            return false;
        }
    }
}
