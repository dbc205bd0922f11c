package com.inet.report.format;

import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartXmlUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.NumberFormat;

import org.w3c.dom.Element;

/**
 * A {@link FixedNumberFormat} abbreviation option like unit and thousand. With
 * the help of this class it is possible to divide the numerical value and to show this
 * lower value with a suffix. For example a value of 125087000 with the abbreviation
 * {@link #MILLION} and none number format would be printed as "125M". If the number
 * format has two decimal places the output would be "125.09M".
 * <p>
 * If you use an abbreviation like {@link #THOUSAND} then the division value can
 * be responsible for the NumberFormat settings. Because a division of 1500 by 1000
 * will give 1.5. If you use now the NumberFormat pattern "##0" the result would
 * be "2". If you use the NumberFormat pattern "##0.00" the output would be "1.50".
 */
public class NumberAbbreviation implements Serializable
{

    /** For finding the correct abbreviation */
    static final String ABBREVIATION_TAG = "Abbreviation";

    /**
     * Nothing is divided. So the output is the difference between a value of 1500
     * and the number format pattern "#,##0.00" is without abbreviation "1,500.00"
     * and now it is with abbreviation "1,500.00".
     * <p>
     * The symbol for this {@link NumberAbbreviation} option is a empty String.
     */
    public static final NumberAbbreviation UNIT = new NumberAbbreviation( 1, "" );

    /**
     * Divide the value by 1000. So the output is the difference between a value of
     * 1500 and the number format pattern "#,##0.00" is without abbreviation
     * "1,500.00" and now it is with abbreviation "1.50K".
     * <p>
     * The symbol for this {@link NumberAbbreviation} option is "K". 
     */
    public static final NumberAbbreviation THOUSAND = new NumberAbbreviation( 1e3, "K" );

    /**
     * Divide the value by 1000,000. So the output is the difference between a value
     * of 1500000 and the number format pattern "#,##0.00" is without abbreviation
     * "1,500,000.00" and now it is with abbreviation "1.50M"
     * <p>
     * The symbol for this {@link NumberAbbreviation} option is "M".
     */
    public static final NumberAbbreviation MILLION = new NumberAbbreviation( 1e6, "M" );

    /**
     * Divide the value by 1000,000,000. So the output is the difference between a
     * value of 1500000000 and the number format pattern "#,##0.00" is without
     * abbreviation "1,500,000,000.00" and now it is with abbreviation "1.50B"
     * <p>
     * The symbol for this {@link NumberAbbreviation} option is "B".
     */
    public static final NumberAbbreviation BILLION = new NumberAbbreviation( 1e9, "B" );

    /**
     * Holds all supported abbreviations as array
     */
    private final static NumberAbbreviation[] VALUES = new NumberAbbreviation[]{ NumberAbbreviation.UNIT,
                                                                                NumberAbbreviation.THOUSAND,
                                                                                NumberAbbreviation.MILLION,
                                                                                NumberAbbreviation.BILLION };

    /**
     * Dividing factor which calculats the new number based on this abbreviation.
     * Factor {@link NumberAbbreviation#UNIT} will not divide the value.
     */
    private final double factor;

    /**
     * The printed symbol which identies the divided value.
     */
    private final String symbol;

    /**
     * Indicates whether the symbol should be printed as prefix. The symbol will be
     * printed as prefix if this is <code>true</code> otherwise as suffix. Default
     * is: false.
     */
    private boolean prefixSymbol;

    /**
     * Create a new abbreviation.
     * 
     * @param factor dividing factor
     * @param symbol A part of the number which identifies the abbreviation
     */
    private NumberAbbreviation( double factor, String symbol )
    {
        // The symbol must not be null, because equals, fromXml and abbreviate all use it without a
        // null check.
        if( symbol == null )
        {
            throw ChartUtils.nullParameterException( "symbol" );
        }
        this.factor = factor;
        this.symbol = symbol;
    }

    /**
     * Returns the used {@link NumberAbbreviation} factor.
     * 
     * @return factor
     */
    public double getFactor()
    {
        return factor;
    }

