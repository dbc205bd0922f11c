/*
 * Writes report layout elements as RTF into output buffers that it registers with the shared
 * RtfDocumentWriter context: cell frames and group backgrounds as shapes, text cells with borders,
 * text chunks (runs, paragraph breaks, bullets, list begin/end, inline images), pictures, graphics
 * areas and tables. Absolute positions are built by adding the page margins, the margins stored by
 * drawCell, the cell group offsets from writeCell and the inner offsets, so drawCell and writeCell
 * must come before the content they frame, and endCellGroup resets them. A text cell is written as
 * writeMergedCell, which opens a brace group and writes borders, then writeNumber for each chunk,
 * then beginGroup, which closes the group. A table is written as writeTableRow, then
 * writeTableCell and startColumnGroup for each cell, then endTable. nestedMode chooses between the
 * RtfTableBuilder's cell buffer and shapes placed absolutely in outBuffer.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.graphics.FullTableWriter;
import com.inet.report.rtf.table.SpanCell;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.ImageChunk;
import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.signing.KeyStoreSigner;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * RTF writer for cells, text chunks, images and tables.
 */
public class RtfDocumentWriter2 extends RtfImageBase implements FullTableWriter {

    /**
     * Buffer for frame shading
     */
    private OutputBuffer frameBuffer;

    /**
     * Buffer for the background and border of a cell group
     */
    private OutputBuffer borderBuffer;

    /**
     * Default output buffer, either belonging to the base document text, or to a cell.
     */
    private OutputBuffer outBuffer;

    /**
     * Buffer to write list style definition
     */
    private OutputBuffer listStyle;

    /**
     * Frame color
     */
    private int fillColor = -1;
    
    /**
     * Border color of the current cell group, taken from drawCell's color argument while the
     * enabled flag is off. endCellGroup resets it to -1.
     */
    private int lineColor = -1;

    /**
     * Current cell boundaries
     */
    private int[] cellBounds = new int[4];

    /**
     * Image/OLE boundaries
     */
    private int[] imageBounds = new int[4];

    /**
     * Text layout rotation in degrees
     */
    private int rotation;

    /**
     * Y position of the last bullet in text rotated by 90 degrees
     */
    private int baseY;

    /**
     * Line offset of the current cell
     */
    private int lineOffset;

    /**
     * Adornment for cells
     */
    private Adornment cellStyle;

    /**
     * Determines table writing style
     */
    private boolean nestedMode = false;

    // Tables

    /**
     * Are we in a table?
     */
    private boolean inTable = false;

    /**
     * Whether the current table cell is the first one of the table
     */
    private boolean atOrigin = false;

    /**
     * Absolute table position
     */
    private int tableX, tableY;

    /**
     * Absolute cell position
     */
    private int cellX, cellY;

    /**
     * Background color of the current table
     */
    private int lastBorderColor = -1;

    /**
     * Temporary table column widths
     */
    private int[] columnWidths;

    /**
     * Temporary table row heights
     */
    private int[] rowHeights;

    /**
     * Helper field for span cells
     */
    private SpanCell[][] cells;

    /**
     * Cell writer
     */
    private RtfTableBuilder tableWriter;

    /**
     * Is a hyperlink open in the current cell?
     */
    private boolean hasText = false;

    /**
     * Has this table cell caption?
     */
    private boolean hasCaption = false;

    /**
     * Hyperlink target of the current table cell. writeTableCell sets it only for a non-empty
     * href, writeNumber writes it as a hyperlink before the cell's text, and startColumnGroup
     * clears it.
     */
    private String caption;

    // Text, images, paragraphs, lists

    /**
     * Suppress text
     */
    private boolean suppressed = false;

    /**
     * Current paragraph object
     */
    private LineBreakChunk paragraph = null;

    /**
     * Is the current break one of the empty lines before any line, which ends no paragraph?
     */
    private boolean paragraphBold = false;

    /**
     * Is the current paragraph continued inline?
     */
    private boolean inlineStart = false;

    /**
     * Stick paragraph boundaries together on same page
     */
    private boolean paragraphKeep = false;

    /**
     * Text for left margin of paragraph
     */
    private String paragraphLabel = "";

    /**
     * Enable list processing, either new list or list item
     */
    private boolean inList = false;

    /**
     * List item number
     */
    private int listItemNumber = -1;

    /**
     * List indent as percentage of content width
     */
    private double indentScale = 0;

    /**
     * List indent in twips
     */
    private int indentTwips = 0;

    /**
     * Current list counter
     */
    private int listCounter;

    /**
     * The active bullet list at any time
     */
    private RtfBulletFormat bulletList;

    /**
     * Was a bullet written for the current paragraph?
     */
    private boolean bulletPending = false;

    /**
     * Has a list just been finished?
     */
    private boolean sectionEnded = false;

    /**
     * Is the next paragraph the first one of the cell?
     */
    private boolean needsParagraphStart = false;

    /**
     * Are the cell borders still to be written?
     */
    private boolean needsBreak = false;

    /**
     * Set by drawCell while the enabled flag is on and returned by getDefaultHeight, so every
     * later absolute y includes it.
     */
    private transient int marginTop;
    /**
     * Set by drawCell while the enabled flag is on and returned by getDefaultWidth, so every later
     * absolute x includes it.
     */
    private transient int marginLeft;
    /**
     * Set by drawCell while a cell group is open, added to absolute y positions, and reset to 0 by
     * endCellGroup.
     */
    private transient int innerOffsetY;
    /**
     * Set by drawCell while a cell group is open, added to absolute x positions, and reset to 0 by
     * endCellGroup.
     */
    private transient int innerOffsetX;
    /**
     * Offset of the current cell group.
     */
    private int offsetX, offsetY;
    /**
     * Size of the current cell group
     */
    private int maxWidth, maxHeight;

    // helper objects:
    private RtfDocumentWriter context;
    /**
     * Border writer supplied by the context; it writes paragraph borders for text cells, table
     * cells and images.
     */
    private RtfBorderWriter blockWriter;
    private RtfImageWriter imageWriter;
    /**
     * Writes text runs and paragraph properties for writeNumber's text chunks.
     */
    private TextRunWriter textWriter;
    /**
     * Returned by getShapeProperties.
     */
    private RtfCellBounds styleWriter;

