/*
 * Turns text chunks, tab moves, list markers, images and nested tables into RTF. Output goes into
 * pairs of OutputBuffers registered on the document: tab stops go into tabDefinitions ahead of the
 * text in bodyBuffer. newBuffers starts a fresh pair after a block and after a table. drawText
 * switches on chunk type and tracks list depth through the object index and currentParagraph.
 * Between writeTableRow and endTable, text goes to the nested RtfTableBuilder's cell buffer while
 * images and graphics are skipped; the other table methods use nestedTable, which only
 * writeTableRow creates.
 */
package com.inet.report.rtf;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.graphics.ShapeRenderer;
import com.inet.report.graphics.TableBuilder;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TabChunk;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * RTF renderer for text, tab stops, lists, images and nested tables.
 */
public class RtfTableRenderer extends RtfImageBase implements ShapeRenderer, TableBuilder
{
    private RtfDocumentWriter document;
    private TextRunWriter cellWriter;
    private RtfImageWriter imageWriter;
    private RtfBorderWriter drawingWriter;
    /**
     * Lets the first endBlock keep the buffers from the constructor when no tab stop was defined.
     */
    private boolean first;
    private OutputBuffer tabDefinitions;
    private OutputBuffer bodyBuffer;
    /**
     * List table taken from the property list when a top-level list starts.
     */
    private OutputBuffer savedFrame;
    /**
     * Tab stops already defined in the current block. tabFlags gains one entry per "\tab" written,
     * so comparing the two sizes finds a position that was just added.
     */
    private ArrayList<Integer> tabPositions;
    private ArrayList<Boolean> tabFlags;
    /**
     * Last moveTo position; the next bullet adds pendingWidth to it.
     */
    private int currentTabPos;
    private int[] cellBounds = new int[4];
    private int[] contentBounds = new int[4];
    /**
     * Set when a list begins at depth 9; it swallows the matching list end and suppresses bullets
     * and their indentation.
     */
    private boolean skipNextEnd;
    private boolean inParagraph;
    /**
     * Numbers each top-level list format, counting up from 1.
     */
    private int paragraphCount;
    /**
     * Set by a bullet; the next text chunk opens a braced, indented group and clears it.
     */
    private boolean pendingNewline;
    private boolean indentPending;
    /**
     * Marks the brace opened for an indented bullet paragraph that endBlock still has to close.
     */
    private boolean closeBracePending;
    private RtfBulletFormat currentParagraph;
    /**
     * pendingWidth sums tab chunk widths since the last bullet or list marker; lastWidth is the
     * last bullet's width.
     */
    private int pendingWidth;
    private int lastWidth;
    private boolean inNestedTable;
    private int tableX;
    private int tableY;
    /**
     * Text origin for nested-table cells: the cell's corner plus its insets.
     */
    private int cellX;
    private int cellY;
    private RtfTableBuilder nestedTable;
    private int[] columnWidths;
    private int[] rowHeights;

    /**
     * Creates a RTF table renderer.
     *
     * @param document the RTF document writer
     */
    public RtfTableRenderer( RtfDocumentWriter document )
    {
        this.document = document;
        this.cellWriter = new TextRunWriter( document );
        this.imageWriter = new RtfImageWriter( this.document );
        this.drawingWriter = new RtfBorderWriter( document );
        // The buffers must exist before setPictureBuffer, which receives this first body buffer;
        // renderImage passes the current body buffer directly.
        newBuffers();
        this.tabPositions = new ArrayList<>();
        this.tabFlags = new ArrayList<>();
        this.imageWriter.setPictureBuffer( this.bodyBuffer );
        this.first = true;
    }

