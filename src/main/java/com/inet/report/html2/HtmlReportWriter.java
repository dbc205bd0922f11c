/*
 * Turns the layout callbacks of the report engine into absolutely positioned HTML. Each block
 * becomes a pair of nested divs whose CSS classes come from a PageCssBuilder; text chunks become p
 * and span elements, images and links become img and a tags, and tables go to an HtmlTableWriter.
 * Output goes to currentBuffer, which starts as the main buffer and switches to a table's writer
 * while a table is written. Containers form a stack through their parent links, and each has a
 * lazily built column layout. styleWriter exists only after initStyles, so that call must come
 * before any method that builds CSS.
 */
package com.inet.report.html2;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.LicenseManager;
import com.inet.report.ReportException2;
import com.inet.report.ReportFactory;
import com.inet.report.ReportHelper;
import com.inet.report.biff.ImageUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontHolder2;
import com.inet.report.font.FontKey;
import com.inet.report.font.ImageChunk;
import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TabChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.graphics.FullTableWriter;
import com.inet.report.graphics.Listener;
import com.inet.report.layout.section.ColumnLayout;
import com.inet.report.layout.section.Layout2;
import com.inet.report.layout.section.MultiColumnLayout;
import com.inet.report.pagetree.BlockGroup;
import com.inet.report.pagetree.LayoutBlock;
import com.inet.report.signing.KeyStoreSigner;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An implementation of {@link Listener} for writing HTML reports.
 */
public class HtmlReportWriter implements Listener, FullTableWriter
{
    /**
     * A debug flag.
     */
    public static final boolean debugMode = false;

    static final boolean useInlineImages = true;

    static final boolean useClipping = true;

    /**
     * Compile-time switch read by writeBlockElement: while it is true, a nonzero angle rotates the
     * border styles and adds a rotation class to the block.
     */
    static final boolean useRotation = true;

    static final boolean useBorders = true;

    static final boolean useShading = true;

    /**
     * CSS class of the location divs.
     */
    static final String LOCATION = "loc";

    /**
     * First class of the div that SectionContainer.writeOpen opens for a section; the size class
     * follows it.
     */
    private static final String SECTION_CLASS = "section";

    /**
     * Class that writeBlockElement appends for line blocks and for blocks that skip wrapping;
     * writePageStyles defines it as overflow:hidden.
     */
    private static final String OVERFLOW_HIDDEN = "ofh";

    /**
     * Indexed directly by the horizontal alignment code in writeAlignStyle, so the code must lie
     * in 0 to 4; for example, 3 writes text-align:right.
     */
    private static final String[] ALIGNMENT_NAMES = new String[]{"none", "left", "center", "right", "justify"};

    /**
     * Output buffer for main data.
     */
    private OutputBuffer mainBuffer;

    /**
     * The current main writing target. By default equal to {@link #mainBuffer}.
     */
    private OutputBuffer currentBuffer;

    /**
     * An output buffer for text.
     */
    private OutputBuffer textBuffer = new OutputBuffer();

    /**
     * The currently open table, or <code>null</code>.
     */
    private HtmlTableWriter currentTable;

    /**
     * A reference to the (css) style of the current paragraph, or <code>null</code>.
     */
    private String currentParagraphClass;

    /**
     * Provides access to page settings, images, etc.
     */
    private HtmlExporter reportSettings;

    /**
     * The three rotation flags are set by rotationClass whenever it hands out a class name.
     * writePageStyles emits a rotation rule only for flags already set when it runs.
     */
    private boolean hasRotated90;

    private boolean hasRotated180;

    private boolean hasRotated270;

    /**
     * True between openLink and closeLink; beginGroup reads it to close an anchor that openElement
     * opened before the block's divs.
     */
    private boolean linkOpen;

    /**
     * CSS class of the last span written into textBuffer. writeLineBreak splices text into that
     * span when the class matches; it is null after a rotated run, a line break chunk or a list
     * boundary, which forces a new span.
     */
    private String lastTextStyle;

    /**
     * Scratch buffer, reset before each use, that holds the encoded text spliced into the last
     * span of textBuffer.
     */
    private OutputBuffer spanBuffer = new OutputBuffer();

    /**
     * Created by initStyles and null before that call; almost every CSS class name in the output
     * comes from it.
     */
    private PageCssBuilder styleWriter;

    /**
     * Top of the container stack. The constructor sets it to the root, writeCellText pushes a
     * child and endCellGroup replaces it with its parent.
     */
    private PageContainer currentContainer;

    /**
     * Set when a new block was opened, cleared by the next line break.
     */
    private boolean pendingLineBreak;

    /**
     * The collected state for the next/current block.
     */
    private ParagraphState currentParagraph = new ParagraphState();

    /**
     * The state of the last written paragraph, used as default.
     */
    private ParagraphState defaultParagraph = new ParagraphState();

    /**
     * True when the last writeSpanRange call wrote a span. An empty text clears it, so
     * writeLineBreak does not splice into an older span.
     */
    private boolean lastTextWritten;

    /**
     * See {@link #isGroupOpen()}.
     */
    private boolean groupOpen;

    /**
     * Set if the license manager reports an edition name.
     */
    private static boolean showPageMarkers;

    /**
     * Set if an extra wrapper div was written for a rotated block.
     */
    private boolean rotatedWrapperOpen;

