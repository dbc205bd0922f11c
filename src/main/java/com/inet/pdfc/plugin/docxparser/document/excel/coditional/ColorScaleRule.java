/*
 * Computes a background color per cell for a color scale rule. The constructor turns each
 * threshold definition into a number using the sorted cells of the range. applyRule blends the
 * colors for each numeric cell in the given rows and columns and stores them by address, and apply
 * paints the stored color onto a table cell. Thresholds and colors are matched by list position,
 * and the blend uses three of each.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfvo;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColorScale;

import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;

/**
 * Conditional Rule Color Scale
 */
public class ColorScaleRule extends ConditionalRule
{

  private HashMap<CellAddress, Color> colorsByAddress;

  private List<Color> colors = new ArrayList<>();

  /**
   * One entry per cfvo, in order; an entry is null when its value could not be computed.
   */
  private List<Double> thresholds;

  protected ColorScaleRule( int priority, SheetConditionalFormats formats, CTColorScale colorScale, List<CellEntry> sortedCells )
  {
    super( priority, formats, null );
    for( CTColor color : colorScale.getColorList() )
    {
      colors.add( DocxConversionUtils.getIndexedColor( color, formats.getThemes() ) );
    }

    thresholds = new ArrayList<>();
    for( CTCfvo cfvo : colorScale.getCfvoList() )
    {
      // Thresholds are resolved here, once, from the whole range rather than only from the given
      // rows and columns.
      Double threshold = thresholdValue( cfvo.getType().toString(), cfvo.getVal(), sortedCells );
      thresholds.add( threshold );
    }
    colorsByAddress = new HashMap<>();
  }

  @Override
  protected void applyRule( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    // If any threshold is unknown, no cell is colored at all.
    if( thresholds.contains( null ) )
      return;
    for( CellEntry cell : sortedCells )
    {
      if( cell.hasNumber() && matchesAddress( rows, columns, cell.getAddress() ) )
      {
        Color color = colorFor( cell.getNumberValue(), thresholds, colors );
        colorsByAddress.put( cell.getAddress(), color );
      }
    }
  }

  private Color getColor( CellAddress address )
  {
    return colorsByAddress.get( address );
  }

  private Double thresholdValue( String type, String val, List<CellEntry> sortedCells )
  {
    switch( type )
    {
      case "min":
        {
          // Numbers sort first, so the first entry is the minimum; it is null when the range holds
          // no number.
          return sortedCells.get( 0 ).getNumberValue();
        }
      case "max":
        {
          return findMax( sortedCells );
        }
      case "percentile":
        {
          // Percentile is taken from the sorted numbers, interpolating between the two nearest
          // ranks. For example, the numbers 10, 11 and 30 with val "50" give 11.
          int count = 0;
          while( count < sortedCells.size() && sortedCells.get( count ).hasNumber() )
            count++;
          if( count == 0 )
            return null;
          // Another example: for 10, 11 and 30 with val "90" the rank is 1.8, giving 11 + 19 * 0.8
          // = 26.2.
          double rank = (count - 1) * Double.parseDouble( val ) / 100d;
          int lower = (int)Math.floor( rank );
          int upper = Math.min( lower + 1, count - 1 );
          double low = sortedCells.get( lower ).getNumberValue();
          double high = sortedCells.get( upper ).getNumberValue();
          return low + (high - low) * (rank - lower);
        }
      case "num":
        {
          return Double.parseDouble( val );
        }
      case "percent":
        {
          // Example: with numbers from 10 to 30 and val "25" the threshold is 10 + 20 * 0.25 = 15.
          Double min = sortedCells.get( 0 ).getNumberValue();
          if( min == null )
            return min;
          double max = findMax( sortedCells );
          return min + ((max - min) * Double.parseDouble( val ) / 100d);
        }
    }

    DocXParserPlugin.LOGGER.error( "Unhandeld threshold value type: " + type );
    return null;
  }

  public Double findMax( List<CellEntry> sortedCells )
  {
    // Scans back from the end, past text and boolean entries, to the last and therefore largest
    // number.
    for( int i = sortedCells.size() - 1; i >= 0; i-- )
    {
      if( sortedCells.get( i ).hasNumber() )
        return sortedCells.get( i ).getNumberValue();
    }
    return null;
  }

  private Color colorFor( Double value, List<Double> thresholds, List<Color> colors )
  {
    // Values up to the middle threshold blend between the first two colors, and larger values
    // blend between the second and third.
    if( value <= thresholds.get( 1 ) )
    {
      return blendColor( value, thresholds.get( 0 ), thresholds.get( 1 ), colors.get( 0 ), colors.get( 1 ) );
    }
    else
    {
      return blendColor( value, thresholds.get( 1 ), thresholds.get( 2 ), colors.get( 1 ), colors.get( 2 ) );
    }

  }

  private Color blendColor( Double value, Double min, Double max, Color minColor, Color maxColor )
  {
    // Exact endpoint matches return the endpoint color directly, which also avoids dividing by
    // zero when both thresholds are equal and the value hits them.
    if( value.doubleValue() == min.doubleValue() )
    {
      return minColor;
    }
    if( value.doubleValue() == max.doubleValue() )
    {
      return maxColor;
    }
    // Example: value 15 between 10 and 20 gives factor 0.5, so a red channel going from 0 to 255
    // becomes 127.
    double factor = (value - min) / (max - min);
    int red = lerpChannel( factor, minColor.getRed(), maxColor.getRed() );
    int green = lerpChannel( factor, minColor.getGreen(), maxColor.getGreen() );
    int blue = lerpChannel( factor, minColor.getBlue(), maxColor.getBlue() );
    int alpha = lerpChannel( factor, minColor.getAlpha(), maxColor.getAlpha() );
    return new Color( red, green, blue, alpha );
  }

  private int lerpChannel( double factor, int min, int max )
  {
    // The cast truncates toward zero, which is why 127.5 gives 127.
    return (int)((max - min) * factor) + min;
  }

  @Override
  public boolean apply( TableCell tableCell, CellAddress address, FormatFlags formatFlags )
  {
    Color color = getColor( address );
    if( color != null )
    {
      tableCell.getStyle().setColor( color );
      formatFlags.setFillApplied( true );
      // The stop flag is returned only when this rule actually colored the cell.
      return isStopIfTrue();
    }
    return false;
  }

}