    @Override
    public void drawText( Chunk2 chunk, int index ) throws ReportException2
    {
        // Handles types 1, 3, 4 and 5, using the text, BulletChunk, ListChunk and TabChunk paths;
        // any other type writes nothing.
        switch( chunk.getChunkType() )
        {
            case 1:
                if( this.inNestedTable && this.nestedTable != null )
                {
                    TextRunWriter.writeText( this.nestedTable.getCellBuffer(), index, false );
                    this.cellWriter.writeText( chunk, this.cellX, this.cellY, 0, null, this.nestedTable.getCellBuffer() );
                }
                else
                {
                    // The first text after a bullet opens a group indented to bulletX + lastWidth;
                    // for example, 360 + 200 gives 560.
                    if( this.pendingNewline && !this.skipNextEnd )
                    {
                        this.bodyBuffer.write( 123 );
                        int bulletX = this.currentParagraph.getBulletX( this.getObjectIndex() );
                        this.currentParagraph.writeParagraphIndent( bulletX + this.lastWidth, this.getObjectIndex(), this.bodyBuffer );
                        this.pendingNewline = false;
                        this.indentPending = true;
                        this.closeBracePending = true;
                    }
                    else if( this.indentPending && this.inParagraph )
                    {
                    }

                    this.cellWriter.writeRunSimple( chunk, this.bodyBuffer );
                }
                break;
            case 3:
                BulletChunk bullet = (BulletChunk) chunk;
                this.lastWidth = bullet.getWidth();
                // Bullets outside a list (depth 0) or inside a skipped level are ignored.
                // Otherwise a newline and the list text are written, and the bullet sits at
                // currentTabPos + pendingWidth; for example, 720 + 180 gives 900.
                if( this.getObjectIndex() > 0 && !this.skipNextEnd )
                {
                    this.pendingNewline = true;
                    this.indentPending = false;
                    this.currentParagraph.setRelativeBulletPosition( this.currentTabPos + this.pendingWidth, this.getObjectIndex() );
                    this.bodyBuffer.write( 10 );
                    this.currentParagraph.writeListText( bullet, this.getObjectIndex(), this.bodyBuffer );
                    this.pendingWidth = 0;
                }
                break;
            case 4:
                ListChunk list = (ListChunk) chunk;
                this.pendingWidth = 0;
                this.lastWidth = 0;
                if( this.tabDefinitions != null )
                {
                    // Drops the tab stops gathered for this block, because list paragraphs are
                    // laid out by indentation instead.
                    this.tabDefinitions.reset();
                    // drop a trailing "\tab" together with its leading backslash
                    if( this.bodyBuffer.toString().endsWith( "tab" ) )
                    {
                        this.bodyBuffer.setLength( this.bodyBuffer.size() - 4 );
                    }
                }

                if( list.isBeginning() )
                {
                    // nesting beyond nine levels is ignored
                    if( this.getObjectIndex() == 9 )
                    {
                        this.skipNextEnd = true;
                        break;
                    }

                    // With no open list format, the depth restarts from 0, so this begin makes it
                    // 1.
                    if( this.currentParagraph == null )
                    {
                        this.setObjectIndex( 0 );
                    }

                    this.inParagraph = true;
                    this.setObjectIndex( this.getObjectIndex() + 1 );
                    if( this.getObjectIndex() == 1 )
                    {
                        // On entering a top-level list, the definitions of the previous format are
                        // written before a new format is created.
                        this.savedFrame = this.getPropertyList().getListTable();
                        if( this.currentParagraph != null )
                        {
                            this.currentParagraph.writeListDefinition( this.savedFrame );
                            this.currentParagraph.writeOverride( this.getPropertyList().getOverrideTable() );
                        }

                        this.currentParagraph = this.getPropertyList().createBulletFormat( ++this.paragraphCount, 0, this.document.getTextOutput() );
                    }

                    this.currentParagraph.setLevelType( list.getType(), this.getObjectIndex() );
                }
                else
                {
                    // Consumes the end that matches the begin skipped at depth 9, leaving the
                    // depth unchanged.
                    if( this.skipNextEnd )
                    {
                        this.skipNextEnd = false;
                        break;
                    }

                    this.setObjectIndex( this.getObjectIndex() - 1 );
                    // Leaving the outermost list writes the override and list definition, marks
                    // the format used and clears the list state.
                    if( this.getObjectIndex() == 0 )
                    {
                        this.currentParagraph.writeOverride( this.getPropertyList().getOverrideTable() );
                        this.currentParagraph.writeListDefinition( this.getPropertyList().getListTable() );
                        this.currentParagraph.setUsed( true );
                        this.currentParagraph = null;
                        this.inParagraph = false;
                    }

                    // Closes an indented bullet paragraph with the paragraph end, a closing brace
                    // and a newline.
                    if( this.indentPending )
                    {
                        this.bodyBuffer.write( TextRunWriter.PARAGRAPH_END );
                        this.bodyBuffer.write( 125 );
                        this.bodyBuffer.write( 10 );
                        this.indentPending = false;
                    }
                }

                // Reached for both begin and end, except when the depth-limit paths broke out
                // earlier.
                this.pendingWidth = 0;
                this.lastWidth = 0;
                this.pendingNewline = false;
                this.indentPending = false;
                break;
            case 5:
                this.pendingWidth += ((TabChunk) chunk).getWidth();
                break;
        }
    }