    static {
        // Registers a listener so that showPageMarkers follows edition changes reported by the
        // license manager.
        LicenseManager licenseManager = LicenseManager.getInstance();
        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged( ChangeEvent e ) {
                showPageMarkers = LicenseManager.getInstance().getEditionName() != null;
            }
        };
        licenseManager.addChangeListener( listener );
        // Called directly with a null event so the flag is set before the first instance exists;
        // the listener does not read its event.
        listener.stateChanged( null );
    }

    /**
     * Set while a block with a rotation other than 0 or 180 degrees is written.
     */
    private boolean rotatedLayout;

    /**
     * The horizontal alignment of the current block.
     */
    private int listAlignment;

    /**
     * Largest bottom (y plus height, after the sectionBaseY shift) that drawCell has seen for
     * root-level blocks while group sections are enabled.
     */
    private int maxY;

    /**
     * If set, paragraphs are written without p tags.
     */
    private boolean suppressParagraphTags = false;

    /**
     * Number of open list levels. List chunks change it by one, writeListIndent raises it for each
     * ul it opens, and writeMergedCell and writeAlignedBlock reset it to 0.
     */
    private int listDepth;

    /**
     * Counts the indent tags that writeListIndent has written since the last line break chunk; its
     * parity decides whether the next tag is a ul or an li.
     */
    private int listItemCount;

    /**
     * Set by enableGroupSection. While it is set, drawCell shifts root-level blocks by
     * sectionBaseY and tracks maxY.
     */
    private boolean inGroupSection;

    /**
     * Offset added to the y of root-level blocks in group sections; markSectionBase copies maxY
     * into it.
     */
    private int sectionBaseY;

    /**
     * Reported by isAutoBreak; finishRows sets it back to true.
     */
    private boolean autoBreak = true;

    /**
     * Holds the groups registered by addBookmark, first as delayed groups and later as open ones.
     * endGroup, updateGroupBounds and adjustForGroup all work on its innermost open group.
     */
    private DelayedGroupWriter groupStack = new DelayedGroupWriter();

    /**
     * Top of the first top-level group since the last resetSection, or -1 before one is seen.
     * updateGroupBounds adds it as distance to each top-level group.
     */
    private int pendingGroupIndent = -1;

    /**
     * Creates a new instance.
     *
     * @param settings the export settings.
     */
    public HtmlReportWriter( HtmlExporter settings )
    {
        // The exporter supplies page size, margins, image registration and the group tree.
        reportSettings = settings;
        // Both fields point at one fresh buffer until writeTableBlock or setCurrentBuffer
        // redirects currentBuffer.
        currentBuffer = mainBuffer = new OutputBuffer();
        // With page markers on, a relative root div wraps all output; closeRootDiv writes its
        // closing tag under the same flag.
        if( showPageMarkers ) {
            writeRootDiv( mainBuffer );
        }
        // The root container has no parent, so its writeOpen writes nothing, and its close neither
        // closes nor flushes its layout.
        writeCellText( 0, 0, 0, 0, null, mainBuffer, null );
    }

    @Override
    public void setColumnWidths( int left, int[] cols )
        throws ReportException2
    {
        //not supported
    }

    /**
     * Does nothing.
     */
    @Override
    public void endRow() throws ReportException2
    {
        //not supported
    }

    /**
     * Opens a block with no link and no rotation, passing cellHeight as its width and rowHeight as
     * its height. isLine is false, so the size includes the border. Both divs stay open;
     * beginGroup is the shown method that closes such a pair.
     */
    public void drawFrame( int x, int y, int cellHeight, int rowHeight, int angle )
    {
        openElement( x, y, cellHeight, rowHeight, false, new Adornment( angle ), 0, null, null,
            false, false, false );
    }

    @Override
    public void drawCell( int x, int y, int width, int height, int angle, boolean breakable )
    {
        // Only root-level blocks are shifted. For example, base 3000, y 200 and height 400 give y
        // 3200, and maxY becomes at least 3600; nested containers keep their own coordinates.
        if( inGroupSection && currentContainer.getParentContainer() == null ) {
            y += sectionBaseY;
            if( maxY < y+height ) {
                maxY = y+height;
            }
        }
        // The container appends the cell to its layout and records the layout's end position as
        // the top for a following multi-column part.
        currentContainer.writeBlock( x, y, width, height, angle, breakable );
    }

    @Override
    public void beginRow()
    {
        // Ends the section of the current part of the container's layout; no row markup is written
        // here.
        HtmlExporter.trace( null, "end Container" );
        currentContainer.endSection();
    }

    void flushContainer()
    {
        // Flushes only the current part of the layout, not the layout as a whole.
        currentContainer.getPageLayout().getCurrent().flush();
    }

    @Override
    public void writeCell( int left, int top, int width, int height, Adornment style, String classname )
    {
        // The current layout part places the text block, using the current container as its
        // reference.
        currentContainer.getPageLayout().getCurrent().writeText( left, top, width, height, style, classname, currentContainer );
    }

    @Override
    public void endCellGroup()
    {
        // The parent is read before close, because close only closes and flushes the layout of
        // nested containers. Popping the root leaves currentContainer null.
        PageContainer parent = currentContainer.getParentContainer();
        currentContainer.close();
        currentContainer = parent;
    }

    private void writeRootDiv( OutputBuffer buffer )
    {
        // Relative root so that absolutely positioned children, such as a first section pinned by
        // SectionContainer, are placed against it.
        buffer.writeAscii( "<div style=\"position:relative;margin-top:0;margin-left:0\">" );
    }

    /**
     * @param x the left position of the container.
     * @param y the top position of the container.
     * @param width the width of the container.
     * @param height the height of the container.
     * @param cellInfo the border style, can be <code>null</code>.
     * @param buffer the buffer to write to.
     * @param classname the tooltip of the container, can be <code>null</code>.
     */
    public void writeCellText( int x, int y, int width, int height, Adornment cellInfo,
        OutputBuffer buffer, String classname )
    {
        // Pushes a container whose parent is the previous top; -1 goes into the angle slot, which
        // BaseContainer stores as rowSpan.
        currentContainer =
            new PageContainer( this, x, y, width, height, -1, cellInfo, buffer, classname, currentContainer );
        // Only nested containers write a block element here; the root writes nothing.
        currentContainer.writeOpen( this, BaseContainer.DEFAULT_ROTATION );
    }

    /**
     * Writes a horizontal or vertical line or a box.
     * 
     * @param left the left position.
     * @param top the top position.
     * @param width the width, 0 for a vertical line.
     * @param lineHight the height, 0 for a horizontal line.
     * @param cellInfo the border style.
     */
    @Override
    public void writeEmptyCell(int left, int top, int width, int lineHight, Adornment cellInfo) {
        // A zero width marks a vertical line and a zero height a horizontal one. Negative sizes
        // are normalized by moving the origin, for example left 1000 and width -300 become left
        // 700 and width 300. When both are zero there is nothing to draw, so the method returns.
        boolean lineLeft = false;
        boolean lineTop = false;
        if(width == 0) {
            lineLeft = true;
        } else if(width < 0) {
            left += width;
            width = -width;            
        }
        if(lineHight == 0) {
            lineTop = true;
        } else if(lineHight < 0) {
            top += lineHight;
            lineHight = -lineHight;
        }
        if(lineLeft && lineTop) {
            return;
        }
        // A horizontal line is drawn by its top edge alone, which takes the bottom style when the
        // top has none; the left edge is cleared. The passed Adornment is changed in place.
        if(lineTop) {//horizontal line
            if(cellInfo.getTopStyle() == 0) {
                cellInfo.setTopStyle(cellInfo.getBottomStyle());
            }
            cellInfo.setLeftStyle(0);
        }
        // A vertical line is drawn by its left edge, which falls back to the right style; the top
        // edge is cleared.
        if(lineLeft) {//vertical line
            if(cellInfo.getLeftStyle() == 0) {
                cellInfo.setLeftStyle(cellInfo.getRightStyle());
            }
            cellInfo.setTopStyle(0);
        }

        // The right and bottom edges are always dropped, so a box is drawn by its top and left
        // edges only.
        cellInfo.setRightStyle(0);
        cellInfo.setBottomStyle(0);

        int c = cellInfo.getResolvedBorderColor();
        // The width of the drawn edge in twips; style 2 triples it, and styles outside 1 to 4 give
        // 0.
        int lineWidth = minBorderWidth( cellInfo.getLineWidth(), cellInfo.getEdgeStyle(lineTop) );

        int leftOffset = 0;
        int topOffset = 0;
        // For a visible line (nonzero width and a color that is not fully transparent), the block
        // moves by the line width across the line: a horizontal line moves down, a vertical one
        // right, and a box both. This offsets the move up and left by the border that
        // writeBlockElement applies when it does not clip.
        if (lineWidth != 0 && ColorUtils.getAlpha(c) != 0) {

            if(!lineTop)
            {
                leftOffset = lineWidth;
            }
            if(!lineLeft)
            {
                topOffset = lineWidth;
            }
        }
        // The section shift is added here because writeBlockElement takes a y that is already
        // relative to the section.
        writeBlockElement(left+leftOffset, top+topOffset+currentContainer.getSectionShiftY(), width, lineHight, false,
           cellInfo, 0/*angle*/, currentBuffer, false,
           false, null, false, false );
        // A line has no content, so both divs of openLocation are closed right away.
        closeDoubleDiv();
    }

    @Override
    public void writeMergedCell( int x, int y, int width, int height, boolean breakable, Adornment border,
                                   int angle, int horizontalAlignment, String link, String title,
                                   boolean isOverlay )
    {
        // Alignment 0 is treated as 4. writeTextRun reads 4 as upright text; 1, 2 and 3 select the
        // rotations -90, 90 and 180.
        if( horizontalAlignment == 0 ) {
            horizontalAlignment = 4;
        }
        listDepth = 0;
        listAlignment = horizontalAlignment;
        // For any angle other than 0 and 180, rotatedLayout is set, which swaps line height and
        // descent in writeRotatedText. When such a block is wider than tall, an upright wrapper
        // takes the box and a copy of the border. The rotated element then sits at 0,0 inside the
        // wrapper with a new Adornment(-1).
        if( angle == 0 || angle == 180 ) {
            // no wrapper required
        } else {
            rotatedLayout = true;
            if( width > height ) {
                openElement( x, y, width, height, breakable, border.copy(), 0, null, null, true, false, false );
                // the border is written by the wrapper
                border = new Adornment( -1 );
                x = 0;
                y = 0;
                // beginGroup closes the wrapper's two divs after those of the inner element.
                rotatedWrapperOpen = true;
            }
        }
        // As a line block it gets a one-pixel padding on each bordered side and hides its
        // overflow; a link opens an anchor before the divs.
        openElement( x, y, width, height, breakable, border, angle, link, title, true, isOverlay, false );
    }

    /**
     * @param y the top position, relative to the current section.
     */
    private void openElement( int x, int y, int width, int height, boolean breakable, Adornment borderStyle,
                    int angle, String link, String title, boolean isLine, boolean skipDisableWrap, boolean ignorePadding)
    {
        // The anchor is opened outside the block's divs; beginGroup closes it after closing them.
        if( link != null ) {
            openLink( link, currentBuffer );
        }

        // clip is the inverse of isLine: a non-line block keeps its outer size by taking the
        // borders out of it, while a line block is moved out by border and padding.
        writeBlockElement( x, y + currentContainer.getSectionShiftY(), width, height, breakable, borderStyle,
           angle, currentBuffer, !isLine,
           isLine, title, skipDisableWrap, ignorePadding);
        // The next line break chunk now starts a paragraph instead of adding text, and splicing
        // into an earlier span is blocked.
        pendingLineBreak = true;
        lastTextWritten = false;
    }

    /**
     * @param buffer the output buffer to use.
     * @param clip true if width and height include the border.
     * @param isLine true to write a padding inside the border and to hide the overflow.
     */
    private void writeBlockElement(int xPos, int y, int width, int height, boolean breakable,
                   Adornment borderStyle,
                   int angle, OutputBuffer buffer, boolean clip,
                   boolean isLine, String title, boolean skipDisableWrap, boolean ignorePadding)
    {
        int leftWidth = 0;
        int topWidth = 0;
        int rightWidth = 0;
        int bottomWidth = 0;

        // A visible border thinner than 15 twips (one pixel) is replaced by a 15-twip border. Its
        // color's opacity is set with Units.LINE_SCALE, so a hairline becomes a lighter one-pixel
        // line.
        if( borderStyle != null ) {
            int intWidth = borderStyle.getLineWidth();
            if(intWidth < 15) {
                if((borderStyle.getLeftStyle() != 0
                   || borderStyle.getTopStyle() != 0
                   || borderStyle.getRightStyle() != 0
                   || borderStyle.getBottomStyle() != 0)){
                    //only if there is a border
                    int resolvedColor = borderStyle.getResolvedBorderColor();
                    resolvedColor = ColorUtils.withOpacity( resolvedColor, Units.LINE_SCALE);
                    borderStyle = borderStyle.withBorder(resolvedColor, 15);
                }
            }
            // intWidth still holds the width read before any replacement; it is snapped to whole
            // pixels and expressed again in twips.
            intWidth = Units.toPixels(intWidth)*15;

            // Each side gets its width from its own style; a side whose style is 0 or outside 1 to
            // 4 gets 0.
            leftWidth = minBorderWidth( intWidth, borderStyle.getLeftStyle() );
            topWidth = minBorderWidth( intWidth, borderStyle.getTopStyle() );
            rightWidth = minBorderWidth( intWidth, borderStyle.getRightStyle() );
            bottomWidth = minBorderWidth( intWidth, borderStyle.getBottomStyle() );
        }

        int paddingLeft = 0;
        int paddingRight = 0;
        int paddingTop = 0;
        int paddingBottom = 0;

        // Padding goes only on sides that have a border, in pixels; it is multiplied by 15 where
        // twips are needed.
        if( isLine ) {
            // writes padding if border has width
            if( leftWidth != 0 ) {
                paddingLeft = 1;
            }
            if( topWidth != 0 ) {
                paddingTop = 1;
            }
            if( rightWidth != 0 ) {
                paddingRight = 1;
            }
            if( bottomWidth != 0 ) {
                paddingBottom = 1;
            }
        }

        // When clipping, the borders are taken out of the size so the outer box keeps the given
        // size; for example, width 3000 with 15-twip left and right borders leaves 2970. Otherwise
        // the box moves left, and unless ignorePadding is set also up, by border and padding so
        // that the content stays at the given position.
        if( clip ) {
            width -= leftWidth+rightWidth;
            height -= topWidth+bottomWidth;
        } else {
            xPos -= paddingLeft*15+leftWidth;
            if( !ignorePadding ) {
                y -= topWidth+paddingTop*15;
            }
        }

        // Blocks that skip wrapping are never marked breakable.
        if( skipDisableWrap ) {
            breakable = false;
        }
        
        // The position and the size become two separate classes from the style builder; the
        // position key also carries the size.
        ElementStyle size = new ElementStyle( width, height, angle, leftWidth, topWidth, rightWidth, bottomWidth, breakable );
        ElementKey position = new ElementKey( xPos, y, size );
        String location = styleWriter.imageCss( position );
        String lineCss = styleWriter.boxCss( size );

        if( skipDisableWrap || isLine ) {
            lineCss += " " + OVERFLOW_HIDDEN;
        }
        // rotateAdornment returns a new object for 90, 180 and 270, so the paddings set below land
        // on that copy. For angle 0 they are set on the caller's Adornment.
        if( useRotation && angle != 0 ) {
            if( borderStyle != null ) {
                borderStyle = rotateAdornment( borderStyle, angle );
            }
        }

        int shadowStyle = 0;
        if( borderStyle != null ) {
            if( paddingLeft != 0 ) {
                borderStyle.setPaddingLeft( paddingLeft );
            }
            if( paddingTop != 0 ) {
                borderStyle.setPaddingTop( paddingTop );
            }
            if( paddingRight != 0 ) {
                borderStyle.setPaddingRight( paddingRight );
            }
            if( paddingBottom != 0 ) {
                borderStyle.setPaddingBottom( paddingBottom );
            }
            // Read after the paddings are set, from the possibly rotated border.
            shadowStyle = borderStyle.getShadowStyle();
        }

        String rotation = null;
        // A nonzero angle other than 90, 180, 270 or -90 makes rotationClass throw
        // IllegalArgumentException.
        if( useRotation  && angle != 0 ) {
            rotation = rotationClass( angle );
        }

        // CornerBorderWriter draws the rounded corners before the location divs are opened, using
        // the full outer size (content plus borders) and the shadow style. The divs then carry the
        // border class without the shadow.
        if( borderStyle != null && borderStyle.hasRoundedCorners() ) {
            Adornment roundless = borderStyle.withoutShadow();
            String cellClass = styleWriter.toCss( roundless );
            new CornerBorderWriter(this).drawBorder( roundless, xPos, y, width+rightWidth+leftWidth, height+topWidth+bottomWidth, shadowStyle, buffer );
            openLocation(location, lineCss, cellClass, rotation, buffer, title);
        } else {
            openLocation(location, lineCss, styleWriter.toCss( borderStyle ), rotation, buffer, title);
        }
    }

    void closeDiv()
    {
        currentBuffer.writeAscii( "</div>" );
    }

    /**
     * Closes the inner styled div and the outer location div that openLocation opens.
     */
    void closeDoubleDiv()
    {
        currentBuffer.writeAscii( "</div></div>" );
    }

    /**
     * Public counterpart of closeDiv, writing to the same current buffer.
     */
    public void closeDivPublic()
    {
        currentBuffer.writeAscii( "</div>" );
    }

    void openLocationDiv( int x, int y )
    {
        // A location key with an all-zero size gives a position-only class; the caller closes this
        // single div itself.
        ElementKey position = new ElementKey( x, y, new ElementStyle( 0, 0, 0, 0, 0, 0, 0, false ) );
        String location = imageCss( position );
        currentBuffer.writeAscii( "<div class=\""+LOCATION+" " + location + "\">" );
    }

    @Override
    public void beginGroup()
    {
        // The pending paragraph is flushed while the block's divs are still open, so the text ends
        // up inside them.
        flushParagraph( false );

        closeDoubleDiv();

        // The anchor is closed after the divs because openElement opened it before them.
        if( linkOpen ) {
            closeLink( currentBuffer );
        }

        // The wrapper from writeMergedCell encloses the rotated element, so it is closed last.
        if( rotatedWrapperOpen ) {
            rotatedWrapperOpen = false;
            closeDoubleDiv();
        }

        // Later rotated text in other blocks uses the unswapped line metrics again.
        rotatedLayout = false;
    }

    @Override
    public void writeNumber( Chunk2 chunk, int minH, int currentX, int alignment )
    {
        switch( chunk.getChunkType() ) {
            case 1: // text
                // Text runs wait in textBuffer until a paragraph flush. The font may be swapped
                // for a replacement family, and it counts towards the tallest font of the
                // paragraph.
                String text = ( (TextChunk)chunk ).getText();
                FontKey fontHolder = resolveFont( ( (TextChunk)chunk ).getFontKey() );
                currentParagraph.addFont( fontHolder );
                lastTextStyle = writeTextRun( text, fontHolder, textBuffer );
                break;
            case 2: // line break
                // After the break, listItemCount restarts at 0, so the next list indent opens a ul
                // again.
                writeLineBreak( (LineBreakChunk)chunk, alignment );
                lastTextStyle = null;
                listItemCount = 0;
                break;
            case 3: // list item
                // Pending text is flushed first, so the li tag follows the finished paragraph in
                // currentBuffer.
                int listItem = ( (BulletChunk)chunk ).getValue();
                flushPendingText();
                currentBuffer.writeAscii( "<li value=" );
                currentBuffer.writeIntAsString( listItem );
                currentBuffer.write( '>' );
                break;
            case 4: // list start or end
                int type = ( (ListChunk)chunk ).getType();
                flushPendingText();
                // List tags go straight to currentBuffer. An end clears suppressParagraphTags, and
                // so does a start with alignment 2 or 3; listDepth follows each start and end.
                if( !( (ListChunk)chunk ).isBeginning() ) {
                    writeListClose( type, currentBuffer );
                    suppressParagraphTags = false;
                    listDepth--;
                } else {
                    if( alignment == 2 || alignment == 3 ) {
                        suppressParagraphTags = false;
                    }
                    writeListOpen( type, alignment, currentBuffer );
                    listDepth++;
                }
                lastTextStyle = null;
                break;
            case 5: // tab
                TabChunk tabChunk = (TabChunk)chunk;
                // A tab becomes a spacer in textBuffer; other indents write list tags into
                // currentBuffer, see writeListIndent.
                writeListIndent( tabChunk.getWidth(), textBuffer, tabChunk.isTab() );
                break;
            case 6: // image
                // The image is written straight into currentBuffer, not textBuffer.
                writeImageChunk( (ImageChunk)chunk );
                break;
        }
    }

    private void writeListClose( int type, OutputBuffer buffer )
    {
        buffer.write( '<' );
        buffer.write( '/' );
        // Types 0, 1 and 2 close a ul; any other type closes an ol.
        switch( type ) {
            case 0:
            case 1:
            case 2:
                buffer.writeAscii( "ul>" );
                break;
            default:
                buffer.writeAscii( "ol>" );
                break;
        }
    }

    private void writeListOpen( int type, int align, OutputBuffer buffer )
    {
        buffer.write( '<' );
        // Types 0 to 2 are bullet styles and 5 to 9 numbering styles; any other type opens a plain
        // ul.
        switch( type ) {
            case 0:
                buffer.writeAscii( "ul type=disc" );
                break;
            case 1:
                buffer.writeAscii( "ul type=square" );
                break;
            case 2:
                buffer.writeAscii( "ul type=circle" );
                break;
            case 5:
                buffer.writeAscii( "ol type=1" );
                break;
            case 6:
                buffer.writeAscii( "ol type=I" );
                break;
            case 7:
                buffer.writeAscii( "ol type=i" );
                break;
            case 8:
                buffer.writeAscii( "ol type=A" );
                break;
            case 9:
                buffer.writeAscii( "ol type=a" );
                break;
            default:
                buffer.writeAscii( "ul" );
                break;
        }
        // With paragraph tags suppressed, the list carries the alignment itself as an inline
        // style.
        if( suppressParagraphTags ) {
            buffer.writeAscii( " class=\"hclip\"" );
            writeAlignStyle( align, buffer );
            buffer.write( '>' );
        } else {
            buffer.writeAscii( " class=\"hclip\">" );
        }
    }

    private void writeAlignStyle( int align, OutputBuffer buffer )
    {
        // The alignment code indexes ALIGNMENT_NAMES; break-word wrapping is always added.
        buffer.writeAscii( " style=\"" );
        buffer.writeAscii( "text-align:" );
        buffer.writeAscii( ALIGNMENT_NAMES[align] );
        buffer.writeAscii( "; word-wrap:break-word" );
        buffer.writeAscii( "\"" );
    }

    @Override
    public void startColumnGroup()
    {
        // The paragraph is flushed into the cell before the cell ends; currentTable must have been
        // set by writeTableBlock.
        flushParagraph( false );
        currentTable.endCell();
    }

    @Override
    public void endRowGroup()
    {
        currentTable.endRow();
    }

    @Override
    public void endTable()
    {
        currentTable.endTable();

        // The finished table is handed to the current layout part of the container.
        getCurrentContainer().getPageLayout().getCurrent().attachTo( currentTable );
    }

    @Override
    public void writeTableCell( int x, int y, int width, int line, Adornment2 border, Adornment line1,
                                Insets padding, int rowspan, int colspan, String background,
                                String formats )
    {
        currentTable.writeCell( x, y, width, line, border, line1, padding, rowspan, colspan, background, formats );
    }

    @Override
    public void startRowGroup()
    {
        currentTable.beginRow();
    }

    @Override
    public void writeTableRow( int left, int top, int[] xSplits, int[] ySplits, Adornment paragraph, String parentSection, String sectionName )
    {
        // The top moves up by the table's top border width before the layout part places the
        // table.
        top -= paragraph.getTopBorderWidth();
        getCurrentContainer().getPageLayout().getCurrent().writeTable( left, top, xSplits, ySplits, paragraph, parentSection, sectionName );
    }

    /**
     * @param top the top position of the table.
     */
    public void writeTableBlock( int left, int top, int[] xSplits, int[] ySplits, Adornment paragraph, String parentSection, String sectionName )
    {
        // Opens a location div at the table's position; it has a zero-size key, so only its
        // position is set.
        ElementKey position = new ElementKey( left, top, new ElementStyle( 0, 0, 0, 0, 0, 0, 0, false ) );
        String location = imageCss(position);
        currentBuffer.writeAscii("<div class=\""+LOCATION+" " + location + "\">");
        OutputBuffer buffer = new OutputBuffer();
        currentTable = new HtmlTableWriter(this, buffer, xSplits, ySplits, paragraph, true, parentSection, sectionName, 0/*border*/);
        // From now on all output goes to the table's writer until currentBuffer is switched again.
        setCurrentBuffer(currentTable.getWriter());
    }

    /**
     * This writer does not support {@link Graphics2D}.
     *
     * @return <code>null</code>.
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment,
                                      String tooltip, String link )
    {
        return null;
    }

    @Override
    public byte[] renderImage( Image image, byte[] data, String actualImageName, Rectangle contentBounds, Rectangle clipBounds,
                               Adornment drawStyle, String altText, String link, String userInfo )
    {
        // The block uses the content bounds and does not clip, so it is moved out by its border;
        // userInfo becomes its title.
        writeBlockElement( contentBounds.x, contentBounds.y + currentContainer.getSectionShiftY(),
           contentBounds.width, contentBounds.height, false, drawStyle, 0, currentBuffer, false, false, userInfo,
           false, false );
        if( link != null ) {
            openLink( link, currentBuffer );
        }

        // Offsets and sizes are converted at 15 twips per pixel with truncating division: clip x
        // 1530 against content x 1500 gives a left margin of 2 pixels. A clip that starts before
        // the content gives a negative margin.
        int xDiff = ( clipBounds.x-contentBounds.x ) / 15;
        int yDiff = ( clipBounds.y-contentBounds.y ) / 15;
        int pixelWidth = clipBounds.width / 15;
        int pixelHeight = clipBounds.height / 15;

        // writeImageData returns data unchanged.
        data = writeImageData( image, data, xDiff, yDiff, pixelWidth, pixelHeight, altText, userInfo, actualImageName );

        closeDoubleDiv();
        if( link != null ) {
            closeLink( currentBuffer );
        }

        return data;
    }

    private byte[] writeImageData( Image image, byte[] data, int xDiff, int yDiff, int pixelWidth, int pixelHeight,
                                   String altText, String tooltipText, String actualImageName )
    {
        // The exporter registers the image under its name and returns the URL, which is written
        // encoded.
        String url = reportSettings.registerImage( actualImageName, image );

        currentBuffer.writeAscii( "<img src=\"" );
        currentBuffer.writeEncoded( url );
        currentBuffer.writeAscii( "\" width=\"" );
        currentBuffer.writeIntAsString( pixelWidth );
        currentBuffer.write( Units.PIXEL_SUFFIX );
        currentBuffer.writeAscii( "\" height=\"" );
        currentBuffer.writeIntAsString( pixelHeight );
        currentBuffer.write( Units.PIXEL_SUFFIX );
        currentBuffer.write( '\"' );

        // A clip offset becomes a margin so the visible part of the image is shifted inside the
        // block; a zero offset writes no style attribute.
        if( xDiff != 0 || yDiff != 0 ) {
            currentBuffer.writeAscii( " style=\"" );
            if( xDiff != 0 ) {
                StyleWriter.writeIntProperty( "margin-left", xDiff, true, currentBuffer, true );
            }
            if( yDiff != 0 ) {
                StyleWriter.writeIntProperty( "margin-top", yDiff, true, currentBuffer, true );
            }
            currentBuffer.write( '\"' );
        }

        currentBuffer.writeAscii( " align=\"top\"" );
        currentBuffer.writeAscii( " alt=\"" );
        // alt is always written, empty when no text is given.
        currentBuffer.writeEncoded( altText != null ? altText : "" );
        currentBuffer.write( '\"' );

        if( tooltipText != null ) {
            writeTitle( tooltipText, currentBuffer );
        }

        currentBuffer.write( '/' );
        currentBuffer.write( '>' );

        return data;
    }

    /* ----------------------------------------------- shared -------------------------------------------------- */

    /**
     * Returns the css class name for the given border.
     *
     * @param cellInfo the border information.
     * @return a style name.
     */
    String toCss( Adornment cellInfo )
    {
        return styleWriter.toCss( cellInfo );
    }

    /* ----------------------------------------------- styles -------------------------------------------------- */

    void writeFontStyles( OutputBuffer target )
    {
        styleWriter.writeHeader( target );
    }

    void writeColorStyles( OutputBuffer target )
    {
        styleWriter.writeColorStyles( target );
    }

    void writePageStyles( OutputBuffer target )
    {
        target.writeAscii( "@page {" );
        HtmlExporter.writeNewLine( target );

        // 566.92914 twips make one centimetre (1440 per inch divided by 2.54); a page width of
        // 11906 twips gives 21.00cm.
        float scale = 566.92914F;
        float pageW = reportSettings.getPageWidth() / scale;//twips to cm
        float pageH = reportSettings.getPageHeight() / scale;

        final int decimals = 2;
        target.writeAscii( "size: " );
        target.writeDecimal( pageW, decimals, true );
        target.writeAscii( "cm " );
        target.writeDecimal( pageH, decimals, true );
        target.writeAscii( "cm;" );
        target.writeAscii( " margin: 0;" );

        HtmlExporter.writeNewLine( target );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );

        // border-box keeps the padding written below inside the body width.
        target.writeAscii( "body { box-sizing: border-box; -moz-box-sizing: border-box; }" );
        HtmlExporter.writeNewLine( target );

        target.writeAscii( "body {" );
        HtmlExporter.writeNewLine( target );

        writePadding( "left", reportSettings.getLeftMargin(), 15.0F, target );
        writePadding( "top", reportSettings.getTopMargin(), 15.0F, target );
        writePadding( "right", reportSettings.getRightMargin(), 15.0F, target );
        writePadding( "bottom", reportSettings.getBottomMargin(), 15.0F, target );

        HtmlExporter.writeNewLine( target );
        target.writeAscii( "margin: 0 !important;" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "width: " );
        // On screen the width is the page width at 15 twips per pixel (11906 gives 794px), and the
        // height comes from the whole document height, not one page.
        target.writeIntAsString( Math.round( reportSettings.getPageWidth() / 15.0F ) );
        target.writeAscii( "px;" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "height: " );
        target.writeIntAsString( Math.round( reportSettings.getDocumentHeight() / 15.0F ) );
        target.writeAscii( "px;" );
        HtmlExporter.writeNewLine( target );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );

        // For print, the same paddings and sizes are written in cm, with the height of a single
        // page.
        target.writeAscii( "@media print {" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "body {" );
        HtmlExporter.writeNewLine( target );

        writePadding( "left", reportSettings.getLeftMargin(), 566.92914F, target );
        writePadding( "top", reportSettings.getTopMargin(), 566.92914F, target );
        writePadding( "right", reportSettings.getRightMargin(), 566.92914F, target );
        writePadding( "bottom", reportSettings.getBottomMargin(), 566.92914F, target );

        HtmlExporter.writeNewLine( target );
        target.writeAscii( "width: " );
        target.writeDecimal( reportSettings.getPageWidth() / 566.92914F, decimals, true );
        target.writeAscii( "cm;" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "height: " );
        target.writeDecimal( reportSettings.getPageHeight() / 566.92914F, decimals, true );
        target.writeAscii( "cm;" );

        HtmlExporter.writeNewLine( target );

        HtmlExporter.writeNewLine( target );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );

        target.writeAscii( "p {" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "margin: 0px;" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "padding: 0px;" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "word-wrap:break-word" );
        HtmlExporter.writeNewLine( target );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );

        target.writeAscii( "table {" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "line-height: 1;" );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );

        target.write( '.' );
        target.writeAscii( "clear {" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii( "clear: both;" );
        HtmlExporter.writeNewLine( target );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );

        // rotation rules, only for the rotations that were used
        if( hasRotated270 ) {
            // Each used rotation gets a transform rule in the page CSS and a filter variant in the
            // builder's style buffer.
            writeRotationRule( 270, target, false );
            writeRotationRule( 270, styleWriter.getStyleWriter(), true );
        }
        if( hasRotated180 ) {
            writeRotationRule( 180, target, false );
            writeRotationRule( 180, styleWriter.getStyleWriter(), true );
        }
        if( hasRotated90 ) {
            writeRotationRule( 90, target, false );
            writeRotationRule( 90, styleWriter.getStyleWriter(), true );
        }

        target.write( '.' );
        // hclip is the class used by lists and by addEntry: it breaks long words and hides
        // overflow.
        target.writeAscii( "hclip {" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii(
            "word-break:break-word;overflow:hidden;" );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );

        target.write( '.' );
        target.writeAscii( OVERFLOW_HIDDEN+" {" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii(
            "overflow:hidden;" );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );

        target.write( '.' );
        target.writeAscii( "oh {" );
        HtmlExporter.writeNewLine( target );
        target.writeAscii(
            "overflow:hidden;" );
        target.write( '}' );
        HtmlExporter.writeNewLine( target );
    }

    void writeTableStyles( OutputBuffer target )
    {
        styleWriter.writeLineStyles( target );
    }

    void writeCellStyles( OutputBuffer target )
    {
        styleWriter.writeImageStyles( target );
    }

    void writeBorderStyles( OutputBuffer target )
    {
        styleWriter.writeTextStyles( target );
    }

    /**
     * @return the main output buffer.
     */
    OutputBuffer getMainBuffer()
    {
        return mainBuffer;
    }



    /* ---------------------------------------------- paragraphs ------------------------------------------------ */

    /**
     * @param alignment the alignment of the next paragraph.
     */
    private void writeLineBreak( LineBreakChunk chunk, int alignment )
    {
        // This branch is taken when the chunk carries no text, or when a block was just opened.
        // For a new paragraph (the break of empty lines before any line), only the first-line indent
        // is taken over, plus a <br> unless the paragraph continues (the layout inserted the break
        // at a line start). Otherwise the pending paragraph is flushed, and a trailing <br> is
        // added only if the chunk does not continue and no block was just opened.
        if( !chunk.hasText() || pendingLineBreak ) {
            int indent = 0;
            if( chunk.isOnlyLineBreak() ) {
                indent = chunk.getFirstLineIndent();
                if( !chunk.isLineStart() ) {
                    currentBuffer.writeAscii( "<br>" );
                }
            } else {
                boolean append = !chunk.isLineStart() && !pendingLineBreak;
                flushParagraph( append );
            }

            // copy values in current paragraph to be used in next flushParagraph
            currentParagraph.setFromChunk( chunk, indent, alignment );
            pendingLineBreak = false;
        } else {

            // A chunk with text in a running paragraph adds that text to the paragraph instead of
            // starting a new one.
            FontKey font = chunk.getFont();
            String text = chunk.getText();
            if( text.length() != 0 ) {

                String css = styleWriter.textCss( font );
                // The text goes into the last span when that span has the same class and was just
                // written; otherwise it gets its own span.
                if( css.equals( lastTextStyle ) && lastTextWritten ) {
                    spanBuffer.reset();

                    // A lone space in blocks with alignment code 1 or 2 (the -90 and 90 degree
                    // cases of writeTextRun) becomes &nbsp; so it is not collapsed.
                    if( ( " ".equals( text ) ) && ( ( listAlignment == 2 ) || ( listAlignment == 1 ) ) ) {
                        spanBuffer.writeAscii( "&nbsp;" );
                    } else {
                        spanBuffer.writeEncoded( text );
                    }
                    // insert before the trailing "</span>"
                    textBuffer.insert( textBuffer.size() - "</span>".length(), spanBuffer );
                } else {
                    writeSpan( text, css, textBuffer, null );
                    lastTextStyle = css;
                }
            }
        }
    }

    /**
     * Writes the pending paragraph.
     *
     * @param append true to append a line break.
     */
    private void flushParagraph( boolean append )
    {
        // Nothing is written until a line break chunk or flushPendingText has set the state, so
        // text stays in textBuffer until then.
        if( currentParagraph.isInitialized() ) {

            // The paragraph class comes from indents, spacing, line spacing and alignment; the
            // font class comes from the tallest font added since the last flush.
            currentParagraphClass = styleWriter.paragraphCss( currentParagraph );
            String fontClass = null;
            if( currentParagraph.fontRef != null ) {
                fontClass = styleWriter.textCss( currentParagraph.fontRef );
            }

            if( !suppressParagraphTags ) {
                currentBuffer.writeAscii( "<p" );

                if( currentParagraphClass != null || fontClass!= null ) {
                    currentBuffer.writeAscii( " class=\"" );
                    if(currentParagraphClass != null) {
                        currentBuffer.writeAscii( currentParagraphClass );
                    }
                    if(fontClass!= null) {
                        if(currentParagraphClass != null) {
                            currentBuffer.write(' ');
                        }
                        currentBuffer.writeAscii( fontClass );
                    }
                    currentBuffer.write( '\"' );
                }

                currentBuffer.write( '>' );
            }
            // An empty paragraph gets &nbsp; so the p element is not empty.
            if( textBuffer.size() == 0 ) {
                currentBuffer.writeAscii( "&nbsp;" );
            } else {
                textBuffer.writeTo( currentBuffer );
                textBuffer.reset();
            }
            if( !suppressParagraphTags ) {
                currentBuffer.writeAscii( "</p>" );
            }

            if( append ) {
                currentBuffer.writeAscii( "<br>" );
            }

            currentParagraphClass = null;

            // The written state becomes the default that flushPendingText uses for text with no
            // line break of its own. clear keeps the numeric values and drops only the font and
            // the initialized flag.
            defaultParagraph.copyFrom( currentParagraph );
            currentParagraph.clear();
        }
    }

    /**
     * Returns the css class for the given font.
     *
     * @param font the font describing the chunk to write.
     * @return css class name.
     */
    String textCss( FontKey font )
    {
        return styleWriter.textCss( font );
    }

    /**
     * Write a text run using spans.
     *
     * @param chunk the text to write.
     * @param font the font of the text.
     * @param buffer write into this buffer.
     * @return the css the {@link #lastTextStyle} should be set to, or <code>null</code> if the text
     *      was written rotated.
     */
    private String writeTextRun( String chunk, FontKey font, OutputBuffer buffer )
    {
        // listAlignment selects the rotation: 4 upright, 1 as -90, 2 as 90 and 3 as a 180 class on
        // one span. Other values, including the initial 0, reach writeRotatedText with angle 0,
        // where rotationClass throws, so writeMergedCell or writeAlignedBlock must set it first.
        String css = styleWriter.textCss( font );
        int angle = 0;
        if( listAlignment != 4 ) {
            switch( listAlignment ) {
                case 1:
                    angle = -90;
                    break;
                case 2:
                    angle = 90;
                    break;
                case 3:
                    String rotationClassName = rotationClass( 180 );
                    writeSpan( chunk, css + " " + rotationClassName, buffer, font );
                    return null;
            }
            writeRotatedText( chunk, css, angle, font, buffer );
            // Rotated runs return null, so writeLineBreak never splices text into them.
            return null;
        }
        writeSpan( chunk, css, buffer, font );
        return css;
    }

    private FontKey resolveFont( FontKey fontHolder )
    {
        // The family is looked up by its lowercase name. On a hit, a new font with the replacement
        // family and the same style, point size and sizes is built; otherwise the key is returned
        // as is.
        String replaced = FontFamilies.resolveFamily( fontHolder.getFont().getName().toLowerCase() );
        if( replaced != null ) {
            BaseFont2 baseFont = fontHolder.getFont();
            Font font = new Font( replaced, baseFont.getStyle(), baseFont.getPointSize() );
            FontHolder2 holder = new FontHolder2( font, replaced, baseFont.getSize() );
            fontHolder = new FontKey( holder, fontHolder.getSize(), fontHolder.getStyle() );
        }
        return fontHolder;
    }

    private void writeSpan( String text, String css, OutputBuffer buffer, FontKey basefont )
    {
        writeSpanRange( text, 0, text.length(), css, buffer, basefont );
    }

    private void writeSpanRange( String text, int start, int end, String css, OutputBuffer buffer, FontKey basefont )
    {
        boolean inSpace = false;
        boolean secondSpaceWrittenAsSpan = false;
        int length = text.length();
        // Empty text writes nothing and clears lastTextWritten, so no later splice targets an
        // older span.
        if( length == 0 ) {
            this.lastTextWritten = false;
            return;
        }

        // start must be a valid index and end at most the length; an empty or reversed range with
        // valid bounds is only logged and writes nothing.
        if( ( start < 0 ) || ( start >= text.length() ) ) {
            throw new IllegalArgumentException( "start position:" + start + "; text length:" + length );
        }

        if( ( end < 0 ) || ( end > text.length() ) ) {
            throw new IllegalArgumentException( "end position:" + end + "; text length:" + length );
        }

        if( start >= end ) {
            ReportHelper.error( "invalid start- or end position: " + start + ' ' + end );
            return;
        }

        // The base font's name is compared exactly against one symbol font name; only that font
        // gets entity lookups below.
        boolean wingdingFont = false;
        if( basefont != null ) {
            if( basefont.getFont().getName().equals( "Wingdings" ) ) {
                wingdingFont = true;
            }
        }

        buffer.writeAscii( "<span class=\"" );
        buffer.writeAscii( css );
        if( suppressParagraphTags ) {
        }

        buffer.write( '\"' );
        buffer.write( '>' );
        // Spaces are buffered so that runs survive HTML whitespace collapsing while single spaces
        // can still wrap. The first space of a run is held back. On the second space, two
        // non-breaking spaces are written, one for each space seen so far, and every further space
        // adds one more. A held single space is written as a plain blank at the next character or
        // at the end. For example, "a b" stays "a b", and "a   b" becomes "a&nbsp;&nbsp;&nbsp;b".
        for( int i = start; i < end; i++ ) {
            // Spaces are buffered through inSpace and secondSpaceWrittenAsSpan. The second flag
            // marks that a run of non-breaking spaces has started, so the held first space is not
            // written again as a blank.
            char c = text.charAt( i );
            if( c == ' ' ) {
                if( inSpace ) {
                    if( !secondSpaceWrittenAsSpan ) {
                        writeNonBreakingSpace( buffer );
                        secondSpaceWrittenAsSpan = true;
                    }
                    writeNonBreakingSpace( buffer );
                } else {
                    inSpace = true;
                }
            } else {
                if( inSpace && !secondSpaceWrittenAsSpan ) {
                    buffer.write( ' ' );
                }
                inSpace = false;
                secondSpaceWrittenAsSpan = false;
                
                // The three markup characters become numeric character references; other
                // characters are written as they are.
                switch( c ) {
                    case '<':
                        // < is &#60;
                        buffer.write( '&' );
                        buffer.write( '#' );
                        buffer.write( '6' );
                        buffer.write( '0' );
                        buffer.write( ';' );
                        break;
                    case '>':
                        // > is &#62;
                        buffer.write( '&' );
                        buffer.write( '#' );
                        buffer.write( '6' );
                        buffer.write( '2' );
                        buffer.write( ';' );
                        break;
                    case '&':
                        // & is &#38;
                        buffer.write( '&' );
                        buffer.write( '#' );
                        buffer.write( '3' );
                        buffer.write( '8' );
                        buffer.write( ';' );
                        break;
                    default:
                        // For the symbol font, characters with a known entity are written as that
                        // entity; the rest fall through to the plain character.
                        if( wingdingFont ) {
                            String htmlCharCode = HtmlEntities.getEntity( new Integer( c ) );
                            if( htmlCharCode != null ) {
                                buffer.writeAscii( htmlCharCode );
                                break;
                            } // else fall back to the plain char
                        } 
                        buffer.writeChar( c );
                        break;
                }
            }
        }
        // A trailing single space is written as a blank before the span closes.
        if( inSpace && !secondSpaceWrittenAsSpan ) {
            buffer.write( ' ' );
        }
        // writeLineBreak relies on each span ending with exactly this tag when it inserts text
        // before the last seven characters of textBuffer.
        buffer.writeAscii( "</span>" );
        this.lastTextWritten = true;
    }

    private void writeNonBreakingSpace(OutputBuffer buffer) {
        buffer.write( '&' );
        buffer.write( 'n' );
        buffer.write( 'b' );
        buffer.write( 's' );
        buffer.write( 'p' );
        buffer.write( ';' );
    }

    private void writeListIndent( int indent, OutputBuffer paragraph, boolean isTab )
    {
        // A tab becomes an empty inline-block span as wide as the indent converted to pixels.
        if( isTab ) {
            paragraph.writeAscii( "<span style=\"display:inline-block;width:" );
            paragraph.writeIntAsString( Units.toPixels( indent ) );
            paragraph.writeAscii( "px;\"></span>" );
            HtmlExporter.writeNewLine( paragraph );
        } else {
            // alternately open a list and a list item for each indent level
            if( listDepth <= listItemCount ) {
                if( listItemCount % 2 == 0 ) {
                    currentBuffer.writeAscii( "<ul>" );
                    listDepth++;
                } else {
                    currentBuffer.writeAscii( "<li style=\"list-style-type: none\">" );
                }
                listItemCount++;
            }
        }
    }

    /**
     * Registers a new group in the group tree and adds it to the delayed groups.
     */
    @Override
    public void addBookmark( int i, String parentsectionName, String formattedMessage )
    {
        // The group tree node is labelled with the current page number text and linked to its
        // parent section by name; the returned name identifies the block group, which is queued as
        // a delayed group.
        String sectionName = reportSettings.getPageNumberText();
        final String groupSection = reportSettings.getGroupTree().addNode( i, sectionName, parentsectionName, formattedMessage );

        BlockGroup group = new BlockGroup( groupSection, i );
        groupStack.addDelayedGroup( group, false );
    }

    /**
     * Closes the group opened in {@link #addBookmark(int, String, String)}.
     *
     * @throws IllegalStateException if there is no group to close.
     */
    @Override
    public void endGroup() throws IllegalStateException
    {
        // When a group is open, the layout writes its close and a breakable group gets a CSS rule.
        // An enclosing open group that is flagged group-first grows to the closed group's bottom.
        // With no open group a delayed one is discarded instead, and with neither the call throws.
        LayoutBlock closed = groupStack.popOpenGroup();
        if( closed != null ) {
            HtmlExporter.trace( "End group part", closed.getUniqueName() );
            currentContainer.getPageLayout().writeClose( closed );
            if( closed.isBreakable() ) {
                styleWriter.addGroupStyle( closed );
            }

            LayoutBlock open = groupStack.peekOpenGroup();
            if( open != null ) {
                if( open.isGroupFirst() ) {
                    open.extendBottom( closed.getBottom() );
                }
            }
        } else {
            if( groupStack.pollDelayedGroup() == null ) {
                throw new IllegalStateException( "attempt to close not exisiting group" );
            }
        }
    }

    /**
     * Set a new target to write to.
     *
     * @param newTarget a new target to write to
     */
    public void setCurrentBuffer( OutputBuffer newTarget )
    {
        currentBuffer = newTarget;
    }

    /**
     * Rotates the border styles by 90, 180 or 270 degrees.
     *
     * @param rotate 90, 180 or 270.
     * @return a rotated object, or the given one for other angles.
     */
    Adornment rotateAdornment( Adornment adornment, int rotate )
    {
        // Line width, color, background, rounding and shadow width are kept; only the four side
        // styles and the shadow position move.
        int rt = 0;
        int rb = 0;
        int rr = 0;
        int rl = 0;
        int b = adornment.getLineWidth();
        int c = adornment.getResolvedBorderColor();
        int background = adornment.getBackground();
        // A shadow counts as position 1, and each inner switch steps the position by the rotation:
        // 1 becomes 2 at 90 degrees, 3 at 180 and 4 at 270.
        int shadowPos = adornment.hasShadow() ? 1 : 0;
        int rx = adornment.getRoundingWidth();
        int ry = adornment.getRoundingHeight();
        int shadowWidth = adornment.getShadowWidth();
        switch( rotate ) {
            case 90:
                // At 90 degrees the new top takes the left style and the new left the top style;
                // bottom and right keep their own.
                rt = adornment.getLeftStyle();
                rb = adornment.getBottomStyle();
                rr = adornment.getRightStyle();
                rl = adornment.getTopStyle();
                // rotate the shadow position
                switch( shadowPos ) {
                    case 1:
                        shadowPos = 2;
                        break;
                    case 2:
                        shadowPos = 3;
                        break;
                    case 3:
                        shadowPos = 4;
                        break;
                    case 4:
                        shadowPos = 1;
                        break;
                }
                break;
            case 180:
                // At 180 degrees top takes bottom, bottom takes right, right takes top, and left
                // is kept.
                rt = adornment.getBottomStyle();
                rb = adornment.getRightStyle();
                rr = adornment.getTopStyle();
                rl = adornment.getLeftStyle();
                // rotate the shadow position
                switch( shadowPos ) {
                    case 1:
                        shadowPos = 3;
                        break;
                    case 2:
                        shadowPos = 4;
                        break;
                    case 3:
                        shadowPos = 1;
                        break;
                    case 4:
                        shadowPos = 2;
                        break;
                }
                break;
            case 270:
                // At 270 degrees top takes right, bottom takes top, right takes left and left
                // takes bottom.
                rt = adornment.getRightStyle();
                rb = adornment.getTopStyle();
                rr = adornment.getLeftStyle();
                rl = adornment.getBottomStyle();
                // rotate the shadow position
                switch( shadowPos ) {
                    case 1:
                        shadowPos = 4;
                        break;
                    case 2:
                        shadowPos = 1;
                        break;
                    case 3:
                        shadowPos = 2;
                        break;
                    case 4:
                        shadowPos = 3;
                        break;
                }
                break;
            default:
                if( ReportHelper.isWarning() ) {
                    ReportHelper.warn( "rotation on " + rotate + " degrees is not implemented" );
                }
                // leave as is
                return adornment;
        }
        return new Adornment( rt, rb, rr, rl, b, c, background, shadowPos, rx, ry, shadowWidth );
    }

    /**
     * @param intWidth the line width in twips.
     * @param lineStyle the line style.
     * @return the width of the border in twips, at least 15 for a visible line, 0 for no line.
     */
    static int minBorderWidth( int intWidth, int lineStyle )
    {
        // 15 twips make one pixel. Styles 1, 3 and 4 are raised to at least 15; style 2 is three
        // times the raised width, so 10 twips give 45. Any other style, including 0, gives 0.
        int minPtWidth = 15;

        switch( lineStyle ) {
            case 1:
            case 3:
            case 4:
                if( intWidth < minPtWidth ) {
                    return minPtWidth;
                }
                return intWidth;
            case 2:
                if( intWidth < minPtWidth ) {
                    intWidth = minPtWidth;
                }
                return 3 * intWidth;
        }
        return 0;
    }

    OutputBuffer getStyleBuffer()
    {
        return styleWriter.getStyleWriter();
    }

    /**
     * Write a {@link ImageChunk}.
     *
     * @param chunk the chunk to write.
     */
    private void writeImageChunk( ImageChunk chunk )
    {
        // The chunk's width and height are used directly as pixel sizes, with no offset, alt text,
        // tooltip or name.
        writeImageData( chunk.getImage(), null, 0/* imgX */, 0/* imgY */, chunk.getWidth(), chunk.getHeight(), null, null,
                    null );
    }

    String imageCss( ElementKey position )
    {
        return styleWriter.imageCss( position );
    }

    /**
     * @param angle 90, 180, -90 or 270.
     * @return the css class name of the rotation.
     */
    private String rotationClass( int angle )
    {
        // Handing out a class also sets its flag, so writePageStyles emits the matching rule; -90
        // and 270 share one class.
        switch( angle ) {
            default: {
                throw new IllegalArgumentException( "invalid rotation degree: " + angle );
            }
            case 90: {
                hasRotated90 = true;
                return "rot90";
            }
            case 180: {
                hasRotated180 = true;
                return "rot180";
            }
            case -90:
            case 270: {
                hasRotated270 = true;
                return "rot270";
            }
        }
    }

    void openLocation( String location, String lineCss, String borderCss, String rotation, OutputBuffer buffer, String tooltip )
    {
        // The outer div carries the location class; the inner one carries the box, border and
        // rotation classes and the tooltip. closeDoubleDiv closes both.
        openDiv( LOCATION, location, buffer );
        writeStyledDiv( lineCss, borderCss, rotation, buffer, tooltip );
    }

    private void openDiv( String className1, String className2, OutputBuffer buffer )
    {
        buffer.writeAscii( "<div" );
        // Either class may be null; with both null, the class attribute is left out.
        if( className1 != null || className2 != null ) {
            buffer.writeAscii( " class=\"" );
            if( className1 != null ) {
                buffer.writeAscii( className1 );
            }
            if( className2 != null ) {
                if( className1 != null ) {
                    buffer.write( ' ' );
                }
                buffer.writeAscii( className2 );
            }
            buffer.write( '\"' );
        }
        buffer.write( '>' );
        HtmlExporter.writeNewLine( buffer );
    }

    private void writeStyledDiv( String className1, String className2, String className3, OutputBuffer buffer, String className4 )
    {
        // The first class is always written; a null or empty second or third class is skipped, and
        // className4 becomes the title attribute.
        buffer.writeAscii( "<div class=\"" );
        buffer.writeAscii( className1 );
        if( className2 != null && className2.length() != 0 ) {
            buffer.write( ' ' );
            buffer.writeAscii( className2 );
        }
        if( className3 != null && className3.length() != 0 ) {
            buffer.write( ' ' );
            buffer.writeAscii( className3 );
        }
        buffer.write( '\"' );

        writeTitle( className4, buffer );

        buffer.write( '>' );
        HtmlExporter.writeNewLine( buffer );
    }

    /**
     * A container of the page with its own {@link Layout2}.
     */
    public static class PageContainer extends BaseContainer
    {
        /**
         * Added to each y that the owner writes through this container; set by setSectionShift.
         */
        private int sectionShiftY;

        private String tooltip;

        /**
         * Built on the first getPageLayout call as a column layout, replaced by a multi-column
         * layout in startColumns, and cleared again by endMulticolumnSection.
         */
        private Layout2 pageLayout;

        private PageContainer parentContainer;

        private HtmlReportWriter owner;

        /**
         * Top of first part of next column.
         */
        private int columnTop;

        /**
         * @see #setPageOffset(int)
         * @see #getPageLayout
         */
        private int pageOffset;

        PageContainer( HtmlReportWriter owner, int left, int top, int width, int height, int angle,
                       Adornment style, OutputBuffer output, String classname )
        {
            // Creates a container with no parent, so it behaves like a root.
            this( owner, left, top, width, height, angle, style, output, classname, null );
        }

        /**
         * @param left the left position of the container.
         * @param top the top position of the container.
         * @param width the width of the container.
         * @param height the height of the container.
         * @param angle the value stored as row span.
         * @param cellInfo the border style, can be <code>null</code>.
         * @param output the buffer to write to.
         * @param clname the tooltip, can be <code>null</code>.
         * @param parent the parent container or <code>null</code>.
         */
        public PageContainer( HtmlReportWriter owner, int left, int top, int width, int height, int angle,
                              Adornment cellInfo, OutputBuffer output, String clname, PageContainer parent )
        {
            // The angle argument is stored as the base container's rowSpan.
            super( left, top, width, height, angle, cellInfo, output );
            this.tooltip = clname;
            parentContainer = parent;
            this.owner = owner;
        }

        public void endSection()
        {
            pageLayout.getCurrent().endSection();
        }

        public void writeBlock( int left, int top, int width, int height, int angle, boolean breakable )
        {
            getPageLayout().appendCell( left, top, width, height, angle, breakable );
            // After each cell, the layout end becomes the start of a following multi-column part.
            columnTop = getPageLayout().getEndPos();
        }

        @Override
        void writeOpen( HtmlReportWriter host, int angle )
        {
            // Only nested containers write a breakable, bordered block at their own position, into
            // their own buffer, with their tooltip as title.
            if( parentContainer != null ) {
                host.writeBlockElement( this.getX(), this.getY(), this.getWidth(), this.getHeight(), true, this.getBorderStyle(),
                                        0, this.getBuffer(), false, false, tooltip, false, false );
            }
        }

        public void setSectionShift( int yDelta )
        {
            HtmlExporter.trace( "ReportContainerHtml", "getSectionShiftY: " + yDelta );
            sectionShiftY = yDelta;
        }

        /**
         * @return the {@link #sectionShiftY}
         */
        private int getSectionShiftY()
        {
            return sectionShiftY;
        }

        public Layout2 getPageLayout()
        {
            // The layout is built lazily with the page offset current at that moment.
            if( pageLayout == null ) {
                pageLayout = new ColumnLayout( owner, getPageOffset(), getBuffer() );
            }

            return pageLayout;
        }

        private void setPageLayout( Layout2 newLayout )
        {
            // The old layout is finished before it is replaced.
            if( this.pageLayout != null ) {
                this.pageLayout.finish();
            }
            this.pageLayout = newLayout;
        }

        public int getPageOffset()
        {
            return pageOffset;
        }

        public void setPageOffset( int value )
        {
            pageOffset = value;
        }

        /**
         * The first container has no parent.
         *
         * @return the parent or <code>null</code>;
         */
        @Nullable
        public PageContainer getParentContainer()
        {
            return parentContainer;
        }

        /**
         * Start a sub-layout with columns
         *
         * @param xSplits the column splits.
         */
        private void startColumns( int[] xSplits )
        {
            // The multi-column part starts at columnTop, so it begins below the last appended
            // cell, and it writes into this container's buffer.
            Layout2 subLayout = new MultiColumnLayout( xSplits, columnTop, owner, getBuffer() );
            setPageLayout( subLayout );
        }

        /**
         * Finishes the multi column layout.
         *
         * @throws IllegalStateException if the current layout is not a multi column layout.
         */
        public void endMulticolumnSection()
        {
            // After finishing, the field is cleared, so the next getPageLayout call builds a fresh
            // column layout with the current offset.
            if( pageLayout instanceof MultiColumnLayout ) {
                ( (MultiColumnLayout)pageLayout ).finish();
                pageLayout = null;
            } else {
                throw new IllegalStateException( "invalid multicolumn page layout" );
            }
        }

        void close()
        {
            // Only nested containers close their current block and flush their layout; the root's
            // layout stays open.
            if( parentContainer != null ) {

                getPageLayout().getCurrent().closeBlock();
                getPageLayout().flush();
            }
        }

    }

    /**
     * Symbolizes one section.
     */
    public static class SectionContainer extends BaseContainer
    {
        private boolean absolutePositioned;
        private boolean isFirstSection;

        /**
         * @param left the left position of the container.
         * @param top the top position of the container.
         * @param width the width of the container.
         * @param height the height of the container.
         * @param angle the row span.
         * @param cellInfo the border style, can be <code>null</code>.
         * @param output the buffer to write to.
         * @param isAbsolutePositioned true if the first section can be positioned absolute.
         */
        public SectionContainer( int left, int top, int width, int height, int angle,
                              Adornment cellInfo, OutputBuffer output, boolean isAbsolutePositioned )
        {
            super( left, top, width, height, angle, cellInfo, output );
            this.absolutePositioned = isAbsolutePositioned;
            // A section at 0,0 counts as the first one; with page markers on and absolute
            // positioning allowed, it is pinned to the top left of the root div.
            if( left == 0 && top == 0 ) {
                isFirstSection = true;
            }
        }

        @Override
        public void writeOpen( HtmlReportWriter host, int angleMod )
        {
            // Width, height and row span together give the size class.
            CellSize size = new CellSize(this.getWidth(), this.getHeight(), this.getRowSpan());
            String style = host.styleWriter.lineCss( size );
            OutputBuffer buffer = getBuffer();
            buffer.writeAscii( "<div class=\"" );
            buffer.writeAscii( SECTION_CLASS );
            buffer.write( ' ' );
            buffer.writeAscii( style );
            buffer.write( '\"' );
            // Any nonzero angle adds a left margin equal to the container's x in pixels.
            if( angleMod != 0 ) {
                int px = Units.toPixels( this.getX() );
                buffer.writeAscii( " style=\"" );
                StyleWriter.writeIntProperty( "margin-left", px, true, buffer, false );
                buffer.write( '\"' );
            }

            if( HtmlReportWriter.showPageMarkers && isFirstSection && absolutePositioned) {
                buffer.writeAscii(" style=\"position:absolute;top:0;left:0\"");
            }
            buffer.write( '>' );
            HtmlExporter.writeNewLine( buffer );
        }
    }

    /**
     * Super class for {@link PageContainer} and {@link SectionContainer} elements, which
     * have frame and position.
     */
    private static abstract class BaseContainer
    {

        private int left;

        private int top;

        private int width;

        private int height;

        private int rowSpan;

        private Adornment borderStyle;

        private OutputBuffer buffer;

        static final boolean WRITE_CLEAR_BLOCK = true;

        /**
         * Angle passed to writeOpen by writeCellText.
         */
        static final int DEFAULT_ROTATION = 0;

        private BaseContainer( int left, int top, int width, int height, int rowSpan, Adornment borderStyle,
                                OutputBuffer buffer )
        {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.rowSpan = rowSpan;
            this.borderStyle = borderStyle;
            this.buffer = buffer;
        }

        /**
         * Writes the start of the container.
         */
        abstract void writeOpen( HtmlReportWriter host, int angle );

        public void writeClearBlock( OutputBuffer buffer )
        {
            // Writes a clearing div and then the closing tag of the div the container opened.
            buffer.writeAscii( "<div class=\"clear\"></div>" );
            HtmlExporter.writeNewLine( buffer );
            buffer.writeAscii( "</div>" );
            HtmlExporter.writeNewLine( buffer );
        }

        public OutputBuffer getBuffer()
        {
            return buffer;
        }

        public int getX()
        {
            return left;
        }

        public int getY()
        {
            return top;
        }

        int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        Adornment getBorderStyle()
        {
            return borderStyle;
        }

        int getRowSpan()
        {
            return rowSpan;
        }
    }

    /**
     * @param angle the rotation angle.
     * @param buffer the buffer to write to.
     * @param ie7 <code>true</code> if a filter for ie should be written instead.
     */
    private void writeRotationRule( int angle, OutputBuffer buffer, boolean ie7 )
    {
        // Calling rotationClass here keeps the flag set. The flag selects the filter form of
        // StyleWriter instead of the transform form.
        final String className = rotationClass( angle );
        buffer.write( '.' );
        buffer.writeAscii( className );
        buffer.write( '{' );
        HtmlExporter.writeNewLine( buffer );

        if( ie7 ) {
            StyleWriter.writeIeRotationFilter( angle, buffer );
        } else {
            StyleWriter.writeCssRotation( angle, buffer );
        }

        buffer.write( '}' );
        HtmlExporter.writeNewLine( buffer );
    }

    /**
     * Write hyper link open tag.
     * @param link the link, nothing is written if <code>null</code>.
     * @param buffer the buffer to write to.
     */
    void openLink( String link, OutputBuffer buffer )
    {
        if( link != null ) {
            // linkOpen lets beginGroup close the anchor later.
            linkOpen = true;

            buffer.writeAscii( "<a" );

            buffer.writeAscii( " href=\"" );
            buffer.writeEncoded( link );
            buffer.write( '\"' );

            // open in separate window
            buffer.writeAscii( " target=\"_blank\"" );
            // remove underline
            buffer.writeAscii( " style=\"text-decoration:none\"" );

            buffer.write( '>' );
        }
    }

    void writeTitle( String tooltip, OutputBuffer buffer )
    {
        // Nothing is written for a null tooltip; the text is encoded inside quotes.
        if( tooltip != null ) {
            buffer.writeAscii( " title=" );
            buffer.write( '\"' );
            buffer.writeEncoded( tooltip );
            buffer.write( '\"' );
        }
    }

    /**
     * Close the hyper link A tag.
     *
     * @param buffer the buffer to write to.
     */
    void closeLink( OutputBuffer buffer )
    {
        buffer.writeAscii( "</a>" );
        // Clears the flag so beginGroup does not close the anchor a second time.
        linkOpen = false;
    }

    /**
     * @param direction the side of the padding or <code>null</code>.
     */
    private void writePadding( String direction, int twips, float factor, OutputBuffer buffer )
    {
        buffer.writeAscii( "padding" );
        if( direction != null ) {
            buffer.write( '-' );
            buffer.writeAscii( direction );
        }
        buffer.write( ':' );
        buffer.write( ' ' );
        // The factor selects the unit: 566.92914 writes cm with two decimals, 15 whole px, and 20
        // whole pt. Any other factor writes a bare rounded number. 1440 twips give 96px with
        // factor 15 and 2.54cm with the cm factor.
        if( factor == 566.92914F ) {
            buffer.writeDecimal( twips / factor, 2/* decimals */, true );
            buffer.writeAscii( "cm" );
        } else {
            int p = Math.round( twips / factor );
            buffer.writeIntAsString( p );

            if( factor == 15.0F ) {
                buffer.writeAscii( "px" );
            } else if( factor == 20.0F ) {
                buffer.writeAscii( "pt" );
            }
        }
        buffer.write( ';' );
        HtmlExporter.writeNewLine( buffer );
    }

    String getStyleName(int headerLevel)
    {
        return styleWriter.fontCss( headerLevel );
    }

    public String cellCss( Adornment2 adornment ) {
        return styleWriter.toCss( adornment );
    }

    public void writeStyles( OutputBuffer buffer ) {
        // The page CSS comes first, then each class group collected by the builder; call this
        // after the content so all classes and rotation flags exist.
        writePageStyles( buffer );
        styleWriter.writeLineStyles( buffer );
        styleWriter.writeHeader( buffer );
        styleWriter.writeRowStyles( buffer );
        styleWriter.writeColorStyles( buffer );
        styleWriter.writeBoxStyles(buffer);
        styleWriter.writeImageStyles(buffer);
        styleWriter.writeTextStyles(buffer);
        styleWriter.writeFontStyles( buffer );
        styleWriter.writeSpacingStyles( buffer );
        styleWriter.writeGroupStyles( buffer );
    }

    /**
     * @return styleWriter
     */
    PageCssBuilder getStyleWriter()
    {
        return styleWriter;
    }

    @Override
    public void setColumnVisibility( int[] ysplits, boolean columnGroup )
    {
        // Starts a multi-column part in the current container, using the splits as column
        // positions.
        currentContainer.startColumns( ysplits );
    }

    /**
     * Ends the multi column section of the current container.
     */
    @Override
    public void startTable()
    {
        // Throws IllegalStateException when the container's layout is not a multi-column part.
        currentContainer.endMulticolumnSection();
    }

    /**
     * Resets the page offset of the current container.
     */
    void refresh()
    {
        // Only a layout created after this call starts at offset 0, since an existing layout keeps
        // the offset it was built with.
        if( currentContainer != null ) {
            currentContainer.setPageOffset( 0 );
        }
    }

    /**
     * The paragraph values of a line break.
     */
    public static class ParagraphState
    {
        private int indentLeft;

        private int indentRight;

        private int spacingBefore;

        private double lineSpacing;

        private int firstLineIndent;

        private int alignment;

        /**
         * The font with the largest line height.
         */
        private FontKey fontRef;

        /**
         * The line height of {@link #fontRef}.
         */
        private int fontHeight;

        private boolean initialized;

        /**
         * True when the alignment code was 4, both in setFromChunk and in whatever copyFrom takes
         * over.
         */
        private boolean justified;

        /**
         * Copy the values of the chunk.
         */
        private void setFromChunk( LineBreakChunk chunk, int indent, int alignment )
        {
            set( chunk.getLeftIndent(), chunk.getRightIndent(), chunk.getSpaceBefore(), chunk.getLineSpacing(), indent, alignment, alignment == 4 );
        }

        /**
         * Any call marks the state initialized, so the next flushParagraph writes it.
         */
        public void set( int indentLeft, int indentRight, int spacingBefore, double lineSpacing, int firstLineIndent,
                         int alignment, boolean justified )
        {
            this.indentLeft = indentLeft;
            this.indentRight = indentRight;
            this.spacingBefore = spacingBefore;
            this.lineSpacing = lineSpacing;
            this.firstLineIndent = firstLineIndent;
            this.alignment = alignment;
            this.justified = justified;
            this.initialized = true;
        }

        /**
         * Compare the font heights and store the font with the highest value.
         *
         * @param newFontRef font holds base font and size
         */
        void addFont( FontKey newFontRef )
        {
            // Keeps the first font, or a strictly taller one; on equal heights the earlier font
            // stays. The stored key has its style reset to 0.
            if( newFontRef != null ) {
                int height = getLineHeight( newFontRef );
                if( fontRef == null || fontHeight < height ) {
                    fontRef = withoutStyle( newFontRef );
                    fontHeight = height;
                }
            }
        }

        /**
         * @param ref the font.
         * @return the font with style <code>0</code>.
         */
        FontKey withoutStyle( FontKey ref )
        {
            if( ref.getStyle() != 0 ) {
                ref = new FontKey( ref.getFont(), ref.getSize(), 0 );
            }
            return ref;
        }

        /**
         * @param fontHolder the font.
         * @return the sum of ascent, descent and leading.
         */
        private int getLineHeight( FontKey fontHolder )
        {
            BaseFont2 base = fontHolder.getFont();
            // Line height is the sum of the base font's ascent, descent and leading.
            return base.getAscent() + base.getDescent() + base.getLeading();
        }

        public int getSpacingBefore()
        {
            return spacingBefore;
        }

        public double getLineSpacing()
        {
            return lineSpacing;
        }

        public int getIndentLeft()
        {
            return indentLeft;
        }

        public int getIndentRight()
        {
            return indentRight;
        }

        public int getFirstLineIndent()
        {
            return firstLineIndent;
        }

        public int getAlignment()
        {
            return alignment;
        }

        /**
         * Marks the state as not initialized and removes the font.
         */
        void clear()
        {
            // Indents, spacing and alignment stay; only the flag and the font are reset.
            initialized = false;
            fontRef = null;
        }

        private boolean isInitialized()
        {
            return initialized;
        }

        public boolean isJustified()
        {
            return justified;
        }

        void copyFrom( ParagraphState other )
        {
            // The font is not copied, and the target becomes initialized.
            this.set( other.indentLeft, other.indentRight, other.spacingBefore,
                other.lineSpacing, other.firstLineIndent, other.alignment, other.justified );
        }

    }

    /**
     * @param indentLeft shifts the box up by this value.
     */
    @Override
    public void addEntry( String text, FontKey font, int indentLeft ) {

        // Font family names in the text are replaced and the result is written encoded in a
        // clipping div. indentLeft moves the box up by indentLeft/15 pixels, so 300 twips give
        // margin-top:-20px.
        String processed = FontFamilies.replaceFontFamilies(text);
        currentBuffer.writeAscii( "<div class=\"hclip\"" );
        if( indentLeft != 0 ) {
            currentBuffer.writeAscii( " style=\"margin-top:-" );
            currentBuffer.writeIntAsString( indentLeft / 15 );
            currentBuffer.writeAscii( "px;\"" );
        }
        currentBuffer.write( '>' );
        currentBuffer.writeEncoded( processed );
        currentBuffer.writeAscii( "</div>" );
    }

    void closeRootDiv() {
        // Pairs with the root div that the constructor writes under the same flag.
        if( showPageMarkers ) {
            mainBuffer.writeAscii( "</div>" );
        }
    }

    /**
     * Resets the group open flag.
     */
    void resetGroupFlag() {
        setGroupOpen( false );
    }

    /**
     * @param breakable if <code>false</code>, the rounding is limited to the size of the block.
     */
    @Override
    public void writeText( int x, int y, int width, int height, Adornment adornment, String clipName,
                                   String comment, boolean breakable ) throws ReportException2
    {
        // For a block that must not break, a rounding larger than the block is limited to the
        // block size on a copy; rounding width 600 on a block 400 wide becomes 400, and a zero
        // rounding is left as is.
        if( !breakable ) {
            boolean copyAdornment = false;
            int x0 = adornment.getRoundingWidth();
            int y0 = adornment.getRoundingHeight();
            if( x0 != 0 && x0 > width ) {
                copyAdornment = true;
                x0 = width;
            }
            if( y0 != 0 && y0 > height ) {
                copyAdornment = true;
                y0 = height;               
            }
            if( copyAdornment ) {
                adornment = adornment.withRounding( x0, y0 );
            }
        }
        // clipName is passed as the link and comment as the title; the element is closed right
        // away, so only its frame and border are written.
        openElement( x, y, width, height, false, adornment, 0, clipName, comment, false,
           false, false );
        closeDoubleDiv();
    }

    /**
     * Write rotated text char per char.
     *
     * @param text the text to write.
     * @param css css to use.
     * @param angle the angle to rotate.
     * @param baseFont the font.
     * @param buffer write into this buffer.
     */
    private void writeRotatedText( String text, String css, int angle, FontKey baseFont, OutputBuffer buffer)
    {
        BaseFont2 base = baseFont.getFont();
        // The line size comes from the font metrics. Upright, the line height is 90% of it and the
        // descent is the full size; inside a 90 or 270 degree block the two swap. A sum of 240
        // gives height 216 and descent 240.
        int lineWidth = base.getAscent() + base.getDescent() + base.getLeading();
        int desc = lineWidth;
        int lineHeight = (int) (lineWidth * 0.9);

        if( rotatedLayout ) {
            desc = lineHeight;
            lineHeight = lineWidth;
        }

        String spacing = styleWriter.spacingCss( lineHeight, desc );
        String clName = css + " " + rotationClass( angle ) + " " + spacing;
        // Each character gets its own span with the rotation and spacing classes.
        for( int i = 0; i < text.length(); i++ ) {
            writeSpanRange( text, i, i + 1, clName, buffer, baseFont );
        }
    }

    private void flushPendingText() {
        // Runs only when text is waiting; a paragraph state that has not been set is taken from
        // the last written paragraph.
        if( textBuffer.size() != 0 ) {
            if( !currentParagraph.isInitialized() ) {
                currentParagraph.copyFrom( defaultParagraph );
            }
            flushParagraph( false );
        }
    }

    /**
     * Not supported.
     */
    @Override
    public void writeImageCell( int left, int top, int width, int height, Adornment borderStyle, KeyStoreSigner signer )
        throws ReportException2
    {
        throw new ReportException2( "Feature not supported for this format", 0 );
    }

    /**
     * Not supported.
     */
    @Override
    public void flushPage() throws ReportException2
    {
        throw new ReportException2( "Feature not supported for this format", 0 );
    }

    /**
     * Not supported.
     */
    @Override
    public void writeList( int left, int top, int width, int height, Adornment frameStyle, int type, String[] items,
            FontKey format, String url ) throws ReportException2
    {
        throw new ReportException2( "Feature not supported for this format", 0 );
    }
    
    /**
     * Writes an arrow image.
     */
    @Override
    public void writeLink( int left, int top, int width, int height, Adornment borderStyle,
                            String link, String title, boolean turnLeft, boolean turnRight )
        throws ReportException2
    {
        // The arrow image is built in pixels from the border color and the turn flags; on an
        // IOException it is logged and nothing is written.
        int pixelWidth = width / 15;
        int pixelHeight = height / 15;

        byte[] png;
        try {
            // get image arrow
            png = ImageUtils.toPngBytes( ImageUtils.createArrowImage( pixelWidth, pixelHeight,
                ReportFactory.toColor( borderStyle.getBorderColor() ), turnLeft, turnRight ) );
        } catch( IOException e ) {
            ReportHelper.printStackTrace( e );
            return;
        }

        // The block is written before the anchor, so the anchor sits inside the two divs.
        writeBlockElement( left, top + currentContainer.getSectionShiftY(), width, height, false, borderStyle, 0, currentBuffer,
            false, false, title, false, false );
        openLink( link, currentBuffer );

        currentBuffer.writeAscii( "<img src=\"" );
        currentBuffer.write( png );
        currentBuffer.writeAscii( "\" width=\"" );
        currentBuffer.writeIntAsString( pixelWidth );
        currentBuffer.write( Units.PIXEL_SUFFIX );
        currentBuffer.writeAscii( "\" height=\"" );
        currentBuffer.writeIntAsString( pixelHeight );
        currentBuffer.write( Units.PIXEL_SUFFIX );
        currentBuffer.write( '\"' );
        currentBuffer.write( '/' );
        currentBuffer.write( '>' );

        closeDoubleDiv();
        closeLink( currentBuffer );
    }

    /**
     * does nothing
     */
    @Override
    public void handleError( Graphics2D g, Exception e )
    {

    }

    /**
     * Returns current container
     * 
     * @return PageContainer container
     */
    public PageContainer getCurrentContainer()
    {
      return currentContainer;
    }

    /**
     * See {@link #groupOpen}.
     * 
     * @return the  groupOpen
     */
    public boolean isGroupOpen()
    {
        return groupOpen;
    }

    /**
     * See {@link #groupOpen}.
     * 
     * @param groupOpen the groupOpen to set
     */
    public void setGroupOpen( boolean groupOpen )
    {
        this.groupOpen = groupOpen;
    }

    void writeAlignedBlock(int left, int top, int width, int height,
                           Adornment borderStyle, int angle, int horizontalAlignment, String link,
                           String title)
    {
        // Like writeMergedCell without the rotated wrapper. It sets the rotation selector and
        // opens a line block that cannot break, with ignorePadding set so y is not moved up by the
        // border.
        if( horizontalAlignment == 0 ) {
            horizontalAlignment = 4;
        }
        listDepth = 0;
        listAlignment = horizontalAlignment;
        openElement( left, top, width, height, false, borderStyle, angle, link, title, true, false, true );
    }

    /**
     * @return row max-Y in this section
     */
    int getMaxY()
    {
        return maxY;
    }

    /**
     * Enables the tracking of {@link #maxY} and the shift by {@link #sectionBaseY}.
     */
     void enableGroupSection()
     {
         inGroupSection = true;
     }

     /**
      * Uses the current {@link #maxY} as base for the following blocks.
      */
      void markSectionBase()
      {
          // Blocks written afterwards are shifted below everything seen so far in the group
          // section.
          sectionBaseY = maxY;
      }

    /**
     * Write group headers of open groups. 
     * @param target the buffer to write to.
     * @param force the flag passed to the group writer.
     */
     public void finishBuffer(OutputBuffer target, boolean force){
        // Writes the headers of the groups held by the group stack into the target.
        groupStack.writeDelayedGroupHeaders(target, force);
     }

     void resetSection() 
     {
         // The appender is detached and the offset reset only when a layout exists;
         // pendingGroupIndent is cleared so the next top-level group sets a new one.
         if( currentContainer.pageLayout != null ) {
             currentContainer.pageLayout.attachAppender( null );
             currentContainer.pageOffset = 0;
         }

         pendingGroupIndent = -1;
     }

    /**
     * @return the autoBreak
     */
    public boolean isAutoBreak()
    {
        return autoBreak;
    }

    /**
     * @param autoBreak the autoBreak to set
     */
    void setAutoBreak( boolean autoBreak )
    {
        this.autoBreak = autoBreak;
    }

    /**
     * Updates the bounds of the currently open group.
     */
    public void updateGroupBounds(int top, int width, int bottom)
    {
        // On the first call for a group (top -1) its top is set and its distance computed. With a
        // parent and no earlier sibling, the distance is measured from the parent's top, or the
        // parent's top is set: parent top 1000 and group top 1600 add 600 and set the parent's
        // span to 600. With a sibling, the parent's span is added; a top-level group adds the
        // first group's top.
        LayoutBlock group = groupStack.peekOpenGroup();
        if( group != null ) {
            if( group.getTop() == -1 ) {
                group.setTop( top );

                LayoutBlock parent = group.getParent();
                if( parent != null ) {
                    LayoutBlock previous = parent.getNext();
                    if( previous == null ) 
                    {
                        int sectionTop = parent.getTop();
                        if( sectionTop == -1 ) {
                            parent.setTop( top );
                        } else {
                            int height = top - sectionTop;
                            if( height > 0 ) {
                                group.addDistance( height );
                                parent.setSpan( height );
                            }
                        }
                    }else {
                        group.addDistance( parent.getSpan() );
                    }
                    // The parent's next link now points at this group; adjustForGroup reads it as
                    // the baseline.
                    parent.setNext( group );
                } else {
                    if( pendingGroupIndent == -1 ) {
                        pendingGroupIndent = group.getTop();
                    }
                    group.addDistance( pendingGroupIndent );
                }
            }
            // Each call extends the bottom, while the width is taken only while the group is open
            // now.
            group.extendBottom( bottom );

            if( group.isOpenNow() ) {
                group.setWidth( width );
            }
        }
    }

    @Override
    public void finishRows()
    {
        // Ending the rows turns automatic breaking back on.
        setAutoBreak( true );
    }

    /**
     * @param sb section buffer to write to.
     * @param first if true, the style writer is passed to the group writer.
     * @param retainGroupStates passed to the group writer.
     */
    public void flushBuffer( OutputBuffer  sb, boolean first, boolean retainGroupStates )
    {
        // Only the first flush passes the style writer to the group writer; later ones pass null.
        groupStack.closeOpenGroups( sb, first ? styleWriter : null, retainGroupStates );
    }

    /**
     * Makes the top position relative to the currently open group.
     *
     * @param top the top position.
     * @return the adjusted top position.
     */
    public int adjustForGroup( int top )
    {
        // Without an open group, or with one that has no top yet, top is returned as is. With a
        // baseline group, top becomes relative to its bottom plus the open group's span: top 2500,
        // bottom 2000 and span 300 give 800. Otherwise it becomes relative to the open group's
        // top.
        LayoutBlock openGroup = groupStack.peekOpenGroup();
        if( openGroup != null && openGroup.getTop() != -1 ) {
            LayoutBlock baselineGroup = openGroup.getNext();
            if( baselineGroup != null ) {
                int baseline = baselineGroup.getBottom();
                top = top - baseline + openGroup.getSpan();
            } else {
                top -= openGroup.getTop();
            }
        }
        
        return top;
    }

    /**
     * Creates the style writer or finishes the existing one.
     */
    public void initStyles()
    {
        // The first call creates the builder; later calls finish the existing one instead of
        // replacing it.
        if( styleWriter == null ) {
            styleWriter = PageCssBuilder.create();
        } else {
            styleWriter.finishAll();
        }
    }

}
