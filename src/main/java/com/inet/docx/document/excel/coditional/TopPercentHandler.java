package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

/**
 * Handle the different topPercent formats (top10, bottom10, top10%, bottom10%)
 *
 */
public class TopPercentHandler extends FormatingHandler {

  private boolean isBottom;
  private int numberOfCells;

  /**
   * Constructor which calculates the target number of cells and calls the super class
   * 
   * @param priority
   * @param formatingHandler
   * @param dfx
   * @param number
   * @param isPercent
   * @param isBottom
   * @param valueCount
   */
  protected TopPercentHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf dfx, int number,
                               boolean isPercent, boolean isBottom, int valueCount ) {
    super( priority, formatingHandler, dfx );
    this.isBottom = isBottom;
    // Integer division truncates, and a result of 0 becomes 1. For example, 10 percent of 25
    // values gives 250 / 100 = 2 cells, and 5 percent of 10 values gives 0, then 1.
    numberOfCells = isPercent ? ( valueCount * number / 100 ) : number;
    numberOfCells = numberOfCells == 0 ? 1 : numberOfCells;
  }

  /**
   * Expects cellValues in ascending order. The loop counts down the numberOfCells field itself, so
   * once it reaches zero a later call marks nothing. Cells outside the displayed range still use
   * up the count.
   */
  @Override
  /**
   * Check the given values if they are affected by this topPercent format
   */
  protected void checkValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows, WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    // frist iterate 1-10 --> bottom --> start at index 0
    // or iterate 10-1 --> top --> start at index cellValues.size() - 1
    int index = isBottom ? 0 : cellValues.size() - 1;
    // iterate the values according to the start point of the index, stop at the end of the list
    for( ; numberOfCells > 0 && index >= 0 && index < cellValues.size(); numberOfCells-- ) {
      // get the cav
      CellAddressAndValue cav = cellValues.get( index );
      // add the address to the toHandle array if displayed
      if( isInDisplayedRange( rows, columns, cav.getAddress() ) ) {
        addAddress( cav.getAddress() );
      }
      // increase or decrease the index according to the start point and continue
      if( isBottom ) {
        index++;
      } else {
        index--;
      }
    }
  }

}
