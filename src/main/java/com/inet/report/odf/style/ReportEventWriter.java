package com.inet.report.odf.style;

import com.inet.lib.layout2.TextUtils;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.signing.KeyStoreSigner;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.graphics.BooleanFormat;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.CellStyle;
import com.inet.report.graphics.FullTableWriter;
import com.inet.report.graphics.IndexedName;
import com.inet.report.graphics.OverflowMode;
import com.inet.report.graphics.TypedValueSink;
import com.inet.report.odf.util.OdfUnits;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.sql.Date;
import java.sql.Time;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class translates report rendering events into spreadsheet table output.
 */
class ReportEventWriter implements TypedValueSink, FullTableWriter {

  /*========== Constants & Variables ================*/

  /** These are possible (current) states of this builder. */
  enum ElementState {
    NONE,
    START_CONTAINER,
    END_CONTAINER,
    START_SUBREPORT,
    END_SUBREPORT,
    START_TEXT_BOX,
    END_TEXTBOX,
    START_TABLE,
    END_TABLE,
    START_ROW,
    END_ROW,
    START_CELL,
    END_CELL,
    START_GROUP_TREE,
    START_GROUP,
    DRAW_LINE,
    DRAW_IMAGE,
    DRAW_VALUE,
    CREATE_GRAPHICS,
    END_DOCUMENT
  }

  /** Defines which states can follow a given state. */
  private static final Map<ElementState, Set<ElementState>> allowedTransitions = new HashMap<ElementState, Set<ElementState>>();
  static {
    // Only these start states restrict what may follow. For example, after START_TEXT_BOX only
    // DRAW_VALUE or END_TEXTBOX is accepted. Since DRAW_VALUE has no entry, any number of chunks
    // may follow it.
    ElementState currentState = ElementState.START_CONTAINER;
    Set<ElementState> nextAllowed = new HashSet<ElementState>();
    nextAllowed.add(ElementState.START_CONTAINER);
    nextAllowed.add(ElementState.START_SUBREPORT);
    nextAllowed.add(ElementState.START_TEXT_BOX);
    nextAllowed.add(ElementState.START_TABLE);
    nextAllowed.add(ElementState.START_GROUP_TREE);
    nextAllowed.add(ElementState.START_GROUP);
    nextAllowed.add(ElementState.START_TEXT_BOX);
    nextAllowed.add(ElementState.DRAW_LINE);
    nextAllowed.add(ElementState.DRAW_IMAGE);
    nextAllowed.add(ElementState.CREATE_GRAPHICS);
    nextAllowed.add(ElementState.END_CONTAINER);
    allowedTransitions.put(currentState, nextAllowed);

    currentState = ElementState.START_SUBREPORT;
    nextAllowed = new HashSet<ElementState>();
    nextAllowed.add(ElementState.START_CONTAINER);
    nextAllowed.add(ElementState.END_SUBREPORT);
    allowedTransitions.put(currentState, nextAllowed);

    currentState = ElementState.START_TEXT_BOX;
    nextAllowed = new HashSet<ElementState>();
    nextAllowed.add(ElementState.DRAW_VALUE);
    nextAllowed.add(ElementState.END_TEXTBOX);
    allowedTransitions.put(currentState, nextAllowed);

    currentState = ElementState.START_TABLE;
    nextAllowed = new HashSet<ElementState>();
    nextAllowed.add(ElementState.START_ROW);
    nextAllowed.add(ElementState.END_TABLE);
    allowedTransitions.put(currentState, nextAllowed);

    currentState = ElementState.START_ROW;
    nextAllowed = new HashSet<ElementState>();
    nextAllowed.add(ElementState.START_CELL);
    nextAllowed.add(ElementState.DRAW_IMAGE);
    nextAllowed.add(ElementState.END_ROW);
    allowedTransitions.put(currentState, nextAllowed);

    // A table cell may hold a value, a graphic or an image, or end empty.
    currentState = ElementState.START_CELL;
    nextAllowed = new HashSet<ElementState>();
    nextAllowed.add(ElementState.DRAW_VALUE);
    nextAllowed.add(ElementState.END_CELL);
    nextAllowed.add(ElementState.CREATE_GRAPHICS);
    nextAllowed.add(ElementState.DRAW_IMAGE);
    allowedTransitions.put(currentState, nextAllowed);
  }

  private final OdsArchive reportContext;
  private TableElement bandLayout;
  private SpreadsheetTable pageBuilder;
  private TableCellElement currentElement;
  private ElementState currentState = ElementState.NONE;
  private int backgroundColor = 0;

  private boolean textBoxOpen = false;
  private int textX;
  private int textY;
  private int textHeight;
  private int textWidth;
  private String url;
  private String bulletText;
  private boolean suppressOutput = false;
  private String linkTarget;
  private boolean valueDrawn = false;
  private int bandNumber = -1;
  private int containerNumber = -1;
  private Stack<Point2D> offsetStack = new Stack<Point2D>();
  private Point2D cachedOffset;
  private int containerX;
  private int containerY;
  private int containerWidth;
  private int containerHeight;
  private boolean containerFlag;
  private Adornment containerAdornment;
  private int containerSpacingX;
  private int containerSpacingY;
  private String containerLabel;
  private String containerTag;
  private int pendingLineOffset;
  private int maxLineHeight;
  private int[] columnPositions;
  private int[] rowPositions;
  private int containerBottom;
  private int groupDepthLimit;
  private int groupLevel;
  private boolean showBandsFlag;
  private boolean createGroupPages;
  private OverflowMode layoutMode;
  private StringBuilder bulletBuffer;

  /*========== Constructors ================*/

  /**
   * Creates a new writer for the given archive.
   * @throws ReportException2
   */
  ReportEventWriter(OdsArchive reportContext) throws ReportException2 {
    this.reportContext = reportContext;
  }

  /*=================== Public methods ==========================*/

  /**
   * Notifies the writer that a new report processing session starts
   * and creates the first sheet.
   * @throws ReportException2 if report can't written
   */
  void startDocument() throws ReportException2 {
    groupDepthLimit = reportContext.getGroupLevel();
    showBandsFlag = reportContext.isGroupsEnabled();
    createGroupPages = reportContext.isFirstGroupAsSheets();
    // When the first group level becomes sheets, one more level is counted, so the configured
    // number of levels still gets its group starts and ends counted below it.
    if (createGroupPages) {
      groupDepthLimit++;
    }
    layoutMode = reportContext.getCellDistribution();
    bandLayout = reportContext.createSheetWriter(reportContext.getTitle());
  }

  /**
   * Notifies the receiver that a new vertical band starts.
   *
   * @param y            The page y-coordinate of the top side of the band
   * @param columnWidths The row heights of the band
   * @throws ReportException2
   *          if a write error occurs
   */
  @Override
  public void setColumnWidths(int y, int[] columnWidths) throws ReportException2 {

    if (ReportHelper.isDebug()) {
      ReportHelper.debug("**************************************************************************");
      ReportHelper.debug("startBand[number:" + (++bandNumber)
                + "|y:" + y
                + "]");
      // These positions are only logged. Widths [10, 20, 30] give the positions [10, 30, 60].
      int[] colWidths = bandLayout.getColumnWidths();
      if (colWidths != null) {
        int[] colPositions = new int[colWidths.length];
        int pos = 0;
        for (int i = 0; i < colPositions.length; i++) {
          pos += colWidths[i];
          colPositions[i] = pos;
        }
        ReportHelper.debug("ColumnPositions: " +  Arrays.toString(colPositions));
        ReportHelper.debug("ColumnWidths: " +  Arrays.toString(colWidths));
      }
      if (columnWidths != null) {
        int[] rowPositions = new int[columnWidths.length];
        int pos = 0;
        for (int i = 0; i < rowPositions.length; i++) {
          pos += columnWidths[i];
          rowPositions[i] = pos;
        }
        ReportHelper.debug("RowPositions: " +  Arrays.toString(rowPositions));
        ReportHelper.debug("RowHeights: " +  Arrays.toString(columnWidths));
      }
    }
    // Negating the band's y makes positions inside the band band-relative. For example, a
    // container at y 1200 in a band at y 1000 lands at 200. This offset is removed again by
    // endRow.
    pushOffset(new Point2D.Float(0, -y));
    // Each band gets a new row builder, and all later drawing goes to it until the next band.
    pageBuilder = bandLayout.newRow(columnWidths);
  }

