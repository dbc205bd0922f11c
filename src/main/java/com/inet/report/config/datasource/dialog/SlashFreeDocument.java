package com.inet.report.config.datasource.dialog;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * This maximum length document ignores insertion of "/" receiving an acoustic
 * signal when doing so.
 * 
 */
public class SlashFreeDocument extends LimitedDocument
{

    /**
     * Creates a new document.
     * 
     * @param max the maximum length
     */
    public SlashFreeDocument( int max )
    {
        super( max );
    }

    /**
     * Inserts the passed string if it does not contain a "/".
     * 
     * @param offs the offset
     * @param str the string
     * @param a the attribute set
     * @throws BadLocationException on invalid location
     * @see javax.swing.text.PlainDocument#insertString(int,String,AttributeSet)
     */
    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException
    {
        // A string containing a slash anywhere is rejected whole, including pasted text, so
        // nothing of it is inserted. Length limits are left to LimitedDocument.
        if( str.indexOf( '/' ) >= 0 )
        {
            // Only a beep and no exception, so the caller sees the document unchanged.
            Toolkit.getDefaultToolkit().beep();
        }
        else
        {
            super.insertString( offs, str, a );
        }
    }
}
