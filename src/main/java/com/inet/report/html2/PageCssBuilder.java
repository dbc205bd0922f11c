package com.inet.report.html2;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.pagetree.LayoutBlock;
import com.inet.report.w.e.style.AdornmentCache;
import com.inet.report.w.e.style.CellAdornmentCache;
import com.inet.report.w.e.style.ElemSizeCache;
import com.inet.report.w.e.style.FontContextCache;
import com.inet.report.w.e.style.GlyphPropCache;
import com.inet.report.w.e.style.HeightCache;
import com.inet.report.w.e.style.ParagraphCache;
import com.inet.report.w.e.style.PositionCache;
import com.inet.report.w.e.style.SectionCache;
import com.inet.report.w.e.style.StyleCache;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Manages various CSS definition container. It allows to dispatch a new page and to reuse the
 * style definitions contained in the previous page.
 */
public class PageCssBuilder {

  public static final String SECTION = "section";
  public static final String NORTH_WEST = "nw";
  public static final String LOCATION = "loc";

  /** definition of cell border, colors ... */
  private AdornmentCache cellStyles = new AdornmentCache();

  /** row definition of cell border, colors ... */
  private CellAdornmentCache rowStyles = new CellAdornmentCache();

  /** definition of box position, width and height */
  private ElemSizeCache boxStyles = new ElemSizeCache();

  /** definition of text fonts */
  private FontContextCache textStyles = new FontContextCache();
  private GlyphPropCache spacingStyles = new GlyphPropCache();

  /** definition of font heights */
  private HeightCache fontStyles = new HeightCache();

  private SectionCache lineStyles = new SectionCache();

  private ParagraphCache colorStyles = new ParagraphCache();

  /** definition of image position */
  private PositionCache imageStyles = new PositionCache();

  private final OutputBuffer styleWriter;
  /** true if the image styles are also written to the style writer */
  private boolean inline;

  private List<LayoutBlock> groupStyles;
  /**
   * This array holds the same cache instances as the fields above. It must stay declared after
   * them, because field initializers run in source order and an earlier array would hold nulls.
   * Reassigning a cache field would not update this array.
   */
  private StyleCache[] sections = new StyleCache[]{cellStyles, rowStyles, 
      boxStyles, textStyles, spacingStyles, fontStyles, lineStyles, colorStyles, imageStyles};

  /**
   * Instances come only from create().
   */
  private PageCssBuilder() {
    this.styleWriter = new OutputBuffer();
  }
  
  /** Create new instance of this object */
  @Nonnull
  static PageCssBuilder create(){
    return new PageCssBuilder();
  }

  /** Returns css definition name for given adornment */
  String toCss(Adornment a) {
    return cellStyles.styleFor(a);
  }

  /** Returns css definition name for given adornment */
  String toCss(Adornment2 a) {
    return rowStyles.styleFor(a);
  }

  String imageCss(ElementKey eload) {
    return imageStyles.styleFor(eload);
  }

  String boxCss(ElementStyle size) {
    return boxStyles.styleFor(size);
  }

  String fontCss(int targetH) {
    return fontStyles.styleForHeight(targetH);
  }

  /** Writes the currently defined cell styles to the specified output buffer and to the style writer.
   */
  void writeHeader(OutputBuffer html) {
    // The writer must be attached before writeTo() so the cell styles also reach the style writer.
    // The writer stays attached for later calls.
    cellStyles.setWriter(styleWriter);
    cellStyles.writeTo(html);
  }

  /**
   * Returns css definition name for text with the specified FontKey.
   *
   * @param fk the FontKey
   * @return the css class name
   */
  String textCss(FontKey fk) {
    return textStyles.styleFor(fk);
  }

  void writeRowStyles(OutputBuffer styleBuffer) {
    rowStyles.writeTo(styleBuffer);
  }

  void writeImageStyles(OutputBuffer styleBuffer) {
    // Image styles go to the style writer only while inline is set. The writer is not detached
    // again in this class.
    if (inline) {
      imageStyles.setWriter(styleWriter);
    }
    imageStyles.writeTo(styleBuffer);
  }

  void writeBoxStyles(OutputBuffer styleBuffer) {
    boxStyles.writeTo(styleBuffer);
  }

  void writeColorStyles(OutputBuffer styleBuffer) {
    colorStyles.writeTo(styleBuffer);
  }

  void writeTextStyles(OutputBuffer styleBuffer) {
    textStyles.writeTo(styleBuffer);
  }

  void writeLineStyles(OutputBuffer styleBuffer) {
    lineStyles.writeTo(styleBuffer);
  }

  void writeFontStyles(OutputBuffer styleBuffer) {
    fontStyles.writeTo(styleBuffer);
  }

  /**
   * Returns css definition name for cell with the specified CellSize.
   *
   * @param cs the CellSize
   * @return the css class name
   */
  String lineCss(CellSize cs) {
    return lineStyles.styleFor(cs);
  }

  void setInline(boolean inline) {
    this.inline = inline;
  }

  boolean isInline() {
    return inline;
  }

  OutputBuffer getStyleWriter() {
    return styleWriter;
  }

  /**
   * Returns css definition name for paragraph with the specified ParagraphState.
   *
   * @param pstate the ParagraphState
   * @return the css class name
   */
  String paragraphCss(HtmlReportWriter.ParagraphState pstate) {
    return colorStyles.styleFor(pstate);
  }

  /**
   * Generates css definition for spacing with the specified size.
   *
   * @param width the width of the spacing
   * @param height the height of the spacing
   * @return the css class name
   */
  String spacingCss(int width, int height) {
    return spacingStyles.styleForSize(width, height);
  }

  void writeSpacingStyles(OutputBuffer styleBuffer) {
    spacingStyles.writeTo(styleBuffer);
  }

  void addGroupStyle(LayoutBlock section) {
    // The list is created on first use. Until then writeGroupStyles() treats it as empty.
    if (this.groupStyles == null) {
      this.groupStyles = new ArrayList<>();
    }
    HtmlExporter.trace("addGroupStyle: ", section.getUniqueName());
    this.groupStyles.add(section);
  }

  void writeGroupStyles(OutputBuffer styleBuffer) {
    // A null list means no group style was added, so nothing is written.
    int len = groupStyles != null ? groupStyles.size() : 0;
    for (int i = 0; i < len; i++) {
      HtmlExporter.writeNewLine(styleBuffer);
      LayoutBlock section = groupStyles.get(i);
      // Each block becomes one rule: ".key{", then width and height, then top, then "}".
      styleBuffer.print("." + section.getKey() + "{");
      HtmlExporter.writeNewLine(styleBuffer);
      StyleWriter.writeWidth(section.getWidth(), section.getHeight(), styleBuffer, true);
      // The block's distance is converted to pixels before it is written as "top".
      StyleWriter.writeIntProperty("top", Units.toPixels(section.getDistance()), true, styleBuffer, true);
      styleBuffer.write('}');
    }
  }

  /**
   * Calls clear for each section style cache.
   */
  public void finishAll() {
    // Only the nine caches in the array are cleared. Group styles and the style writer keep their
    // content.
    StyleCache[] sections = this.sections;
    for (StyleCache section : sections) {
      section.clear();
    }
  }
}
