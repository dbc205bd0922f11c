package com.inet.docx.document.elements.style;

import java.awt.Color;
import java.awt.Insets;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Represents the style of a Table Cell
 */
public class CellStyle {

  /**
   * This table cell style belongs to this parent table style
   */
  private StyleTable tableStyle;

  /**
   * The font style of this table cell
   */
  private ParagraphAndRunStyle cellFont;

  /**
   * The background color of this table cell
   */
  private Color cellBackground;

  /**
   * The borders of this table cell
   */
  private CellBorder border;

  /**
   * The Margins of this table cell
   */
  private Insets margin;

  /**
   * How the content of the cell should be align if the cell is higher than needed for the content
   */
  private STVerticalJc.Enum verticalAlign;

  /**
   * if text should wrap if line is wider than the line width of the cell
   */
  private boolean textWraping = true;

  /**
   * if cell can grow in height if the content is higher than needed to display
   */
  private boolean canGrowVertical = true;

  /**
   * if cell can grow in width if the content is wider than needed to display (row)
   */
  private boolean canGrowHorizontal = false;

  /**
   * Create a CellStyle with indicated font style
   * 
   * @param cellFont the default FontStyle
   * @param tableStyle the parent TableStyle
   */
  public CellStyle( ParagraphAndRunStyle cellFont, StyleTable tableStyle ) {
    // The flags start as wrap on, grow vertical on and grow horizontal off.
    this.cellFont = cellFont;
    this.tableStyle = tableStyle;
  }

  protected void setTableStyle( StyleTable tableStyle ) {
    this.tableStyle = tableStyle;
  }

  /**
   * @return the default Font Style for this cell
   */
  public ParagraphAndRunStyle getFontStyle() {
    return cellFont;
  }

  /**
   * @param cellFont the default Font Style for this cell
   */
  public void setFontStyle( ParagraphAndRunStyle cellFont ) {
    this.cellFont = cellFont;
  }

  /**
   * @return the background color
   */
  public Color getCellBackground() {
    // A cell's own background wins. The table style's default applies only while none is set. With
    // no table style, null is returned.
    if( cellBackground == null && tableStyle != null ) {
      return tableStyle.getCellDefaultBackground();
    }
    return cellBackground;
  }

  /**
   * @param cellBackground the background color
   */
  public void setCellBackground( Color cellBackground ) {
    this.cellBackground = cellBackground;
  }

  /**
   * Get the border of this cell or the default cell style border when the cell has no border info.
   * 
   * @return the Border
   */
  public CellBorder getBorder() {
    // Fallback order: the cell's own border, then the table style's default border, then
    // NO_BORDER. The result is never null unless one of those sources yields null.
    if( border == null && tableStyle == null ) {
      return CellBorder.NO_BORDER;
    } else if( border == null && tableStyle != null ) {
      return tableStyle.getCellDefaultBorder();
    }
    return border;
  }

  /**
   * @param border the Border
   */
  public void setBorder( CellBorder border ) {
    this.border = border;
  }

  /**
   * @return how the Content of a cell should be align vertical
   */
  public STVerticalJc.Enum getVerticalAlign() {
    return verticalAlign;
  }

  /**
   * @param verticalAlign how the Content of a cell should be align vertical
   */
  public void setVerticalAlign( STVerticalJc.Enum verticalAlign ) {
    this.verticalAlign = verticalAlign;
  }

  /**
   * @return gibt margin zurück
   */
  public Insets getMargin() {
    return margin;
  }

  /**
   * setzt margin
   * 
   * @param margin the margin
   */
  public void setMargin( Insets margin ) {
    this.margin = margin;
  }

  /**
   * Whether lines in a cell wrap should wrap if they are wider than given cell width
   * 
   * @return if text should wrap
   */
  public boolean isTextWraping() {
    return textWraping;
  }

