/*
 * Reads a section's page setup (size, margins, header and footer distances, columns, page borders,
 * page numbering and header/footer reference ids) from a WordprocessingML section properties
 * element, or builds a one-column layout from a given size and insets. Layout code then reads
 * margins, column widths and column x positions from it. The top and bottom margins grow once
 * setHeaderSize or setFooterSize report a measured header or footer, so those setters must run
 * before the margins are read for body layout. clone copies every field but shares the arrays,
 * reference lists and border object with the original.
 */
package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumns;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;

/**
 * Hold page size and margin information
 */
public class PageProperties
{
  /**
   * Set from the section's titlePg flag and read through useFirstPageHeaderAndFooter() to choose
   * the first-page header and footer.
   */
  private boolean useFirstPageHeaderAndFooter = false;

  /**
   * Kept as Integer so it can hold no value; the size-and-insets constructor never sets it,
   * leaving it null.
   */
  private Integer pageNumberStart;

  private int pageWidth, pageHeight;
  /**
   * headerSize and footerSize stay 0 until measured, and the margin getters widen margins only
   * when they are nonzero.
   */
  private int marginTop, marginLeft, marginRight, marginBottom, headerTop, headerSize = 0, footerBottom, footerSize = 0;
  private int columnCount = 1;
  /**
   * Each array holds either a single entry shared by all columns or one entry per column; the
   * getters clamp the index to the last entry.
   */
  private int[] columnWidths, columnSpaces;
  /**
   * Each entry is {relationship id, header/footer type name}.
   */
  private List<String[]> headerReferences, footerReferences;

  /**
   * Only used in clone method!!
   */
  private PageProperties()
  {

  }

  /**
   * Builds a single column spanning the space between the side margins, e.g. width 12240 with 1440
   * left and right gives 9360, with no header/footer references and no borders.
   */
  public PageProperties( int width, int height, Insets margins )
  {
    pageWidth = width;
    pageHeight = height;
    marginTop = margins.top;
    marginBottom = margins.bottom;
    marginLeft = margins.left;
    marginRight = margins.right;
    headerReferences = new ArrayList<>();
    footerReferences = new ArrayList<>();
    columnWidths = new int[]{width - marginLeft - marginRight};
    columnSpaces = new int[]{0};
  }

  private BorderLines borders;

  private STNumberFormat.Enum numberFormat;
  private STSectionMark.Enum sectionType;

  public PageProperties( CTSectPr section, DocumentProperties props )
  {
    CTSectType secType = section.getType();
    if( secType != null )
    {
      sectionType = secType.getVal();
    }
    // titlePg turns on the separate first-page header and footer unless its value is false.
    if( POIXMLUnits.parseOnOff( section.getTitlePg() ) )
    {
      useFirstPageHeaderAndFooter = true;
    }
    // the default start is from the document properties, but could be
    // overwritten by the start attribute
    pageNumberStart = props.getPageNumberStart();
    CTPageNumber pn = section.getPgNumType();
    if( pn != null )
    {
      if( pn.getStart() != null )
      {
        pageNumberStart = pn.getStart().intValue();
      }
      // Resets the format to null when pgNumType has no fmt attribute.
      numberFormat = pn.isSetFmt() ? pn.getFmt() : null;
    }

    List<CTHdrFtrRef> headers = section.getHeaderReferenceList();
    headerReferences = new ArrayList<>();
    for( int i = 0; i < headers.size(); i++ )
    {
      String[] headerReference = new String[2];
      CTHdrFtrRef hdRef = headers.get( i );
      headerReference[0] = hdRef.getId();
      STHdrFtr.Enum type = hdRef.getType();
      // A reference without a type is stored as "default".
      headerReference[1] = type != null ? type.toString() : "default";
      headerReferences.add( headerReference );
    }

    List<CTHdrFtrRef> footers = section.getFooterReferenceList();
    footerReferences = new ArrayList<>();
    for( int i = 0; i < footers.size(); i++ )
    {
      String[] footerReference = new String[2];
      CTHdrFtrRef ftRef = footers.get( i );
      footerReference[0] = ftRef.getId();
      STHdrFtr.Enum type = ftRef.getType();
      footerReference[1] = type != null ? type.toString() : "default";
      footerReferences.add( footerReference );
    }

    CTPageSz pageSize = section.getPgSz();
    pageWidth = Util.getInt( pageSize.getW() );
    pageHeight = Util.getInt( pageSize.getH() );
    pageSize.getOrient();

    CTPageMar pageMargins = section.getPgMar();
    marginTop = Util.readIntAttribute( pageMargins, "top" );
    marginLeft = Util.readIntAttribute( pageMargins, "left" );
    marginRight = Util.readIntAttribute( pageMargins, "right" );
    marginBottom = Util.readIntegerAttribute( pageMargins, "bottom" );
    headerTop = Util.readIntAttribute( pageMargins, "header" );
    footerBottom = Util.readIntAttribute( pageMargins, "footer" );
    CTColumns cols = section.getCols();

    if( cols != null )
    {
      // Without a num attribute the section has one column.
      columnCount = Util.getValueIfNotNull( cols.getNum(), 1 );
      int columnSpace = Util.getInt( cols.getSpace() );
      // For a count below 1 the arrays stay null, and the fallback below builds one full-width
      // column.
      if( columnCount >= 1 )
      {
        List<CTColumn> colData = cols.getColList();
        // With fewer column entries than the count, the columns are split evenly and the gap
        // product is computed in long to avoid int overflow, e.g. width 12240, margins 1440 each,
        // 2 columns, space 720 gives (12240-2880-720)/2 = 4320.
        if( colData == null || colData.size() < columnCount )
        {
          // all columns share the same width and space, so a single entry describes every column
          int w = (int)((pageWidth - marginRight - marginLeft - ((columnCount - 1L) * columnSpace)) / columnCount);
          columnWidths = new int[]{w};
          columnSpaces = new int[]{columnSpace};
        }
        else
        {
          columnWidths = new int[columnCount];
          columnSpaces = new int[columnCount];
          for( int i = 0; i < columnCount; i++ )
          {
            columnWidths[i] = Util.getInt( colData.get( i ).getW() );
            Object spaceValue = colData.get( i ).getSpace();
            // A column without its own space attribute uses the section-wide space.
            columnSpaces[i] = spaceValue != null ? Util.getInt( spaceValue ) : columnSpace;
          }
        }
      }
    }
    // Covers a missing cols element and a column count below 1.
    if( columnWidths == null )
    {
      columnWidths = new int[]{pageWidth - marginRight - marginLeft};
      columnSpaces = new int[]{0};
    }

    // borders stays null without pgBorders, and handleElementsFromProperties then draws nothing.
    CTPageBorders pgBor = section.getPgBorders();
    if( pgBor != null )
    {
      borders = new BorderLines();
      borders.setLeftLine( Util.getLinePropertiesFromBorder( pgBor.getLeft(), props.getThemeColors() ) );
      borders.setTopLine( Util.getLinePropertiesFromBorder( pgBor.getTop(), props.getThemeColors() ) );
      borders.setRightLine( Util.getLinePropertiesFromBorder( pgBor.getRight(), props.getThemeColors() ) );
      borders.setBottomLine( Util.getLinePropertiesFromBorder( pgBor.getBottom(), props.getThemeColors() ) );
    }
  }

