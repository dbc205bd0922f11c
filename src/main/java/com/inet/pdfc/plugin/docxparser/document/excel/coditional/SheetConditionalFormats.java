/*
 * Builds and applies the conditional formatting of one sheet. collectRules must run first. For
 * every formatting block that overlaps the given rows and columns, it reads the range's cell
 * values and turns each rule into a ConditionalRule subclass that precomputes its matching
 * addresses, then orders all rules by priority. applyToCell then runs those rules over one cell in
 * that order with fresh format flags. Theme and indexed color tables reach every rule through the
 * getters.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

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
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfRule;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTConditionalFormatting;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCfType;

import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter;
import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;

/**
 * Conditional Formatting data
 */
public class SheetConditionalFormats
{

  private ThemesTable themes;

  private IndexedColorMap colorMap;

  /**
   * Holds the rules in evaluation order, lowest priority number (most important rule) first, once
   * collectRules has run.
   */
  List<ConditionalRule> rules = new ArrayList<>();

  public SheetConditionalFormats( ThemesTable themes, IndexedColorMap colorMap )
  {
    this.themes = themes;
    this.colorMap = colorMap;
  }

  public ThemesTable getThemes()
  {
    return themes;
  }

  public IndexedColorMap getColorMap()
  {
    return colorMap;
  }