    @Override
    public void moveTo( int position, int alignment )
    {
        // Positions of zero or less are clamped to 1; for example, -50 becomes 1.
        if( position <= 0 )
        {
            position = 1;
        }

        this.currentTabPos = position;
        // Inside a list only the position is recorded for bullets; no tab stop or "\tab" is
        // written.
        if( this.inParagraph )
        {
            return;
        }

        Integer tabPosition = new Integer( position );
        // Each position is defined once per block. Alignment 2 adds "\tqc" (centre) and 3 adds
        // "\tqr" (right); any other alignment leaves the default left stop.
        if( !this.tabPositions.contains( tabPosition ) )
        {
            this.tabPositions.add( tabPosition );
            switch( alignment )
            {
                case 2:
                    this.tabDefinitions.write( ReportHelper.getBytes( "\\tqc" ) );
                    break;
                case 3:
                    this.tabDefinitions.write( ReportHelper.getBytes( "\\tqr" ) );
            }

            this.tabDefinitions.write( ReportHelper.getBytes( "\\tx" ) );
            this.tabDefinitions.writeIntAsString( position );
        }

        // A "\tab" is written only when a new position was just added; moves to 720, 1440 and 720
        // write two.
        if( this.tabFlags.size() < this.tabPositions.size() )
        {
            this.bodyBuffer.write( ReportHelper.getBytes( "\\tab" ) );
            this.tabFlags.add( Boolean.TRUE );
        }
    }

    @Override
    public void endBlock()
    {
        // The paragraph end is written even inside a nested table; there, nothing else happens.
        this.bodyBuffer.write( TextRunWriter.PARAGRAPH_END );
        if( this.inNestedTable )
        {
            return;
        }

        // In a list, a pending brace is closed and a "\fi" of bulletX + lastWidth is written. Tab
        // lists are cleared, but the buffers are kept.
        if( this.inParagraph )
        {
            if( this.indentPending )
            {
                if( this.closeBracePending )
                {
                    this.bodyBuffer.write( 125 );
                    this.closeBracePending = false;
                }

                this.bodyBuffer.write( 10 );
                this.bodyBuffer.write( ReportHelper.getBytes( "\\fi" ) );
                int bulletX = this.currentParagraph.getBulletX( this.getObjectIndex() );
                this.bodyBuffer.writeIntAsString( bulletX + this.lastWidth );
                this.indentPending = false;
            }

            if( !this.tabPositions.isEmpty() )
            {
                this.tabPositions.clear();
                this.tabFlags.clear();
            }
        }
        else
        {
            if( this.closeBracePending && !this.inParagraph )
            {
                this.closeBracePending = false;
            }

            // Only the first block without tab stops reuses the constructor buffers; every later
            // block gets a new pair, so its tab stops stay ahead of its text.
            if( this.first && this.tabPositions.isEmpty() )
            {
                this.first = false;
            }
            else
            {
                newBuffers();
            }

            this.tabPositions.clear();
            this.tabFlags.clear();
        }
    }