  /**
   * Set whether lines in a cell should wrap if they are wider than given cell width
   * 
   * @param textWraping if text should wrap
   */
  public void setTextWraping( boolean textWraping ) {
    // textWraping and canGrowHorizontal are kept opposite: turning wrapping on forbids horizontal
    // growth, and turning it off allows it.
    this.textWraping = textWraping;
    if( textWraping ) {
      canGrowHorizontal = false;
    } else {
      canGrowHorizontal = true;
    }

  }

  /**
   *
   * @return whether cell height can grow if content needs more space than height for display
   */
  public boolean isCanGrowVertical() {
    return canGrowVertical;
  }

  /**
   * set whether cell height can grow if content needs more space than height for display
   * 
   * @param canGrowVertical if cell can grow vertical
   */
  public void setCanGrowVertical( boolean canGrowVertical ) {
    this.canGrowVertical = canGrowVertical;
  }

  /**
   * 
   * @return whether cell width can grow if content needs more space than width for display
   */
  public boolean isCanGrowHorizontal() {
    return canGrowHorizontal;
  }

  /**
   * set whether cell width can grow if content needs more space than width for display
   * 
   * @param canGrowHorizontal if cell can grow horizontal
   */
  public void setCanGrowHorizontal( boolean canGrowHorizontal ) {
    // Mirror of setTextWraping: growing horizontally turns wrapping off.
    this.canGrowHorizontal = canGrowHorizontal;
    if( canGrowHorizontal ) {
      textWraping = false;
    } else {
      textWraping = true;
    }
  }

  /**
   * @return a clone of this CellStyle
   */
  @Override
  public CellStyle clone() {
    // Only the font is deep-copied. Border and margin are shared with this style. The wrap and
    // grow flags are not copied, so the copy has the defaults.
    CellStyle copy = new CellStyle( cellFont != null ? cellFont.clone() : null, tableStyle );
    copy.cellBackground = cellBackground;
    copy.margin = margin;
    copy.border = border;
    copy.verticalAlign = verticalAlign;
    return copy;
  }

  /**
   * @param primaryStyle CellStyles
   * @param secondaryStyle SubStyle
   * @return merged CellStyles
   */
  public static CellStyle merge( CellStyle primaryStyle, CellStyle secondaryStyle ) {
    // Either side being null returns the other object itself, not a copy.
    if( secondaryStyle == null ) {
      return primaryStyle;
    }
    if( primaryStyle == null ) {
      return secondaryStyle;
    }
    ParagraphAndRunStyle cellFont;
    if( primaryStyle.getFontStyle() == null ) {
      cellFont = secondaryStyle.getFontStyle();
    } else if( secondaryStyle.getFontStyle() == null ) {
      cellFont = primaryStyle.getFontStyle();
    } else {
      cellFont = ParagraphAndRunStyle.mergeStyles( primaryStyle.getFontStyle(), secondaryStyle.getFontStyle() );
    }
    // The merged style keeps the primary's table style and starts with the default wrap and grow
    // flags.
    CellStyle mergedStyle = new CellStyle( cellFont, primaryStyle.tableStyle );

    // Order: primary's own background, then secondary's own, then primary's table-style default
    // through the getter.
    mergedStyle.cellBackground = primaryStyle.cellBackground != null
        ? primaryStyle.cellBackground
        : secondaryStyle.cellBackground != null ? secondaryStyle.cellBackground
            : primaryStyle.getCellBackground();

    // Uses the raw border fields, not getBorder(), so table default borders are not consulted here.
    // If only one style carries its own border, that border is used.
    mergedStyle.border = primaryStyle.border == null ? secondaryStyle.border
        : secondaryStyle.border == null ? primaryStyle.border
            : CellBorder.merge( primaryStyle.border, secondaryStyle.border );
    mergedStyle.margin = primaryStyle.getMargin() != null ? primaryStyle.getMargin() : secondaryStyle.getMargin();
    mergedStyle.verticalAlign = primaryStyle.getVerticalAlign() != null
        ? primaryStyle.getVerticalAlign()
        : secondaryStyle.getVerticalAlign();
    return mergedStyle;

  }

}
