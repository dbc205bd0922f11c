package com.inet.report.postscript;

import com.inet.report.signing.KeyStoreSigner;
import com.inet.report.ReportException2;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.ImageChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableWriter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The Class PostScriptRenderer handles all graphical methods for creating
 * drawings, texts and lines. This class uses {@link PsGraphics2D}
 * to handle Graphics2D elements
 */
class PostScriptRenderer implements TableWriter {
  /**
   * Receives the body stream that each drawing method writes to, so later chunk and image output
   * goes to the same buffer.
   */
  private final PsDocumentWriter context;

  private final BorderPainter borderPainter;

  /**
   * Holds at most one graphics object, because createGraphics clears it on every call.
   */
  private ArrayList<PsGraphics2D> clips;

  private final OutputBuffer fillStream;

  private final OutputBuffer bufferStream;

  private final OutputBuffer strokeStream;

  /**
   * Collects borders written with reservePlace inside a cell group; endCellGroup appends it behind
   * the group border.
   */
  private final OutputBuffer groupBuffer;

  private final OutputBuffer pageStream;

  private final OutputBuffer graphicsStream;

  /**
   * Position in pageStream where the buffered group content is inserted when the group ends.
   */
  private int groupStart;

  /**
   * -1 after construction, after beginRow in direct mode and after endCellGroup.
   */
  private int fillColor = -1;

  private int strokeColor = -1;

  /**
   * True outside a cell group and false between writeCell and endCellGroup. It selects which
   * coordinates, color and stream drawCell and the border methods use.
   */
  private boolean directMode = true;

  private boolean clipActive;

  private int[] curBounds = new int[4];

  /*
   * x- and y coordinates are used for writing image streams.
   */
  private int[] imageBounds = new int[4];

  private transient int baseY;

  private transient int baseX;

  private transient int altY;

  private transient int altX;

  private int cursorX;

  private int cursorY;

  private int textOffsetX;

  private int textOffsetY;

