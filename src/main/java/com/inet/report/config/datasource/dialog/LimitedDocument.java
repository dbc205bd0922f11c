/*
 * Caps a Swing text document at a fixed number of characters. Any insertion, typed or pasted, that
 * would pass the cap is dropped as a whole, with a beep.
 */
package com.inet.report.config.datasource.dialog;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document with a maximum length. An insertion that would exceed it is ignored with an acoustic signal.
 */
public class LimitedDocument extends PlainDocument
{
    private final int max;

    /**
     * Creates a new document.
     * 
     * @param max the maximum length
     */
    public LimitedDocument( int max )
    {
        this.max = max;
    }

    /**
     * Inserts the passed string if the document does not get longer than the maximum length.
     * 
     * @param offs the offset
     * @param str the string
     * @param a the attribute set
     * @throws BadLocationException on invalid location
     */
    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException
    {
        // A null insertion is ignored silently, without a beep.
        if( str == null )
        {
            return;
        }
        // The whole string is checked and never cut: with max 10 and 8 characters present, pasting
        // 3 characters is rejected entirely although 2 would fit.
        if( getLength() + str.length() > max )
        {
            Toolkit.getDefaultToolkit().beep();
        }
        else
        {
            super.insertString( offs, str, a );
        }
    }
}
