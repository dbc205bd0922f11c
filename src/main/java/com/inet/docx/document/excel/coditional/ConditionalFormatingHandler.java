package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.utilities.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFConditionalFormatting;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfRule;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTConditionalFormatting;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCfType;

/**
 * Main handler for the conditional formatings. Extracts and holds all conditions for a sheet and allows to apply the
 * formatings to an existing excel cell.
 */
public class ConditionalFormatingHandler {

  // needed to retrieve the custom color
  private ThemesTable                   themesTable;

  // needed to retrieve the default color
  private IndexedColorMap               indexedColorMap;

  // array with all handeled formatings
  List<FormatingHandler>                formatingHandlerList = new ArrayList<FormatingHandler>();

  /**
   * Creates a new instance with the working data for the colors;
   * @param themesTable
   * @param indexedColorMap
   */
  public ConditionalFormatingHandler(ThemesTable themesTable, IndexedColorMap indexedColorMap ) {
    this.themesTable = themesTable;
    this.indexedColorMap = indexedColorMap;
  }

  /**
   * @return the themesTable
   */
  public ThemesTable getThemesTable() {
    return themesTable;
  }

  /**
   * @return the indexedColorMap
   */
  public IndexedColorMap getIndexedColorMap() {
    return indexedColorMap;
  }