  /**
   * Constructor
   *
   * @param context PsDocumentWriter
   */
  PostScriptRenderer(PsDocumentWriter context) {
    super();
    this.context = context;
    this.borderPainter = new BorderPainter(this);
    this.clips = new ArrayList<PsGraphics2D>();
    this.fillStream = context.getPatternStream();
    this.strokeStream = context.getShadingStream();
    this.pageStream = context.getScratchStream();
    this.graphicsStream = context.getColorStream();
    this.bufferStream = new OutputBuffer();
    this.groupBuffer = new OutputBuffer();
    this.groupStart = 0;
    setDirectMode(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void drawCell(int x, int y, int width, int height, int attr, boolean trans) throws ReportException2 {
    // In direct mode the cell sets base and fill color and goes to fillStream. Inside a group it
    // sets alt and stroke color and goes to bufferStream.
    OutputBuffer os;
    if (directMode) {
      setBaseX(x);
      setBaseY(y);
      fillColor = attr;
      os = fillStream;
    } else {
      setAltX(x);
      setAltY(y);
      strokeColor = attr;
      os = bufferStream;
    }

    // Position and color are already recorded, so a skipped cell still affects later drawing. For
    // example, attr -1 has all top bits set and fills nothing.
    if ((attr & 0xFF000000) == 0xFF000000) {
      return;
    }
    // draw colored area
    int offsetX = getCursorX(), offsetY = getCursorY();
    // Inside a group, the fill is offset by the group's base position as well as the cursor.
    if (!directMode) {
      offsetX += getBaseX();
      offsetY += getBaseY();
    }
    PathSegment.writeColoredFill(os, PathSegment.createRectangle(x + context.getLeftMargin() + offsetX, y
        + context.getTopMargin() + offsetY, width, height), 1, attr);
    context.setBodyStream(os);
  }

  @Override
  public void beginRow() throws ReportException2 {
    // Clears the row color only in direct mode; inside a group the stroke color stays until
    // endCellGroup.
    if (directMode) {
      fillColor = -1;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeCell(int x, int y, int width, int height, Adornment border, String transition) throws ReportException2 {
    BorderPainter bp = borderPainter;
    OutputBuffer os;

    // The cursor is set first, so the first two drawCell arguments below are always 0.
    setCursorX(x);
    setCursorY(y);

    // group border
    setDirectMode(false);
    // Marked before the clip is written, so endCellGroup inserts the group border ahead of the
    // clip operators and outside the clip.
    groupStart = pageStream.getLength();
    os = bufferStream;
    context.setBodyStream(os);
    bp.drawCell(x - getCursorX(), y - getCursorY(), width, height, context.getLeftMargin(), context.getTopMargin(),
        border, border.getBackground(), true, os);

    // Opens a saved graphics state on pageStream that endCellGroup's restore closes.
    PostScriptOps.clipRect(x + context.getLeftMargin() + getBaseX(), y + context.getTopMargin() + getBaseY(), width, height,
        pageStream);
  }

  /**
   * Ends a group of cells.
   */
  @Override
  public void endCellGroup() throws ReportException2 {
    // Pops the state pushed by writeCell's clipRect.
    PostScriptOps.restoreGraphicsState(pageStream);
    setCursorX(0);
    setCursorY(0);
    setAltX(0);
    setAltY(0);
    strokeColor = -1;
    setDirectMode(true);
    // Must run before the insert so reserved borders follow the group border. Both buffers are
    // reset only after the insert has read them.
    groupBuffer.writeTo(bufferStream);
    pageStream.insert(groupStart, bufferStream);
    bufferStream.reset();
    groupBuffer.reset();
    groupStart = 0;

  }

  @Override
  public void addBookmark(int level, String text, String link) throws ReportException2 {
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
  public void writeText(int x, int y, int width, int height, Adornment border, //NOSONAR
                        String transition, String link, boolean reservePlace) throws ReportException2 {
    BorderPainter bp = borderPainter;
    OutputBuffer os = pageStream;
    // Reserved-place borders are buffered rather than written straight to the page: strokeStream
    // in direct mode, groupBuffer inside a group.
    if (reservePlace) {
      if (directMode) {
        os = strokeStream;
      } else {
        os = groupBuffer;
      }
    }
    context.setBodyStream(os);
    bp.drawCell(x, y, width, height, context.getLeftMargin(), context.getTopMargin(), border, directMode ? fillColor
        : strokeColor, false, os);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeMergedCell(int x, int y, int width, int height, boolean first, Adornment border, int offsetX,
                              int offsetY, String transition, String link, boolean reservePlace) throws ReportException2 {
    // Stored for the text chunks that writeNumber draws next.
    textOffsetX = offsetX;
    textOffsetY = offsetY;
    BorderPainter bp = borderPainter;
    OutputBuffer os = pageStream;
    context.setBodyStream(os);
    bp.drawCell(x, y, width, height, context.getLeftMargin(), context.getTopMargin(), border, directMode ? fillColor
        : strokeColor, true, os);
    // Kept as the clip for image chunks drawn later by writeNumber.
    curBounds[0] = x + context.getLeftMargin() + getBaseX() + getCursorX() + getAltX();
    curBounds[1] = y + context.getTopMargin() + getBaseY() + getCursorY() + getAltY();
    curBounds[2] = width;
    curBounds[3] = height;
    // Pushes a graphics state on pageStream; the next beginGroup pops it.
    PostScriptOps.clipRect(x + context.getLeftMargin() + getBaseX() + getCursorX() + getAltX(), y + context.getTopMargin()
        + getBaseY() + getCursorY() + getAltY(), width, height, os);
  }

  @Override
  public void beginGroup() throws ReportException2 {
    // Closes the clip left open by the preceding writeMergedCell.
    PostScriptOps.restoreGraphicsState(pageStream);
    textOffsetX = 0;
    textOffsetY = 0;
    curBounds[0] = 0;
    curBounds[1] = 0;
    curBounds[2] = 0;
    curBounds[3] = 0;
  }

  /**
   * Writes a text chunk.
   *
   * @param chunk   the chunk to write
   * @param offsetX int
   * @param offsetY int
   * @param offset  int
   */
  @Override
  public void writeNumber(Chunk2 chunk, int offsetX, int offsetY, int offset) throws ReportException2 {//NOSONAR
    if (context.getBodyStream() == null) {
      context.setBodyStream(context.getScratchStream());
    }
    // Only types 1, 3, 4 and 6 produce output; every other type is ignored.
    switch (chunk.getChunkType()) {
      /*
       * Write TextElement
       */
      case 1: {
        OutputBuffer os = context.getBodyStream();
        if (os == null) {
          os = context.getScratchStream();
        }
        context.getResourceWriter().drawTextElement(chunk, offsetX, offsetY, offset, textOffsetX, textOffsetY, os);
        if (context.getResourceWriter().getDrawings() != null) {
          context.getResourceWriter().flushDrawings();
        }
        break;
      }
      /*
       * Write Bullet
       */
      case 3: {
        BulletChunk bullet = (BulletChunk) chunk;
        context.getResourceWriter().drawElement(bullet, offsetX, offsetY, offset);
        break;
      }
      /*
       * Write list element
       */
      case 4: {
        ListChunk listElement = (ListChunk) chunk;
        context.getResourceWriter().trimNamePrefix(listElement);
        break;
      }
      /*
       * Write image
       */
      case 6: {
        context.setBodyStream(context.getScratchStream());
        ImageChunk element = (ImageChunk) chunk;
        //Set clip rectangle of image
        imageBounds[0] = offsetX + context.getLeftMargin() + getBaseX() + getCursorX();
        imageBounds[1] = offsetY + context.getTopMargin() + getBaseY() + getCursorY() + getAltY();
        // Chunk size is in points and is converted to twips. For example, 100 pt gives 1500.
        imageBounds[2] = element.getWidth() * PostScriptOps.TWIPS_PER_POINT;
        imageBounds[3] = element.getHeight() * PostScriptOps.TWIPS_PER_POINT;
        // Uses the bounds of the last merged cell or image. After beginGroup these are all zero.
        PostScriptOps.clipRect(curBounds[0], curBounds[1], curBounds[2], curBounds[3], context.getScratchStream());
        context.getScratchStream().writeString(
            ((offsetX + context.getLeftMargin() + getBaseX() + getCursorX()) + PostScriptOps.SPACE + PostScriptOps.SPACE
                + (offsetY + context.getTopMargin() + getBaseY() + getCursorY() + getAltY()) + " m" + PostScriptOps.NEWLINE));
        context.getShadingWriter().writeImage(element.getImage(), imageBounds, context.getScratchStream(), null, true, false,
            null);
        //End clip rectangle of image
        PostScriptOps.restoreGraphicsState(context.getScratchStream());
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeEmptyCell(int x, int y, int width, int height, Adornment border) throws ReportException2 {

    // nothing to draw if both width and height are zero
    boolean isZeroWidth = width == 0;
    boolean isZeroHeight = height == 0;

    if (isZeroWidth && isZeroHeight) {
      return;
    }

    OutputBuffer os = pageStream;

    context.setBodyStream(os);

    int offsetX = 0, offsetY = 0;
    int lineWidth = border.getLineWidth();
    // Only lines at least LINE_WIDTH_LIMIT wide are shifted by half their width. For example, a
    // horizontal line 40 wide moves down 20.
    if (lineWidth >= PostScriptOps.LINE_WIDTH_LIMIT) {
      if (isZeroHeight) {
        offsetY = lineWidth / 2;
      }
      if (isZeroWidth) {
        offsetX = lineWidth / 2;
      }
    }

    int col = border.getResolvedBorderColor();

    // first line
    PathSegmentList path = PathSegment.createLine(x + offsetX + context.getLeftMargin() + getBaseX() + getCursorX()
        + getAltX(), y + offsetY + context.getTopMargin() + getBaseY() + getCursorY() + getAltY(), x + width - 1
        + offsetX + context.getLeftMargin() + getBaseX() + getCursorX() + getAltX(), y + height - 1 + offsetY
        + context.getTopMargin() + getBaseY() + getCursorY() + getAltY());
    boolean twoLines = false;
    if (twoLines) {
      BorderPainter.strokeBorderPath(directMode ? strokeStream : groupBuffer, path, col, border, isZeroHeight);
    } else {
      BorderPainter.strokeBorderPath(pageStream, path, col, border, isZeroHeight);
    }

    // Style 2 adds a parallel second line. Its skew is 2 * width / 15 / 0.05: a width of 30 gives
    // 4 / 0.05 = 80.
    if (border.getEdgeStyle(isZeroHeight) == 2) {
      // second line
      int skew = (int) (((2 * lineWidth) / PostScriptOps.TWIPS_PER_POINT_F) / PostScriptOps.POINT_SCALE);

      // A vertical line is shifted sideways and a horizontal one downwards.
      if (isZeroWidth) {
        path = PathSegment.createLine(x + skew + getCursorX() + context.getLeftMargin() + getBaseX() + getAltX(), y
            + getCursorY() + context.getTopMargin() + getBaseY() + getAltY(), x + width - 1 + skew + getCursorX()
            + context.getLeftMargin() + getBaseX() + getAltX(), y + height - 1 + getCursorY() + context.getTopMargin()
            + getBaseY() + getAltY());

      } else {
        path = PathSegment.createLine(x + getCursorX() + getAltX() + context.getLeftMargin() + getBaseX(), y + skew
            + getCursorY() + context.getTopMargin() + getBaseY() + getAltY(), x + width - 1 + getCursorX() + getAltX()
            + context.getLeftMargin() + getBaseX(), y + height - 1 + skew + getCursorY() + context.getTopMargin()
            + getBaseY() + getAltY());

      }
      if (twoLines) {
        BorderPainter.strokeBorderPath(directMode ? strokeStream : groupBuffer, path, col, border, isZeroHeight);
      } else {
        BorderPainter.strokeBorderPath(pageStream, path, col, border, isZeroHeight);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] renderImage(Image img, byte[] data, String filename, Rectangle ldibbounding, //NOSONAR
                            Rectangle clipbounding, Adornment border, String format, //NOSONAR
                            String transition, String link) throws ReportException2 {//NOSONAR
    OutputBuffer os = context.getColorStream();
    context.setBodyStream(os);
    // Changes the caller's border: an unset background (-1) takes the current mode's color.
    if (border.getBackground() == -1) {
      border.setBackground(directMode ? fillColor : strokeColor);
    }
    // The border goes to the scratch stream, even though the color stream was just made the body
    // stream.
    borderPainter.drawCell(ldibbounding.x, ldibbounding.y, ldibbounding.width, ldibbounding.height,
        context.getLeftMargin(), context.getTopMargin(), border, directMode ? fillColor : strokeColor, true,
        context.getScratchStream());
    // bounds of the image
    curBounds[0] = ldibbounding.x + context.getLeftMargin() + getBaseX() + getCursorX() + getAltX();
    curBounds[1] = ldibbounding.y + context.getTopMargin() + getBaseY() + getCursorY() + getAltY();
    curBounds[2] = ldibbounding.width;
    curBounds[3] = ldibbounding.height;

    // clip rectangle of the image
    imageBounds[0] = clipbounding.x + context.getLeftMargin() + getBaseX() + getCursorX() + getAltX();
    imageBounds[1] = clipbounding.y + context.getTopMargin() + getBaseY() + getCursorY() + getAltY();
    imageBounds[2] = clipbounding.width;
    imageBounds[3] = clipbounding.height;
    os = context.getScratchStream();
    // The clip and its restore are written even when img is null, so the saved graphics states
    // stay balanced.
    PostScriptOps.clipRect(imageBounds[0], imageBounds[1], imageBounds[2], imageBounds[3], os);
    context.getScratchStream().writeString(
        imageBounds[0] + PostScriptOps.SPACE + PostScriptOps.SPACE + imageBounds[1] + " m" + PostScriptOps.NEWLINE);

    // A null filename sets the flag that is passed as true.
    if (img != null) {
      context.getShadingWriter().writeImage(img, imageBounds, os, filename, filename == null, false, null);
    }
    //End clip rectangle of image
    PostScriptOps.restoreGraphicsState(os);

    // The image bytes are returned unchanged.
    return data;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Graphics2D createGraphics(int x, int y, int width, int height, Adornment border, String presentation, //NOSONAR
                                   String link) throws ReportException2 {
    Graphics2D g2d;

    context.setBodyStream(graphicsStream);
    borderPainter.drawCell(x, y, width, height, context.getLeftMargin(), context.getTopMargin(), border, directMode
        ? fillColor : strokeColor, true, graphicsStream);
    /*
     * A new PsGraphics2D object is only created if no clip is active.
     */
    g2d = null;
    // While a clip is active no object is created, and the method returns null.
    if (!isClipActive()) {
      g2d = new PsGraphics2D(x + getBaseX() + getCursorX() + getAltX(), y + getBaseY() + getCursorY() + getAltY(),
          width, height, context);
      if (g2d != null) {
        // Integer division converts twips to points and drops the remainder. For example, 1510
        // gives 100.
        Rectangle2D bounds = new Rectangle2D.Double(0, 0, width / 15, height / 15);
        ((PsGraphics2D) g2d).setClip(bounds);
      }
    }

    // Every call empties the list, so only the latest graphics object is kept.
    clips.clear();
    if (g2d != null) {
      clips.add((PsGraphics2D) g2d);
    }

    return g2d;
  }

  @Override
  public void handleError(Graphics2D graphics, Exception exc) {
    // we have no specific error handling
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setColumnWidths(int columns, int[] widths) throws ReportException2 {
  }

  @Override
  public void endRow() throws ReportException2 {
  }

  /**
   * Sets the directmode attribute of the PostScriptRenderer object
   *
   * @param directMode The new directmode value
   */
  protected void setDirectMode(boolean directMode) {
    this.directMode = directMode;
  }

  /**
   * Gets the directmode attribute of the PostScriptRenderer object
   *
   * @return The directmode value
   */
  protected boolean isDirectMode() {
    return directMode;
  }

  /**
   * Sets the baseX attribute of the PostScriptRenderer object
   *
   * @param baseX The new baseX value
   */
  private void setBaseX(int baseX) {
    this.baseX = baseX;
  }

  /**
   * Gets the baseX attribute of the PostScriptRenderer object
   *
   * @return The baseX value
   */
  protected int getBaseX() {
    return baseX;
  }

  /**
   * Sets the baseY attribute of the PostScriptRenderer object
   *
   * @param baseY The new baseY value
   */
  private void setBaseY(int baseY) {
    this.baseY = baseY;
  }

  /**
   * Gets the baseY attribute of the PostScriptRenderer object
   *
   * @return The baseY value
   */
  protected int getBaseY() {
    return baseY;
  }

  /**
   * Sets the altX attribute of the PostScriptRenderer object
   *
   * @param altX The new AltX value
   */
  private void setAltX(int altX) {
    this.altX = altX;
  }

  /**
   * Gets the altX attribute of the PostScriptRenderer object
   *
   * @return The AltX value
   */
  protected int getAltX() {
    return altX;
  }

  /**
   * Sets the altY attribute of the PostScriptRenderer object
   *
   * @param altY The new AltY value
   */
  private void setAltY(int altY) {
    this.altY = altY;
  }

  /**
   * Gets the altY attribute of the PostScriptRenderer object
   *
   * @return The AltY value
   */
  protected int getAltY() {
    return altY;
  }

  /**
   * Sets the cursorX attribute of the PostScriptRenderer object
   *
   * @param cursorX The new cursorX value
   */
  private void setCursorX(int cursorX) {
    this.cursorX = cursorX;
  }

  /**
   * Gets the cursorX attribute of the PostScriptRenderer object
   *
   * @return The cursorX value
   */
  protected int getCursorX() {
    return cursorX;
  }

  /**
   * Sets the cursorY attribute of the PostScriptRenderer object
   *
   * @param cursorY The new cursorY value
   */
  private void setCursorY(int cursorY) {
    this.cursorY = cursorY;
  }

  /**
   * Gets the cursorY attribute of the PostScriptRenderer object
   *
   * @return The cursorY value
   */
  protected int getCursorY() {
    return cursorY;
  }

  /**
   * Gets the fill color of the PostScriptRenderer object
   *
   * @return The fill color
   */
  protected int getFillColor() {
    return fillColor;
  }

  /**
   * Gets the stroke color of the PostScriptRenderer object
   *
   * @return The stroke color
   */
  protected int getStrokeColor() {
    return strokeColor;
  }

  /**
   * Gets the clips attribute of the PostScriptRenderer object
   *
   * @return The clips
   */
  protected ArrayList<PsGraphics2D> getClips() {
    // Returns the live list, so changes by the caller affect this renderer.
    return clips;
  }

  /**
   * Sets the clipActive attribute of the PostScriptRenderer object
   */
  void setClipActive(boolean clip) {
    clipActive = clip;
  }
  
  /**
   * Gets the clipActive attribute of the PostScriptRenderer object
   */
  boolean isClipActive() {
    return clipActive;
  }

  @Override
  public void writeImageCell(int startColumn, int row, int colspan, int rowspan, Adornment border, KeyStoreSigner keyStoreSigner)  throws ReportException2 {
    // Callers always receive an exception with code 0.
    throw new ReportException2("Feature not supported for this format", 0);
  }
  
  @Override
  public void flushPage() throws ReportException2 {
    // Always throws, so no page is flushed for this format.
    throw new ReportException2("Feature not supported for this format", 0);
  }

  @Override
  public void writeLink(int left, int top, int width, int height, Adornment border, String target, String sourceTarget, boolean isLocalTarget, boolean newTarget)  throws ReportException2 {

  }
  
  @Override
  public void writeList(int x, int y, int width, int height, Adornment border, int align, String[] listElements, FontKey font, String link)  throws ReportException2 {
    // Always throws; lists are not rendered for this format.
    throw new ReportException2("Feature not supported for this format", 0);
  }

}
