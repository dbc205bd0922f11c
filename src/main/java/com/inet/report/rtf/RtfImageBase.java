package com.inet.report.rtf;

import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.image.RenderEngine;

/**
 * Class which stores some RTF specific values
 *
 */
abstract class RtfImageBase implements GraphicsProvider
{

  /**
   * The object index.
   */
  private int objectIndex;

  /**
   * Each instance keeps its own property list.
   */
  private RtfListStorage propertyList = new RtfListStorage();

  private boolean enabled = true;

  /**
   * Image buffer, created on demand
   */
  private RenderEngine imageBuffer;

  /**
   * Zero means no size was set; getImageBuffer then uses 8000.
   */
  private int imageWidth;

  private int imageHeight;

  /**
   * Sets if the graphics is enabled.
   *
   * @param enabled {@code false} to disable the graphics
   */
  protected void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }

  /**
   * Returns if the graphics is enabled.
   *
   * @return if enabled
   */
  protected boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Gets the object index
   *
   * @return the index
   */
  protected int getObjectIndex()
  {
    return objectIndex;
  }

  /**
   * Sets the object index
   *
   * @param index the index
   */
  void setObjectIndex( int index )
  {
    objectIndex = index;
  }

  /**
   * Resets the object index
   */
  protected void resetObjectIndex()
  {
    // -1 marks that no object index is assigned.
    objectIndex = -1;
  }

  /**
   * Hook for subclasses; does nothing by default.
   */
  protected void onEnd()
  {
  }

  /**
   * Gets access to the internal property list
   *
   * @return the property list
   */
  protected RtfListStorage getPropertyList()
  {
    return propertyList;
  }

  /**
   * Gets the default width
   */
  protected int getDefaultWidth()
  {
    // Subclasses that need a default size must override this.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the default height
   */
  protected int getDefaultHeight()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the cell properties
   */
  RtfCellBounds getShapeProperties()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the image buffer
   */
  RenderEngine getImageBuffer()
  {
    // Created once; setImageSize has no effect on an existing buffer until clearImageBuffer
    // discards it.
    if( imageBuffer == null )
    {
      // falls back to 8000 if no size was set
      int width = imageWidth != 0 ? imageWidth : 8000;
      int height = imageHeight != 0 ? imageHeight : 8000;

      imageBuffer = new RenderEngine( width, height, false );
    }
    return imageBuffer;
  }

  /**
   * Sets the size of the image buffer (= width and height of the RTF shape)
   *
   * @param width the width
   * @param height the height
   */
  void setImageSize( int width, int height )
  {
    imageWidth = width;
    imageHeight = height;
  }

  /**
   * Discards the image buffer.
   */
  void clearImageBuffer()
  {
    imageBuffer = null;

  }

  /**
   * Flushes the result of this paint graphics into the page writer of the {@link RtfDocumentWriter} and discards the
   * image buffer.
   *
   * @param writer the document writer
   * @param x the x position
   * @param y the y position
   */
  void flushImage( RtfDocumentWriter writer, float x, float y )
  {
    if( imageBuffer != null )
    {
      int dx = imageBuffer.getPixelWidth();
      int dy = imageBuffer.getPixelHeight();
      int mode = 0;
      boolean drawMode = false;
      int x1 = 0;
      int y1 = 0;
      int x2 = 0;
      int y2 = 0;
      int mapMode = 0;
      // The whole buffer is encoded as one image placed at the given position.
      byte[] currentBytes = imageBuffer.encode();
      // Position is truncated to whole units, scaled by 15 and offset by the margin; e.g. x = 10.7
      // gives 150 plus the left margin.
      writer.getPageWriter().writeImage( currentBytes, (int)(x) * 15 + writer.getLeftMargin(), (int)(y) * 15
          + writer.getTopMargin(), dx, dy, mode, drawMode, x1, y1, x2, y2, mapMode );

      // Discarded after flushing so the next drawing starts on a fresh buffer sized by the current
      // image size.
      clearImageBuffer();
    }
  }
}