  public void collectRules( XSSFSheet sheet, XSSFFormulaEvaluator evaluator, AxisSegment[] rows, AxisSegment[] columns )
      throws XmlException
  {
    // A sheet without conditional formats leaves the rule list empty, so applyToCell does nothing.
    int cf = sheet.getSheetConditionalFormatting().getNumConditionalFormattings();
    if( cf > 0 )
    {
      StylesTable styles = sheet.getWorkbook().getStylesSource();
      for( int i = 0; i < cf; i++ )
      {
        XSSFConditionalFormatting conditionalFormat = sheet.getSheetConditionalFormatting().getConditionalFormattingAt(i);
        CellRangeAddress[] formatRange = conditionalFormat.getFormattingRanges();
        // Blocks wholly outside the given rows and columns are skipped, which saves the cell scan.
        if( intersects( formatRange, rows, columns) )
        {
          // One sorted cell list per block is shared by all rules of that block.
          List<CellEntry> sortedCells = collectCells( formatRange, sheet, evaluator );
          // Re-parsing the block's XML text yields the schema object whose rule list and rule
          // attributes are read below.
          CTConditionalFormatting cTConditionalFormatting = CTConditionalFormatting.Factory
              .parse( conditionalFormat.toString(), new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ));
          List<CTCfRule> cfRules = cTConditionalFormatting.getCfRuleList();
          for( CTCfRule rule : cfRules )
          {
            int priority = rule.getPriority();
            CTDxf dxf = null;
            if( rule.isSetDxfId() )
            {
              // The dxf id indexes the workbook's differential styles; rules without one get a
              // null style.
              dxf = styles.getDxfAt( (int)rule.getDxfId() );
            }
            ConditionalRule conditionalRule = null;
            if( STCfType.CELL_IS == rule.getType() )
            {
              conditionalRule = new CompareRule( priority, this, dxf, rule.getOperator().toString(), rule.getFormulaList() );
            }
            else if( STCfType.DUPLICATE_VALUES == rule.getType() || STCfType.UNIQUE_VALUES == rule.getType() )
            {
              conditionalRule = new DuplicateValuesRule( priority, this, dxf, STCfType.DUPLICATE_VALUES == rule.getType() );
            }
            else if( STCfType.COLOR_SCALE == rule.getType() )
            {
              // Color scales take no dxf style and compute their thresholds from the cells right
              // away.
              conditionalRule = new ColorScaleRule( priority, this, rule.getColorScale(), sortedCells );
            }
            else if( STCfType.TOP_10 == rule.getType() )
            {
              // The total entry count, text and boolean entries included, is passed along with the
              // rank, percent and bottom flags.
              conditionalRule = new TopBottomRule( priority, this, dxf, (int)rule.getRank(), rule.isSetPercent(), rule.isSetBottom(), sortedCells.size() );
            }
            else if( STCfType.ABOVE_AVERAGE == rule.getType() )
            {
              conditionalRule = new AboveAverageRule( priority, this, dxf, rule.getAboveAverage() );
            }
            else if( STCfType.CONTAINS_TEXT == rule.getType() )
            {
              conditionalRule = new ContainsTextRule( priority, this, dxf, rule.getText() );
            }
            else if( STCfType.TIME_PERIOD == rule.getType() )
            {
              conditionalRule = new DateRule( priority, this, dxf, rule.getTimePeriod().toString() );
            }
            else
            {
              // Unsupported types are logged and skipped, so they never format a cell.
              DocXParserPlugin.LOGGER.error( "Unhandeld condition type: " + rule.getType() );
            }
            if( conditionalRule != null )
            {
              // Matches are computed now, once per rule, so the per-cell work later is only a
              // lookup.
              conditionalRule.applyRule( sortedCells, rows, columns );
              conditionalRule.setStopIfTrue( rule.getStopIfTrue() );
              rules.add( conditionalRule );
            }
          }
        }
      }
      // the lowest priority value (the most important rule) is checked first
      rules.sort( Comparator.comparingInt( r -> r.getPriority() ) );
    }
  }

  private List<CellEntry> collectCells( CellRangeAddress[] formatRange, XSSFSheet sheet, XSSFFormulaEvaluator evaluator )
  {
    // Cells are scanned column by column; missing rows and cells, and cells yielding no value, add
    // nothing.
    List<CellEntry> list = new ArrayList<>();
    for( CellRangeAddress rangeAdr : formatRange )
    {
      for( int col = rangeAdr.getFirstColumn(); col <= rangeAdr.getLastColumn(); col++ )
      {
        for( int row = rangeAdr.getFirstRow(); row <= rangeAdr.getLastRow(); row++ )
        {
          XSSFRow sheetRow = sheet.getRow( row );
          XSSFCell cell = sheetRow != null ? sheetRow.getCell( col ) : null;
          if( cell != null )
          {
            Object value = cellValue( cell, evaluator );
            if( value instanceof Double)
              list.add( new CellEntry( cell.getAddress(), (Double)value ));
            else if( value instanceof String)
              list.add( new CellEntry( cell.getAddress(), (String)value ));
            else if( value instanceof Boolean)
              list.add( new CellEntry( cell.getAddress(), (Boolean)value ));
          }
        }
      }
    }
    list.sort( CellEntry.VALUE_ORDER );
    // Sorting by VALUE_ORDER puts the numbers first in ascending order. The list is unmodifiable
    // because every rule of the block reads the same instance.
    return Collections.unmodifiableList( list );
  }

  private Object cellValue( XSSFCell cell, XSSFFormulaEvaluator evaluator )
  {
    // Blank, error and other cell types give null and are dropped by the caller; date cells are
    // numeric in POI and arrive as numbers.
    switch( cell.getCellType() )
    {
      case STRING:
        return cell.getStringCellValue();
      case NUMERIC:
        return cell.getNumericCellValue();
      case BOOLEAN:
        return cell.getBooleanCellValue();
      case FORMULA:
        // Formulas are evaluated so rules see their computed result; a result that is not text,
        // number or boolean also gives null.
        CellValue value = evaluator.evaluate( cell );
        return formulaValue( value );
    }
    return null;
  }

  private Object formulaValue( CellValue value )
  {
    switch( value.getCellType() )
    {
      case STRING:
        return value.getStringValue();
      case NUMERIC:
        return value.getNumberValue();
      case BOOLEAN:
        return value.getBooleanValue();
    }
    return null;
  }

  public void applyToCell( TableCell tableCell, XSSFCell cell )
  {
    if( rules.size() > 0 && cell != null )
    {
      CellAddress address = cell.getAddress();
      // Flags start empty for each cell, so earlier rules take precedence over later ones only
      // within the same cell.
      FormatFlags formatFlags = new FormatFlags();
      for( ConditionalRule rule : rules )
      {
        // a matching rule with "stop if true" ends the evaluation
        if( rule.apply( tableCell, address, formatFlags ) )
          return;
      }
    }
  }

  private boolean intersects( CellRangeAddress[] rangeAdrs, AxisSegment[] rows, AxisSegment[] columns )
  {
    for( CellRangeAddress rangeAdr : rangeAdrs )
    {
      // A range counts when spansBetween finds at least one column segment and one row segment
      // inside its bounds; the first such range is enough.
      List<AxisSegment> cols = ExcelSheetConverter.spansBetween( rangeAdr.getFirstColumn(), rangeAdr.getLastColumn(), columns );
      List<AxisSegment> crows = ExcelSheetConverter.spansBetween( rangeAdr.getFirstRow(), rangeAdr.getLastRow(), rows );
      if( cols.size() > 0 && crows.size() > 0 )
        return true;
    }
    return false;
  }



}
