package com.inet.report.font2;

import com.inet.report.CellLineFormat;
import com.inet.report.CrossTab;
import com.inet.report.CrosstabHeader;
import com.inet.report.CrosstabHeaderElement;
import com.inet.report.CrosstabHeaders;
import com.inet.report.FormulaValueHelper;
import com.inet.report.ReportElement;

/**
 * helper for dimension of widgets in crosstab
 *
 */
public class FontWidthHelper {

  /**
   * @param crossTab the table
   * @return true of sideline is enabled
   * @deprecated remove it when it is not used anymore
   */
  @Deprecated
  public static boolean hasBorderLine( CrossTab crossTab ) {
    return FormulaValueHelper.getFormBoolean( crossTab.getRowGrandTotalLabel(), crossTab.isRowSuppressGrandTotals(), null );
  }

  /**
   * @param element crosstab header element to check
   * @return true if the header text is not suppressed
   */
  @Deprecated
  public static boolean hasTextBorder( CrosstabHeaderElement element ) {
    return FormulaValueHelper.getFormBoolean( element.getGroupLabelFormula(), element.isSuppressGroupLabel(), null );
  }

  /**
   * @param area the area
   * @return left edge dimension in pixels
   */
  public static int getLeftBorderWidth( ReportElement area ) {
    // The cast throws ClassCastException unless area also implements CellLineFormat.
    return getBorderWidth( TextWidths.getLeftBorderWidth( (CellLineFormat)area ), false );
  }

  /**
   * @param area the area
   * @return right edge dimension in pixels
   */
  public static int getRightBorderWidth( ReportElement area ) {
    return getBorderWidth( TextWidths.getTopBorderWidth( (CellLineFormat)area ), false );
  }

  /**
   * @param area the area
   * @return upper edge dimension in pixels
   */
  public static int getTopBorderWidth( ReportElement area ) {
    // Only top and bottom add the extra 75 for hasBorder; left and right always pass false.
    return getBorderWidth( TextWidths.getRightBorderWidth( (CellLineFormat)area ), TextWidths.hasBorder( (CellLineFormat)area ) );
  }

  /**
   * @param area the area
   * @return bottom edge dimension in pixels
   */
  public static int getBottomBorderWidth( ReportElement area ) {
    return getBorderWidth( TextWidths.getBottomBorderWidth( (CellLineFormat)area ), TextWidths.hasBorder( (CellLineFormat)area ) );
  }

  /**
   * Style 0 gives 0, style 2 gives 35 + 40 = 75, and any other non-zero style gives 35; hasBorder
   * adds 75. Example: style 2 with a border gives 150. Without the border flag this matches
   * TextWidths.widthForStyle.
   */
  private static int getBorderWidth( int width2, boolean hasBorder ) {
    int width = 0;
    if( width2 != 0 ) {
      width += 35;
      if(width2 == 2) {
        width += 40;
      }
    }
    if( hasBorder ) {
      width += 75;
    }
    return width;
  }

  /**
   * @param h the crosstab header to check
   * @return the configured padding width
   */
  public static int getPaddingWidth( CrosstabHeader h ) {
    // Evaluated against the header's data source rather than a section.
    return FormulaValueHelper.getFormInteger( h.getBackgroundColorFormula(), h.getBackgroundColor(), h.getDataSource() );
  }

  /**
   * @param h check if the height must increase due to the shadow
   * @return true if shadowed
   */
  public static boolean isShadowed( CrosstabHeader h ) {
    return FormulaValueHelper.getFormBoolean( h.getSubTotalFormula(), h.isSuppressSubTotal(), null );
  }

  /**
   * @param headers the crosstab header to check
   * @return true if we have sideline
   */
  public static boolean hasSideLine( CrosstabHeaders headers ) {
    return FormulaValueHelper.getFormBoolean( headers.getTotalFormula(), headers.isTotalEnabled(), null );
  }

  /**
   * @param h the crosstab header to check
   * @return true if the group label is suppressed
   */
  public static boolean isSuppressedGroupLabel( CrosstabHeader h ) {
    return FormulaValueHelper.getFormBoolean( h.getGroupLabelFormula(), h.isSuppressGroupLabel(), null );
  }
}
