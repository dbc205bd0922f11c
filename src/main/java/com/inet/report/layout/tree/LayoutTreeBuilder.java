/*
 * Turns the ordered list of render elements into a tree by keeping a stack of open containers:
 * StartBand pushes a new RootElement, bands, frames and tables are attached under the current top
 * and pushed, and the matching end markers pop them, while boxes and lines become leaves. In the
 * cell layout modes a textbox is pushed as a pending CellElement whose text chunks add up line
 * heights, and line breaks cut finished lines off its top as fixed-height cells.
 */
package com.inet.report.layout.tree;

import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.graphics.OverflowMode;
import com.inet.report.html.render2.Band;
import com.inet.report.html.render2.Box2;
import com.inet.report.html.render2.EndGroupElement;
import com.inet.report.html.render2.EndSectionElement;
import com.inet.report.html.render2.EndTableElement;
import com.inet.report.html.render2.EndTextboxElement;
import com.inet.report.html.render2.Frame2;
import com.inet.report.html.render2.ImageCommand;
import com.inet.report.html.render2.LayoutElement;
import com.inet.report.html.render2.Line;
import com.inet.report.html.render2.StartBand;
import com.inet.report.html.render2.StartTable;
import com.inet.report.html.render2.StartTextbox;
import com.inet.report.export.grid.layout.Element2;
import com.inet.report.export.grid.layout.LayoutTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Builds a {@link LayoutTree} from a flat list of
 * {@link LayoutElement} objects. The tree represents the parent-child
 * relationships that are used to compute positions.
 */
public class LayoutTreeBuilder
{
    private final OverflowMode mode;

    /**
     * Height of the lines completed in the pending cell since the last split.
     */
    private int accumulatedHeight;
    /**
     * Height of the pending cell not yet cut off into fixed cells; it starts at the textbox
     * height.
     */
    private int remainingHeight;
    /**
     * Tallest ascent plus descent among the chunks of the current line.
     */
    private int maxLineHeight;

    /**
     * @param mode the overflow mode (determines cell-based layout)
     */
    public LayoutTreeBuilder( OverflowMode mode )
    {
        this.mode = mode;
    }

