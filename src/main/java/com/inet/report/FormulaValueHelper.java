/*
 * Turns a property formula into a typed value with a fallback. Each getForm method skips
 * evaluation when there is no formula, evaluates it against the given field with the default
 * passed in boxed, then checks the formula's stored result and the returned object's type. A
 * missing result, a wrong type or any exception yields the caller's default, so these methods
 * never throw. Wrong-typed results are reported through ReportHelper.info with one message key per
 * target type, and exceptions are only printed.
 */
package com.inet.report;

import com.inet.report.error.Messages;

/**
 * Contains methods that deal with handling of property formulas.
 */
@SuppressWarnings("nls")
public class FormulaValueHelper {

  /**
   * This method mainly covers calling {@link PropertyFormula#evaluate(ReportField, Object)} with a string
   * This method does not call evaluate if formula is empty, so the default is returned.
   *
   * @param formula the formula property
   * @param defaultValue the default value
   * @param cformat the field format
   * @return the result of the formula
   */
  public static String getFormString( PropertyFormula formula, String defaultValue, ReportField cformat ) {
    // The whole body sits in one try, so a failure in the identifier check, the evaluation or the
    // message lookup still ends at the default returned below.
    try {
      // this covers the case if the formula is null or empty.
      if( formula == null || formula.getIdentifier() == null || formula.getIdentifier().length() <= 0 ) {
        return defaultValue;
      }
      // The default goes to evaluate together with the field; the returned object is trusted only
      // after getResult shows that a result was produced.
      Object value = formula.evaluate( cformat, defaultValue );
      // no result available
      if( formula.getResult() == null ) {
        // getResult being null counts as nothing evaluated. It is checked before the returned
        // object, so even a non-null return is discarded in that case.
        return defaultValue;
      }
      // check type of final value
      if( value instanceof String ) {
        // A null value is not a String, so it falls through to the info message and then the
        // default, rather than returning silently as the numeric getters do.
        return (String)value;
      }
      // Non-string results are not converted with toString: a formula yielding the number 5
      // returns defaultValue, not "5".
      ReportHelper.info( Messages.getMsg( "InvalidFormString", formula, value ) );
    } catch( Exception e ) {
      // Exceptions are printed, not rethrown, and control continues to the default below.
      ReportHelper.printStackTrace( e );
    }
    return defaultValue;
  }

  /**
   * This method mainly covers calling {@link PropertyFormula#evaluate(ReportField, Object)} with a int.
   * This method does not call evaluate if formula is empty, so the default is returned.
   *
   * @param formula the formula property
   * @param defaultValue the default value
   * @param cformat the field format
   * @return the result of the formula
   */
  public static int getFormInteger( PropertyFormula formula, int defaultValue, ReportField cformat ) {
    try {
      // this covers the case if the formula is null or empty.
      if( formula == null || formula.getIdentifier() == null || formula.getIdentifier().length() <= 0 ) {
        return defaultValue;
      }
      // The primitive default is boxed because evaluate takes an Object.
      Object value = formula.evaluate( cformat, new Integer( defaultValue ) );
      // no result available
      if( formula.getResult() == null ) {
        return defaultValue;
      }
      // check final value for null
      if( value == null ) {
        return defaultValue;
      }
      if( value instanceof Number ) {
        // Any Number is accepted and truncated by intValue: a Double 2.9 gives 2, -2.9 gives -2,
        // and a Long outside the int range wraps around.
        return ( (Number)value ).intValue();
      }
      ReportHelper.info( Messages.getMsg( "InvalidFormInteger", formula, value ) );
    } catch( Exception e ) {
      ReportHelper.printStackTrace( e );
    }
    return defaultValue;
  }

