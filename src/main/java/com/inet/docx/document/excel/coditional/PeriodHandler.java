package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;

import java.util.Calendar;
import java.util.List;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

/**
 * Hadndle a period conditional formating
 *
 */
public class PeriodHandler extends FormatingHandler {

  /**
   * These bound a half-open interval of Excel serial days: periodStart <= value < periodEnd, so a
   * time within the last day still matches. An unknown periodType leaves both at 0, which matches
   * nothing.
   */
  private double periodStart;
  private double periodEnd;

  /**
   * Constructor which calculates the given period and call the super class
   * 
   * @param priority
   * @param formatingHandler
   * @param format
   * @param periodType
   */
  protected PeriodHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf format,
                           String periodType ) {
    super( priority, formatingHandler, format );
    // get the first day in the excel time system (1900-01-01)
    Calendar cal = Calendar.getInstance();
    // handle the "this{Unit}" before reseting the date
    int currentDayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
    int currentDayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
    int currentMonth = cal.get( Calendar.MONTH );
    int currentYear = cal.get( Calendar.YEAR );
    // reset the cal to calculate the unix timestamp for the year 1900
    cal.set( Calendar.DAY_OF_MONTH, 1 );
    cal.set( Calendar.MONTH, 0 );
    cal.set( Calendar.YEAR, 1900 );
    // cal keeps the current time of day, so time1900 is 1900-01-01 at that time. calcExcelDay
    // rounds away the remaining difference.
    long time1900 = cal.getTimeInMillis();
    // calculate the current excel date
    int currentDayExcel = calcExcelDay( time1900, System.currentTimeMillis() );
    // start of this week and this month relative to today
    int startOfThisWeek = currentDayExcel - currentDayOfWeek + 1;
    int startOfThisMonth = currentDayExcel - currentDayOfMonth + 1;
    // set back to the start of the month
    cal.set( Calendar.MONTH, currentMonth );
    cal.set( Calendar.YEAR, currentYear );
    // calculate the last month start date
    cal.add( Calendar.MONTH, -1 );
    int startOfLastMonth = calcExcelDay( time1900, cal.getTimeInMillis() );
    // calculate the next month starts
    cal.add( Calendar.MONTH, 2 );
    int startOfNextMonth = calcExcelDay( time1900, cal.getTimeInMillis() );
    // This is the first of the month after next, the exclusive end of nextMonth.
    cal.add( Calendar.MONTH, 1 );
    int endOfNextMonth = calcExcelDay( time1900, cal.getTimeInMillis() );

    // handle the different period types to set the interval
    switch( periodType ) {
      case "today":
        periodStart = currentDayExcel;
        periodEnd = currentDayExcel + 1;
        break;
      case "tomorrow":
        periodStart = currentDayExcel + 1;
        periodEnd = currentDayExcel + 2;
        break;
      case "yesterday":
        periodStart = currentDayExcel - 1;
        periodEnd = currentDayExcel;
        break;
      case "last7Days":
        periodStart = currentDayExcel - 6;
        periodEnd = currentDayExcel + 1;
        break;
      case "thisWeek":
        periodStart = startOfThisWeek;
        periodEnd = startOfThisWeek + 7;
        break;
      case "lastWeek":
        periodStart = startOfThisWeek - 7;
        periodEnd = startOfThisWeek;
        break;
      case "nextWeek":
        periodStart = startOfThisWeek + 7;
        periodEnd = startOfThisWeek + 14;
        break;
      case "thisMonth":
        periodStart = startOfThisMonth;
        periodEnd = startOfNextMonth;
        break;
      case "lastMonth":
        periodStart = startOfLastMonth;
        periodEnd = startOfThisMonth;
        break;
      case "nextMonth":
        periodStart = startOfNextMonth;
        periodEnd = endOfNextMonth;
        break;
    }
  }

  /**
   * Check all given values for the given periodType
   */
  @Override
  protected void checkValues( List<CellAddressAndValue> values, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                              WorkbookAnalyzer.IndexSizeAndStyle[] columns ) {
    for( CellAddressAndValue cav : values ) {
      if( cav.isNumeric() && isInDisplayedRange( rows, columns, cav.getAddress() ) ) {
        double numericValue = cav.getDoubleValue();
        if( numericValue >= periodStart && numericValue < periodEnd ) {
          addAddress( cav.getAddress() );
        }
      }
    }
  }

  /**
   * Get the excel date number fromated in as integer
   * @param time1900 start of the excel time system 
   * @param date given date
   * @return the excel day
   */
  private static int calcExcelDay( long time1900, long date ) {
    long time = date - time1900;
    // Adding 2 turns whole days since 1900-01-01 into an Excel serial: 1 because that day is
    // serial 1, and 1 for the 29 February 1900 that Excel counts. For example, 1900-03-01 is 59
    // days on, giving 61. Rounding absorbs daylight saving shifts.
    return (int)Math.round( time / 86400000d ) + 2;
  }

}
