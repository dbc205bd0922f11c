/*
 * Defines the number type of the formula engine: a Number that also carries a currency flag, with
 * arithmetic supplied by subclasses. Every static factory here builds a DoubleNumber, so values
 * are held as doubles and the flag is the only extra state. Function evaluation creates results
 * through create or toCurrency, and asks isCurrency to carry the flag from an argument to the
 * result. The division check decides how the flag combines in a quotient.
 */
package com.inet.report.formula.numeric;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.FormulaException;

/**
 * Number of the formula engine that knows whether it is a currency. The arithmetic methods return new numbers, the
 * in-place methods change this number.
 */
public abstract class BigNumber extends Number implements Comparable<Object> {

    /**
     * Returns whether summaries use the number arithmetic of this class. Number literals are always parsed to it.
     * @return true
     */
    public static boolean isActivated() {
        // Fixed to true, so any check on it always takes the BigNumber path.
        return true;
    }

    /**
     * Creates a number.
     * @param value the value
     * @param currency true for a currency
     * @return the number
     */
    public static BigNumber create( double value, boolean currency ) {
        // create and valueOf with a flag build the same DoubleNumber, and neither rounds the
        // value.
        return new DoubleNumber( value, currency );
    }

    /**
     * Creates a number.
     * @param value the value
     * @param currency true for a currency
     * @return the number
     */
    public static BigNumber valueOf( double value, boolean currency ) {
        return new DoubleNumber( value, currency );
    }

    /**
     * Returns a new number of the same value; a BigNumber keeps its currency flag.
     * @param value the value
     * @return a new number
     */
    public static BigNumber valueOf( Number value ) {
        // A BigNumber is copied with its flag; any other Number becomes a double without currency,
        // so an Integer 7 turns into 7.0.
        return value instanceof BigNumber ? ((BigNumber)value).copy() : new DoubleNumber( value.doubleValue(), false );
    }

    /**
     * Converts a number with the given currency flag.
     * @param value the value
     * @param currency true for a currency
     * @return the number
     */
    public static BigNumber fromNumber( Number value, boolean currency ) {
        // Any flag the input had is dropped and replaced by the given one.
        return new DoubleNumber( value.doubleValue(), currency );
    }

    /**
     * Converts a number to a currency or a plain number.
     * @param value the value
     * @param currency true for a currency
     * @return the number
     */
    public static BigNumber toCurrency( Number value, boolean currency ) {
        return new DoubleNumber( value.doubleValue(), currency );
    }

    /**
     * Parses a number literal.
     * @param number the literal
     * @return the number
     * @throws NumberFormatException if the literal is not a number
     */
    public static BigNumber parse( String number ) {
        // Surrounding spaces are trimmed before parsing, and a literal always starts as a
        // non-currency number.
        return new DoubleNumber( Double.parseDouble( number.trim() ), false );
    }

    /**
     * @param value any value
     * @return whether it is a number of this class
     */
    public static boolean isBigNumber( Object value ) {
        return value instanceof BigNumber;
    }

    /**
     * @param value any value
     * @return whether it is a currency number
     */
    public static boolean isCurrency( Object value ) {
        // False for null and for any Number that is not a BigNumber.
        return value instanceof BigNumber && ((BigNumber)value).isCurrency();
    }

    /**
     * @param value any value
     * @return whether it is a currency number
     */
    public static boolean isDecimal( Object value ) {
        // Delegates to isCurrency, so decimal and currency are the same test here.
        return isCurrency( value );
    }

    /**
     * @param value any value
     * @return whether it is a number that only a currency can hold
     */
    public static boolean isWideNumber( Object value ) {
        return isCurrency( value );
    }

    /**
     * @return whether this is a currency
     */
    public abstract boolean isCurrency();

    /**
     * @return whether this is zero
     */
    public abstract boolean isZero();

    public abstract BigNumber add( Number value );

    public abstract BigNumber subtract( Number value );

    /**
     * Only the multiplying and dividing operations declare FormulaException, the exception this
     * class throws for a division by zero.
     */
    public abstract BigNumber multiply( Number value ) throws FormulaException;

    public abstract BigNumber negate();

    public abstract BigNumber round( int decimal );

    public abstract BigNumber divide( Number value ) throws FormulaException;

    public abstract BigNumber integerDivide( Number value ) throws FormulaException;

    public abstract BigNumber remainder( Number value ) throws FormulaException;

    public abstract BigNumber addInPlace( Number value );

    public abstract BigNumber subtractInPlace( Number value );

    public abstract BigNumber multiplyInPlace( Number value ) throws FormulaException;

    public abstract BigNumber divideInPlace( Number value ) throws FormulaException;

    /**
     * Adds a value to a sum in the way of a spreadsheet; the double arithmetic of these numbers keeps no scale, so
     * this is {@link #add(Number)}.
     * @param value the value to add
     * @return the sum
     */
    public BigNumber addAverage( Number value ) {
        return add( value );
    }

    /**
     * Divides a sum by a count in the way of a spreadsheet average; the double arithmetic of these numbers keeps no
     * scale, so this is {@link #divide(Number)}.
     * @param count the count
     * @return the quotient
     * @throws FormulaException on a division by zero
     */
    public BigNumber divideScaled( int count ) throws FormulaException {
        return divide( count );
    }

    /**
     * @return a copy of this number
     */
    public BigNumber copy() {
        try {
            // super.clone succeeds only when the concrete class implements Cloneable; otherwise
            // the checked exception is rethrown unchecked. The copy is made field by field.
            return (BigNumber)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Checks the divisor and returns whether the quotient is a currency: currency by number is a currency, currency
     * by currency is a number.
     * @param value the divisor
     * @param divisor the value of the divisor
     * @return true if the quotient is a currency
     * @throws FormulaException on a division by zero
     */
    protected boolean isDivisionCurrency( Number value, double divisor ) throws FormulaException {
        // Any zero divisor, -0.0 included, fails before the flag is computed; the error carries no
        // formula position.
        if( divisor == 0 ) {
            throw FormulaException.create( ErrorCode.DivZero, null, "divide" );
        }
        // Currency by number gives a currency; currency by currency and number by currency give a
        // plain number.
        return isCurrency() && !isCurrency( value );
    }
}