    /**
     * Class constructor.
     * @param documentWriter
     */
    RtfDocumentWriter2(RtfDocumentWriter documentWriter) {
        // Every helper is built on the same document writer, so their output and tables end up in
        // one RTF document.
        context = documentWriter;
        blockWriter = documentWriter.getHelper();
        textWriter = new TextRunWriter(documentWriter);
        imageWriter = new RtfImageWriter(documentWriter);
        styleWriter = new RtfCellBounds(documentWriter);

        // initialize list state
        listCounter = 0;
        inList = false;
        listItemNumber = -1;
        inTable = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawCell(int x, int y, int width, int height, int fillColor, boolean transparent) throws ReportException2 {
        // With the enabled flag on, x and y become the margins added to all later positions.
        // Inside a cell group they become inner offsets, and the color is kept as the group's line
        // color.
        if (isEnabled()) {
            setMarginLeft(x);
            setMarginTop(y);
            this.fillColor = fillColor;
        } else {
            setInnerOffsetX(x);
            setInnerOffsetY(y);
            this.lineColor = fillColor;
        }
        // A color whose top byte is 0xFF counts as transparent, so no shape is written. The
        // margins or offsets above are still stored.
        if ((fillColor & 0xFF000000) == 0xFF000000) {
            return; // transparent
        }

        // These locals shadow the table fields. Inside a cell group the stored margins are added
        // to the group offset.
        int cellX = getOffsetX();
        int cellY = getOffsetY();
        if (!isEnabled()) {
            cellX += getDefaultWidth();
            cellY += getDefaultHeight();
        }

        // The frame gets its own buffer under index 2, the same index writeCell uses for group
        // backgrounds. The context holds the buffer, so beginRow can drop this reference without
        // losing the shape.
        frameBuffer = new OutputBuffer();
        context.addObject(2, frameBuffer);
        Adornment sysAdornment = new Adornment(fillColor);
        ShapeWriter shapeWriter = new ShapeWriter(x + context.getLeftMargin() + cellX, y + context.getTopMargin() + cellY, width, height, sysAdornment, context, frameBuffer);
        shapeWriter.writeShape(1);
        shapeWriter.writeBehindDocument( true );
        shapeWriter.writeShapeEnd();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginRow() throws ReportException2 {
        // Only the reference is cleared. The buffer already written stays registered with the
        // context.
        frameBuffer = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeCell(int x, int y, int width, int height, Adornment ad, String hrefValue) throws ReportException2 {
        // Stores the group origin and size and clears the enabled flag. Later drawCell calls then
        // set inner offsets, and writeMergedCell clamps cell widths to maxWidth.
        setOffsetX(x);
        setOffsetY(y);
        this.maxWidth = width;
        this.maxHeight = height;
        setEnabled(false);

        int r = ad.getBackground();
        int bcr = ad.getResolvedBorderColor();
        int bs = ad.getEdgeStyle(true);
        // Nothing is drawn without a background and without a visible border. For example,
        // background -1 with edge style 0 returns here even when a border color is set.
        if (r == -1 && (!(bcr != -1 && bs != 0))) { // transparentBG
            borderBuffer = null;
            return;
        }
        borderBuffer = new OutputBuffer();
        context.addObject(2, borderBuffer);
        // A bordered group grows by 30 twips on every side. For example, 1000 x 500 becomes 1060 x
        // 560, moved 30 up and left.
        if( ad.getEdgeStyle(true) > 0 && ad.getResolvedBorderColor() != -1 ) {
            x -= 30;
            y -= 30;
            width += 60;
            height += 60;
        }
        // The position adds the page margins and the margins from drawCell, then the group is
        // written as a rectangle behind the text with no shadow.
        ShapeWriter shapeWriter = new ShapeWriter(x + context.getLeftMargin() + getDefaultWidth(), y + context.getTopMargin() + getDefaultHeight(), width, height, ad, context, borderBuffer);
        shapeWriter.setShadow(false);
        shapeWriter.writeShape(1);
        shapeWriter.writeBehindDocument( true );
        shapeWriter.writeShapeEnd();
        shapeWriter.writeShapePair();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endCellGroup() throws ReportException2 {
        // Returns all group offsets and sizes to zero and turns the enabled flag back on, so later
        // content is placed directly on the page again.
        this.setOffsetX(0);
        this.setOffsetY(0);
        this.setInnerOffsetX(0);
        this.setInnerOffsetY(0);
        maxWidth = maxHeight = 0;
        lineColor = -1;
        setEnabled(true);
        borderBuffer = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBookmark(int offset, String name, String label) throws ReportException2 {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColumnWidths(int leftMargin, int[] widths) throws ReportException2 {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endRow() throws ReportException2 {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeMergedCell(int leftX, int topY, int widthIn, int heightIn, boolean wrap, Adornment style, int angle, int lineOffset, String linkText, String text, boolean containsHTML) throws ReportException2 {
        // Rotation, line offset and style are kept for writeNumber, which uses them for bullet
        // positions and for rewriting borders. Paragraph and bullet state from the previous cell
        // is cleared, and object index 0 means no list level is open.
        rotation = angle;
        this.lineOffset = lineOffset;
        this.cellStyle = style;
        paragraphBold = false;
        inlineStart = false;
        paragraphLabel = "";
        bulletList = null;
        setObjectIndex(0);

        // Start all new line layouts
        needsParagraphStart = true;

        int x = leftX;
        int y = topY;
        int width = widthIn;
        int height = heightIn;

        // Inside a cell group a cell that runs past the group width is cut to it, then narrowed by
        // 60 for edge style 2 and by 80 for a shadow. For example, maxWidth 2000, x 500, width
        // 1800 gives 1500, and 1440 with edge style 2.
        if (!isEnabled() && x + width > maxWidth) {
            width = maxWidth - x;
            // make room for 3D border and shadow
            int bs = style.getEdgeStyle(true);
            if (bs == 2) {
                width -= 60;
            }
            if (style.hasShadow()) {
                width -= 80;
            }
        }
        // Absolute position: cell position plus page margins, drawCell margins, group offset and
        // inner offset.
        int finx = x + context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX();
        int finy = y + context.getTopMargin() + getDefaultHeight() + getOffsetY() + getInnerOffsetY();

        // prevent cell width 0
        if (width == 0) {
            width = 1;
        }
        // writeNumber uses these bounds for bullet indents, border rewrites and clamping images.
        // beginGroup clears them again.
        cellBounds[0] = finx;
        cellBounds[1] = finy;
        cellBounds[2] = width;
        cellBounds[3] = height;

        // Outside a table each cell gets a new layer-0 buffer. Inside a table the buffer created
        // by writeTableRow is reused, so writeTableRow must have run first.
        if (!inTable) {
            outBuffer = new OutputBuffer();
            context.addObject(0, outBuffer);
        }
        // This brace is closed in beginGroup after any open hyperlink field.
        outBuffer.write('{');
        outBuffer.write(TextRunWriter.PARAGRAPH_RESET);
        // A non-nested table writes borders relative to the table origin. In nested mode no border
        // is written here.
        if (inTable && tableWriter != null) {
            if (!nestedMode) {
                blockWriter.writeBorders(x + tableX, y + tableY, width, height, style, angle, outBuffer);
            }
        } else {
            // keep the cell above the bottom margin
            int bottom = context.getPageHeight() - context.getBottomMargin() - style.getBottomBorderWidth();
            if (finy + height > bottom) {
                height = bottom - finy;
            }
            blockWriter.writeBorders(finx, finy, width, height, style, angle, outBuffer);
            // A hyperlink is opened only outside tables for non-blank link text. hasText tells
            // beginGroup to close its field.
            if (linkText != null && linkText.trim().length() != 0) {
                RtfUtil.writeHyperlink(outBuffer, linkText);
                hasText = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginGroup() throws ReportException2 {
        // Clearing the cell bounds means an image chunk outside a cell is clamped to zero size.
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;
        rotation = 0;
        lineOffset = 0;
        cellStyle = null;
        needsParagraphStart = false;
        // Ends the last paragraph, closes an open hyperlink field with three braces, then closes
        // the brace group that writeMergedCell opened.
        outBuffer.write(TextRunWriter.PARAGRAPH_END);
        if (hasText) {
            // close the open hyperlink field
            outBuffer.write(ReportHelper.getBytes("}}}"));
            hasText = false;
        }
        outBuffer.write('}');
        outBuffer.write('\n');
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeText(int x, int y, int width, int height, Adornment style, String linkText, String text, boolean separateLayer) throws ReportException2 {
        // A separate layer is written under index 1, otherwise under index 0.
        int layer = separateLayer ? 1 : 0;
        int shapeType = 1;
        int cornerWidth = style.getRoundingWidth();
        int cornerHeight = style.getRoundingHeight();
        int background = style.getBackground();
        int finx = x + context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX();
        int finy = y + context.getTopMargin() + getDefaultHeight() + getOffsetY() + getInnerOffsetY();
        // Outside tables the box is shrunk so its border line lies inside the given area. For edge
        // style 2 with line width 20, x moves by 40 - 10 = 30 and the width shrinks by 60. For
        // other styles x moves by 10 and the width shrinks by 20.
        if (!inTable) {
            // keep the border line inside the box
            int lineWidth = style.getLineWidth();
            if (style.getEdgeStyle(true) == 2) {
                finx += lineWidth * 2 - lineWidth / 2;
                finy += lineWidth * 2 - lineWidth / 2;
                width -= lineWidth * 3;
                height -= lineWidth * 3;
            } else {
                finx += lineWidth / 2;
                finy += lineWidth / 2;
                width -= lineWidth;
                height -= lineWidth;
            }
        }
        ShapeWriter shapeWriter;
        // There are three targets: nested tables write table-relative coordinates into the
        // builder's cell buffer, non-nested tables write into outBuffer at the table position, and
        // free boxes get a new buffer in their layer.
        if (inTable && tableWriter != null) {
            if (nestedMode) {
                shapeWriter = new ShapeWriter(x, y, width, height, style, context, tableWriter.getCellBuffer());
                shapeWriter.setLayoutInCell(true);
            } else {
                shapeWriter = new ShapeWriter(x + tableX, y + tableY, width, height, style, context, outBuffer);
            }
        } else {
            OutputBuffer buffer = new OutputBuffer();
            context.addObject(layer, buffer);
            buffer.write(TextRunWriter.PARAGRAPH_RESET);
            shapeWriter = new ShapeWriter(finx, finy, width, height, style, context, buffer);
        }
        // A square box is shape type 1, and it loses its shadow when it has no background.
        if (cornerWidth == 0 && cornerHeight == 0) {
            if (background == -1) {
                shapeWriter.setShadow(false);
            }
            shapeWriter.writeShape(1);
        } else {
            // rounded corners, or an ellipse if the corners fill the whole box
            shapeType = 2;
            // Integer division: when each corner size is more than half the box size, the quotient
            // is at most 1 and the box is written as shape type 3. For example, height 400 with
            // corner height 250 gives 1.
            if (height / cornerHeight <= 1 && width / cornerWidth <= 1) {
                shapeType = 3;
            }
            shapeWriter.writeShape(shapeType);
        }
        shapeWriter.writeButtonLink(linkText);
        // The shape goes behind the text when it is on a separate layer or outside a table. Table
        // text boxes on the main layer stay inline.
        if (separateLayer) {
            shapeWriter.writeBehindDocument(true);
        } else if (!inTable) {
            shapeWriter.writeBehindDocument(true);
        }
        shapeWriter.writeShapeEnd();
        // Only transparent plain rectangles write the extra shape pair.
        if (background == -1 && shapeType == 1) {
            shapeWriter.writeShapePair();
        }
        if (inTable && tableWriter != null) {
            shapeWriter.setLayoutInCell(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeEmptyCell(int x, int y, int width, int height, Adornment style) throws ReportException2 {
        // The flags are named as they stand: wide is set for zero width and tall for zero height.
        // A cell with both sizes zero draws nothing.
        boolean wide = false;
        boolean tall = false;

        if (width == 0) {
            wide = true;
        }
        if (height == 0) {
            tall = true;
        }
        if (wide && tall) {
            return;
        }
        int w = style.getLineWidth();
        int r = style.getResolvedBorderColor();

        // The edge style is queried with the tall flag, and a line is drawn only with a visible
        // style and a border color.
        int bs = style.getEdgeStyle(tall);
        if (bs != 0 && r != -1) {
            int tw = 0;
            int th = 0;
            // Lines at least 20 twips wide are shifted by half their width across the zero-size
            // axis. For example, a line width of 40 on a zero-height cell moves y by 20.
            if (w >= 20) {
                if (tall) {
                    th = w / 2;
                }
                if (wide) {
                    tw = w / 2;
                }
            }
            int finx = x + tw + context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX();
            int finy = y + th + context.getTopMargin() + getDefaultHeight() + getOffsetY() + getInnerOffsetY();
            // Outside tables edge style 2 shifts the line by one more full line width.
            if (!inTable) {
                if (style.getEdgeStyle( true ) == 2) {
                    if (tall) {
                        finy += w;
                    }
                    if (wide) {
                        finx += w;
                    }
                }
            }
            ShapeWriter shapeWriter = null;

            // The targets match writeText. Outside tables outBuffer is replaced by a new layer-0
            // buffer.
            if (inTable && tableWriter != null) {
                if (nestedMode) {
                    shapeWriter = new ShapeWriter(x, y, width, height, style, context, tableWriter.getCellBuffer());
                    shapeWriter.setLayoutInCell(true);
                } else {
                    shapeWriter = new ShapeWriter(tableX + x, tableY + y, width, height, style, context, outBuffer);
                }
            } else {
                outBuffer = new OutputBuffer();
                context.addObject(0, outBuffer);
                outBuffer.write(TextRunWriter.PARAGRAPH_RESET);
                shapeWriter = new ShapeWriter(finx, finy, width, height, style, context, outBuffer);
            }
            // Written as shape type 20 in front of the text.
            shapeWriter.writeShape(20);
            shapeWriter.writeBehindDocument( false );
            shapeWriter.writeShapeEnd();

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeNumber(Chunk2 chunk, int x, int y, int useless) throws ReportException2 {
        // Dispatches on the chunk type: 1 text, 2 paragraph break, 3 bullet, 4 list begin or end,
        // 6 image. Other types are ignored. The last parameter is passed on as the width for
        // paragraph properties.
        switch (chunk.getChunkType()) {
            case 1: // text
                // An object index above 0 means a list level is open. Text inside a suppressed
                // list is dropped.
                if (getObjectIndex() > 0) {
                    if (suppressed) { // suppress empty table
                        return;
                    }

                    // After a bullet, the paragraph indent is measured for the rotation: x for 0,
                    // baseY - y for 90, y for 270. For other angles it is the distance from the
                    // cell's right edge, e.g. cell x 3000 minus offsets 1440 gives 1560, plus
                    // width 2000 minus x 2500 gives 1060.
                    if (bulletPending) {
                        switch (rotation) {
                            case 0:
                                bulletList.writeParagraphIndent(x, getObjectIndex(), outBuffer);
                                break;
                            case 90:
                                int cY = baseY - y;
                                bulletList.writeParagraphIndent(cY, getObjectIndex(), outBuffer);
                                break;
                            case 270:
                                int dY = y;
                                bulletList.writeParagraphIndent(dY, getObjectIndex(), outBuffer);
                                break;
                            default:
                                int cX = cellBounds[0] - (context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX());
                                int dX = cX + cellBounds[2] - x;
                                bulletList.writeParagraphIndent(dX, getObjectIndex(), outBuffer);
                                break;
                        }
                    } else if (needsBreak) {
                        if(!inList || listItemNumber <= 0) {
                            outBuffer.write(TextRunWriter.PARAGRAPH_RESET);
                        }
                        getCellStyle().copy();
                        blockWriter.writeBorders(cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3], getCellStyle(), rotation, outBuffer);
                    }
                } else {
                    if (needsBreak) {
                        blockWriter.writeBorders(cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3], getCellStyle(), rotation, outBuffer);
                        needsBreak = false;
                    }
                }

                // Nested tables write text and caption into the builder's cell buffer. Otherwise a
                // table cell's caption hyperlink goes into outBuffer before the text.
                if (inTable && nestedMode) {
                    textWriter.writeText(chunk, x, y, rotation, caption, tableWriter.getCellBuffer());
                } else {
                    if (inTable && chunk != null) {
                        RtfUtil.writeHyperlink(outBuffer, caption);
                    }
                    // The paragraph label is written as a prefix only for inline paragraphs, and
                    // label and inline flag are used up by this one text chunk.
                    textWriter.setPrefixPending(inlineStart);
                    textWriter.setPrefix(paragraphLabel == null ? "" : paragraphLabel);
                    textWriter.writeText(chunk, useless, indentTwips, indentScale, outBuffer);
                    textWriter.setPrefixPending(false);
                    textWriter.setPrefix("");
                    inlineStart = false;
                    paragraphLabel = "";
                }
                break;

            case 2: // paragraph
                // The paragraph chunk's flags are read first. An inline break that is more than a
                // line break continues the paragraph without new properties.
                indentScale = 0;
                paragraph = (LineBreakChunk) chunk;
                paragraphBold = paragraph.isOnlyLineBreak();
                inlineStart = paragraph.isInline();
                paragraphKeep = paragraph.isKeepTogether();
                paragraphLabel = paragraph.getLabel();
                if (inlineStart && !paragraphBold) {
                    indentScale = 1;
                } else {
                    boolean keepInPage = false;
                    // Inside a numbered list item a paragraph break becomes a space and the text
                    // stays inline. The break leaves the switch before the resets below.
                    if (!paragraphBold && !needsParagraphStart) {
                        if (inList && listItemNumber > 0) {
                            outBuffer.write(' ');
                            indentScale = 1;
                            inlineStart = true;
                            break;
                        }

                        // Ends the previous paragraph and writes a line spacing of 0.
                        if (!needsParagraphStart) {
                            outBuffer.write(TextRunWriter.PARAGRAPH_END);
                            outBuffer.write(TextRunWriter.LINE_SPACING);
                            outBuffer.writeIntAsString(0);
                        }
                        // The first paragraph after a finished list, outside any list, resets the
                        // paragraph and asks the next text to rewrite the cell borders.
                        if (getObjectIndex() == 0 && sectionEnded && !inlineStart) {
                            outBuffer.write(TextRunWriter.PARAGRAPH_RESET);
                            needsBreak = true;
                        }
                        // A break that the layout did not insert at a line start stands for an
                        // empty paragraph before this one: it ends one more paragraph.
                        if (getObjectIndex() == 0 && !sectionEnded) {
                            if (!paragraph.isLineStart()) {
                                keepInPage = true;
                            }
                        }
                    }
                    if (needsParagraphStart) {
                        needsParagraphStart = false;
                    }
                    // Paragraph properties go to the cell buffer in nested tables, where
                    // keep-in-page is never set.
                    if( inTable && nestedMode ) {
                        TextRunWriter.writeText(tableWriter.getCellBuffer(), useless, false);
                    } else {
                        TextRunWriter.writeText(outBuffer, useless, keepInPage);
                    }

                    // A non-zero first-line indent is written as \fi in twips.
                    int unindent = paragraph.getFirstLineIndent();
                    if (unindent != 0) {
                        outBuffer.write(ReportHelper.getBytes("\\fi"));
                        outBuffer.writeIntAsString(unindent);
                    }

                    // Integer.MIN_VALUE marks that the indent is given as a scale of the content
                    // width. Otherwise the twips value is written and the scale is set to 1.
                    indentTwips = paragraph.getIndentTwips();
                    if (indentTwips == Integer.MIN_VALUE) {
                        indentScale = paragraph.getIndentScale();
                    } else {
                        TextRunWriter.writeText(outBuffer, indentTwips, false, 1);
                        indentScale = 1;
                    }
                }
                // Every path that starts a paragraph clears the bullet, list-end and
                // first-paragraph flags.
                bulletPending = false;
                sectionEnded = false;
                needsParagraphStart = false;
                break;

            case 3: // Bullet List element
                BulletChunk bulletChunk;
                // The first bullet in a cell without an open list looks up a format by the cell's
                // x relative to the layout origin. If none is found, the bullet is skipped with a
                // warning.
                if (bulletList == null) {
                    int cX = cellBounds[0] - (context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX());
                    bulletList = getPropertyList().findFormatByX(cX);
                    if (bulletList == null) {
                        if (ReportHelper.isWarning()) {
                            ReportHelper.warn( " New Page - bullets: List not found" );
                        }
                        break;
                    }

                    // The list level comes from the bullet's x position, and a paragraph start is
                    // requested.
                    setObjectIndex(bulletList.findLevelByX(x));
                    needsParagraphStart = true;
                }
                // A bullet is written only inside a list level that is not suppressed. Later items
                // of a numbered list start a new paragraph first.
                if (getObjectIndex() > 0 && !suppressed) {
                    bulletPending = true;
                    if (inList && listItemNumber > 0) {
                        inlineStart = false;
                        applyParagraphFormat(useless, true);
                    }
                    bulletChunk = (BulletChunk) chunk;
                    // The bullet position depends on rotation: relative x for 0, the negated
                    // distance from the cell's bottom edge for 90 (baseY remembers y for the text
                    // indent), -y for 270, and the negated distance from the right edge otherwise.
                    switch (rotation) {
                        case 0:
                            bulletList.setRelativeBulletPosition(x, getObjectIndex());
                            break;

                        case 90:
                            baseY = y;
                            int dx = cellBounds[1] - (context.getTopMargin() + getDefaultHeight() + getOffsetY() + getInnerOffsetY()) + cellBounds[3] - y;
                            bulletList.setBulletPosition(-dx, getObjectIndex(), rotation);
                            break;

                        case 270:
                            bulletList.setBulletPosition(-y, getObjectIndex(), rotation);
                            break;

                        default:
                            int ax = cellBounds[0] - (context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX());
                            int bx = ax + cellBounds[2] - x;
                            bulletList.setBulletPosition(-bx, getObjectIndex(), rotation);
                            break;
                    }
                    bulletList.writeListText(bulletChunk, getObjectIndex(), outBuffer);
                    // A positive item number later makes paragraph breaks inline and stops text
                    // from resetting the paragraph.
                    listItemNumber = bulletChunk.getValue();
                }
                break;

            case 4: // list begin or end
                ListChunk listChunk = (ListChunk) chunk;
                if (listChunk.isBeginning()) {
                    // A list that starts inside an open numbered item ends that item's paragraph
                    // first.
                    if (inList && listItemNumber > 0) {
                        outBuffer.write(TextRunWriter.PARAGRAPH_END);
                    }

                    // suppress lists nested too deep
                    if (getObjectIndex() == 9) {
                        suppressed = true;
                        break;
                    }
                    if (getObjectIndex() < 0) {
                        suppressed = true;
                        break;
                    }

                    // Opens a new level. Item numbering starts over at -1 until a bullet sets it.
                    inList = true;
                    listItemNumber = -1;
                    setObjectIndex(getObjectIndex() + 1);

                    // The outermost level writes the previous format's definition and override if
                    // one is still set, then creates a new format with the next counter. Its x
                    // offset is used only for unrotated text, and the cell borders must be
                    // rewritten.
                    if (getObjectIndex() == 1) {
                        listStyle = getPropertyList().getListTable();
                        if (bulletList != null) {
                            bulletList.writeListDefinition(listStyle);
                            bulletList.writeOverride(getPropertyList().getOverrideTable());
                        }

                        int relX;
                        switch (rotation) {
                            case 0:
                                relX = cellBounds[0] - (context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX());
                                break;
                            default:
                                relX = 0;
                                break;
                        }
                        bulletList = getPropertyList().createBulletFormat(++listCounter, relX, context.getTextOutput());
                        needsBreak = true;

                    }
                    bulletList.setLevelType(listChunk.getType(), getObjectIndex());
                } else {
                    // The end chunk of a suppressed list only lifts the suppression.
                    if (suppressed) {
                        suppressed = false;
                        break;
                    }
                    setObjectIndex(getObjectIndex() - 1);
                    // Closing the outermost level writes the override and the definition, marks
                    // the format used and clears all list state, so the next paragraph resets its
                    // formatting.
                    if (getObjectIndex() == 0) {
                        // end
                        bulletList.writeOverride(getPropertyList().getOverrideTable());
                        bulletList.writeListDefinition(getPropertyList().getListTable());
                        bulletList.setUsed(true);
                        bulletList = null;
                        sectionEnded = true;
                        inList = false;
                        listItemNumber = -1;
                    }
                }
                bulletPending = false;
                break;

            case 6: // image
                ImageChunk imageChunk = (ImageChunk) chunk;
                Image image = imageChunk.getImage();
                // A chunk without an image writes nothing and returns from the method.
                if (image == null) {
                    return;
                }
                imageBounds[0] = x + context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX();
                imageBounds[1] = y + context.getTopMargin() + getDefaultHeight() + getOffsetY() + getInnerOffsetY();
                // Pixels to twips at 96 DPI: 1440 / 96 = 15, so 200 pixels become 3000 twips. The
                // result is clamped to the current cell. cellBounds is zero outside
                // writeMergedCell/beginGroup, which clamps the image to zero size there.
                imageBounds[2] = imageChunk.getWidth() * 15;
                imageBounds[3] = imageChunk.getHeight() * 15;

                if (imageBounds[2] > cellBounds[2]) {
                    imageBounds[2] = cellBounds[2];
                }
                if (imageBounds[3] > cellBounds[3]) {
                    imageBounds[3] = cellBounds[3];
                }

                // Writes a newline byte before the picture. When the paragraph is only a line
                // break, the font size value 6 is written first.
                outBuffer.write(0xa);
                if (paragraphBold) {
                    outBuffer.write(TextRunWriter.FONT_SIZE);
                    outBuffer.writeIntAsString(6);
                }

                imageWriter.writeImage(image, imageBounds, false, true, outBuffer);
                bulletPending = false;
                break;

            default:
                break;
        }
    }

    /**
     * Writes the same paragraph properties as a paragraph chunk, without line spacing or
     * keep-in-page, for a numbered item after its bullet. It reads the last paragraph chunk, so
     * one must have arrived before. Inline paragraphs only get scale 1.
     */
    private void applyParagraphFormat(int width, boolean full) {
        if (!inlineStart) {
            TextRunWriter.writeText(outBuffer, width, full);
            int unindent = paragraph.getFirstLineIndent();
            if (unindent != 0) {
                outBuffer.write(ReportHelper.getBytes("\\fi"));
                outBuffer.writeIntAsString(unindent);
            }

            indentTwips = paragraph.getIndentTwips();
            if (indentTwips == Integer.MIN_VALUE) {
                indentScale = paragraph.getIndentScale();
            } else {
                TextRunWriter.writeText(outBuffer, indentTwips, false, 1);
                indentScale = 1;
            }
        } else {
            indentScale = 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] renderImage(Image image, byte[] imgData, String enhMetaFileName, Rectangle cellRect, Rectangle viewport, Adornment style, String alternative, String hrefValue, String mapData) throws ReportException2 {
        // Flags that control drawing the image as a shape with a frame.
        boolean shape = false;
        boolean frame = false;
        if (shape != false && style.getEdgeStyle(true) > 0 && style.getResolvedBorderColor() != -1) {
            frame = true;
        }

        // Outside tables a new buffer is created, but it is registered with the context only when
        // a cell rectangle is given.
        if (!inTable) {
            outBuffer = new OutputBuffer();

        }

        // The cell border uses absolute bounds, and a zero height is raised to 1.
        if (cellRect != null) {
            if (!inTable) { // draw border
                context.addObject(0, outBuffer);
                cellBounds[0] = cellRect.x + context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX();
                cellBounds[1] = cellRect.y + context.getTopMargin() + getDefaultHeight() + getOffsetY() + getInnerOffsetY();
                cellBounds[2] = cellRect.width;
                // Prevent cells with 0 heights
                cellBounds[3] = cellRect.height == 0 ? 1 : cellRect.height;

                if (!frame) {
                    // When borders were written, paragraph ends fill the cell height: a height of
                    // 2400 gives 2400 / 20 / 24 + 1 = 6 breaks.
                    if (blockWriter.writeBorders(cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3],
                            style, 0, outBuffer)) {
                        int breaks = (cellRect.height / 20) / 24 + 1;
                        for (int i = 0; i < breaks; i++) {
                            outBuffer.write(TextRunWriter.PARAGRAPH_END);
                        }
                    }
                }
            }
        }

        // Image bounds leave out the page margins, unlike the cell bounds above.
        imageBounds[0] = viewport.x + getDefaultWidth() + getOffsetX() + getInnerOffsetX();
        imageBounds[1] = viewport.y + getDefaultHeight() + getOffsetY() + getInnerOffsetY();
        imageBounds[2] = viewport.width;
        imageBounds[3] = viewport.height == 0 ? 1 : viewport.height;

        boolean resizeImage = true;
        // In a table the picture writer needs a closing brace and writes into the cell buffer
        // (nested) or outBuffer. A nested viewport more than 100 twips from the left is indented
        // by its x.
        if (inTable && tableWriter != null) {
            imageWriter.setNeedsClosingBrace(true);
            if (nestedMode) {
                imageWriter.setPictureBuffer(tableWriter.getCellBuffer());
                if (viewport.x > 100) {
                    tableWriter.getCellBuffer().write(RtfTableBuilder.leftIndentTag);
                    tableWriter.getCellBuffer().writeIntAsString(viewport.x);
                }
            } else {
                imageWriter.setPictureBuffer(outBuffer);
            }
        }

        if (image != null) {
            if (shape) {
                imageWriter.writeShape(image, imgData, enhMetaFileName, cellBounds, imageBounds, style, hrefValue);
            } else {
                // A non-nested table places the picture at the table position plus the viewport,
                // relative to the margins. Nested cells keep the picture unscaled.
                if (inTable) {
                    if (!nestedMode) {
                        imageBounds[0] = (tableX + viewport.x) - context.getLeftMargin();
                        imageBounds[1] = (tableY + viewport.y) - context.getTopMargin();
                        imageWriter.writePicture(image, imgData, enhMetaFileName, imageBounds, resizeImage);
                    } else {
                        imageWriter.writePicture(image, imgData, enhMetaFileName, imageBounds, false);
                    }

                } else {
                    imageWriter.writePicture(image, imgData, enhMetaFileName, imageBounds, resizeImage);
                }
            }

        }

        // The table picture settings are undone after writing, so the next image outside a table
        // does not inherit them.
        if (inTable && tableWriter != null) {
            if (!nestedMode) {
                outBuffer.write(TextRunWriter.PARAGRAPH_END);
            }

            tableWriter.getCellBuffer().write('\n');

            imageWriter.setNeedsClosingBrace(false);
            imageWriter.setPictureBuffer(null);

        } else {
            // Outside tables a cell without an image still ends its paragraph.
            if (image == null && cellRect != null) {
                outBuffer.write(ReportHelper.getBytes("\n\\par"));
            }
        }

        // Clears the cell bounds so later chunks are not clamped to this image's cell.
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;

        // Returns the raw data. The result is null with an error logged only when both image and
        // data are missing.
        if (image == null && imgData == null) {
            ReportHelper.error("RTF: can not get image data");
            return null;
        }
        return imgData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics(int x, int y, int width, int height, Adornment adornment, String linkText, String lineText) throws ReportException2 {
        // A bordered graphics area grows its frame by 30 twips on every side, as writeCell does.
        int finx = x + context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX();
        int finy = y + context.getTopMargin() + getDefaultHeight() + getOffsetY() + getInnerOffsetY();
        int dw = 0;
        if (adornment.getEdgeStyle(true) > 0 && adornment.getResolvedBorderColor() != -1) {
            dw = 30;
        }
        ShapeWriter shapeWriter = null;

        // In a table a frame is drawn only for the cell at row 0, column 0, at its inset cell
        // position, and other cells get no frame.
        if (inTable) {
            if (atOrigin) {
                shapeWriter = new ShapeWriter(cellX, cellY, width, height, adornment, context, outBuffer);
            }
        } else {
            outBuffer = new OutputBuffer();
            context.addObject(0, outBuffer);
            shapeWriter = new ShapeWriter(finx - dw, finy - dw, width + 2 * dw, height + 2 * dw, adornment, context, outBuffer);
        }
        if (shapeWriter != null) {
            shapeWriter.setShadow( false );
            
            shapeWriter.writeShape( 1 );
            shapeWriter.writeBehindDocument( true );
            shapeWriter.writeButtonLink( linkText );
            shapeWriter.writeShapeEnd();
            shapeWriter.writeShapePair();
        }

        // The graphics origin is made relative to the page margins. In a table only the origin
        // cell adds x and y to the cell position, and other cells use the cell position alone.
        setImageSize(width, height);
        RtfGraphics graphics;
        if (inTable) {
            if (atOrigin) {
                graphics = new RtfGraphics(x + cellX - context.getLeftMargin(), y + cellY - context.getTopMargin(), width, height, context);
            } else {
                graphics = new RtfGraphics(cellX - context.getLeftMargin(), cellY - context.getTopMargin(), width, height, context);
            }
        } else {
            graphics = new RtfGraphics(x + getDefaultWidth() + getOffsetX() + getInnerOffsetX(), y + getDefaultHeight() + getOffsetY() + getInnerOffsetY(), width, height, context);
        }
        return graphics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleError(Graphics2D g2d, Exception e) {
        // Discards buffered image data after a drawing error.
        clearImageBuffer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeImageCell(int x, int y, int width, int height, Adornment style, KeyStoreSigner signer) throws ReportException2 {
        // Signed image cells are not supported for RTF and always throw.
        throw new ReportException2( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushPage() throws ReportException2 {
        // Always throws for RTF output.
        throw new ReportException2( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeList(int x, int y, int width, int height, Adornment adornment, int selectedIndex, String[] labelList, FontKey fontState, String objectName) throws ReportException2 {
        // List controls are not supported for RTF and always throw.
        throw new ReportException2( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTableRow(int xPosition, int yPosition, int[] widths, int[] heights, Adornment adornment, String linkText, String hrefValue) throws ReportException2 {
        // Adornment may be null
        
        inTable = true;
        // Enters table mode: list depth and pending borders are reset, the row sizes are kept for
        // writeTableCell, the absolute table origin is computed, and a new layer-0 buffer receives
        // all cell output.
        needsBreak = false;
        resetObjectIndex();
        columnWidths = widths;
        rowHeights = heights;
        tableX = xPosition + context.getLeftMargin() + getDefaultWidth() + getOffsetX() + getInnerOffsetX();
        tableY = yPosition + context.getTopMargin() + getDefaultHeight() + getOffsetY() + getInnerOffsetY();
        outBuffer = new OutputBuffer();
        context.addObject(0, outBuffer);

        // draw a full border around the entire table
        if (adornment != null) {
            // The outer border covers the summed sizes less 20 twips. For example, widths {1000,
            // 2000} and heights {300, 300} give a 2980 x 580 shape before enlargeBounds.
            int cx = 0;
            if (widths != null) {
                for (int i = 0; i < widths.length; i++) {
                    cx += widths[i];
                }
            }
            int cy = 0;
            if (heights != null) {
                for (int i = 0; i < heights.length; i++) {
                    cy += heights[i];
                }
            }
            ShapeWriter shapeWriter = new ShapeWriter(tableX, tableY, cx - 20, cy - 20, adornment, context, outBuffer);
            if (!shapeWriter.isInvisible()) {
                shapeWriter.enlargeBounds();
                shapeWriter.setShadow(false);
                shapeWriter.writeShape(1);
                shapeWriter.writeButtonLink(linkText);
                shapeWriter.writeBehindDocument(true);
                shapeWriter.writeShapeEnd();
                shapeWriter.writeShapePair();
            }

            // Cells whose fill equals this background draw no background of their own.
            lastBorderColor = adornment.getBackground();
        }

        // widths and heights are dereferenced here, so unlike the adornment they must not be null.
        // The grid is indexed [row][column].
        cells = new SpanCell[heights.length][widths.length];
        // The builder receives the current nested mode, so setNestedMode must be called before the
        // table starts.
        tableWriter = new RtfTableBuilder(tableX, tableY, widths, heights, context, nestedMode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTable() throws ReportException2 {
        // Nested tables let the builder close the table. Otherwise the builder writes all cell
        // borders from the span grid, which must hold every cell by then.
        if (nestedMode) {
            tableWriter.endTable();
        } else {
            tableWriter.writeBorders(cells, outBuffer);
            cells = null;
        }
        lastBorderColor = -1;
        tableWriter = null;
        inTable = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startRowGroup() throws ReportException2 {
        // Row boundaries matter only to the nested builder.
        if (nestedMode) {
            tableWriter.startRowBorders();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endRowGroup() throws ReportException2 {
        // Ends the nested builder's row; other modes need no row markers.
        if (nestedMode) {
            tableWriter.endRow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTableCell(int column, int row, int colSpan, int rowSpan, Adornment2 style,
            Adornment cellStyle, Insets insets, int angle, int lineOffset, String hrefValue, String lineText) throws ReportException2 {
        // Marks the table's first cell, for which createGraphics draws a frame.
        if (row == 0 && column == 0) {
            atOrigin = true;
        } else {
            atOrigin = false;
        }

        // The cell's absolute position is the table origin plus all earlier column widths and row
        // heights. For example, tableX 1440 with widths {1000, 2000} puts column 1 at 2440.
        int cumulativeX = tableX;
        for (int i = 0; i < column; i++) {
            cumulativeX = cumulativeX + columnWidths[i];
        }
        int cumulativeY = tableY;
        for (int j = 0; j < row; j++) {
            cumulativeY = cumulativeY + rowHeights[j];
        }

        cellX = cumulativeX + (insets == null ? 0 : insets.left);
        cellY = cumulativeY + (insets == null ? 0 : insets.top);

        // An empty href keeps any caption not yet cleared by startColumnGroup.
        if (hrefValue != null && hrefValue.length() != 0) {
            hasCaption = true;
            caption = hrefValue;
        }

        // Nested cells are built by the table builder, with line borders written into its cell
        // buffer.
        if (nestedMode) {
            tableWriter.addCell(column, row, colSpan, rowSpan, style, insets, angle, lineOffset);
            blockWriter.writeLineBorders(cellStyle, angle, tableWriter.getCellBuffer(), false);
        } else {
            // fill 2-dimensional cell grid
            int borderWidth = tableWriter.getColumnEdges()[column + colSpan - 1];
            for (int i = 0; i < rowSpan; i++) {
                for (int j = 0; j < colSpan; j++) {
                    cells[row + i][column + j] = new SpanCell(row, column, colSpan, rowSpan, borderWidth, style, true);
                }
            }
            cells[row][column] = new SpanCell(row, column, colSpan, rowSpan, borderWidth, style, false);

            int cellWidth = 0;
            int cellHeight = 0;
            
            // Width and height cover all spanned columns and rows. Cells on the right or bottom
            // edge lose the outer border width so the border stays inside the table.
            for (int i = 0; i < colSpan; i++) {
                cellWidth += columnWidths[column + i];
            }
            if (column + colSpan == columnWidths.length) { 
                // subtract the right border if the cell is in the rightmost column
                cellWidth -= RtfTableBuilder.getBorderWidth("Right", row, column, cells);           
            }

            for (int i = 0; i < rowSpan; i++) {
                cellHeight += rowHeights[row + i];
            }
            // subtract the bottom border if the cell is in the bottom row
            if (row + rowSpan == rowHeights.length) {                    
                cellHeight -= RtfTableBuilder.getBorderWidth("Bottom", row, column, cells);
            }	
            
            // A background is drawn only when it differs from the table background, 20 twips
            // larger than the cell.
            int fillColor = -1;
            if (style != null) {
                fillColor = style.getBackground();
            }

            if (fillColor != -1 && fillColor != lastBorderColor) {
                Adornment border = new Adornment(fillColor);
                ShapeWriter shapeWriter = new ShapeWriter(cumulativeX, cumulativeY, cellWidth + 20, cellHeight + 20, border, context, outBuffer);
                shapeWriter.writeShape(1);
                shapeWriter.writeBehindDocument( true );
                shapeWriter.writeShapeEnd();
            }
            // Opens the cell's brace group, which startColumnGroup closes.
            outBuffer.write('{');
            outBuffer.write(TextRunWriter.PARAGRAPH_RESET);
            
            // Kept for writeNumber, which rewrites these borders when a list section starts.
            this.cellStyle = cellStyle;
            if (cellStyle != null) {
                // Borders use the cell size less its insets. Bottom style 2 adds 40 twips and
                // moves the border up by 20, and a shadow adds 60.
                int cellWidthCorrection = cellWidth + (insets == null ? 0 : -insets.right-insets.left);
                int cellHeightCorrection = cellHeight + (insets == null ? 0 : -insets.bottom-insets.top);
                if(cellStyle.getBottomStyle() == 2) {
                	cellHeightCorrection+=40;
                	cumulativeY-=20;
                }
                if(cellStyle.hasShadow()) {
                	cellHeightCorrection+=60;
                }
                blockWriter.writeBorders(cumulativeX + (insets == null ? 0 : insets.left), cumulativeY + (insets == null ? 0 : insets.top), cellWidthCorrection, 
                		cellHeightCorrection, 
                        cellStyle, angle, outBuffer);
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startColumnGroup() throws ReportException2 {
        // Closes the current cell: nested mode ends the caption shape and writes the cell tag.
        // Otherwise the caption shape, the paragraph and the brace from writeTableCell are closed,
        // and the per-cell position and caption are reset.
        if (nestedMode) {
            if (hasCaption) {
                tableWriter.getCellBuffer().write(TextRunWriter.SHAPE_END);
            }
            tableWriter.getCellBuffer().write(RtfTableBuilder.cellTag);
            tableWriter.getCellBuffer().write('\n');
        } else {
            if (hasCaption && caption != null && caption.length() != 0) {
                outBuffer.write(TextRunWriter.SHAPE_END);
            }
            
            outBuffer.write(TextRunWriter.PARAGRAPH_END);
            outBuffer.write('}');
        }
        cellX = 0;
        cellY = 0;
        atOrigin = false;
        hasCaption = false;
        caption = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColumnVisibility(int[] visibility, boolean clipped) {
    }

    /**
     * Table state is set up by writeTableRow instead.
     */
    @Override
    public void startTable() {
    }
    
    /**
     * Store the left margin.
     * 
     * @param marginLeft The left margin.
     */
    private void setMarginLeft(final int marginLeft) {
      // Read back through getDefaultWidth.
      this.marginLeft = marginLeft;
    }
    
    /**
     * Get the left margin.
     * 
     * @return Left margin.
     */
    @Override
    protected int getDefaultWidth() {
      // Left margin from drawCell, added to every absolute x position here and in the base class.
      return marginLeft;
    }
    
    /**
     * Store the top margin.
     * 
     * @param marginTop The top margin.
     */
    private void setMarginTop(final int marginTop) {
      // Read back through getDefaultHeight.
      this.marginTop = marginTop;
    }
    
    /**
     * Get the top margin.
     * 
     * @return Top margin.
     */
    @Override
    protected int getDefaultHeight() {
      // Top margin from drawCell, added to every absolute y position.
      return marginTop;
    }
    
    /**
     * Set only by drawCell inside a cell group and by endCellGroup.
     */
    private void setInnerOffsetX(final int innerOffsetX) {
      this.innerOffsetX = innerOffsetX;
    }
    
    protected int getInnerOffsetX() {
      return innerOffsetX;
    }

    /**
     * Set only by drawCell inside a cell group and by endCellGroup.
     */
    private void setInnerOffsetY(final int innerOffsetY) {
      this.innerOffsetY = innerOffsetY;
    }
    
    protected int getInnerOffsetY() {
      return innerOffsetY;
    }

    /**
     * Group origin from writeCell, reset by endCellGroup.
     */
    private void setOffsetX(final int offsetX) {
      this.offsetX = offsetX;
    }

    protected int getOffsetX() {
      return offsetX;
    }

    /**
     * Group origin from writeCell, reset by endCellGroup.
     */
    private void setOffsetY(final int offsetY) {
      this.offsetY = offsetY;
    }

    protected int getOffsetY() {
      return offsetY;
    }
    
    /**
     * Last frame color from drawCell while the enabled flag was on.
     */
    protected int getFillColor() {
      return fillColor;
    }
    
    /**
     * Group line color, -1 outside a cell group.
     */
    protected int getLineColor() {
      return lineColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onEnd () {
        // Drops the active bullet format so the next cell looks up its own.
        bulletList = null;
    }

    /**
     * Every table method branches on this flag, and writeTableRow passes it to the builder, so it
     * must not change while a table is open.
     */
    public void setNestedMode(boolean nestedMode) {
        this.nestedMode = nestedMode;
    }

    @Override
    RtfCellBounds getShapeProperties() {
       // Exposes the shared cell-bounds helper to the base class.
       return styleWriter;
    }

    /**
     * @return the current cell style, or a transparent style if none is set
     */
    private Adornment getCellStyle() {
        // writeBorders always receives a style: a new transparent Adornment stands in when no cell
        // style is set.
        if (cellStyle != null) {
            return cellStyle;
        }
        return new Adornment(-1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishRows() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeLink(int xPos, int yPos, int width, int height, Adornment adornment, String linkText, String lineText, boolean resizeImage, boolean wrapText) throws ReportException2 {
    }

}
