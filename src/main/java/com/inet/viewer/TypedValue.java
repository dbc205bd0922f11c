/*
 * Holds one parameter value whose Java type follows the data type code: Double for number and
 * currency, Boolean, Calendar for date and datetime, Time for time, and String. User text is
 * parsed into that value, and the value is rendered in two ways: for GUI components through the
 * shared formats in ParamValue, and in formula syntax. getRawValue converts calendars to Date or
 * Timestamp. Equality looks only at value and description.
 */
package com.inet.viewer;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

import com.inet.viewer.messages.Messages;

/**
 * A Param with a defined data type. The value can be a Double, Boolean,
 * String, Calendar or Time depending on the data type. Can be inside an Interval.
 *
 */
class TypedValue extends ParamValue {

  /**
   * May be null, meaning no value; parseValue stores null for empty text of any non-string type.
   */
  private Object value;

  /**
   * Creates a new TypeValue.
   * 
   * @param dataType the data type
   */
  public TypedValue(int dataType) {
    super(dataType);
  }

  /**
   * Creates a new TypedValue.
   * @param value The value as Object (e.g. Date).
   * @param dataType the data type
   */
  public TypedValue(Object value, String parameterName, int dataType) {
    super(parameterName, dataType);
    this.value = value;
  }

  /**
   * Creates a new TypedValue by parsing the given text.
   *
   */
  TypedValue(int dataType, String value) throws Exception {
    super("", dataType);
    // Throws ReportException when the text does not parse as the data type.
    this.parseValue(value);
  }