  /**
   * Load all the relevent formatings for this sheet, process the values and store the calculated formating.
   * 
   * @param activeSheet the sheet to retrieve the data from
   * @param formulaEvaluator the evaluator for formulas
   * @param rows the rows to be displayed in the table
   * @param columns the columns to bee displayed in the table
   * @throws XmlException
   */
  public void init( XSSFSheet activeSheet, XSSFFormulaEvaluator formulaEvaluator,
      WorkbookAnalyzer.IndexSizeAndStyle[] rows, WorkbookAnalyzer.IndexSizeAndStyle[] columns ) throws XmlException {
    // A sheet without conditional formattings leaves the handler list empty, so
    // handleConditionalFormating does nothing.
    int formatingCount = activeSheet.getSheetConditionalFormatting().getNumConditionalFormattings();
    if( formatingCount > 0 ) {
      XSSFWorkbook wb = activeSheet.getWorkbook();
      StylesTable st = wb.getStylesSource();
      for( int i = 0; i < formatingCount; i++ ) {
        XSSFConditionalFormatting cf = activeSheet.getSheetConditionalFormatting().getConditionalFormattingAt( i );
        CellRangeAddress[] cra = cf.getFormattingRanges();
        // Ranges with no displayed row or column are skipped entirely, so their values are never
        // read.
        if( isRelevantCondition( cra, rows, columns ) ) {
          // Read once per formatting and shared by all its rules. Handlers such as
          // ColorScaleHandler depend on the list being sorted.
          List<CellAddressAndValue> values = readCellValues( cra, activeSheet, formulaEvaluator );
          // TODO: repleace with a more efficient variant
          CTConditionalFormatting ctcf = CTConditionalFormatting.Factory.parse( cf.toString(),
              new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
          List<CTCfRule> rules = ctcf.getCfRuleList();
          // for each formatting rule
          FormatingHandler fh = null;
          for( CTCfRule rule : rules ) {
            int priority = rule.getPriority();
            // Only rules that reference a differential format get one. Color scales use their own
            // colors and ignore it.
            CTDxf dfx = rule.isSetDxfId() ? st.getDxfAt( (int)rule.getDxfId() ) : null;
            // depending on the type of formating process the rule
            if( STCfType.CELL_IS == rule.getType() ) {
              fh = new ValueRuleHandler( priority, this, dfx, rule.getOperator().toString(), rule.getFormulaList() );
            } else if( STCfType.DUPLICATE_VALUES == rule.getType() || STCfType.UNIQUE_VALUES == rule.getType() ) {
              fh = new DuplicateAndUniqueHandler( priority, this, dfx, STCfType.DUPLICATE_VALUES == rule.getType() );
            } else if( STCfType.COLOR_SCALE == rule.getType() ) {
              fh = new ColorScaleHandler( priority, this, rule.getColorScale(), values );
            } else if( STCfType.TOP_10 == rule.getType() ) {
              fh = new TopPercentHandler( priority, this, dfx, (int)rule.getRank(), rule.isSetPercent(),
                  rule.isSetBottom(), values.size() );
            } else if( STCfType.ABOVE_AVERAGE == rule.getType() ) {
              fh = new AboveAverageHandler( priority, this, dfx, rule.getAboveAverage() );
            } else if( STCfType.CONTAINS_TEXT == rule.getType() ) {
              fh = new ContainsTextHandler( priority, this, dfx, rule.getText() );
            } else if( STCfType.TIME_PERIOD == rule.getType() ) {
              fh = new PeriodHandler( priority, this, dfx, rule.getTimePeriod().toString() );
            } else {
              Util.LOGGER.error( "Unhandeld condition type: " + rule.getType() );
              fh = null;
            }
            if( fh != null ) {
              // execute the relevant condition
              fh.checkValues( values, rows, columns );
              fh.setStopIfTrue( rule.getStopIfTrue() );
              formatingHandlerList.add( fh );
            }
          }
        }
      }
      // evaluate the handlers by ascending priority number, the most important rule first; handlers with the same
      // priority number keep the reverse of the order in which they were read
      Collections.reverse( formatingHandlerList );
      formatingHandlerList.sort( Comparator.comparingInt( (FormatingHandler o) -> o.getPriority() ) );
    }
  }

  /**
   * Retrieves all values for cells defined in the iven cell range addresses and store them as a CellAddressAndValues
   * instances.
   * 
   * @param cellRanges the array with areas to search for values
   * @param activeSheet the sheet which contains the given cells
   * @param formulaEvaluator the evaluator for formulas
   * @return the list with the cell values which are of type double, String or boolean
   */
  private List<CellAddressAndValue> readCellValues( CellRangeAddress[] cellRanges, XSSFSheet activeSheet,
      XSSFFormulaEvaluator formulaEvaluator ) {
    List<CellAddressAndValue> result = new ArrayList<>();
    for( CellRangeAddress cra : cellRanges ) {
      // Missing rows and cells are skipped, so the result holds only existing cells of the ranges.
      for( int columnIndex = cra.getFirstColumn(); columnIndex <= cra.getLastColumn(); columnIndex++ ) {
        for( int rowIndex = cra.getFirstRow(); rowIndex <= cra.getLastRow(); rowIndex++ ) {
          XSSFRow row = activeSheet.getRow( rowIndex );
          XSSFCell cell = row != null ? row.getCell( columnIndex ) : null;
          if( cell != null ) {
            Object value = getCellValue( cell, formulaEvaluator );
            // Values of any other type, such as null from blank or error cells, are left out of
            // the result.
            if( value instanceof Double ) {
              result.add( new CellAddressAndValue( cell.getAddress(), (Double)value ) );
            } else if( value instanceof String ) {
              result.add( new CellAddressAndValue( cell.getAddress(), (String)value ) );
            } else if( value instanceof Boolean ) {
              result.add( new CellAddressAndValue( cell.getAddress(), (Boolean)value ) );
            }
          }
        }
      }
    }
    // sort the result and create a read only list
    result.sort( CellAddressAndValue.VALUE_COMPARATOR );
    return Collections.unmodifiableList( result );
  }

  /**
   * Retrieves the evaluated value of a cell based on the cell type.
   * 
   * @param cell the cell to evaluated
   * @param formulaEvaluator the evaluator in case the cell is a formula
   * @return the evaluated content of this cell or null
   */
  private Object getCellValue( XSSFCell cell, XSSFFormulaEvaluator formulaEvaluator ) {
    switch( cell.getCellType() ) {
      case STRING:
        return cell.getStringCellValue();
      case NUMERIC:
        return cell.getNumericCellValue();
      case BOOLEAN:
        return cell.getBooleanCellValue();
      case FORMULA:
        // Formulas are evaluated to their result, so rules compare the computed value rather than
        // the formula text.
        return getValue( formulaEvaluator.evaluate( cell ) );
      default:
        return null;
    }
  }

  /**
   * Retrieves the cell value of the given CellValue.
   * 
   * @param cv the CellValue to get the content from
   * @return the value for the given CellValue
   */
  private Object getValue( CellValue cv ) {
    switch( cv.getCellType() ) {
      case STRING:
        return cv.getStringValue();
      case NUMERIC:
        return cv.getNumberValue();
      case BOOLEAN:
        return cv.getBooleanValue();
      default:
        return null;
    }
  }

  /**
   * Applies all collected formatings to the cell behind the given table cell.
   * 
   * @param tc the TableCell to be styled
   * @param cell the POI cell behind the given TableCell
   */
  public void handleConditionalFormating( TableCell tc, XSSFCell cell ) {
    if( formatingHandlerList.size() > 0 && cell != null ) {
      CellAddress cellAddress = cell.getAddress();
      // A fresh controller per cell keeps flags from one cell out of the next.
      UpdateValueController updateFlags = new UpdateValueController();
      for( FormatingHandler fh : formatingHandlerList ) {
        // A handler returning true stops all handlers that follow it in the list for this cell.
        if( fh.handleFormating( tc, cellAddress, updateFlags ) ) {
          return;
        }
      }
    }
  }

  /**
   * Checks if the displayed area of the table is affected by the given cell range addresses.
   * 
   * @param cras the cell range addresses
   * @param rows all rows set to be displayed
   * @param columns all columns set to be displayed
   * @return true if at least one column and one row are affected else false
   */
  private boolean isRelevantCondition( CellRangeAddress[] cras, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
      WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    for( CellRangeAddress cra : cras ) {
      List<WorkbookAnalyzer.IndexSizeAndStyle> affectedTableColumns = WorkbookAnalyzer.getVisible( cra.getFirstColumn(),
          cra.getLastColumn(), columns );
      List<WorkbookAnalyzer.IndexSizeAndStyle> affectedTableRows = WorkbookAnalyzer.getVisible( cra.getFirstRow(),
          cra.getLastRow(), rows );
      // One range with both a displayed column and a displayed row is enough to make the whole
      // formatting relevant.
      if( affectedTableColumns.size() > 0 && affectedTableRows.size() > 0 ) {
        return true;
      }
    }
    return false;
  }
}