  /**
   * Notifies the receiver that a band has finished.
   *
   * @throws ReportException2
   *          if a write error occurs
   */
  @Override
  public void endRow() throws ReportException2 {
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("endBand");
      ReportHelper.debug("*************************************");
    }
    popOffset();
    pageBuilder.finishBand();
  }

  /**
   * Notifies the receiver that a new container starts.
   *
   * @param x          The x-coordinate of the container, relative to its parent
   * @param y          The y-coordinate of the container, relative to its parent
   * @param width      The width of the container
   * @param height     The height of the container
   * @param background what color
   * @throws ReportException2
   *          if a write error occurs
   */
  @Override
  public void drawCell(int x, int y, int width, int height, int background, boolean fill)
          throws ReportException2 {
    ElementState newState = ElementState.START_CONTAINER;
    checkTransition(newState); //throws IllegalStateE
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("----------------------------------------------------------------------------");
      ReportHelper.debug("startContainer[number:" + (++containerNumber) + "|band:" + bandNumber
                + "|x:" + x
                + "|y:" + y
                + "|width:" + width
                + "|height:" + height
                + "|backgroundColor:" + background
                + "]");
    }
    // Positions are made absolute through the offset stack. A negative result throws before
    // anything is written or pushed.
    int absX = x + getOffsetX();
    int absY = y + getOffsetY();
    if (absX < 0) {
      throw new IllegalArgumentException("Container position x '"
              + absX + "' is outside parent!");
    } else if (absY < 0) {
      throw new IllegalArgumentException("Container position y '"
              + absY + "' is outside parent!");
    } else {
      backgroundColor = background;
      // A container with no height writes no cells, but its offset and bottom are still recorded.
      if (height > 0) {
        pageBuilder.setBackground(absX, absY, width, height, backgroundColor);
      }
      // The bottom of the last container is the row where group starts and ends are counted.
      containerBottom = absY + height;
      // The relative position is pushed, not the absolute one, because getOffset sums the whole
      // stack.
      pushOffset(new Point2D.Float(x, y));
    }
    currentState = newState;
  }

  /**
   * Notifies the receiver that a container has finished.
   *
   * @throws ReportException2
   *          if a write error occurs
   */
  @Override
  public void beginRow() throws ReportException2 {
    ElementState newState = ElementState.END_CONTAINER;
    checkTransition(newState); //throws IllegalStateE
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("endContainer");
      ReportHelper.debug("--------------------------------------");
    }
    popOffset();
    currentState = newState;
  }

  /**
   * Notifies the receiver that a subreport starts.
   *
   * @param x            The x-coordinate of the subreport relative to its parent
   * @param y            The y-coordinate of the subreport relative to its parent
   * @param width        The width of the subreport
   * @param height       The height of the subreport
   * @param boxAdornment The borders and background of the subreport
   * @throws ReportException2
   *          if a write error occurs
   */
  @Override
  public void writeCell(int x, int y, int width, int height, Adornment boxAdornment,
          String linkTarget) throws ReportException2 {
    ElementState newState = ElementState.START_SUBREPORT;
    checkTransition(newState);
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("startSubreport[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]");
    }
    // The subreport's borders are drawn at its absolute position. Its content is then placed
    // relative to its own origin.
    drawBorders(x + getOffsetX(), y + getOffsetY(), width, height, boxAdornment, 0);
    pushOffset(new Point2D.Float(x, y));
    currentState = newState;
  }

  /**
   * Notifies the receiver that a subreport has finished.
   */
  @Override
  public void endCellGroup() throws ReportException2 {
    ElementState newState = ElementState.END_SUBREPORT;
    checkTransition(newState);
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("endSubreport");
    }
    popOffset();
    currentState = newState;
  }

  /**
   * Notifies the receiver that a text box starts. With a flow layout the
   * text box is only remembered and written when its content is drawn.
   */
  @Override
  public void writeMergedCell(int x, int y, int width, int height,
                           boolean showNextHack, Adornment adornment,
                           int rotation, int border, String url, String linkTarget, boolean flag) throws ReportException2 {
    // In a flow layout the text box is only stored. It is opened line by line as chunks arrive or
    // when a value is written.
    if (usesFlowLayout()) {
      this.containerX = x;
      this.containerY = y;
      this.containerWidth = width;
      this.containerHeight = height;
      this.containerFlag = showNextHack;
      this.containerAdornment = adornment;
      this.containerSpacingX = rotation;
      this.containerSpacingY = border;
      this.containerLabel = url;
      this.containerTag = linkTarget;
    } else {
      writeCell(x, y, width, height, showNextHack, adornment, rotation, border, url, linkTarget);
    }
  }

  /**
   * Starts a text box. All values drawn until the text box ends
   * belong to the same text box. A text box without width or height
   * is ignored together with its content.
   *
   * @param x           The x-coordinate of the text box relative to its parent
   * @param y           The y-coordinate of the text box relative to its parent
   * @param width       The width of the text box
   * @param height      The height of the text box
   * @param rotation    Rotation in degrees: 0, 90, 180 or 270
   * @param url         A hyperlink of the text box
   * @param linkTarget  The text written when the text box ends
   * @throws ReportException2
   *          if a write error occurs
   */
  public void writeCell(int x, int y, int width, int height,
                                 boolean showNextHack, Adornment adornment,
                                 int rotation, int border, String url, String linkTarget) throws ReportException2 {
    ElementState newState = ElementState.START_TEXT_BOX;
    // A text box with zero or negative width or height is not started. suppressOutput then drops
    // every chunk and value until the text box ends.
    if (width > 0 && height > 0) {
      checkTransition(newState);
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("startTextBox[x:" + x
                  + "|y:" + y
                  + "|width:" + width
                  + "|height:" + height
                  + "]");
      }
      int absX = x + getOffsetX();
      int absY = y + getOffsetY();
      // Text boxes do not nest. A second start before the end throws.
      if(textBoxOpen) {
        throw new IllegalStateException("Text box already started!");
      }else{
        textX = absX;
        textY = absY;
        this.textHeight = height;
        this.textWidth = width;
        this.url = url;
        this.linkTarget = linkTarget;
        textBoxOpen = true;
        valueDrawn = false;
        drawBorders(textX, textY, this.textWidth, this.textHeight, adornment, rotation);
        currentState = newState;
      }
    } else {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("Ignore startTextBox[x:" + x
                  + "|y:" + y
                  + "|width:" + width
                  + "|height:" + height
                  + "]");
      }
      suppressOutput = true;
    }
  }

  /**
   * Converts a given font context to a text cell style
   *
   * @param context The font context to convert
   */
  private TextStyle toFontContext(FontKey context) {
    // Returns null for a null context. A context without a font gives a style with no font name or
    // size.
    TextStyle cellTextStyle = null;
    if (context != null) {
      BaseFont2 font = context.getFont();
      cellTextStyle = new TextStyle(reportContext);
      if (font != null) {
        String registerFontName = reportContext.registerFontFace(font.getName());
        cellTextStyle.setFontName(registerFontName);
        cellTextStyle.setFontSize(font.getPointSize());
      }
      cellTextStyle.setColor(context.getSize());
      cellTextStyle.setBold(context.isBold());
      cellTextStyle.setItalic(context.isItalic());
      cellTextStyle.setUnderline(context.isUnderline());
      cellTextStyle.setStrikethrough(context.isStrikethrough());
    }
    return cellTextStyle;
  }

  /**
   * Writes a chunk of the current text box or cell.
   *
   * @param chunk a text part
   * @param x     x-position
   * @param y     y-position
   * @param align default(0), left(1), center(2), right(3), justified(4) alignment
   */
  public void writeNumber(Chunk2 chunk, int x, int y, int align) throws ReportException2 {
    if (suppressOutput) {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("Ignore drawChunk[x:" + x + "|y:" + y + "|chunk:" + chunk + "|align:" + align + "]");
      }
      return;
    }
    // In a flow layout, startTextBox only stored the geometry, so line heights are tracked here to
    // place each line. Table cells are excluded because their bounds come from the table grid.
    if (usesFlowLayout() && currentState != ElementState.START_CELL) {
      if (chunk.getChunkType() == 1) {
        if (chunk.isFirst()) {
          maxLineHeight = 0;
        }
        TextChunk textChunk = (TextChunk) chunk;
        int ascent = textChunk.getFontLayout().getAscent();
        int descent = textChunk.getFontLayout().getDescent();
        maxLineHeight = Math.max(maxLineHeight, ascent + descent);
        if (chunk.isLast()) {
          // A line's height is the largest ascent plus descent among its text chunks, and it is
          // added when the line's last chunk arrives. For example, chunks measuring 12+4 and 15+5
          // add 20 to pendingLineOffset.
          pendingLineOffset = pendingLineOffset + maxLineHeight;
        }
      }
      if (chunk.getChunkType() == 2) {
        if (needsLineBreak((LineBreakChunk) chunk)) {
          // Splitting is skipped while no line height has built up and the text box has only just
          // started, because then the box still starts at the top of the first line. Otherwise the
          // stored box is shrunk by the height already used and moved down by the same amount, so
          // the next line opens its own cell. For example, y 100 and height 60 with 20 used
          // becomes y 120 and height 40.
          if (!(pendingLineOffset == 0 && currentState == ElementState.START_TEXT_BOX)) {
            //sending new width and height to a new text box;
            containerHeight = containerHeight - pendingLineOffset;
            containerY = containerY + pendingLineOffset;
            if (!((LineBreakChunk) chunk).isFirstLine()) {
              // Lines after the first get a transparent background, which also keeps drawBorders
              // from merging their cells. The change is made on the stored adornment, so it stays
              // for every later line of this text box.
              containerAdornment.setBackground(0xFFFFFFFF); //transparent
            }
            writeCell(containerX, containerY, containerWidth, containerHeight, containerFlag, containerAdornment, containerSpacingX, containerSpacingY, containerLabel, containerTag);
            pendingLineOffset = 0;
          }
        }
      }
    }
    // This is checked again because the split above calls writeCell, which sets suppressOutput
    // once the remaining height reaches zero. The rest of the text box is then dropped.
    if (suppressOutput) {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("Ignore drawChunk[x:" + x + "|y:" + y + "|chunk:" + chunk + "|align:" + align + "]");
      }
      return;
    }

    ElementState newState = ElementState.DRAW_VALUE;
    checkTransition(newState); //throws IllegalStateE
    int absX = x + getOffsetX();
    int absY = y + getOffsetY();
    valueDrawn = true;
    // Only the first drawn chunk creates the cell and sets its alignment. Later chunks append
    // spans to currentElement, so textBoxOpen is cleared here.
    if (textBoxOpen) {
      this.currentElement = pageBuilder.addLinkCell(textX, textY, textWidth, textHeight, this.url);
      pageBuilder.setAlignment(textX, textY, textWidth, textHeight, toTextAlignment(align));
      textBoxOpen = false;
    }
    // currentElement must hold the text cell created above or by an earlier chunk. In a table
    // cell, writeTableCell sets textBoxOpen, so the first chunk creates it.
    StringValue textTableWriter = (StringValue) this.currentElement;
    switch (chunk.getChunkType()) {
      case 2: {
        // In singlecell and oneline modes, only breaks accepted by needsLineBreak start
        // paragraphs, and the others leave the text on one line. In every other mode each break
        // does. A break that the layout did not insert at a line start stands for an empty paragraph
        // and opens one extra paragraph before the one for the next line.
        if (layoutMode == OverflowMode.singlecell || layoutMode == OverflowMode.oneline) {
          if (needsLineBreak((LineBreakChunk) chunk)){
            if (!((LineBreakChunk) chunk).isLineStart()) {
              textTableWriter.startParagraph();
            }
            textTableWriter.startParagraph();
          }
        }else {
          if (!((LineBreakChunk) chunk).isLineStart()) {
            textTableWriter.startParagraph();
          }
          textTableWriter.startParagraph();
        }
        break;
      }
      case 4: {
        // The buffer holds one em space for each open list level: a list start adds one and a list
        // end removes one. It is written before the first text chunk of each line and reset when
        // the text box ends.
        bulletBuffer = bulletBuffer==null?new StringBuilder():bulletBuffer;
        if(((ListChunk) chunk).isBeginning()){
          if(bulletBuffer != null) {
            bulletBuffer.append("\u2003");
          }
        }else {
          if(bulletBuffer.length() > 0) {
            bulletBuffer.delete(bulletBuffer.length() - 1, bulletBuffer.length());
          }
        }
        break;
      }
      // These chunk types write nothing but still count as drawn values.
      case 5:
      case 6: {
        break;
      }
      case 1: {
        TextChunk textChunk = ((TextChunk) chunk);
        TextStyle2 cellStyle =  reportContext.textStyle();
        TextStyle2 textStyle = reportContext.cacheTextStyle(cellStyle);
        if (textChunk.isFirst() && bulletBuffer != null) {
          textTableWriter.addSpan(bulletBuffer.toString(), textStyle);
        }
        // A bullet chunk only remembers its symbol. It is written here, followed by an em space,
        // before the next text, and then cleared so it appears once.
        if(bulletText != null) {
          textTableWriter.addSpan(bulletText+"\u2003", textStyle);
          bulletText = null;
        }
        TextStyle cellTextStyle = toFontContext(textChunk.getFontKey());
        TextStyle2 textStyle2 = reportContext.textStyle(cellTextStyle);
        TextStyle2 textStyle2Updated = reportContext.cacheTextStyle(textStyle2);
        textTableWriter.addSpan(textChunk.getText(), textStyle2Updated);
        break;
      }
      case 3: {
        BulletChunk bulletChunk = (BulletChunk) chunk;
        // Levels 0 to 2 use fixed symbols. Levels 5 to 9 are derived from the bullet value.
        int bulletType = bulletChunk.getLevel();
        if(bulletType == 0) {
          bulletText = "\u25CF";//dot
        }else if(bulletType == 2) {
          bulletText = "\u25CB";//circle
        } else if (bulletType == 1) {
          bulletText = "\u25A0";//box
        } else if(bulletType == 5) {
          bulletText = String.valueOf(bulletChunk.getValue());
        }else if(bulletType == 9) {
          bulletText = TextUtils.toColumnLetters(bulletChunk.getValue());
        }else if(bulletType == 8) {
          bulletText = TextUtils.toColumnLetters(bulletChunk.getValue()).toUpperCase();
        }else if(bulletType == 6) {
          bulletText = TextUtils.toRomanNumeral(bulletChunk.getValue());
        }else if(bulletType == 7) {
          bulletText = TextUtils.toRomanNumeral(bulletChunk.getValue()).toLowerCase();
        }
        // Numbered and lettered levels end with a period. For example, level 5 with value 3 gives
        // "3.".
        if(bulletType >= 5) {
          bulletText= bulletText + ".";
        }
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown chunk type: "
                + chunk.getChunkType());
    }
    currentState = newState;
  }

  /**
   * convert to internal type
   **/
  private TableCellStyle.HorizontalAlignment2 toTextAlignment(int align) {
    // Unknown alignment codes fall back to DEFAULT.
    switch (align) {

      case 0:
        return TableCellStyle.HorizontalAlignment2.DEFAULT;
      case 1:
        return TableCellStyle.HorizontalAlignment2.LEFT;
      case 2:
        return TableCellStyle.HorizontalAlignment2.CENTERED;
      case 3:
        return TableCellStyle.HorizontalAlignment2.RIGHT;
      case 4:
        return TableCellStyle.HorizontalAlignment2.JUSTIFIED;
      default:
        return TableCellStyle.HorizontalAlignment2.DEFAULT;
    }
  }

  /**
   * Notifies the receiver that the current text box has finished.
   *
   * @throws ReportException2
   *          if a write error occurs
   */
  @Override
  public void beginGroup() throws ReportException2 {
    // A text box ignored for having no width or height is ended here. Clearing the flag lets the
    // next text box write again, and the state is left unchanged.
    if (suppressOutput) {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("Ignore endTextBox");
      }
      suppressOutput = false;
      return;
    }
    if (usesFlowLayout()) {
      // Height used by lines since the last split has not yet been turned into a box. The
      // remaining area below it is opened as a text box before the end is checked.
      if (pendingLineOffset != 0) {
        containerHeight = containerHeight - pendingLineOffset;
        containerY = containerY + pendingLineOffset;
        writeCell(containerX, containerY, containerWidth, containerHeight, containerFlag, containerAdornment, containerSpacingX, containerSpacingY, containerLabel, containerTag);
        pendingLineOffset = 0;
      }
    }
    ElementState newState = ElementState.END_TEXTBOX;
    checkTransition(newState);
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("endTextBox");
    }
    // With no value drawn, the text is placed at the right edge of the box with the flag false.
    // Otherwise it goes at the box origin.
    if (valueDrawn) {
      pageBuilder.setCellToolTip(textX, textY, linkTarget, true);
    }else {
      pageBuilder.setCellToolTip(textX + textWidth, textY, linkTarget, false);
    }
    linkTarget = null;
    bulletBuffer = null;
    textBoxOpen = false;
    currentState = newState;
  }

  /*
   *********************************************************************************
   * Empty cells, images & graphics
   *********************************************************************************
   */
  /**
   * Draws a horizontal or vertical line.
   *
   * @param x         x-position of the line relative to current container
   * @param y         y-position of the line relative to current container
   * @param width     width of the line, 0 for a vertical line
   * @param height    height of the line
   * @param adornment line style, color and width
   */
  public void writeEmptyCell(int x, int y, int width, int height, Adornment adornment) throws ReportException2 {
    ElementState newState = ElementState.DRAW_LINE;
    checkTransition(newState); //throws IllegalStateE

    CellBorder.LineStyle mode = CellBorder.fromBorderMode(adornment.getTopStyle());
    int color = adornment.getResolvedBorderColor();
    int lineWidth = adornment.getLineWidth();
    // A line width of 0 is drawn as 1, so a line with a style always has a width.
    if (lineWidth == 0) {
      lineWidth = 1;
    }

    if (ReportHelper.isDebug()) {
      ReportHelper.debug("drawLine[x:" + x
                + "|y:" + y
                + "|width:" + width
                + "|height:" + height
                + "|color:" + color
                + "|mode:" + mode
                + "|lineWidth:" + lineWidth
                + "]");
    }

    int absX = x + getOffsetX();
    int absY = y + getOffsetY();
    // Zero width means a vertical line of the given height. Otherwise the line is horizontal, and
    // its style comes from the top style only.
    if (width == 0) {
      pageBuilder.setBorderLineStyle(absX, absY, height, mode, color, lineWidth, 3);
    } else {
      pageBuilder.setLineStyle(absX, absY, width, mode, color, lineWidth, 3);
    }
    currentState = newState;
  }

  /**
   * Draws the given image at the given location.
   *
   * @param image     An image
   * @param imageData The image data
   * @param imageRect The position on the page, including borders
   * @param bounds    The position of the image itself
   * @return returns the given image data.
   */
  @Override
  public byte[] renderImage(Image image, byte[] imageData, String name, Rectangle imageRect, Rectangle bounds, Adornment adornment, String summary, String description, String originalFormat) throws ReportException2 {
    ElementState newState = ElementState.DRAW_IMAGE;
    checkTransition(newState);
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("drawImage borderRect[" + imageRect
                + "|imageRect[" + bounds
                + "|text:" + summary
                + "]");
    }
    // This must run before imageRect is moved. bounds becomes relative to imageRect and is shifted
    // by the left and top border widths; for example, rect x 100, left border 2 and image x 102
    // give 4. Both rectangles are changed in place.
    bounds.x += adornment.getLeftBorderWidth() - imageRect.x;
    bounds.y += adornment.getTopBorderWidth() - imageRect.y;
    imageRect.x += getOffsetX();
    imageRect.y += getOffsetY();
    int background = adornment.getBackground();
    CellBorder borders = toBorderSet(adornment);
    pageBuilder.addImage(image, imageData, imageRect, bounds, background, borders, description);
    currentState = newState;
    return imageData;
  }

  /**
   * Converts the given adornment to the borders of a cell.
   */
  private CellBorder toBorderSet(Adornment adornment) {
    int background = adornment.getBackground();
    int color = adornment.getResolvedBorderColor();
    int lineWidth = adornment.getLineWidth();
    if (lineWidth == 0) {
      lineWidth = 1;
    }
    CellBorder.BorderSide top;
    // Style 0 gives an empty side. All sides share one color and one width.
    if (adornment.getTopStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(adornment.getTopStyle());
      top = new CellBorder.BorderSide(mode, color, lineWidth);
    }else {
      top = CellBorder.BorderSide.EMPTY;
    }
    CellBorder.BorderSide bottom;
    if (adornment.getBottomStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(adornment.getBottomStyle());
      bottom = new CellBorder.BorderSide(mode, color, lineWidth);
    }else {
      bottom = CellBorder.BorderSide.EMPTY;
    }
    CellBorder.BorderSide left;
    if (adornment.getLeftStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(adornment.getLeftStyle());
      left = new CellBorder.BorderSide(mode, color, lineWidth);
    }else {
      left = CellBorder.BorderSide.EMPTY;
    }
    CellBorder.BorderSide right;
    if (adornment.getRightStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(adornment.getRightStyle());
      right = new CellBorder.BorderSide(mode, color, lineWidth);
    }else {
      right = CellBorder.BorderSide.EMPTY;
    }
    // handle shadow
    boolean shadow = adornment.hasShadow();
    int shadowColor = 0;
    if(shadow) {
      // Unlike drawBorders, the shadow here is blended onto the adornment's own background.
      shadowColor = 0x7F000000 + adornment.getResolvedBorderColor();
      shadowColor = OdfUnits.blendColors(background, shadowColor);
    }
    return CellBorder.of(top, bottom, left, right, shadow, shadowColor);
  }

  /**
   * Creates a graphics context for a chart or drawing at the given location.
   */
  @Override
  public Graphics2D createGraphics(int x, int y, int width, int height, Adornment adornment, String description, String url) throws ReportException2 {
    ElementState newState = ElementState.CREATE_GRAPHICS;
    checkTransition(newState);
    int absX = x + getOffsetX();
    int absY = y + getOffsetY();
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("createGraphics[x:" + absX
                + "|y:" + absY
                + "|width:" + width
                + "|height:" + height
                + "]");
    }
    int background = adornment.getBackground();
    CellBorder borders = toBorderSet(adornment);
    Graphics2D g2d = pageBuilder.createGraphics(absX, absY, width, height, background, borders, description);
    currentState = newState;
    return g2d;
  }

  /*
   *********************************************************************************
   * Tables
   *********************************************************************************
   */
  /**
   * Does nothing for this format.
   */
  @Override
  public void startTable() {
  }

  /**
   * Notifies the receiver that a new table starts and computes the cell positions.
   */
  @Override
  public void writeTableRow(int x, int y, int[] columnWidths, int[] rowHeights,
                          Adornment adornment, String summary, String description)
          throws ReportException2 {
    ElementState newState = ElementState.START_TABLE;
    checkTransition(newState);
    int absX = x + getOffsetX();
    int absY = y + getOffsetY();
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("startTable[x:" + x
                + "|y:" + y
                + "|colWidths:" + Arrays.toString(columnWidths)
                + "|rowHeights:" + Arrays.toString(rowHeights)
                + "]");
    }
    // There is one more position than widths, so column + colSpan and row + rowSpan index the far
    // edge of a cell. For example, absX 50 and widths [100, 200] give [50, 150, 350].
    this.columnPositions = new int[columnWidths.length + 1];
    this.rowPositions = new int[rowHeights.length + 1];
    columnPositions[0] = absX;
    int pos = absX;
    for (int i = 1; i < columnPositions.length; i++) {
      pos += columnWidths[i - 1];
      columnPositions[i] = pos;
    }
    rowPositions[0] = absY;
    pos = absY;
    for (int i = 1; i < rowPositions.length; i++) {
      pos += rowHeights[i - 1] ;
      rowPositions[i] = pos;
    }
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("tableColumnPositions[" + Arrays.toString(columnPositions) + "]");
      ReportHelper.debug("tableRowPositions[" + Arrays.toString(rowPositions) + "]");
    }
    int width = 0;
    for (int i = 0; i < columnWidths.length; i++) {
      width = width + columnWidths[i] ;
    }
    int height = 0;
    for (int i = 0; i < rowHeights.length; i++) {
      height = height + rowHeights[i];
    }
    drawBorders(absX, absY, width, height, adornment, 0);
    pushOffset(new Point2D.Float(x, y));
    currentState = newState;
  }

  /**
   * Called when a table row starts.
   */
  @Override
  public void startRowGroup() throws ReportException2 {
    ElementState state = ElementState.START_ROW;
    checkTransition(state);
    currentState = state;
  }

  /**
   * Called when a row cell is started and data are filled in.
   */
  @Override
  public void writeTableCell(int column, int row, int colSpan, int rowSpan,
                           Adornment2 adornment2, Adornment adornment,
                           Insets insets, int rotation, int scaling, String text, String url) throws ReportException2 {
    ElementState newState = ElementState.START_CELL;
    checkTransition(newState);
    // A cell's bounds are looked up on the grid from startTable. Spans must stay within it, or the
    // index is out of range. For example, column 0 with colSpan 2 on [50, 150, 350] gives x 50 and
    // width 300.
    textX = columnPositions[column];
    textY = rowPositions[row];
    textWidth = columnPositions[column + colSpan] - textX;
    textHeight = rowPositions[row + rowSpan] - textY;
    this.url = url;
    // The table adornment's background is blended onto the cell's own background. adornment2 is
    // changed in place.
    if(adornment != null) {
      adornment2.setBackground(OdfUnits.blendColors(adornment2.getBackground(), adornment.getBackground()));
    }
    drawCellBorders(textX, textY, textWidth, textHeight, adornment2, rotation);
    // Marks the cell so the first chunk drawn creates its text cell.
    textBoxOpen = true;
    currentState = newState;
  }

  /**
   * Returns 0 for a null or empty array. Otherwise it sums indexes from start up to end, excluding
   * end. For example, [5, 7, 9] from 1 to 3 gives 16.
   */
  static int sumRange(int[] array, int start, int end) {
    if (array == null || array.length == 0) {
      return 0;
    }
    int result = 0;
    for (int i = start; i < end; i++) {
      result += array[i];
    }
    return result;
  }

  @Override
  public void startColumnGroup() throws ReportException2 {
    ElementState state = ElementState.END_CELL;
    checkTransition(state);
    currentState = state;
    // Ending a cell drops its element, so chunks of the next cell cannot append to it.
    currentElement = null;
    textBoxOpen = false;
  }

  /**
   * Called when a row has ended.
   */
  @Override
  public void endRowGroup() throws ReportException2 {
    ElementState state = ElementState.END_ROW;
    checkTransition(state);
    currentState = state;
  }

  /**
   * Called when a table has ended.
   */
  @Override
  public void endTable() throws ReportException2 {
    ElementState state = ElementState.END_TABLE;
    checkTransition(state);
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("endTable");
    }
    popOffset();
    currentState = state;
  }

  /**
   * Notifies the receiver that a new group starts. The first group level
   * creates a new sheet if groups are written as sheets.
   *
   * @param x          The current group level
   * @param groupLabel The group name
   * @throws ReportException2
   *          if a write error occurs
   */
  @Override
  public void addBookmark(int x, String groupLabel, String description) throws ReportException2 {
    ElementState newState = ElementState.START_GROUP;
    checkTransition(newState);
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("======================================================================");
      ReportHelper.debug("startGroup[currentGroupLevel:" + x + "|groupLabel:" + groupLabel + "]");
    }
    groupLevel = groupLevel + 1;
    // Group level 1 starts a new sheet named after the group when groups are written as sheets.
    // Deeper levels up to the limit count a group start at the last container's bottom.
    if (createGroupPages && groupLevel == 1) {
      bandLayout = reportContext.createSheetWriter(groupLabel);
    }else if(groupLevel <= groupDepthLimit) {
      pageBuilder.incrementRowStartCount(this.containerBottom);
    }
    currentState = newState;
  }

  /**
   * Notifies the receiver that a group has finished.
   */
  @Override
  public void endGroup() {
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("endGroup");
      ReportHelper.debug("======================================================================");
    }
    // This is checked before the decrement, so it mirrors the condition used when the group
    // started. Group ends are not checked against the state table.
    if ((!createGroupPages || groupLevel != 1) && groupLevel <= groupDepthLimit) {
      pageBuilder.incrementRowEndCount(this.containerBottom);
    }
    groupLevel = groupLevel - 1;
  }

  /**
   * Notifies the receiver that the last band
   * has finished and that no more output will be written.
   *
   * @throws ReportException2
   *          if a write error occurs
   */
  public void endDocument() throws ReportException2 {
    ElementState newState = ElementState.END_DOCUMENT;
    checkTransition(newState);
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("endDocument");
    }
    // Any offsets still on the stack are discarded.
    offsetStack.clear();
    currentState = newState;
  }

  /*=================== Getter & Setter ==========================*/


  OdsArchive getReportContext() {
    return reportContext;
  }

  /**
   * Creates a human-readable log of border values.
   * @param borders the adornment
   * @return String information
   */
  String describeAdornment(Adornment borders) {
    StringBuilder result = new StringBuilder();
    result.append("Adornment");
    result.append("[backColor:" + borders.getBackground());
    result.append("[borderColor:" + borders.getResolvedBorderColor());
    result.append("|topStyle:" + borders.getTopStyle());
    result.append("|bottomStyle:" + borders.getBottomStyle());
    result.append("|leftStyle:" + borders.getLeftStyle());
    result.append("|rightStyle:" + borders.getRightStyle());
    int lineStyle = borders.getEdgeStyle(true);
    result.append("|lineStyle:" + lineStyle);
    result.append("|lineWidth:" + borders.getLineWidth());
    result.append("|roundingWidth:" + borders.getRoundingWidth());
    result.append("|roundingHeight:" + borders.getRoundingHeight());
    result.append("|isShadow:" + borders.hasShadow() + "]");
    return result.toString();
  }

  /**
   * Translates the given chunk to a log string for debugging.
   * @param chunk the chunk
   * @return String information, or null for other chunk types
   */
  String describeChunk(Chunk2 chunk) {
    switch (chunk.getChunkType()) {
      case 1: {
        return describeTextChunk((TextChunk) chunk);
      }
      case 2: {
        return describeLineBreakChunk((LineBreakChunk) chunk);
      }
      case 3: {
        return describeBulletChunk((BulletChunk) chunk);
      }
      case 4: {
        return describeListChunk((ListChunk) chunk);
      }
      // Chunk types 5 and 6, and any unknown type, are not described.
      default:
        return null;
    }
  }

  /**
   * Translates the given chunk to a human-readable log string.
   * @param chunk the chunk
   * @return String information
   */
  String describeTextChunk(TextChunk chunk) {
    StringBuilder result = new StringBuilder();
    result.append("TextChunk");
    result.append("[color:" + (chunk.getFontKey() == null ? 0 : chunk.getFontKey().getSize()));
    result.append("|text:" + chunk.getText());
    result.append("|width:" + chunk.getWidth());
    result.append("|last:" + chunk.isLast());
    result.append("|first:" + chunk.isFirst() + "]\n");
    result.append(describeFontLayout(chunk.getFontLayout()));
    result.append(describeFontContext(chunk.getFontKey()));
    return result.toString();
  }

  /**
   * Translates the given line break chunk to a human-readable log string.
   */
  String describeLineBreakChunk(LineBreakChunk chunk) {
    StringBuilder result = new StringBuilder();
    result.append("LineBreakChunk");
    result.append("|firstLineIndent:" + chunk.getFirstLineIndent());
    result.append("|leftIndent:" + chunk.getLeftIndent());
    result.append("|lineSpacingAbsolute:" + chunk.getSpaceBefore());
    result.append("|lineSpacingRelative:" + chunk.getLineSpacing());
    result.append("|rightIndent:" + chunk.getRightIndent());
    result.append("|alignmentChanger:" + chunk.isAlignmentChanger());
    result.append("|firstLine:" + chunk.isFirstLine());
    result.append("|lastLine:" + chunk.isLastLine());
    result.append("|onlyLineBreak:" + chunk.isOnlyLineBreak());
    result.append("|wordWrapLineBreak:" + chunk.isSoftBreak());
    result.append("|width:" + chunk.getWidth());
    result.append("|last:" + chunk.isLast());
    result.append("|first:" + chunk.isFirst() + "]");
    return result.toString();
  }

  /**
   * Translates the given chunk to a human-readable log string.
   * @param chunk the chunk
   * @return String information
   */
  String describeBulletChunk(BulletChunk chunk) {
    StringBuilder result = new StringBuilder();
    result.append("BulletChunk");
    result.append("[value:" + chunk.getValue());
    result.append("|heightOffset:" + chunk.getBulletSize());
    result.append("|bulletType:" + chunk.getLevel());
    result.append("|symbolWidth:" + chunk.getBulletWidth());
    result.append("|width:" + chunk.getWidth());
    result.append("|last:" + chunk.isLast());
    result.append("|first:" + chunk.isFirst() + "]\n");
    result.append(describeFontContext(chunk.getFont()));
    return result.toString();
  }

  /**
   * Translates the given chunk to a human readable string.
   * @param chunk the chunk
   * @return String information
   */
  String describeListChunk(ListChunk chunk) {
    StringBuilder result = new StringBuilder();
    result.append("ListChunk");
    result.append("[listType:" + chunk.getType());
    result.append("[beginningTag:" + chunk.isBeginning());
    result.append("|width:" + chunk.getWidth());
    result.append("|last:" + chunk.isLast());
    result.append("|first:" + chunk.isFirst() + "]\n");
    return result.toString();
  }

  /**
   * Translates the given font layout to a human readable string, or null if there is none.
   */
  String describeFontLayout(BaseFont2 font) {
    StringBuilder result = new StringBuilder();
    // Returns null without a font, which the caller's StringBuilder appends as "null".
    if (font == null) {
      return null;
    }
    result.append(" \\FontLayout");
    result.append("[name:" + font.getName());
    result.append("[sizePoints:" + font.getPointSize());
    result.append("|sizeTwips:" + font.getSize());
    result.append("|style:" + font.getStyle() + "]\n");
    return result.toString();
  }

  /**
   * Translates the given font context to a human readable string, or null if there is none.
   */
  String describeFontContext(FontKey context) {
    StringBuilder result = new StringBuilder();
    if (context == null) {
      return null;
    }
    result.append(" \\FontContext");
    result.append("[ccStyle:" + context.getStyle());
    result.append("[color:" + context.getSize());
    result.append("|strikethrough:" + context.isStrikethrough());
    result.append("|underline:" + context.isUnderline());
    result.append("|italic:" + context.isItalic());
    result.append("|bold:" + context.isBold() + "]\n");
    return result.toString();
  }

  @Override
  public void writeValue(Number chunk, String text, com.inet.report.graphics.NumberStyle cellFormat, FontKey fontKey, int align) throws ReportException2 {
    if (suppressOutput) {
          if (ReportHelper.isDebug()) {
            ReportHelper.debug("Ignore drawNumberValue[value:" + chunk + "|display:" + text + "]");
          }
          return;
        }
    ElementState newState = ElementState.DRAW_VALUE;
    // In a flow layout the text box was only stored by startTextBox, so it is opened here from the
    // stored geometry before the value is written. Table cells and already opened boxes use textX,
    // textY, textWidth and textHeight as they are.
    if(currentState != ElementState.START_TEXT_BOX && currentState != ElementState.START_CELL) {
      writeCell(containerX, containerY, containerWidth, containerHeight, containerFlag, containerAdornment, containerSpacingX, containerSpacingY, containerLabel, containerTag);
    }
    checkTransition(newState); //throws IllegalStateE
    // The typed cell is created here. Clearing the flag keeps a later chunk from creating a second
    // cell over it.
    textBoxOpen = false;
    TextStyle cellTextStyle = toFontContext(fontKey);
    // Precision 6, or precision 2 with a nonzero group size, is written as a currency style.
    // Precision 5 is written as a percentage style, and everything else as a plain number style.
    if(cellFormat.getPrecision() == 6 || (cellFormat.getPrecision() == 2 && cellFormat.getGroupSize() != 0)) {
      CurrencyStyle currencyStyle = reportContext.currencyStyle(cellFormat);
      DataStyle dataStyle = reportContext.cacheNumberStyle(currencyStyle);
      currentElement = pageBuilder.addNumberCell(chunk, text, cellFormat, dataStyle, cellTextStyle, textX, textY, textWidth, textHeight);
    }else if (cellFormat.getPrecision() == 5){
      PercentageStyle percentageStyle = reportContext.percentageStyle(cellFormat);
      DataStyle dataStyle = reportContext.cacheNumberStyle(percentageStyle);
      currentElement = pageBuilder.addNumberValueCell(chunk, text, dataStyle, cellTextStyle, textX, textY, textWidth, textHeight);
    }else{
      NumberStyle numberStyle = reportContext.numberStyle(cellFormat);
      DataStyle dataStyle = reportContext.cacheNumberStyle(numberStyle);
      currentElement = pageBuilder.addNumericCell(chunk, text, dataStyle, cellTextStyle, textX, textY, textWidth, textHeight);
    }
    pageBuilder.setAlignment(textX, textY, textWidth, textHeight, toTextAlignment(align));
    currentState = newState;
  }

  @Override
  public void writeValue(Date chunk, String text, CellStyle cellFormat, FontKey fontKey, int align) throws ReportException2 {
    if (suppressOutput) {
          if (ReportHelper.isDebug()) {
            ReportHelper.debug("Ignore drawDateValue[value:" + chunk + "|display:" + text + "]");
          }
          return;
        }
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("drawDateValue[value:" + chunk + "|display:" + text + "]");
    }
    if(currentState != ElementState.START_TEXT_BOX && currentState != ElementState.START_CELL) {
      writeCell(containerX, containerY, containerWidth, containerHeight, containerFlag, containerAdornment, containerSpacingX, containerSpacingY, containerLabel, containerTag);
    }
    ElementState newState = ElementState.DRAW_VALUE;
    checkTransition(newState); //throws IllegalStateE
    textBoxOpen = false;
    DateStyle dateStyle =  reportContext.dateStyle(cellFormat);
    DataStyle dataStyle = reportContext.cacheNumberStyle(dateStyle);
    TextStyle cellTextStyle = toFontContext(fontKey);
    currentElement = pageBuilder.addDateCell(chunk, text, dataStyle, cellTextStyle, textX, textY, textWidth, textHeight);
    pageBuilder.setAlignment(textX, textY, textWidth, textHeight, toTextAlignment(align));
    currentState = newState;
  }

  @Override
  public void writeValue(Time chunk, String text, CellFormat cellFormat, FontKey fontKey, int align) throws ReportException2 {
    if (suppressOutput) {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("drawTimeValue[value:" + chunk + "|display:" + text + "]");
      }
      return;
    }
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("drawTimeValue[value:" + chunk + "|display:" + text + "]");
    }
    if(currentState != ElementState.START_TEXT_BOX && currentState != ElementState.START_CELL) {
      writeCell(containerX, containerY, containerWidth, containerHeight, containerFlag, containerAdornment, containerSpacingX, containerSpacingY, containerLabel, containerTag);
    }
    ElementState newState = ElementState.DRAW_VALUE;
    checkTransition(newState); //throws IllegalStateE
    textBoxOpen = false;
    TimeStyle timeStyle =  reportContext.timeStyle(cellFormat);
    DataStyle dataStyle = reportContext.cacheNumberStyle(timeStyle);
    TextStyle cellTextStyle = toFontContext(fontKey);
    currentElement = pageBuilder.addTimeCell(chunk, text, dataStyle, cellTextStyle, textX, textY, textWidth, textHeight);
    pageBuilder.setAlignment(textX, textY, textWidth, textHeight, toTextAlignment(align));
    currentState = newState;
  }

  @Override
  public void writeValue(java.util.Date chunk, String text, IndexedName dateFormat, CellStyle cellFormat, CellFormat timeFormat, FontKey fontKey, int align) throws ReportException2 {
    if (suppressOutput) {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("drawDateTimeValue[value:" + chunk + "|display:" + text + "]");
      }
      return;
    }
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("drawDateTimeValue[value:" + chunk + "|display:" + text + "]");
    }
    if(currentState != ElementState.START_TEXT_BOX && currentState != ElementState.START_CELL) {
      writeCell(containerX, containerY, containerWidth, containerHeight, containerFlag, containerAdornment, containerSpacingX, containerSpacingY, containerLabel, containerTag);
    }
    ElementState newState = ElementState.DRAW_VALUE;
    checkTransition(newState); //throws IllegalStateE
    textBoxOpen = false;
    DateTimeStyle dateTimeStyle =  reportContext.dateTimeStyle(dateFormat, cellFormat, timeFormat);
    DataStyle dataStyle = reportContext.cacheNumberStyle(dateTimeStyle);
    TextStyle cellTextStyle = toFontContext(fontKey);
    currentElement = pageBuilder.addDateTimeCell(chunk, text, dataStyle, cellTextStyle, textX, textY, textWidth, textHeight);
    pageBuilder.setAlignment(textX, textY, textWidth, textHeight, toTextAlignment(align));
    currentState = newState;
  }

  @Override
  public void writeValue(Boolean chunk, String text, BooleanFormat cellFormat, FontKey fontKey, int align) throws ReportException2 {
    if (suppressOutput) {
          if (ReportHelper.isDebug()) {
            ReportHelper.debug("drawBooleanValue[value:" + chunk + "|display:" + text + "]");
          }
          return;
        }
    if (ReportHelper.isDebug()) {
      ReportHelper.debug("drawBooleanValue[value:" + chunk + "|display:" + text + "]");
    }
    if(currentState != ElementState.START_TEXT_BOX && currentState != ElementState.START_CELL) {
      writeCell(containerX, containerY, containerWidth, containerHeight, containerFlag, containerAdornment, containerSpacingX, containerSpacingY, containerLabel, containerTag);
    }
    ElementState newState = ElementState.DRAW_VALUE;
    checkTransition(newState); //throws IllegalStateE
    textBoxOpen = false;
    BooleanStyle booleanStyle =  reportContext.booleanStyle(cellFormat);
    DataStyle dataStyle = reportContext.cacheNumberStyle(booleanStyle);
    TextStyle cellTextStyle = toFontContext(fontKey);
    currentElement = pageBuilder.addBooleanCell(chunk, text, dataStyle, cellTextStyle, textX, textY, textWidth, textHeight);
    pageBuilder.setAlignment(textX, textY, textWidth, textHeight, toTextAlignment(align));
    currentState = newState;
  }

  @Override
  public void setColumnVisibility(int[] indexes, boolean cutLeft) {
  }

  /*========== Utility methods ================*/
  private void checkTransition(ElementState newState) {
    // States without an entry, such as NONE, the END_ states and the DRAW_ states, allow any next
    // state. Only the listed states are checked.
    Set<ElementState> allowedStates = allowedTransitions.get(currentState);
    if (allowedStates != null) {
      if (!allowedStates.contains(newState)) {
        throw new IllegalStateException("After state '" + currentState
                + "' must not follow '" + newState + "'!");
      }
    }
  }

  /**
   * Draws the background, borders and shadow of the given adornment.
   *
   * @param x       x position
   * @param y       y position
   * @param width   section/text box width
   * @param height  section/text box height
   * @param boxAdornment  background, border styles, colors and shadow
   * @param rotation rotation
   */
  private void drawBorders(int x, int y, int width, int height, Adornment boxAdornment, int rotation) {
    pageBuilder.setBackground(x, y, width, height, boxAdornment.getBackground());
    if(boxAdornment.getBackground() != 0xFFFFFFFF) { //not transparent
      // Inner borders are cleared only for a non-transparent background. Transparent areas keep the
      // borders between their cells.
      pageBuilder.clearInnerBorders(x, y, width, height);
    }
    int color = boxAdornment.getResolvedBorderColor();
    int lineWidth = boxAdornment.getLineWidth();
    if (lineWidth == 0) {
      lineWidth = 1;
    }

    if (boxAdornment.getTopStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(boxAdornment.getTopStyle());
      pageBuilder.setLineStyle(x, y, width, mode, color, lineWidth, 1);
    }
    if (boxAdornment.getBottomStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(boxAdornment.getBottomStyle());
      // Bottom and right edges are placed at the far side of the box, at y + height and x + width.
      pageBuilder.setLineStyle(x, y + height, width, mode, color, lineWidth, 2);
    }
    if (boxAdornment.getLeftStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(boxAdornment.getLeftStyle());
      pageBuilder.setBorderLineStyle(x, y, height, mode, color, lineWidth, 1);
    }
    if (boxAdornment.getRightStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(boxAdornment.getRightStyle());
      pageBuilder.setBorderLineStyle(x + width, y, height, mode, color, lineWidth, 2);
    }
    if(boxAdornment.hasShadow()) {
      int rgb = boxAdornment.getResolvedBorderColor();
      int newRgb = 0x7F000000 + rgb;
      // The shadow is blended onto the background remembered by the last drawCell, not onto this
      // adornment's own background.
      int shadowColor = OdfUnits.blendColors(backgroundColor, newRgb);
      pageBuilder.setShadow(x, y, width, height, shadowColor);
    }
    applyTextRotation(x, y, width, height, rotation);
  }

  /**
   * @param x        x position
   * @param y        y position
   * @param width    cell width
   * @param height   cell height
   * @param cellAdornment  all adornment
   * @param rotation rotation
   */
  private void drawCellBorders(int x, int y, int width, int height, Adornment2 cellAdornment, int rotation) {
    pageBuilder.setBackground(x, y, width, height, cellAdornment.getBackground());
    if(cellAdornment.getBackground() != 0xFFFFFFFF) { //not transparent
      pageBuilder.clearInnerBorders(x, y, width, height);
    }
    // Unlike drawBorders, each side uses its own color and width, with no minimum width and no
    // shadow.
    if (cellAdornment.getTopStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(cellAdornment.getTopStyle());
      pageBuilder.setLineStyle(x, y, width, mode, cellAdornment.getTopBorderColor(), cellAdornment.getTopLineWidth(), 1);
    }
    if (cellAdornment.getBottomStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(cellAdornment.getBottomStyle());
      pageBuilder.setLineStyle(x, y + height, width, mode, cellAdornment.getBottomBorderColor(), cellAdornment.getBottomLineWidth(), 2);
    }
    if (cellAdornment.getLeftStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(cellAdornment.getLeftStyle());
      pageBuilder.setBorderLineStyle(x, y, height, mode, cellAdornment.getLeftBorderColor(), cellAdornment.getLeftLineWidth(), 1);
    }
    if (cellAdornment.getRightStyle() != 0) {
      CellBorder.LineStyle mode = CellBorder.fromBorderMode(cellAdornment.getRightStyle());
      pageBuilder.setBorderLineStyle(x + width, y, height, mode, cellAdornment.getRightBorderColor(), cellAdornment.getRightLineWidth(), 2);
    }

    applyTextRotation(x, y, width, height, rotation);
  }

  /**
   * Only 90, 180 and 270 set a rotation. Any other value, 0 included, leaves the cell unrotated.
   */
  private void applyTextRotation(int x, int y, int width, int height, int rotation) {
    switch (rotation) {
      case 90:
        pageBuilder.setTextRotation(x, y, width, height, TableCellStyle.TextRotation.TEXT_ROTATION_90_DEGREE);
        break;
      case 180:
        pageBuilder.setTextRotation(x, y, width, height, TableCellStyle.TextRotation.TEXT_ROTATION_180_DEGREE);
        break;
      case 270:
        pageBuilder.setTextRotation(x, y, width, height, TableCellStyle.TextRotation.TEXT_ROTATION_270_DEGREE);
        break;
      default:
        // No action needed
    }
  }

  /**
   * Retrieves the absolute X offset of the current container.
   *
   * @return The horizontal X offset
   */
  private int getOffsetX() {
    Point2D offset = getOffset();
    return (int) offset.getX();
  }

  /**
   * Retrieves the absolute Y offset of the current container.
   *
   * @return The vertical Y offset
   */
  private int getOffsetY() {
    Point2D offset = getOffset();
    return (int) offset.getY();
  }

  /**
   * The offset is the sum of every entry on the stack, truncated to int after each addition. It is
   * cached until the next push or pop.
   */
  private Point2D getOffset() {
    if (cachedOffset != null) {
      return cachedOffset;
    }
    int offsetX = 0;
    int offsetY = 0;
    for (Point2D point2D : offsetStack) {
      offsetX = (int) (offsetX + point2D.getX());
      offsetY = (int) (offsetY + point2D.getY());
    }
    cachedOffset = new Point2D.Float(offsetX, offsetY);
    return cachedOffset;
  }

  private void pushOffset(Point2D offset) {
    // The cache must be dropped before the stack changes, or the old sum would still be returned.
    cachedOffset = null;
    offsetStack.push(offset);
  }

  private void popOffset() {
    cachedOffset = null;
    offsetStack.pop();
  }

  @Override
  public void writeImageCell(int xpos, int junk, int width, int height, Adornment style, KeyStoreSigner content) throws ReportException2 {
    throw new ReportException2("Feature not supported for this format", 0);
  }

  @Override
  public void finishRows() {

  }

  @Override
  public void flushPage() throws ReportException2 {
    throw new ReportException2("Feature not supported for this format", 0);
  }

  @Override
  public void writeText(int xpos, int junk, int width, int height, Adornment style, String value, String text, boolean link) throws ReportException2 {
    // A text box is opened and closed at once with no value drawn, so the text goes through the
    // no-value branch of beginGroup.
    writeMergedCell(xpos, junk, width, height, false, style, 0, 0, value, text, false);
    beginGroup();
  }

  @Override
  public void writeList(int xpos, int ypos, int width, int height, Adornment style, int options, String[] pageEntries, FontKey font, String link) throws ReportException2 {
    throw new ReportException2("Feature not supported for this format", 0);
  }

  @Override
  public void writeLink(int x, int y, int width, int height, Adornment style, String name, String value,
          boolean checked, boolean enabled) throws ReportException2 {
  }

  @Override
  public void handleError(Graphics2D g, Exception e) {

  }

  static void requireInArray(int[] array, int element, String namePrefix) {
    boolean found = false;
    for (int elem : array) {
      if (elem == element) {
        found = true;
        break;
      }
    }
    if (!found) {
      // namePrefix is a MessageFormat pattern whose {0} receives the missing element. Because
      // MessageFormat formats the number, large values may contain grouping separators.
      String message = MessageFormat.format(namePrefix, new Object[] {Integer.valueOf(element)});
      throw new IllegalArgumentException(message);
    }
  }

  private boolean usesFlowLayout() {
    // Any other mode writes text boxes directly at startTextBox.
    return layoutMode == OverflowMode.singlecell
            || layoutMode == OverflowMode.linebreak
            || layoutMode == OverflowMode.multicells
            || layoutMode == OverflowMode.oneline;
  }

  private boolean needsLineBreak(LineBreakChunk chunk) {
    // In multicells mode every line break counts. Other modes count only breaks that are not word
    // wraps.
    return layoutMode == OverflowMode.multicells ? true : !chunk.isSoftBreak();
  }
}
