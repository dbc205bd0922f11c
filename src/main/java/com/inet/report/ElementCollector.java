/*
 * Acts as the line handler while a text is measured, keeping every line, and later passes them
 * unchanged to the real handler, so the layout runs only once. Call reset between texts, or the
 * lines of earlier texts are replayed too.
 */
package com.inet.report;

import com.inet.report.font.LayoutOverflowException;
import com.inet.report.font.LineHandler;
import com.inet.report.font.TextLine;

import java.util.ArrayList;

/**
 * Collects the lines of a text while it is measured, so that they can be written later without a second layout.
 */
public class ElementCollector extends LineHandler
{
    private final ArrayList<TextLine> lines = new ArrayList<>();

    /**
     * Keeps the line.
     * @param line the line
     * @return always true
     */
    @Override
    public boolean processLine( TextLine line )
    {
        lines.add( line );
        // Returning true lets the measuring layout go on to the next line.
        return true;
    }

    /**
     * Forgets the collected lines.
     */
    public void reset()
    {
        lines.clear();
    }

    /**
     * Hands the collected lines in their order to another handler.
     * @param handler the handler that writes the lines
     * @throws LayoutOverflowException if the handler has no space for a line
     */
    public void replayTo( LineHandler handler ) throws LayoutOverflowException
    {
        for( TextLine line : lines )
        {
            // The handler's return value is ignored, so every collected line is passed on.
            handler.processLine( line );
        }
    }
}
