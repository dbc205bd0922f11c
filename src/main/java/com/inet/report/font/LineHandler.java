package com.inet.report.font;

public abstract class LineHandler {

    /**
     * Set once a handler accepts a line that ran past its box. It is never cleared here.
     */
    boolean overflowed = false;

    /**
     * Process a completed line.
     * @param line the TextLine to process
     * @return <tt>false</tt> if the line cannot be processed in this context and <tt>true</tt> if the line was accepted.
     * @throws LayoutOverflowException If the line does not fit into the available height.
     */
    public abstract boolean processLine( TextLine line ) throws LayoutOverflowException;
}
