/*
 * Installs a document filter that builds the text an edit would produce and applies the edit only
 * if that whole text matches the number pattern; any other edit is silently dropped. setText goes
 * through the same filter.
 */
package com.inet.pdfc.gui.util;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that accepts only a number: digits with an optional leading minus and, if allowed, one decimal point.
 */
public class NumberTextField extends JTextField {

    /**
     * @param floatingPoint true to allow a decimal point
     */
    public NumberTextField( boolean floatingPoint ) {
        // Every part of the pattern is optional, so "", "-" and "-." all match, which lets a
        // number be typed one character at a time or the field be cleared.
        String pattern = floatingPoint ? "-?\\d*(\\.\\d*)?" : "-?\\d*";
        ( (AbstractDocument)getDocument() ).setDocumentFilter( new DocumentFilter() {

            @Override
            public void insertString( FilterBypass fb, int offset, String text, AttributeSet attr ) throws BadLocationException {
                // An insert is a replace of length 0, so both paths share one check.
                replace( fb, offset, 0, text, attr );
            }

            @Override
            public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {
                String old = fb.getDocument().getText( 0, fb.getDocument().getLength() );
                // For example, old text "12" with offset 1, length 0 and text "." gives "1.2",
                // which passes only with floating point allowed. A null text is a pure deletion.
                String result = old.substring( 0, offset ) + ( text == null ? "" : text ) + old.substring( offset + length );
                if( result.matches( pattern ) ) {
                    super.replace( fb, offset, length, text, attrs );
                }
            }
        } );
    }
}
