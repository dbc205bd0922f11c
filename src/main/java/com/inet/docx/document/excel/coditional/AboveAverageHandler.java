/*
 * Marks the displayed numeric cells of a formatting range whose value is strictly above, or
 * strictly below, the mean of that range. The mean is taken over every numeric value read for the
 * range, including cells outside the displayed rows and columns. A value equal to the mean is
 * never marked.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

/**
 * The formatting handler for rules of the type above average or below average.
 */
public class AboveAverageHandler extends FormatingHandler {

  private boolean isAboveAverage;

  protected AboveAverageHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf format,
      boolean isAboveAverage ) {
    super( priority, formatingHandler, format );
    this.isAboveAverage = isAboveAverage;
  }

  @Override
  protected void checkValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
      WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    double value = 0;
    int numericCount = 0;
    for( CellAddressAndValue nccv : cellValues ) {
      if( nccv.isNumeric() ) {
        value += nccv.getDoubleValue();
        numericCount++;
      }
    }
    // If no value is numeric, this is 0.0 / 0, which gives NaN.
    double average = value / numericCount;
    // Only cells that are numeric and displayed are compared.
    for( CellAddressAndValue nccv : cellValues ) {
      if( nccv.isNumeric() && isInDisplayedRange( rows, columns, nccv.getAddress() ) ) {
        if( isAboveAverage && nccv.getDoubleValue() > average ) {
          addAddress( nccv.getAddress() );
        } else if( !isAboveAverage && nccv.getDoubleValue() < average ) {
          addAddress( nccv.getAddress() );
        }
      }
    }
  }

}
