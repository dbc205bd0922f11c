package com.inet.viewer;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import com.inet.viewer.messages.Messages;

public abstract class ParamValue implements Serializable {

    public static NumberFormat             numberFormat = NumberFormat.getInstance();
    /**
     * These lists place plain locale formats next to copies whose short year is widened to four
     * digits.
     */
    public static final FallbackFormat     dateFormats  = new FallbackFormat( new Format[] {
        DateFormat.getDateInstance( DateFormat.SHORT ),
        withTwoDigitYear( DateFormat.getDateInstance( DateFormat.SHORT ) ),
        DateFormat.getDateInstance( DateFormat.MEDIUM )
    }, ParamValue.withTwoDigitYear( DateFormat.getDateInstance( DateFormat.SHORT ) ) );
    public static final Format             dateTimeFormat    = ParamValue.withTwoDigitYear( DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM ) );
    public static final Format             dateTimeFormatAlt = ParamValue.withTwoDigitYear( DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ) );
    public static final FallbackFormat     dateTimeFormats   = new FallbackFormat( new Format[] {
        DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM ),
        ParamValue.dateTimeFormat,
        DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ),
        ParamValue.dateTimeFormatAlt,
        DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT ),
        DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM ),
        DateFormat.getDateInstance( DateFormat.SHORT ),
        ParamValue.withTwoDigitYear( DateFormat.getDateInstance( DateFormat.SHORT ) ),
        DateFormat.getDateInstance( DateFormat.MEDIUM )
    }, ParamValue.dateTimeFormat );

    public static final FallbackFormat     timeFormats = new FallbackFormat( new Format[] {
        DateFormat.getTimeInstance( DateFormat.MEDIUM ),
        DateFormat.getTimeInstance( DateFormat.SHORT )
    }, DateFormat.getTimeInstance( DateFormat.MEDIUM ) );

    private String description = "";
    /**
     * The type of this {@link ParamValue}, one of the type constants of {@link Parameter}.
     */
    private int type;

    /**
     * whether the param from which this ParamValue descends specified that its
     * value be consistent across multiple locations in the report.
     */
    private boolean balanced;

    /**
     * init() runs here, before the subclass's field initializers and constructor body, so
     * overrides must not rely on them. The constructor that takes a description never calls init.
     */
    public ParamValue( int type ) {
        this.type = type;
        init();
        configureNumberFormat();
    }

    /**
     * create a type and description based on the type and description of the 
     * Parameter
     */
    public ParamValue( String description, int type ) {
        this.description = description;
        this.type = type;
        configureNumberFormat();
    }

    /**
     * widens a two-digit year pattern of a SimpleDateFormat to four digits.
     */
    static DateFormat withTwoDigitYear( DateFormat df ) {
        // If the pattern has no "yyyy", its first "yy" is widened to four digits, so "M/d/yy"
        // becomes "M/d/yyyy". The format is changed in place and the same instance is returned;
        // formats other than SimpleDateFormat come back unchanged.
        if ( df instanceof SimpleDateFormat ) {
            String currentPattern = ( (SimpleDateFormat)df ).toPattern();
            if ( currentPattern.indexOf( "yyyy" ) == -1 ) {
                int index = currentPattern.indexOf( "yy" );
                if ( index != -1 ) {
                    String newPattern = currentPattern.substring( 0, index ) + "yy" + currentPattern.substring( index );
                    ( (SimpleDateFormat)df ).applyPattern( newPattern );
                }
            }
        }
        return df;
    }

    /**
     * numberFormat is one static instance shared by all values, and every constructor resets its
     * digit limits to 99.
     */
    private static void configureNumberFormat() {
        numberFormat.setMaximumFractionDigits( 99 );
        numberFormat.setMaximumIntegerDigits( 99 );
    }

    abstract void init();

    abstract String getValueString();

    static String describe( ParamValue val ) {
        // A missing value is described by the localized "prompt.none" message.
        if ( val == null ) {
            return Messages.getMsg( "prompt.none" );
        } else {
            return val.getValueString();
        }
    }

    @Override
    public String toString() {
        String string = getValueString();
        String descriptor = "";
        if ( getDescription() != null && getDescription().length() > 0 ) {
            // A balanced value shows only its description; otherwise the text is "value -
            // description". With no description, only the value string is shown.
            if ( !isBalanced() ) {
                descriptor = string + " - ";
            }
            return descriptor + getDescription();
        } else {
            return string;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String desc ) {
        description = desc;
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return type;
    }

    /**
     * @return Returns the balanced.
     */
    public boolean isBalanced() {
        return balanced;
    }

    /**
     * @param balanced The balanced to set.
     */
    public void setBalanced( boolean balanced ) {
        this.balanced = balanced;
    }

    /**
     * return the value associated with this value, without formatting or
     * transforming it.
     */
    public abstract Object getRawValue();
    
    /**
     * return the value associated with this value.
     */
    public abstract Object getValue();

    /**
     * return the string formatted value associated with this value.
     */
    public abstract String formatValue();
}
