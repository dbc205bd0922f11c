package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;

import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

/**
 * The formatting handler for rules of the type contains text.
 */
public class ContainsTextHandler extends FormatingHandler {

  private String searchText;

  protected ContainsTextHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf dfx,
      String searchText ) {
    super( priority, formatingHandler, dfx );
    this.searchText = searchText;
  }

  @Override
  protected void checkValues( List<CellAddressAndValue> cellValues, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
      WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    // all available cell values
    for( CellAddressAndValue cav : cellValues ) {
      // displayed cells whose value contains the search text
      if( isInDisplayedRange( rows, columns, cav.getAddress() ) && cav.valueAsString().contains( searchText ) ) {
        addAddress( cav.getAddress() );
      }
    }
  }

}
