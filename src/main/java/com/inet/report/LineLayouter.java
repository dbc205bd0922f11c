/*
 * Positions the chunks of laid-out text lines inside a report element and passes each one, with
 * its computed coordinates, to the engine's paintChunk. initFrom must run first: it copies the
 * element's origin, size, rotation, glyph orientation and font into fields and resets the vertical
 * state. Across successive processLine calls, lineTop, baseline, spacing and pendingSpaces carry
 * over so each line starts below the previous one. Within a line, cursor moves along as text is
 * painted through placeText and bullets, images and breaks are painted directly. Coordinates are
 * computed as if unrotated and then mapped into the box for 90, 180 or 270 degrees.
 */
package com.inet.report;

import com.inet.report.font.BaseFont2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.ImageChunk;
import com.inet.report.font.LayoutOverflowException;
import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.LineHandler;
import com.inet.report.font.TextChunk;
import com.inet.report.font.TextLine;

import java.util.ArrayList;

public class LineLayouter extends LineHandler
{
    private static final long serialVersionUID = -4553867850863561118L;

    /**
     * Base value to add all chunks to
     */
	int originX;

	/**
	 * Vertical origin of the element; it is added to the mapped baseline or cursor to get the
	 * painted y position.
	 */
	int originY;

	/**
	 * Width of the element
	 */
	int boxWidth;

	/**
	 * Height of the element, used together with boxWidth to mirror positions for rotations of 90,
	 * 180 and 270.
	 */
	int boxHeight;

	/**
	 * Rotation of the element: 0, 90, 180, or 270
	 */
	int rotation;

    /**
     * The line advance
     */
	int spacing = 0;

    /**
     * The delayed vertical advance when spacing was not
     * known at the time
     */
	int pendingSpaces;

	/**
	 * Top of the line, with zero pos
	 */
	int lineTop;

    /**
	 * Content offset
	 */
	int cursor;

    /**
	 * Baseline
	 */
	int baseline;

    /**
	 * Extent into placement direction
	 */
	int lineExtent;

    /**
	 * Engine to paint texts and images
	 */
	ReportEngine2 painter;

    /**
	 * Whether direction is right to left
	 */
	boolean rightToLeft = true;

    /**
	 * Whether rotation should be ignored.
	 */
	boolean ignoreRotation = false;

    /**
     * Copied from the element in initFrom. Values 1 and 2 lower the baseline by half the descent
     * plus the leading, and 3 shifts each text chunk by half the difference between its font
     * ascent and the line height.
     */
    private int glyphOrientation;

	LineLayouter()
	{}

	/**
	 * @param rightToLeft Whether direction is right to left
	 * @param ignoreRotation Whether rotation should be ignored.
	 */
	public LineLayouter( boolean rightToLeft, boolean ignoreRotation )
	{
		this.rightToLeft = rightToLeft;
		this.ignoreRotation = ignoreRotation;
	}

	void initFrom(ReportElement element, ReportEngine2 painter2) {
	    originX = element.getX();
	    originY = element.getY();
	    rotation = TextPropertyUtil.computeTextRotation((TextOrientable) element);
	    boxWidth = element.getWidth();
            boxHeight = element.getHeight();
	        painter = painter2;

	        // For 90 and 270 degrees the text runs along the element's height, which then becomes
	        // the line length used by right-to-left alignment; a 1000 by 400 box rotated 90 gives
	        // lineExtent 400.
	        lineExtent = rotation == 90 || rotation == 270 ? boxHeight : boxWidth;
                
	    // The vertical layout state restarts for each element, so the first line begins at the
	    // top.
	    lineTop = 0;
	    cursor = 0;
	    baseline = 0;
	    pendingSpaces = 0;
	    spacing = 0;
  if (element instanceof BaseFontElement)
      {
          // The cached font lets non-text chunks use rotated placement even before any text chunk
          // has been placed.
          FontKey keyObj = ((BaseFontElement)element).getLayoutCache();
          if (keyObj != null)
              fontMetrics = keyObj.getFont();
      }
      if (element instanceof TextOrientable) {
          glyphOrientation = ((TextOrientable) element).getGlyphOrientation();
      }
    }