  @Override
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  void init() {
    Calendar c = Calendar.getInstance();
    // Date and datetime take the current moment. Types not listed here, such as binary, keep their
    // value.
    switch (getType()) {
      // numbers
      case Parameter.NUMBER:
      case Parameter.CURRENCY:
        value = new Double(0.0);
        break;

      // date time and date
      case Parameter.DATETIME :
      case Parameter.DATE :
        value = c;
        break;

      // boolean
      case Parameter.BOOLEAN :
        value = Boolean.FALSE;
        break;

      // time
      case Parameter.TIME:
        // Time keeps the current time of day with milliseconds cleared, placed on the epoch day.
        c.set(Calendar.YEAR, 1970);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MILLISECOND, 0);
        value = new java.sql.Time(c.getTime().getTime());
        break;
        
      // string
      case Parameter.STRING :
        value = "";
        break;
    }
  }

  void parseValue(String val) throws Exception {
    // Null or empty text clears the value for every type except Parameter.STRING, which stores the
    // text as given.
    if (getType() != Parameter.STRING && (val == null || val.length() == 0)) {
      value = null;
      return;
    }
    String dataType = "";
    try {
      switch (getType()) {
        case Parameter.NUMBER :
        case Parameter.CURRENCY :
          dataType = Messages.getMsg("prompt.type_number");
          // Parsing uses the shared ParamValue.numberFormat, so the accepted number text follows
          // that format.
          value = new Double(ParamValue.numberFormat.parse(val).doubleValue());
          break;
        case Parameter.BOOLEAN :
          dataType = Messages.getMsg("prompt.type_boolean");
          // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
          // false without an error.
          value = Boolean.valueOf(val);
          break;
        case Parameter.DATE :
          dataType = Messages.getMsg("prompt.type_date");
          Calendar cal = Calendar.getInstance();
          // The parsed result is copied into a new Calendar, so a date is stored as a Calendar.
          cal.setTime((Date) dateFormats.parseObject(val));
          setValue(cal);
          break;
        case Parameter.DATETIME :
          dataType = Messages.getMsg("prompt.type_datetime");
          cal = Calendar.getInstance();
          cal.setTime((Date) ParamValue.dateTimeFormats.parseObject(val));
          setValue(cal);
          break;
        case Parameter.TIME :
          dataType = Messages.getMsg("prompt.type_time");
          Date date = (Date) ParamValue.timeFormats.parseObject(val);
          setValue(new java.sql.Time(date.getTime()));
          break;
        case Parameter.STRING :
          dataType = Messages.getMsg("prompt.type_string");
          value = val;
          break;
        
        // Binary text is not parsed, and the value stays unchanged.
        case Parameter.BINARY:
          dataType = Messages.getMsg("prompt.type_binary");
          break;
      }
    }
    catch (Exception e) {
      // Any failure, including a failed cast, is wrapped with the type name set by the branch
      // reached. dataType stays empty if the message lookup itself failed first.
      throw new ReportException(Messages.getMsg("prompt.invalid_value") + ". " + Messages.formatMessageWithArg("prompt.expected_type", dataType), e);
    }

  }

  /**
   * Return viewer text for GUI components.
   */
  @Override
  public String getValueString() {
    if (getValue() == null) {
      return "";
    }
    // The type is taken modulo 128 here, so Parameter.RANGE + Parameter.DATE (137) is formatted
    // like Parameter.DATE.
    switch (getType() % 128) {
      case Parameter.NUMBER :
      case Parameter.CURRENCY :
        return ParamValue.numberFormat.format(getValue());
      case Parameter.BOOLEAN :
        if (value instanceof Boolean) {
          if (((Boolean) value).booleanValue()) {
            return Messages.getMsg("prompt.true");
          }
          else {
            return Messages.getMsg("prompt.false");
          }
        }
        break;
      case Parameter.DATE :
        return ParamValue.dateFormats.format(((Calendar) getValue()).getTime());
      case Parameter.DATETIME :
        Format tempDateTimeFormat = ParamValue.dateTimeFormats;

        // without seconds use the alternative format
        if (((Calendar) getValue()).get(Calendar.SECOND) == 0) {
          // setDefaultFormat changes the shared dateTimeFormats object, the same one held in
          // tempDateTimeFormat, so the choice stays in effect for later users until changed again.
          // For example, 14:30:00 picks dateTimeFormatAlt and 14:30:15 picks dateTimeFormat.
          dateTimeFormats.setDefaultFormat(dateTimeFormatAlt);
        }
        else {
          dateTimeFormats.setDefaultFormat(dateTimeFormat);
        }
        return tempDateTimeFormat.format(((Calendar) getValue()).getTime());
      case Parameter.TIME :
        return ParamValue.timeFormats.format(getValue());
    }
    // A Parameter.BOOLEAN value that is not a Boolean falls through to toString.
    return value.toString();
  }

  /**
   * Returns a String representing the value in formula syntax.
   */
  @Override
  public String formatValue() {
    // A missing string becomes the empty literal ''; a missing value of any other type becomes
    // empty text.
    if (getValue() == null) {
      if (getType() == Parameter.STRING) {
        return "''";
      }
      return "";
    }
    String crStr = "";
    switch (getType()) {
      case Parameter.NUMBER :
      case Parameter.CURRENCY :
        Double dVal = (Double) getValue();
        // Infinite numbers are written as quoted markers: positive infinity as '<' and negative
        // infinity as '>'. Finite numbers use Double.toString, e.g. 2.5 gives 2.5.
        if (dVal.doubleValue() == Double.POSITIVE_INFINITY) {
          crStr = "'<'"; //$NON-NLS-1$
        }
        else if (dVal.doubleValue() == Double.NEGATIVE_INFINITY) {
          crStr = "'>'"; //$NON-NLS-1$
        }
        else {
          crStr = dVal.toString();
        }
        break;
      case Parameter.BOOLEAN :
        crStr = ((Boolean) getValue()).toString();
        break;
      case Parameter.DATE :
        Date d = ((Calendar) getValue()).getTime();
        // Deprecated Date getters count years from 1900 and months from 0, hence the +1900 and +1;
        // e.g. getMonth 0 is written as month 1.
        crStr = "Date(" + (d.getYear() + 1900) + "," + (d.getMonth() + 1) + "," + d.getDate() + ")"; //$NON-NLS-1$
        break;
      case Parameter.DATETIME :
        d = ((Calendar) getValue()).getTime();
        crStr = "DateTime(" + (d.getYear() + 1900) + "," + (d.getMonth() + 1) + "," + d.getDate() + "," //$NON-NLS-1$
            + d.getHours() + "," + d.getMinutes() + "," + d.getSeconds() + ")"; //$NON-NLS-1$
        break;
      case Parameter.TIME :
        Time t = (Time) getValue();
        crStr = "Time(" + t.getHours() + "," + t.getMinutes() + "," + t.getSeconds() + ")"; //$NON-NLS-1$
        break;
      case Parameter.STRING :
        // Single quotes are doubled before quoting, e.g. it's becomes 'it''s'.
        String val = getValueString().replaceAll("'", "''");
        crStr = "'" + val + "'";
        break;
      case Parameter.BINARY:
        // Binary is returned as the plain text of the value, without quotes.
        return String.valueOf(value);
    }
    return crStr;
  }

  @Override
  public Object getRawValue() {
    if (value == null) {
      return value;
    }

    // Calendars are converted: a date to java.util.Date and a datetime to a java.sql.Timestamp of
    // the same instant. Other types return the stored object.
    switch (getType()) {
      case Parameter.DATE :
        return ((Calendar) value).getTime();
      case Parameter.DATETIME :
        return new Timestamp(((Calendar) value).getTime().getTime());
    }
    return value;
  }

  @Override
  public boolean equals(Object value) {
    // Only value and description are compared, so equal values with different data types count as
    // equal; in each, null matches only null.
    if (!(value instanceof TypedValue)) {
      return false;
    }
    TypedValue p = (TypedValue) value;
    boolean eqValue = false;
    if (p.value == null) {
      eqValue = (this.value == null);
    }
    else {
      eqValue = p.value.equals(this.value);
    }

    boolean eqDesc = false;
    String pdesc = p.getDescription();
    if (pdesc == null) {
      eqDesc = (getDescription() == null);
    }
    else {
      eqDesc = pdesc.equals(getDescription());
    }

    return eqValue && eqDesc;
  }
}
