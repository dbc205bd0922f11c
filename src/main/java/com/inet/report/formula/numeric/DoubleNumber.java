/*
 * Wraps a single double plus a currency flag as a BigNumber, trading BigDecimal precision for
 * speed. Arithmetic methods either return a new instance or, in the InPlace variants, change this
 * one and return it. Multiplication refuses two currency operands and otherwise lets the currency
 * flag spread to the result. Rounding goes through BigDecimal so that decimal places are judged on
 * the printed value.
 */
package com.inet.report.formula.numeric;

import com.inet.report.formula.FormulaException;
import com.inet.report.error.ErrorCode;
import java.math.BigDecimal;

/**
 * A simple implementation to use when the BigDecimal performance is not required.
 * <p>
 * This implementation focus performance and works with a double of float intern.
 */
class DoubleNumber extends BigNumber implements Cloneable {

    /**
     * Changed only by the InPlace methods; every other operation leaves it alone.
     */
    private double value;

    /**
     * Part of equality, so 5.0 as currency and 5.0 as a plain number are not equal.
     */
    private boolean currency;

    DoubleNumber( double number, boolean currency ) {
        this.value = number;
        this.currency = currency;
    }

    @Override
    public int intValue() {
        return (int)value;
    }

    @Override
    public long longValue() {
        return (long)value;
    }

    @Override
    public float floatValue() {
        return (float)value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return Double.toString( value );
    }

    @Override
    public int hashCode() {
        // Hashes the same bit pattern that equals compares, so 0.0 and -0.0 differ while NaN
        // matches NaN; leaving out the currency flag still keeps equal objects with equal hashes.
        long v = Double.doubleToLongBits( doubleValue() );

        return (int)( v ^ ( v >>> 32 ) );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof DoubleNumber
            && Double.doubleToLongBits( ( (DoubleNumber)obj ).doubleValue() ) == Double.doubleToLongBits( doubleValue() )
            && currency == ( (DoubleNumber)obj ).currency;
    }

    public int compareValue( BigNumber value ) {
        // Ignores the currency flag; Double.compare puts -0.0 below 0.0 and NaN above everything.
        return Double.compare( this.value, value.doubleValue() );
    }

    @Override
    public boolean isCurrency() {
        return currency;
    }

    @Override
    public boolean isZero() {
        return value == 0;
    }

    @Override
    public BigNumber add( Number value ) {
        return new DoubleNumber( this.value + value.doubleValue(), currency );
    }

    @Override
    public BigNumber subtract( Number value ) {
        return new DoubleNumber( this.value - value.doubleValue(), currency );
    }

    @Override
    public BigNumber multiply( Number value ) throws FormulaException {
        // Currency times currency throws; plain times currency becomes currency; currency times
        // plain stays currency.
        boolean isCurrency = this.currency;
        if (value instanceof BigNumber && ((BigNumber)value).isCurrency()) {
            if (isCurrency) {
                throw FormulaException.create(ErrorCode.CurrencyMultiply, null);
            }
            isCurrency = true;
        }
        double result = this.value * value.doubleValue();
        // The comparison -0.0 == 0 is true, so this turns -2 * 0 into 0.0 rather than -0.0.
        if (result == 0) {
            result = 0;//fix -0
        }
        return new DoubleNumber(result, isCurrency);
    }

    @Override
    public BigNumber negate() {
        // Zero comes back as this same instance, which means no -0.0 is created.
        return value == 0 ? this : new DoubleNumber( -value, currency );
    }

    @Override
    public BigNumber round( int decimal ) {
        // Double.toString yields the shortest decimal, so 2.675 rounds to 2.68 at two places
        // instead of following its binary expansion.
        BigDecimal bigDec = new BigDecimal(Double.toString(value));
        if (decimal < 0) {
            // Decimal -2 on 1250: the point moves left to 12.50, HALF_UP makes 13, and moving
            // right gives 1300.
            bigDec = bigDec.movePointLeft( Math.abs(decimal) ).setScale(0, BigDecimal.ROUND_HALF_UP).movePointRight( Math.abs(decimal) );
        } else {
            bigDec = bigDec.setScale(decimal, BigDecimal.ROUND_HALF_UP);
        }
        return new DoubleNumber( bigDec.doubleValue(), this.currency );
    }

    @Override
    public BigNumber divide( Number value ) throws FormulaException {
        double divisor = value.doubleValue();
        boolean isCurrency = isDivisionCurrency(value, divisor);
        return new DoubleNumber( this.value / divisor, isCurrency );
    }

    @Override
    public BigNumber integerDivide( Number value ) throws FormulaException {
        double divisor = value.doubleValue();
        boolean isCurrency = isDivisionCurrency(value, divisor);

        // Only the dividend is rounded, and rint rounds half to even; -9 / 2 = -4.5 is then raised
        // to -4.
        double r = Math.rint( this.value ) / divisor;
        // truncate the quotient toward zero
        r = ( r < 0 ) ? Math.ceil( r ) : Math.floor( r );
        return new DoubleNumber( r, isCurrency );
    }

    @Override
    public BigNumber remainder( Number value ) throws FormulaException {
        // Both operands are rounded first; the sign of % follows the dividend, so -7 % 3 gives -1.
        double a = Math.rint( this.value );
        double b = Math.rint( value.doubleValue() );
        return new DoubleNumber( a % b, isDivisionCurrency( value, b ) );
    }

    @Override
    public BigNumber addInPlace( Number value ) {
        // Changes this instance and keeps the currency flag.
        this.value += value.doubleValue();
        return this;
    }

    @Override
    public BigNumber subtractInPlace( Number value ) {
        this.value -= value.doubleValue();
        return this;
    }

    @Override
    public BigNumber multiplyInPlace( Number value ) throws FormulaException {
        if (value instanceof BigNumber && ((BigNumber)value).isCurrency()) {
            if (this.currency) {
                throw FormulaException.create(ErrorCode.CurrencyMultiply, null);
            }
            currency = true;
        }
        this.value *= value.doubleValue();
        return this;
    }

    @Override
    public BigNumber divideInPlace( Number value ) throws FormulaException {
        double divisor = value.doubleValue();
        // The currency flag is computed from the divisor before the value changes.
        this.currency = isDivisionCurrency( value, divisor );
        this.value = this.value / divisor;
        return this;
    }

    public DoubleNumber copyAsNumber() {
        // copy and clone both delegate here, and the cast assumes the superclass copy keeps the
        // runtime type.
        return (DoubleNumber)super.copy();
    }

    @Override
    public BigNumber copy() {
        return copyAsNumber();
    }

    @Override
    public int compareTo( Object obj ) {
        // An argument that is not a BigNumber throws ClassCastException.
        return compareValue( (BigNumber)obj );
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyAsNumber();
    }

}