  /**
   * This method mainly covers calling {@link PropertyFormula#evaluate(ReportField, Object)}.
   * This method does not call evaluate if formula is empty, so the default is returned.
   *
   * @param formula the formula property
   * @param defaultValue the default value
   * @param cformat the field format
   * @return the result of the formula
   */
  public static double getFormDouble( PropertyFormula formula, double defaultValue, ReportField cformat ) {
    try {
      // this covers the case if the formula is null or empty.
      if( formula == null || formula.getIdentifier() == null || formula.getIdentifier().length() <= 0 ) {
        return defaultValue;
      }
      Object value = formula.evaluate( cformat, new Double( defaultValue ) );
      // no result available
      if( formula.getResult() == null ) {
        return defaultValue;
      }
      // check final value for null
      if( value == null ) {
        return defaultValue;
      }
      if( value instanceof Number ) {
        // Any Number, including Integer or Long, is widened to double here.
        return ( (Number)value ).doubleValue();
      }
      ReportHelper.info( Messages.getMsg( "InvalidFormDouble", formula, value ) );
    } catch( Exception e ) {
      ReportHelper.printStackTrace( e );
    }
    return defaultValue;
  }

  /**
   * This method mainly covers calling {@link PropertyFormula#evaluate(ReportField, Object)}.
   * This method does not call evaluate if formula is empty, so the default is returned.
   *
   * @param formula the formula property
   * @param defaultValue the default value
   * @param cformat the field format
   * @return the result of the formula
   */
  public static boolean getFormBoolean( PropertyFormula formula, boolean defaultValue, ReportField cformat ) {
    try {
      // this covers the case if the formula is null or empty.
      if( formula == null || formula.getIdentifier() == null || formula.getIdentifier().length() <= 0 ) {
        return defaultValue;
      }
      Object value = formula.evaluate( cformat, defaultValue ? Boolean.TRUE : Boolean.FALSE );
      // no result available
      if( formula.getResult() == null ) {
        return defaultValue;
      }
      // check final value for null
      if( value == null ) {
        // A null value gives false, not defaultValue, so a formula with default true that yields
        // null still returns false.
        return false;
      }
      if( value instanceof Boolean ) {
        return ( (Boolean)value ).booleanValue();
      }
      // also allow numbers for boolean values!
      if( value instanceof Number ) {
        // Numbers are truncated to int before the zero test, so 0.5 gives false while 2 or -1
        // gives true.
        return ( (Number)value ).intValue() != 0; // true if not 0
      }
      // Strings such as "true" are not parsed; like any other type, they are logged and the
      // default is returned.
      ReportHelper.info( Messages.getMsg( "InvalidFormBoolean", formula, value ) );
    } catch( Exception e ) {
      ReportHelper.printStackTrace( e );
    }
    return defaultValue;
  }

  /**
   * This method mainly covers calling {@link PropertyFormula#evaluate(ReportField, Object)}.
   * This method does not call evaluate if formula is empty, so the default is returned.
   *
   * @param formula the formula property
   * @param defaultValue the default value, returned also if the formula returns null
   * @param cformat the field format
   * @return the result of the formula
   */
  public static Object getFormObject( PropertyFormula formula, Object defaultValue, ReportField cformat ) {
    try {
      // this covers the case if the formula is null or empty.
      if( formula == null || formula.getIdentifier() == null || formula.getIdentifier().length() <= 0 ) {
        return defaultValue;
      }
      Object value = formula.evaluate( cformat, defaultValue );
      // no result available
      if( formula.getResult() == null ) {
        return defaultValue;
      }
      // check final value for null
      if( value != null ) {
        // A value of any non-null type is passed through unchecked; only a null return falls back
        // to defaultValue.
        return value;
      }
    } catch( Exception e ) {
      ReportHelper.printStackTrace( e );
    }
    return defaultValue;
  }

  /**
   * Like getFormObject, but emptiness is decided by formula.isEmpty() instead of the identifier.
   * Once the formula has a result, its value is returned as is, even when it is null. initialValue
   * is used only when there is no formula, no result, or an exception.
   */
  public static Object getFormObjectIfEnabled( PropertyFormula formula, Object initialValue, ReportField cformat ) {
    try {
      // this covers the case if the formula is null or empty.
      if( formula == null || formula.isEmpty() ) {
        return initialValue;
      }
      Object value = formula.evaluate( cformat, initialValue );
      // no result available
      if( formula.getResult() == null ) {
        return initialValue;
      }

      return value;
    } catch( Exception e ) {
      ReportHelper.printStackTrace( e );
    }
    return initialValue;
  }

}
