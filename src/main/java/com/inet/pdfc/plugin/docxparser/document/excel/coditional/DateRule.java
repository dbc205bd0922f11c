/*
 * Marks cells whose serial date falls in a period relative to today. The constructor turns the
 * period name into a half-open range of serial day numbers, and applyRule checks each numeric cell
 * against that range. The range is fixed when the rule is built.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter.AxisSegment;

/**
 * Conditional Rule "time period": marks the dates within a period relative to today, like "yesterday" or "lastMonth".
 */
public class DateRule extends ConditionalRule
{

  /** day 0 of the Excel serial date numbers */
  private static final LocalDate EXCEL_EPOCH = LocalDate.of( 1899, 12, 30 );

  /** first serial day of the period */
  private long start;

  /** first serial day after the period; unknown periods keep start == end and match nothing */
  private long end;

  protected DateRule( int priority, SheetConditionalFormats formats, CTDxf style, String period )
  {
    super( priority, formats, style );
    // The date is read once, in the default time zone. The week start below subtracts getDayOfWeek
    // % 7 days: a Wednesday (3) goes back 3 days to Sunday, and a Sunday (7 % 7 = 0) stays.
    LocalDate today = LocalDate.now();
    // weeks start on Sunday
    LocalDate week = today.minusDays( today.getDayOfWeek().getValue() % 7 );
    LocalDate month = today.withDayOfMonth( 1 );
    switch( period )
    {
      case "today":
        setPeriod( today, today.plusDays( 1 ) );
        break;
      case "yesterday":
        setPeriod( today.minusDays( 1 ), today );
        break;
      case "tomorrow":
        setPeriod( today.plusDays( 1 ), today.plusDays( 2 ) );
        break;
      case "last7Days":
        // The seven days are today and the six before it, so the range ends the day after today.
        setPeriod( today.minusDays( 6 ), today.plusDays( 1 ) );
        break;
      case "thisWeek":
        setPeriod( week, week.plusWeeks( 1 ) );
        break;
      case "lastWeek":
        setPeriod( week.minusWeeks( 1 ), week );
        break;
      case "nextWeek":
        setPeriod( week.plusWeeks( 1 ), week.plusWeeks( 2 ) );
        break;
      case "thisMonth":
        setPeriod( month, month.plusMonths( 1 ) );
        break;
      case "lastMonth":
        setPeriod( month.minusMonths( 1 ), month );
        break;
      case "nextMonth":
        setPeriod( month.plusMonths( 1 ), month.plusMonths( 2 ) );
        break;
      default:
        break;
    }
  }

  private void setPeriod( LocalDate from, LocalDate to )
  {
    // A date lying 45000 days after EXCEL_EPOCH gets serial 45000, which is the number a date cell
    // stores for that day.
    start = ChronoUnit.DAYS.between( EXCEL_EPOCH, from );
    end = ChronoUnit.DAYS.between( EXCEL_EPOCH, to );
  }

  /**
   * A date with a time of day lies within its day, so the period end is exclusive.
   */
  @Override
  protected void applyRule( List<CellEntry> sortedCells, AxisSegment[] rows, AxisSegment[] columns )
  {
    for( CellEntry cell : sortedCells )
    {
      // With start 45000 and end 45001, a cell of 45000.75 matches, while 45001 and text cells do
      // not.
      if( cell.hasNumber() && cell.getNumberValue() >= start && cell.getNumberValue() < end
          && matchesAddress( rows, columns, cell.getAddress() ) )
      {
        addAddress( cell.getAddress() );
      }
    }
  }
}
