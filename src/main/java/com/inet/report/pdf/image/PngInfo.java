package com.inet.report.pdf.image;

/**
 * Additional information about PNG images needed for the PDF format.
 */
public class PngInfo {

  /**
   * -1 marks values not yet read from the file; without an IHDR chunk the bit depth stays -1 and
   * isSupported rejects the image.
   */
  private int colorType = -1;
  private int bitDepth = -1;
  private byte[] palette;
  /**
   * Which of the three transparency fields is set depends on the color type known when the tRNS
   * chunk is read: indexed, RGB or grayscale.
   */
  private int[] transparency;
  private int[] transparentRgb;
  private int transparentGray = -1;
  /**
   * Holds the IDAT contents joined in file order; stays null until the first IDAT chunk.
   */
  private byte[] data;
  private int width;
  private int height;
  private int interlace;

  PngInfo( byte[] data, int width, int height ) {
    this.width = width;
    this.height = height;
  }

  /**
   * @param colorType
   *          the colorType to set
   */
  void setColorType( int colorType ) {
    this.colorType = colorType;
  }

  /**
   * @return the colorType
   */
  public int getColorType() {
    return colorType;
  }

  /**
   * @param palette
   *          the palette to set
   */
  void setPalette( byte[] palette ) {
    this.palette = palette;
  }

  /**
   * @return the palette
   */
  public byte[] getPalette() {
    return palette;
  }

  /**
   * @param data
   *          the data to set
   */
  void setData( byte[] data ) {
    this.data = data;
  }

  /**
   * Used for indexed colors.
   *
   * @param transparency
   *          the transparency to set
   */
  void setTransparency( int[] transparency ) {
    this.transparency = transparency;
  }

  /**
   * @return the transparency
   */
  public int[] getTransparency() {
    return transparency;
  }

  /**
   * Used for rgb colors.
   *
   * @param r
   *          value of red.
   * @param g
   *          value of green.
   * @param b
   *          value of blue.
   */
  void setTransparentRgb( int r, int g, int b ) {
    // Each component is the raw 16-bit value from the tRNS chunk.
    this.transparentRgb = new int[] { r, g, b };
  }

  /**
   * @return the transparentRgb
   */
  public int[] getTransparentRgb() {
    return transparentRgb;
  }

  /**
   * Used for grayscale colors.
   *
   * @param transparentGray
   *          the transparentGray to set
   */
  void setTransparentGray( int transparentGray ) {
    // -1 means no transparent gray value was found.
    this.transparentGray = transparentGray;
  }

  /**
   * @return the transparentGray
   */
  public int getTransparentGray() {
    return transparentGray;
  }

  /**
   * @param bitDepth
   *          the bitDepth to set
   */
  void setBitDepth( int bitDepth ) {
    this.bitDepth = bitDepth;
  }

  /**
   * @return the bitDepth
   */
  public int getBitDepth() {
    return bitDepth;
  }

  /**
   * @return the data
   */
  public byte[] getData() {
    return data;
  }

  /**
   * @param interlace
   *          the interlace to set
   */
  void setInterlace( int interlace ) {
    this.interlace = interlace;
  }

  /**
   * @return the interlace
   */
  public int getInterlace() {
    return interlace;
  }
}
