/*
 * Checked exception that carries the line that did not fit, so code catching it can read back the
 * line that was being placed.
 */
package com.inet.report.font;

/**
 * Thrown when a line does not fit into the space left for the text.
 */
public class LayoutOverflowException extends Exception {

    private final TextLine row;

    /**
     * Creates the exception.
     * @param row the line that does not fit
     */
    public LayoutOverflowException( TextLine row ) {
        super( "text layout overflow" );
        this.row = row;
    }

    /**
     * @return the line that does not fit
     */
    public TextLine getPendingLine() {
        return row;
    }
}