  @Nullable
  public BorderLines getBorders()
  {
    return borders;
  }

  public STSectionMark.Enum getSectionType()
  {
    return sectionType;
  }

  public STNumberFormat.Enum getNumberFormat()
  {
    return numberFormat;
  }

  protected boolean useFirstPageHeaderAndFooter()
  {
    return this.useFirstPageHeaderAndFooter;
  }

  /**
   * Adds this section's header and footer references to nextProps for every type nextProps lacks;
   * this object's lists are not changed.
   */
  public void mergeHeaderAndFooterData( PageProperties nextProps )
  {
    mergeData( headerReferences, nextProps.headerReferences );
    mergeData( footerReferences, nextProps.footerReferences );
  }

  /**
   * Matches on the type name only and ignores ids: a master with default and first entries and a
   * dependent with only default leaves the dependent with default and first. Once an entry of a
   * type has been added, a later master entry of the same type is skipped.
   */
  private void mergeData( List<String[]> master, List<String[]> dependent )
  {
    for( String[] entry : master )
    {
      boolean contains = false;
      for( String[] subEntry : dependent )
      {
        if( entry[1].equals( subEntry[1] ) )
        {
          contains = true;
          break;
        }
      }
      if( !contains )
      {
        dependent.add( entry );
      }
    }
  }

  /**
   * Builds the border rectangle in points, inset from each page edge by that side's line space,
   * treating page size and space as twips. Example: width 12240 with left and right space 480
   * gives x = 24 and width 588 - 24 = 564.
   */
  protected void handleElementsFromProperties( AreaObjects elements )
  {
    if( borders == null )
    {
      return;
    }

    // A missing border line contributes no inset on its side.
    double y = Util.convertTwipsToPoint( borders.getTopLine() != null ? borders.getTopLine().getSpace() : 0.0 );
    double x = Util.convertTwipsToPoint( borders.getLeftLine() != null ? borders.getLeftLine().getSpace() : 0.0 );
    double height =
        Util.convertTwipsToPoint( pageHeight - (borders.getBottomLine() != null ? borders.getBottomLine().getSpace() : 0.0) ) - y;
    double width =
        Util.convertTwipsToPoint( pageWidth - (borders.getRightLine() != null ? borders.getRightLine().getSpace() : 0.0) ) - x;

    Rectangle2D bounds = new Rectangle2D.Double( x, y, width, height );
    DrawingFactory.createBorderLines( borders, bounds, elements );
  }