    /**
     * Returns the used {@link NumberAbbreviation} symbol.
     * 
     * @return symbol
     */
    public String getSymbol()
    {
        return symbol;
    }

    /**
     * Create a inself a text which result of the value value with this abbreviation.
     * 
     * @param value
     * @param numberFormat0
     * @return String with value information
     */
    String abbreviate( double value, NumberFormat numberFormat0 )
    {
        // With THOUSAND, 1500 becomes 1500 / 1e3 = 1.5. UNIT divides by 1 and leaves the value
        // unchanged.
        double devidedValue = value / factor;
        if( prefixSymbol )
        {
            return symbol + numberFormat0.format( devidedValue );
        }
        else
        {
            // The symbol is added outside the NumberFormat, so it comes after any negative suffix.
            // For example, -1500 with THOUSAND and the pattern "#,##0.00;(#,##0.00)" gives
            // "(1.50)K".
            return numberFormat0.format( devidedValue ) + symbol;
        }
    }

    /**
     * Return <code>true</code> if the given {@link Object} describe the same
     * {@link NumberAbbreviation} as this {@link NumberAbbreviation}.
     * 
     * @param obj to compare
     * @return <code>true</code> if this is equals to obj, otherwise <code>false</code>
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj instanceof NumberAbbreviation )
        {
            NumberAbbreviation other = (NumberAbbreviation)obj;
            // Exact double comparison is enough here because every instance is created from one of
            // the four literal factors.
            if( getFactor() != other.getFactor() )
            {
                return false;
            }
            if( !getSymbol().equals( other.getSymbol() ) )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the hash code for the {@link NumberAbbreviation}.
     * 
     * @return hash code
     */
    @Override
    public int hashCode()
    {
        // For THOUSAND this hashes the string "K1000.0false".
        return (symbol + factor + prefixSymbol).hashCode();
    }

    /**
     * Wrote whe xml description.
     * 
     * @param buffer
     * @param level
     */
    void writeXml( StringBuilder buffer, int level )
    {
        // UNIT writes nothing. fromXml and FixedNumberFormat both fall back to UNIT when the
        // element is absent, so the round trip still gives UNIT.
        if( equals( UNIT ) )
        {
            // don't write a abbreviation for units
            return;
        }
        // Only the symbol is stored. fromXml maps it back to the constant, which supplies the
        // factor.
        ChartXmlUtil.appendValueElement( buffer, level, ABBREVIATION_TAG, getSymbol() );
    }

    /**
     * Read the XML item and return the abbreviation.
     * 
     * @param element0
     * @return the NumberAbbreviation, UNIT if nothing is set
     */
    public static NumberAbbreviation fromXml( Element element0 )
    {
        // An empty or unknown symbol yields UNIT, so this method never returns null.
        NumberAbbreviation abbreviation = NumberAbbreviation.UNIT;
        String value = element0.getAttribute( "value" );
        // getAttribute returns an empty string for a missing attribute, which keeps UNIT.
        if( value.length() > 0 )
        {
            for( int i = 0; i < VALUES.length; i++ )
            {
                if( VALUES[i].getSymbol().equals( value ) )
                {
                    return VALUES[i];
                }
            }
        }
        return abbreviation;
    }

    /**
     * Returns singletons even after deserialization.
     * 
     * @return the singleton
     * @throws ObjectStreamException
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Deserialization creates a new object. Returning the matching constant keeps identity
        // comparisons with the four constants working. The order of the checks does not matter,
        // because the constants differ in both factor and symbol.
        NumberAbbreviation abr = null;
        if( equals( BILLION ) )
        {
            abr = NumberAbbreviation.BILLION;
        }
        else if( equals( MILLION ) )
        {
            abr = NumberAbbreviation.MILLION;
        }
        else if( equals( UNIT ) )
        {
            abr = NumberAbbreviation.UNIT;
        }
        else if( equals( THOUSAND ) )
        {
            abr = NumberAbbreviation.THOUSAND;
        }

        return abr;
    }
}
