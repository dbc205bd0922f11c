package com.inet.pdfc.ui;

import com.inet.swing.configuration.util.FormattedTextBox;
import com.inet.swing.factory.DefaultComponentWrapper;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Wrap components for a custom view
 */
public class PDFCComponentWrapper extends DefaultComponentWrapper
{

    /**
     * Wrap text fields and formatted text boxes into a tiled border.
     *
     * @param component the component to wrap
     * @return the wrapped component or the component itself
     */
    public JComponent wrapComponent( JComponent component )
    {
        // Text fields are checked first, so a component that is also a FormattedTextBox is wrapped
        // here with its original border left alone.
        if( component instanceof JTextField )
        {
            return PDFCTiledBorder.wrap( component );
        }
        // Going through Object lets this check and cast compile however FormattedTextBox relates
        // to JComponent.
        if( (Object)component instanceof FormattedTextBox )
        {
            FormattedTextBox box = (FormattedTextBox)(Object)component;
            // An empty original border keeps a second frame from being drawn inside the tiled
            // border.
            box.setOrgBorder( new EmptyBorder( 0, 0, 0, 0 ) );
            return PDFCTiledBorder.wrap( component );
        }
        return component;
    }

}
