package com.inet.docx.document.elements.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formater für die gestylten Daten aus windows
 *
 */
public class WindowsDateFormat extends Format {

  private String pattern;

  private SimpleDateFormat formater;

  private Calendar cal;

  /**
   * Erstellt es aus dem Pattern
   * 
   * @param pattern Format für das Daten
   */
  public WindowsDateFormat( String pattern ) {
    this.pattern = pattern;
    formater = new SimpleDateFormat( pattern );
    // The Calendar and the SimpleDateFormat are reset and changed on every call, so one instance
    // must not serve several threads at once.
    cal = Calendar.getInstance();
  }

  @Override
  public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
    // A null value or an empty string appends nothing.
    if( obj instanceof Date ) {
      toAppendTo.append( formater.format( obj ) );
    } else if( obj != null && obj.toString().length() > 0 ) {
      try {
        //Sind zahlen
        obj = convertToDate( obj.toString() );
        toAppendTo.append( formater.format( obj ) );
      } catch( NumberFormatException ex ) {
        //Fallback falls der Wert keine Zahl ist
        toAppendTo.append( obj.toString() );
      }
    }
    return toAppendTo;
  }

  /**
   * Erzeugt daten aus einen Zahlenwert
   * 
   * @param value Zahlenwert als String
   * @return Daten
   */
  public Date convertToDate( String value ) {
    // A value that is not a number throws NumberFormatException here, which format() turns into
    // appending the raw text.
    double doubVal = Double.parseDouble( value );
    int val = (int)doubVal;
    cal.setTimeInMillis( 0 );
    cal.set( Calendar.YEAR, 1900 );
    cal.set( Calendar.MONTH, 0 );
    // Day 0 of January 1900 rolls back to 31 December 1899 on the lenient Calendar. After adding
    // val - 1 days, a serial value of 2 gives 1 January 1900.
    cal.set( Calendar.DAY_OF_MONTH, 0 );
    //die Uhrzeit muss auf 0 stehen
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );

    // Hier wird der ganzzahlige Wert als Anzahl Tage
    // auf das Basisdatum daraufgerechnet
    cal.add( Calendar.DATE, val - 1 );
    // nur für Stunden 
    if( pattern.indexOf( 'H' ) > -1 || pattern.indexOf( 'h' ) > -1 ) {
      // The fraction of a day becomes whole minutes, e.g. 45000.5 adds 720 minutes (12:00). This
      // only happens for patterns with 'H' or 'h'.
      doubVal = doubVal - val;

      int minutes = (int)( doubVal * 1440 );
      cal.add( Calendar.MINUTE, minutes );

    }
    return cal.getTime();
  }

  @Override
  public Object parseObject( String source, ParsePosition pos ) {
    return null;
  }

}
