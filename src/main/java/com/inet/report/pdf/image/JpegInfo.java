package com.inet.report.pdf.image;

/**
 * Additional information about JPEG images needed for the PDF format.
 */
public class JpegInfo {

  /**
   * Width and height start as the given values and are replaced by the frame header when they
   * differ; components and precision stay 0 until a frame header is read.
   */
  private int components;
  private int width;
  private int height;
  private int precision;

  JpegInfo() {
    // nothing to initialize
  }

  /**
   * @return the number of components
   */
  public int getComponents() {
    return components;
  }

  /**
   * Set the color component count for the jpeg.
   *
   * @param components
   *          to set.
   */
  void setComponents( int components ) {
    this.components = components;
  }

  /**
   * Set the width.
   *
   * @param width
   *          of the image.
   */
  void setWidth( int width ) {
    this.width = width;
  }

  /**
   * Get the width.
   *
   * @return the image width.
   */
  int getWidth() {
    return width;
  }

  /**
   * Set the image height.
   *
   * @param height
   */
  void setHeight( int height ) {
    this.height = height;
  }

  /**
   * Get the image height.
   *
   * @return the image height
   */
  int getHeight() {
    return height;
  }

  /**
   * Set the image precision.
   *
   * @param precision
   */
  void setPrecision( int precision ) {
    this.precision = precision;
  }

  /**
   * Get the image precision.
   *
   * @return the image precision.
   */
  int getPrecision() {
    return precision;
  }

}
