package com.inet.report.csv;

/**
 * Converts the texts true and false, in any case, to booleans.
 */
public class BooleanParser implements ValueConverter<Boolean> {

    @Override
    public Boolean convert( String value ) {
        String text = value.trim();
        if( text.isEmpty() ) {
            return null;
        }
        if( text.equalsIgnoreCase( "true" ) || text.equalsIgnoreCase( "false" ) ) {
            return Boolean.valueOf( text );
        }
        throw new IllegalArgumentException( "No boolean: " + value );
    }
}
