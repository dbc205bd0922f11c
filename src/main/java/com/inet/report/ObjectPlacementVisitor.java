package com.inet.report;

import com.inet.report.font.Chunk2;
import com.inet.report.font.LayoutOverflowException;
import com.inet.report.font.TextChunk;
import com.inet.report.font.TextLine;

import java.util.ArrayList;

/**
 * Line layouter that paints the text chunks of each laid out line.
 */
public class ObjectPlacementVisitor extends LineLayouter
{

    private static final long serialVersionUID = 1417863845929732802L;

    /**
     * Stores the engine used for painting.
     * @param e the element
     * @param ec engine used for rendering
     */
    @Override
    void initFrom(ReportElement e, ReportEngine2 ec)
    {
        // processLine paints through this engine, so initFrom must run before any line is
        // processed.
        painter = ec;
    }

    /**
     * Paints the text chunks of a line.
     * @param line TextLine just created by the engine
     * @return always true
     * @throws LayoutOverflowException if the layout overflows
     */
    @Override
    public boolean processLine(TextLine line) throws LayoutOverflowException
    {
        ArrayList chunks = line.getChunks();
        for(int i=0, len=chunks.size(); i<len; i++)
        {
            Chunk2 actual = (Chunk2) chunks.get(i);
            // Only text chunks are painted; every other chunk kind is skipped. processLine always
            // returns true.
            if (actual instanceof TextChunk)
            {
                painter.paintChunk( actual, -1, -1, 0);
            }
        }
        return true;
    }
}
