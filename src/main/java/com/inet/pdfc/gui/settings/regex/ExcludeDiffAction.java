package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.i18n.Msg;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action to disable highlights.
 */
public class ExcludeDiffAction extends AbstractAction {

    private String text;
    private ComparePanel view;

    /**
     * @param view the compare panel
     */
    public ExcludeDiffAction( ComparePanel view ) {
        this.view = view;
        // Starts with the disabled label until a text is set.
        setText( null );
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        ExcludeTextAction.applyExclude( text, view );
    }

    /**
     * Set the text that is excluded. Null will disable the action.
     * 
     * @param text The text to exclude or null if the text is not distinct.
     */
    public void setText( String text ) {
        // The full text is kept for the exclude; only the menu label is shortened.
        this.text = text;
        if( text == null || text.isEmpty() ) {
            putValue( NAME, Msg.getMsg( "Contextmenu.excludeDiff.disabled" ) );
        } else {
            // Longer texts are cut to 78 characters plus "...", so the label shows 81 characters.
            if( text.length() > 80 ) {
                text = text.substring( 0, 78 ) + "...";
            }
            putValue( NAME, Msg.getMsg( "Contextmenu.excludeDiff.msg", new Object[]{ text } ) );
        }
    }
}
