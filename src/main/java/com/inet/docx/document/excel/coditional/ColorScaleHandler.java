/*
 * Colors the background of displayed numeric cells by interpolating between the colors of a color
 * scale rule. The constructor turns each color definition into a Color, and each threshold into a
 * number taken from the value-sorted cell list. checkValues then stores the interpolated color for
 * each displayed numeric address. handleFormating later looks up that address and sets the cell
 * background. checkValues must run first, because settings stays empty until then.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfvo;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColorScale;

/**
 * Handles a excel conditional formating rule of type color scale.
 */
public class ColorScaleHandler extends FormatingHandler {

  /**
   * Maps each displayed numeric cell address to its computed color; it is filled only by
   * checkValues.
   */
  private HashMap<CellAddress, Color>                settings;

  private List<Color>                                colors          = new ArrayList<>();

  /**
   * Kept in the same order as colors; getColorForValue reads indices 0 to 2, so it expects three
   * entries.
   */
  private List<Double>                               thresholdValues;

  protected ColorScaleHandler( int priority, ConditionalFormatingHandler formatingHandler, CTColorScale colScale,
      List<CellAddressAndValue> cellValues ) {
    // No differential format is passed, because the color comes from the scale.
    super( priority, formatingHandler, null );

    // create the colors
    for( CTColor colorDef : colScale.getColorList() ) {
      colors.add( Util.convertCtColor( colorDef, formatingHandler.getThemesTable() ) );
    }
    // read the threshold values
    thresholdValues = new ArrayList<>();
    for( CTCfvo threshold : colScale.getCfvoList() ) {
      thresholdValues.add( getThresholdValue( threshold.getType().toString(), threshold.getVal(), cellValues ) );
    }
    settings = new HashMap<>();
  }

  @Override
  protected void checkValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
      WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    for( CellAddressAndValue cellValue : cellValues ) {
      if( cellValue.isNumeric() && isInDisplayedRange( rows, columns, cellValue.getAddress() ) ) {
        Color color = getColorForValue( cellValue.getDoubleValue(), thresholdValues, colors );
        settings.put( cellValue.getAddress(), color );
      }
    }
  }

  private Color getColorForAddress( CellAddress address ) {
    return settings.get( address );
  }

  /**
   * "min" takes the first entry of the sorted list and "max" the last numeric one. A percentile
   * lies on the line between them: with min 10, max 50 and value "50", the result is 10 + 40 * 0.5
   * = 30. Any other type is logged and gives null.
   */
  private Double getThresholdValue( String type, String value, List<CellAddressAndValue> values ) {
    switch( type ) {
    // minimum value
      case "min":
        return values.get( 0 ).getDoubleValue();
        // case max value
      case "max":
        return getLastDoubleValue( values );
      // case percentile
      case "percentile":
        Double min = values.get( 0 ).getDoubleValue();
        // A null minimum is returned as it is, so no percentile is computed from it.
        if( min == null ) {
          return min;
        }
        Double max = getLastDoubleValue( values );
        double differenze = max - min;
        double pecentage = Double.parseDouble( value ) / 100;
        return min + differenze * pecentage;
      default:
        Util.LOGGER.error( "Unhandeld threshold value type: " + type );
    }
    return null;
  }

  /**
   * @param values the sorted cell values
   * @return the last numeric value of the list or null if there is none
   */
  public Double getLastDoubleValue( List<CellAddressAndValue> values ) {
    for( int i = values.size() - 1; i >= 0; i-- ) {
      if( values.get( i ).isNumeric() ) {
        return values.get( i ).getDoubleValue();
      }
    }
    return null;
  }

  /**
   * Values up to the middle threshold are placed between the first two colors, and larger ones
   * between the last two. For example, with thresholds 0, 50 and 100, the value 75 falls in the
   * upper part at 0.5.
   */
  private Color getColorForValue( Double value, List<Double> thresholdValues, List<Color> colors ) {
    // interpolate within the lower or the upper part of the scale
    if( value <= thresholdValues.get( 1 ) ) {
      return calculateColor( value, thresholdValues.get( 0 ), thresholdValues.get( 1 ), colors.get( 0 ),
          colors.get( 1 ) );
    } else {
      return calculateColor( value, thresholdValues.get( 1 ), thresholdValues.get( 2 ), colors.get( 1 ),
          colors.get( 2 ) );
    }
  }

  private Color calculateColor( Double value, Double minValue, Double maxValue, Color colStart, Color colEnd ) {
    // Exact endpoint matches return the stop color directly. This also avoids dividing by zero
    // when both thresholds are equal and the value matches them.
    if( value.doubleValue() == minValue.doubleValue() ) {
      return colStart;
    } else if( value.doubleValue() == maxValue.doubleValue() ) {
      return colEnd;
    }
    double percentage = ( value - minValue ) / ( maxValue - minValue );
    int red = colValue( percentage, colStart.getRed(), colEnd.getRed() );
    int green = colValue( percentage, colStart.getGreen(), colEnd.getGreen() );
    int blue = colValue( percentage, colStart.getBlue(), colEnd.getBlue() );
    int alpha = colValue( percentage, colStart.getAlpha(), colEnd.getAlpha() );
    return new Color( red, green, blue, alpha );
  }

  // linear interpolation between two color components
  private int colValue( double percentage, int colMin, int colMax ) {
    // The cast truncates: with colMin 0, colMax 255 and percentage 0.5, the result is (int)127.5 +
    // 0 = 127.
    return (int)( ( colMax - colMin ) * percentage ) + colMin;
  }

  /**
   * Only a cell with a stored color is styled. It then marks the background as set and returns the
   * rule's stop flag; otherwise it returns false so that later handlers still run.
   */
  @Override
  public boolean handleFormating( TableCell tc, CellAddress cellAddress, UpdateValueController flagController ) {
    Color col = getColorForAddress( cellAddress );
    if( col != null ) {
      tc.getCellStyle().setCellBackground( col );
      flagController.setBackgroundSet( true );
      return isStopIfTrue();
    }
    return false;
  }
}