    /* (non-Javadoc)
     * @see com.inet.report.font.LineHandler#processLine(com.inet.report.font.TextLine)
     */
    @Override
    public boolean processLine( TextLine line ) throws LayoutOverflowException
    {
         int lineHeight = line.getLineHeight();
         // Empty lines met while spacing is still unknown are counted in pendingSpaces, and the
         // first line with a height fixes spacing and pays them back. Two pending lines and a
         // height of 240 move lineTop down by 480 before this line is placed.
         if (lineHeight != 0)
         {
             if (spacing == 0)
             {
                 // use this line height as normal line height for empty lines
                 spacing = lineHeight;
             }
             lineTop += pendingSpaces * spacing;
             pendingSpaces = 0;
         }

         // compute vertical position
        baseline = lineTop + line.getAscent();

        // The same half descent plus leading is added to lineTop after the line, so the next line
        // stays in step.
        if (glyphOrientation == 2 || glyphOrientation == 1) {
            baseline += line.getDescent() / 2 + line.getLeading();
        }

        ArrayList list = line.getChunks();

        int alignment = line.getAlignment();
        boolean right2Left;

        // The starting cursor depends on alignment: 2 starts at half the available width, 3 at the
        // far end, and all others at the top space, plus the leading for glyph orientation 1.
        switch (alignment)
        {
            default:
                right2Left = false;
                cursor = 0;
                if (glyphOrientation == 1) {
                    cursor += line.getLeading();
                }
                cursor += line.getTopSpace();
                break;
            case 2: // center
                right2Left = false;
        cursor =  line.getAvailableWidth() / 2 + line.getTopSpace();
                break;
            case 3: // right
            {
                right2Left = rightToLeft;
                // Right-to-left right alignment starts from the full line extent and walks back.
                // The left space subtracted here is added again after the switch: extent 2000,
                // bottom space 100 and left space 50 give 1850, then 1900.
                if (rightToLeft)
                {
                    cursor = lineExtent;
                cursor -= line.getBottomSpace();
                if (line.hasLeftSpace())
                    {
                        cursor -= line.getLeftSpace();
                    }
                }
                else
                {
            cursor = line.getAvailableWidth();
            cursor += line.getTopSpace();
                }
                if (glyphOrientation == 2) {
                    cursor -= line.getLeading();
                }
            }
            break;
        }

        if( line.hasLeftSpace() )
        {
            cursor += line.getLeftSpace();
        }

        Chunk2 currentChunk;
        boolean first = true;
        int size = list.size();
        int i = 0;
        boolean isFirst = true;

        // A synthetic line break chunk is painted at 0,0 when the line starts a paragraph or has
        // chunks, unless the first chunk already is a line break, so the painter sees each line
        // boundary.
        if ((line.startsParagraph() || size > 0) && (size <= 0 || !(list.get( 0 ) instanceof LineBreakChunk )))
        {
            // insert a line break chunk at the start of the line
            LineBreakChunk lbc = new LineBreakChunk(line.getSpacing());
            lbc.setInserted(true);
            lbc.setParagraphStart( line.startsParagraph() );
            lbc.setParagraphEnd( line.endsParagraph() );
            painter.paintChunk( lbc, 0, 0, alignment);
            // With the inserted break, right-to-left lines are walked entirely from the end;
            // without it, the first chunk is taken first and the rest from the end.
            if( right2Left )
            {
                isFirst = false;
                i = 1;
            }
        }

        for( int k = size; k > 0; k-- )
        {
            // k counts down, so k == 1 marks the last chunk. For right-to-left with three chunks
            // the indices visited are 2, 1, 0 when a break was inserted, and 0, 2, 1 otherwise.
            currentChunk = (Chunk2) list.get(right2Left ? (isFirst? 0 : size - i) : i);
            isFirst = false;
            switch( currentChunk.getChunkType() )
            {
                case 1: // text
                {
                    TextChunk currentTextChunk = (TextChunk) currentChunk;
                    if( right2Left )
                    {
                        // Moving left by the width first makes cursor the chunk's left edge for
                        // right-to-left placement.
                        cursor -= currentTextChunk.getWidth();
                    }
                    if (k == 1)
                    {
                        // indicate the last chunk
                        currentTextChunk.setLast( true );
                    }
                    currentTextChunk.setFirst( first );

                    // compute pos
                    int chunkWidth = currentTextChunk.getWidth();
                    if(alignment==4){
                        currentTextChunk.setWidth(currentTextChunk.getFontMetrics().stringWidth(currentTextChunk.getText()));
                    }
                    placeText( currentTextChunk, alignment, lineHeight, line.getDescent(), glyphOrientation );

                    if( !right2Left )
                    {
                        cursor += chunkWidth;
                    }
                    first = false;
                    break;
                }
                case 2: // line break
                    // The vertical advance happens only for an unsuppressed break that starts a
                    // paragraph or is explicit; while spacing is still 0 it is deferred into
                    // pendingSpaces.
                    if (!line.isBreakSuppressed()
                        && (line.startsParagraph() || !((LineBreakChunk)currentChunk).isImplicit()))
                    {
                        lineTop += spacing;
                        baseline += spacing;
                        if( spacing == 0 )
                        {
                            pendingSpaces++;
                        }
                    }

                    if (k == 1)
                    {
                        // indicate the last chunk
                        currentChunk.setLast( line.endsParagraph());
                    }
                    ((LineBreakChunk)currentChunk).setParagraphStart( line.startsParagraph() && !line.isBreakSuppressed() );
                    ((LineBreakChunk)currentChunk).setParagraphEnd( line.endsParagraph() );
                    painter.paintChunk( currentChunk, 0, 0, alignment);
                    break;
                default:
                {
                    int x = 0;
                    int y = 0;
                    BaseFont2 fontMetrics2 = this.fontMetrics;
                    // Non-text chunks use the same rotation mapping as placeText, but fall back to
                    // unrotated coordinates while no font is known.
                    if ( rotation == 0 || ignoreRotation || fontMetrics2 == null)
                    {
                        x = originX + cursor;
                        y = originY + baseline;
                    }
                    else
                    {
                        if (rotation == 180)
                        {
                            x = originX + boxWidth - cursor;
                            y = originY + boxHeight - baseline;
                        }
                        else
                        {
                            if (rotation == 90)
                            {
                                x = originX + baseline;
                                y = -cursor + originY + boxHeight;
                            }
                            else
                            {
                                if (rotation == 270)
                                {
                                    x = originX + boxWidth - baseline;
                                    y = cursor + originY;
                                }
                            }
                        }
                    }

                    if( currentChunk.getChunkType() == 3 ) // bullet
                    {
                        BulletChunk bullet = (BulletChunk)currentChunk;
                        // Bullets of level 2 or less are nudged by a fixed 45 and by their size,
                        // differently for each rotation; deeper levels and rotation 0 keep the
                        // computed point.
                        if( bullet.getLevel() <= 2 )
                        {
                            int shift = 45;
                            switch( rotation )
                            {
                                case 90:
                                    y += bullet.getBulletSize()-shift;
                                    x -= bullet.getBulletSize()+shift;
                                    break;
                                case 180:
                                     y += 2 * bullet.getBulletSize()-shift;
                                     x -= shift;
                                     break;
                                case 270:
                                    y += bullet.getBulletSize();
                                    x += bullet.getBulletSize()-shift;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    else if( currentChunk.getChunkType() == 6 ) // image
                    {
                        ImageChunk ib = (ImageChunk)currentChunk;
                        switch( rotation )
                        {
                            case 0:
                                // Unrotated images are moved up from the baseline by their height
                                // times 15, and left by their full or half scaled width for
                                // alignments 3 and 2; a width of 100 moves 1500 or 750.
                                if( alignment == 3 )
                                {
                                    x -= ib.getWidth() * 15;
                                }
                                else
                                    if( alignment == 2 )
                                    {
                                        x -= ib.getWidth() * 15 / 2;
                                    }
                                y -= ib.getHeight() * 15;
                                break;
                            default:
                                break;
                        }
                    }
                    painter.paintChunk( currentChunk, x, y, alignment);
                    if( right2Left )
                    {
                        cursor -= currentChunk.getWidth();
                    }
                    else
                    {
                        cursor += currentChunk.getWidth();
                    }
                    break;
                }
            }
            // Clearing the flag after the first chunk means suppression affects only the first
            // chunk of the line, and later breaks advance normally.
            if (line.isBreakSuppressed())
            	line.setBreakSuppressed(false);

            i += 1;
        }
        // spacing takes this line's height when it is non-zero, or when the spacing rule is 0 or
        // its factor is 0.0, which can reset spacing to 0 for a zero-height line.
        if (lineHeight != 0 || (line.getSpacing() != null && (line.getSpacing().getRule() == 0 || line.getSpacing().getFactor() == 0.0)))
        {
            spacing = lineHeight;
        }
        // lineTop moves down by the spacing so the next call starts below this line.
        lineTop += spacing;

        if (glyphOrientation == 2 || glyphOrientation == 1) {
            lineTop += line.getDescent() / 2 + line.getLeading();
        }

        // An empty line that still has no spacing is counted and paid back once a line with a
        // height arrives.
        if( spacing == 0 && line.isEmpty() )
        {
            pendingSpaces++;
        }

        // Always returns true, so the caller is never asked to stop.
        return true;
    }

    /**
     * Set by initFrom and by each placed text chunk; the default chunk branch checks it to decide
     * whether to apply rotation.
     */
    private BaseFont2 fontMetrics = null;

    private final void placeText( TextChunk currentTextChunk,
                                  int aligment,
                                  int lineHeight,
                                  int descent,
                                  int glyphOrientation)
    {
        int x = 0;
        int y = 0;
        BaseFont2 metrics = currentTextChunk.getFontKey().getFont();
        // Remembers the last text font so later non-text chunks on this or following lines get
        // rotated placement.
        fontMetrics = metrics;
        // Adjustments go into a local copy so the shared baseline stays unchanged for the
        // following chunks.
        int chunkBaseline = baseline;
        if( glyphOrientation == 2 || glyphOrientation == 1 )
        {
            chunkBaseline += descent - (lineHeight - metrics.getAscent()) / 2;
        }
        else if( glyphOrientation == 3 )
        {
            chunkBaseline += (metrics.getAscent() - lineHeight) / 2;
        }

        if( rotation == 0 || ignoreRotation)
        {
            x = originX + cursor;
            y = originY + chunkBaseline;
        }
        else
        {
            if (rotation == 180)
            {
                int chunkWidth = currentTextChunk.getWidth();
                if (aligment == 4)
                {
                    chunkWidth = metrics.stringWidth(currentTextChunk.getText());
                }
                // At 180 degrees the text is drawn mirrored, so its start point moves back by its
                // width; for alignment 4 the natural string width is used, matching the width
                // processLine just set.
                x = originX + boxWidth - cursor - chunkWidth;
                y = originY + boxHeight - chunkBaseline;
            }
            else
            {
                if (rotation == 90)
                {
                    // At 90 degrees the baseline runs along x and the cursor runs up from the
                    // bottom: origin 100,200, height 500, cursor 300 and baseline 150 give x 250
                    // and y 400.
                    x = originX + chunkBaseline;
                    y = -cursor + originY + boxHeight;
                }
                else
                {
                    if (rotation == 270)
                    {
                        // At 270 degrees the baseline is measured in from the right edge and the
                        // cursor runs down from the top.
                        x = originX + boxWidth - chunkBaseline;
                        y = cursor + originY;
                    }
                }
            }
        }

        painter.paintChunk(currentTextChunk, x, y, aligment);
    }
}