    @Override
    public byte[] renderImage( Image image, byte[] imageData, String format, Rectangle bounds, Rectangle clipBounds, Adornment adornment, String name,
                               String description, String link ) throws ReportException2
    {
        // Images inside a nested table are skipped. Both branches return null.
        if( this.inNestedTable )
        {
            return null;
        }
        else
        {
            this.cellBounds[0] = bounds.x;
            this.cellBounds[1] = bounds.y;
            this.cellBounds[2] = bounds.width;
            // A zero height becomes 1 for both rectangles; widths are passed unchanged.
            this.cellBounds[3] = bounds.height == 0 ? 1 : bounds.height;
            this.contentBounds[0] = clipBounds.x;
            this.contentBounds[1] = clipBounds.y;
            this.contentBounds[2] = clipBounds.width;
            this.contentBounds[3] = clipBounds.height == 0 ? 1 : clipBounds.height;
            this.imageWriter.writeShapeWithBuffer( image, imageData, this.cellBounds, this.contentBounds, adornment, this.bodyBuffer );
            return null;
        }
    }

    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String name, String link )
            throws ReportException2
    {
        if( this.inNestedTable )
        {
            return null;
        }
        else
        {
            // Records the requested size and returns null, so callers get no Graphics2D to draw
            // on.
            this.setImageSize( width, height );
            return null;
        }
    }

    @Override
    public void handleError( Graphics2D graphics, Exception error )
    {
        this.clearImageBuffer();
    }

    @Override
    public void writeTableRow( int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String name, String link )
            throws ReportException2
    {
        // Stores the table grid that writeTableCell uses to compute cell offsets.
        this.columnWidths = columnWidths;
        this.rowHeights = rowHeights;
        this.tableX = x;
        this.tableY = y;
        // Ends the current paragraph before the nested table's output begins.
        this.bodyBuffer.write( TextRunWriter.PARAGRAPH_END );
        this.nestedTable = new RtfTableBuilder( this.tableX, this.tableY, columnWidths, rowHeights, this.document, true );
        this.inNestedTable = true;
    }

    @Override
    public void endTable() throws ReportException2
    {
        this.nestedTable.endTable();
        // Once cleared, the other table methods need a new writeTableRow before they can be
        // called.
        this.nestedTable = null;
        this.inNestedTable = false;
        // New tab definition and body buffers keep text and tab stops written after the table
        // behind it.
        newBuffers();
    }

    /**
     * Registers a new tab definition buffer and then a new body buffer, so that the tab stops of a
     * paragraph go into the buffer ahead of its text.
     */
    private void newBuffers()
    {
        this.tabDefinitions = new OutputBuffer();
        this.document.addObject( 0, this.tabDefinitions );
        this.bodyBuffer = new OutputBuffer();
        this.document.addObject( 0, this.bodyBuffer );
    }

    @Override
    public void startRowGroup() throws ReportException2
    {
        this.nestedTable.endRowBorders();
    }

    @Override
    public void endRowGroup() throws ReportException2
    {
        this.nestedTable.endRow();
    }

    @Override
    public void writeTableCell( int column, int row, int columnSpan, int rowSpan, Adornment2 border, Adornment adornment, Insets insets, int horizontalAlign,
                                int verticalAlign, String name, String link ) throws ReportException2
    {
        // Offsets add the sizes of the preceding columns and rows; for example, tableX 100 with
        // widths {500, 300} puts column 2 at 900.
        int x = this.tableX;

        for( int i = 0; i < column; ++i )
        {
            x += this.columnWidths[i];
        }

        int y = this.tableY;

        for( int i = 0; i < row; ++i )
        {
            y += this.rowHeights[i];
        }

        // Null insets count as zero on both axes.
        this.cellX = x + (insets == null ? 0 : insets.left);
        this.cellY = y + (insets == null ? 0 : insets.top);
        // horizontalAlign is not passed on; 0 is given instead.
        this.nestedTable.addCell( column, row, columnSpan, rowSpan, border, insets, 0, verticalAlign );
        Adornment cellAdornment = null;
        // Only the background of the adornment is carried into the borders written to the cell
        // buffer.
        if( adornment != null )
        {
            cellAdornment = new Adornment( adornment.getBackground() );
        }

        this.drawingWriter.writeLineBorders( cellAdornment, 0, this.nestedTable.getCellBuffer(), false );
    }

    @Override
    public void startColumnGroup() throws ReportException2
    {
        // Writes the cell tag and a newline into the current cell buffer and resets the text
        // origin to 0.
        this.nestedTable.getCellBuffer().write( RtfTableBuilder.cellTag );
        this.nestedTable.getCellBuffer().write( 10 );
        this.cellX = 0;
        this.cellY = 0;
    }
}