    /**
     * Builds the layout tree from the given list of layout elements.
     *
     * @param elements list of layout elements
     * @return the resulting tree ({@link LayoutTree})
     */
    public LayoutTree buildTree( List<LayoutElement> elements )
    {
        // Any element other than StartBand needs a band already open, since peek on an empty Stack
        // throws EmptyStackException.
        Stack<Element2> stack = new Stack<>();
        int bandY = 0; // y top of current band, to be used as offset for band local elements
        for( LayoutElement element : new ArrayList<>( elements ) )
        {
            if( element instanceof StartBand )
            {
                Element2 root = new RootElement();
                bandY = ( (StartBand)element ).getBandY();
                stack.push( root );
            }
            else if( element instanceof Band )
            {
                Element2 parent = stack.peek();
                Element2 borderElement;
                if( parent instanceof FrameElement )
                {
                    // A band directly inside a frame keeps its own y; elsewhere its top is made
                    // relative to the band start, so bandY 100 and a band at y 120 give top 20.
                    borderElement = new BandElement( parent, (Band)element, 0 );
                }
                else
                {
                    borderElement = new BandElement( parent, (Band)element, bandY );
                }
                parent.addChild( borderElement );
                stack.push( borderElement );
            }
            else if( element instanceof EndSectionElement )
            {
                stack.pop();
            }
            else if( element instanceof Frame2 )
            {
                Element2 parent = stack.peek();
                Element2 frameElement = new FrameElement( parent, (Frame2)element );
                parent.addChild( frameElement );
                stack.push( frameElement );
            }
            else if( element instanceof EndGroupElement )
            {
                stack.pop();
            }
            else if( element instanceof StartTextbox )
            {
                Element2 parent = stack.peek();
                if( usesCellLayout() )
                {
                    // The pending cell wraps a copy of the textbox and is pushed but not attached;
                    // only the pieces made by splitBand and the EndTextboxElement branch reach the
                    // tree.
                    stack.push( new CellElement( parent, new StartTextbox( (StartTextbox)element ) ) );
                    remainingHeight = ( (StartTextbox)element ).getHeight();
                    accumulatedHeight = 0;
                }
                else
                {
                    // Outside cell layout the original textbox is a plain leaf and is never
                    // pushed, which matches the EndTextboxElement branch popping only in cell
                    // layout.
                    parent.addChild( new CellElement( parent, (StartTextbox)element ) );
                }
            }
            else if( element instanceof ImageCommand && usesCellLayout() )
            {
                if( stack.peek() instanceof CellElement )
                {
                    Chunk2 chunk = ( (ImageCommand)element ).getImage();
                    Element2 parent = stack.peek();
                    // Chunk type 1 is read as a TextChunk and type 2 as a LineBreakChunk; other
                    // types change nothing.
                    if( chunk.getChunkType() == 1 && parent != null )
                    {
                        if( chunk.isFirst() )
                        {
                            maxLineHeight = 0;
                        }
                        TextChunk textChunk = (TextChunk)chunk;
                        int textHeight = textChunk.getFontMetrics().getAscent();
                        int textDepth = textChunk.getFontMetrics().getDescent();
                        // A line is as tall as its tallest chunk: chunks measuring 12+3 and 14+4
                        // give 18, which is added to accumulatedHeight only at the line's last
                        // chunk.
                        maxLineHeight = Math.max( maxLineHeight, textHeight + textDepth );
                        if( chunk.isLast() )
                        {
                            accumulatedHeight += maxLineHeight;
                        }
                    }
                    if( chunk.getChunkType() == 2 && shouldSplitBand( (LineBreakChunk)chunk ) )
                    {
                        splitBand( parent );
                    }
                }
            }
            else if( element instanceof EndTextboxElement && usesCellLayout() )
            {
                // The pending cell is popped; a positive remainder adds a fixed-size cell built from
                // it under its parent.
                Element2 cellElement = stack.pop();
                if( remainingHeight > 0 )
                {
                    // Each split moved the pending cell's top down and shrank its height with it,
                    // so this copy covers only the uncut remainder and is fixed in size.
                    StartTextbox cell = new StartTextbox( ( (CellElement)cellElement ).getCell() );
                    Element2 gparent = cellElement.getParent();
                    cellElement = new CellElement( gparent, cell );
                    ( (CellElement)cellElement ).setResizable( false );
                    gparent.addChild( cellElement );
                }
                remainingHeight = 0;
            }
            else if( element instanceof Box2 )
            {
                Element2 parent = stack.peek();
                Element2 boxElement = new EdgeBox( parent, (Box2)element );
                parent.addChild( boxElement );
            }
            else if( element instanceof Line )
            {
                Element2 parent = stack.peek();
                Element2 lineElement = new LineElement( parent, (Line)element );
                parent.addChild( lineElement );
            }
            else if( element instanceof StartTable )
            {
                Element2 parent = stack.peek();
                Element2 tableElement = new TableElement( parent, (StartTable)element );
                parent.addChild( tableElement );
                stack.push( tableElement );
            }
            else if( element instanceof EndTableElement )
            {
                stack.pop();
            }
        }
        return new LayoutTree( stack.get( 0 ) );
    }

    private boolean usesCellLayout()
    {
        // Only these four overflow modes build pending cells and split them at line breaks; any
        // other mode attaches textboxes directly.
        return mode == OverflowMode.singlecell || mode == OverflowMode.linebreak || mode == OverflowMode.multicells
            || mode == OverflowMode.oneline;
    }

    private boolean shouldSplitBand( LineBreakChunk chunk )
    {
        // multicells splits at every line break, the other modes only at hard breaks
        return mode == OverflowMode.multicells ? true : !chunk.isSoftBreak();
    }

    /**
     * Cuts the finished lines off the top of the pending cell: a copy keeps the old top with
     * height accumulatedHeight and is added to the pending cell's parent as a fixed cell, then the
     * pending cell's top moves down by that amount, which CellElement.setTop turns into a matching
     * height loss. With remaining 60 and accumulated 18, the new cell is 18 high and 42 remain.
     */
    private void splitBand( Element2 cellElement )
    {
        if( accumulatedHeight != 0 && remainingHeight > 0 )
        {
            // Finished lines taller than what remains are clamped: accumulated 70 against
            // remaining 60 cuts 60 and leaves nothing for EndTextboxElement to add.
            if( remainingHeight < accumulatedHeight )
            {
                accumulatedHeight = Math.min( accumulatedHeight, remainingHeight );
            }

            StartTextbox cell = ( (CellElement)cellElement ).getCell();
            StartTextbox cell2 = new StartTextbox( cell );
            cell2.setHeight( accumulatedHeight );
            remainingHeight -= accumulatedHeight;
            cellElement.setTop( cellElement.getTop() + accumulatedHeight );
            Element2 gparent = cellElement.getParent();
            CellElement cellElement2 = new CellElement( gparent, cell2 );
            cellElement2.setResizable( false );
            gparent.addChild( cellElement2 );
            accumulatedHeight = 0;
        }
    }
}
