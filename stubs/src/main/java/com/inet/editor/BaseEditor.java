// Stand-in for the HTML editor component of the maker's platform (no registry serves it): shows HTML in a JTextPane.
package com.inet.editor;

import com.inet.editor.handler.HyperlinkHandler;
import com.inet.html.InetHtmlDocument;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * An HTML view on a {@link JTextPane} with {@link InetHtmlDocument} documents.
 */
public class BaseEditor extends JPanel {

    /**
     * Told when a text has been loaded.
     */
    public interface TextLoadListener {

        /**
         * @param doc the loaded document
         */
        void notifyTextLoaded( Document doc );
    }

    private final JTextPane editor = new JTextPane();

    private final List<TextLoadListener> listeners = new ArrayList<>();

    private HyperlinkHandler hyperlinkHandler;

    private URL base;

    /**
     * @param readOnly true to show the text without editing
     * @param toolbar true for an editing toolbar; this stand-in has none
     * @param statusbar true for a status bar; this stand-in has none
     * @param scrollable true to put the view into a scroll pane
     */
    public BaseEditor( boolean readOnly, boolean toolbar, boolean statusbar, boolean scrollable ) {
        super( new BorderLayout() );
        editor.setEditorKit( new HTMLEditorKit() {
            @Override
            public Document createDefaultDocument() {
                InetHtmlDocument doc = new InetHtmlDocument();
                doc.setBase( base );
                return doc;
            }
        } );
        editor.setEditable( !readOnly );
        editor.addHyperlinkListener( e -> {
            if( hyperlinkHandler == null ) {
                return;
            }
            if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
                hyperlinkHandler.processActivated( e );
            } else if( e.getEventType() == HyperlinkEvent.EventType.ENTERED ) {
                hyperlinkHandler.processEntered( e );
            } else {
                hyperlinkHandler.processExited( e );
            }
        } );
        add( scrollable ? new JScrollPane( editor ) : editor, BorderLayout.CENTER );
    }

    /**
     * @return the text pane
     */
    public JTextPane getEditor() {
        return editor;
    }

    /**
     * @param handler handles the hyperlinks
     */
    public void setCustomHyperlinkHandler( HyperlinkHandler handler ) {
        this.hyperlinkHandler = handler;
    }

    /**
     * @param base the base of relative links and images of the next text
     */
    public void setBase( URL base ) {
        this.base = base;
    }

    /**
     * @param listener told when a text has been loaded
     */
    public void addTextLoadListener( TextLoadListener listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener to remove
     */
    public void removeTextLoadListener( TextLoadListener listener ) {
        listeners.remove( listener );
    }

    /**
     * Shows a new text; the listeners are told on the event thread when it is loaded.
     *
     * @param text the HTML
     * @param scrollToTop true to show the start of the text
     */
    public void setText( String text, boolean scrollToTop ) {
        HTMLDocument doc = (HTMLDocument)editor.getEditorKit().createDefaultDocument();
        try {
            editor.getEditorKit().read( new StringReader( text ), doc, 0 );
        } catch( IOException | BadLocationException e ) {
            throw new IllegalStateException( e );
        }
        editor.setDocument( doc );
        if( scrollToTop ) {
            editor.setCaretPosition( 0 );
        }
        SwingUtilities.invokeLater( () -> {
            for( TextLoadListener listener : new ArrayList<>( listeners ) ) {
                listener.notifyTextLoaded( doc );
            }
        } );
    }
}