  /**
   * Returns the live list, so changes show in this object and in any clone that shares it.
   */
  public List<String[]> getFooterReferenceKeys()
  {
    return footerReferences;
  }

  public List<String[]> getHeaderReferenceKeys()
  {
    return headerReferences;
  }

  public int getPageWidth()
  {
    return pageWidth;
  }

  public int getPageHeight()
  {
    return pageHeight;
  }

  /**
   * Example: marginTop 1440, headerTop 720, headerSize 1000 gives max(1440, 1720) = 1720.
   */
  public int getMarginTop()
  {
    // if the header size is set and >0 then we need to move down the top margin
    return headerSize > 0 ? Math.max( marginTop, headerSize + headerTop ) : marginTop;
  }

  /**
   * Returns the section's own top margin, whatever header size has been set.
   */
  public int getMarginTopIgnoringHeader()
  {
    return marginTop;
  }

  public int getMarginLeft()
  {
    return marginLeft;
  }

  public int getMarginRight()
  {
    return marginRight;
  }

  /**
   * Any nonzero footer size is considered: marginBottom 1440, footerBottom 720, footerSize 500
   * gives max(1440, 1220) = 1440.
   */
  public int getMarginBottom()
  {
    return footerSize != 0 ? Math.max( marginBottom, footerBottom + footerSize ) : marginBottom;
  }

  public int getMarginBottomIgnoringFooter()
  {
    return marginBottom;
  }

  public int getHeaderTop()
  {
    return headerTop;
  }

  public int getFooterBottom()
  {
    return footerBottom;
  }

  public int getColumnCount()
  {
    return columnCount;
  }

  /**
   * A column number past the last entry gets the last width, so a single shared entry serves every
   * column.
   */
  public int getColumnWidth( int colNr )
  {
    return columnWidths[Math.min( colNr, columnWidths.length - 1 )];
  }

  /**
   * May be null, as for objects built from size and insets.
   */
  public Integer getPageNumberOffset()
  {
    return this.pageNumberStart;
  }

  /**
   * Derive the left offset of the column.
   *
   * @param column the column number
   * @return the offset depending on padding and the margins
   */
  public int getColumnXPos( int column )
  {
    // Adds each earlier column's width plus its trailing space to the left margin: left 1440, two
    // columns 4320 wide with space 720, gives column 1 at 1440 + 4320 + 720 = 6480.
    int x = getMarginLeft();
    for( int i = 0; i < column; i++ )
    {
      x += getColumnWidth( i ) + columnSpaces[Math.min( i, columnSpaces.length - 1 )];
    }
    return x;
  }

  @Override
  public String toString()
  {
    return "PageProperties{" +
           "pageWidth=" + pageWidth +
           ", pageHeight=" + pageHeight +
           ", marginTop=" + marginTop +
           ", marginLeft=" + marginLeft +
           ", marginRight=" + marginRight +
           ", marginBottom=" + marginBottom +
           ", headerSize=" + headerSize +
           ", footerSize=" + footerSize +
           ", columnCount=" + columnCount +
           ", columnWidths=" + Arrays.toString( columnWidths ) +
           ", columnSpaces=" + Arrays.toString( columnSpaces ) +
           ", sectionType=" + sectionType +
           '}';
  }

  /**
   * Set the size of the header on the page.
   * <p>
   * If the header size is set and >0 then we need to move down the top margin
   * @param headerSize the size of the header
   */
  public void setHeaderSize( int headerSize )
  {
    this.headerSize = headerSize;
  }

  /**
   * A nonzero value lets getMarginBottom push the bottom margin up to footerBottom plus this size.
   */
  public void setFooterSize( int footerSize )
  {
    this.footerSize = footerSize;
  }

  @Override
  public PageProperties clone()
  {
    // The private constructor leaves every field at its default, and each one is assigned below.
    PageProperties theClone = new PageProperties();
    theClone.pageNumberStart = this.pageNumberStart;
    theClone.pageWidth = this.pageWidth;
    theClone.pageHeight = this.pageHeight;
    theClone.marginTop = this.marginTop;
    theClone.marginLeft = this.marginLeft;
    theClone.marginRight = this.marginRight;
    theClone.marginBottom = this.marginBottom;
    theClone.headerTop = this.headerTop;
    theClone.footerBottom = this.footerBottom;
    theClone.columnCount = this.columnCount;
    // Arrays, reference lists and borders are shared, not copied, so mergeHeaderAndFooterData or
    // changes to the returned lists affect both objects.
    theClone.columnWidths = this.columnWidths;
    theClone.columnSpaces = this.columnSpaces;
    theClone.headerReferences = this.headerReferences;
    theClone.footerReferences = this.footerReferences;
    theClone.borders = this.borders;
    theClone.useFirstPageHeaderAndFooter = this.useFirstPageHeaderAndFooter;
    theClone.numberFormat = this.numberFormat;
    theClone.sectionType = this.sectionType;
    theClone.headerSize = this.headerSize;
    theClone.footerSize = this.footerSize;
    return theClone;
  }
}
