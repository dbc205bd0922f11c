package com.inet.report.csv;

import java.sql.Time;
import java.time.LocalTime;

/**
 * Converts texts of the form H:mm or H:mm:ss to times.
 */
public class TimeParser implements ValueConverter<Time> {

    /**
     * @param profile the profile of the column
     */
    public TimeParser( FieldProfile profile ) {
    }

    @Override
    public Time convert( String value ) {
        String text = value.trim();
        if( text.isEmpty() ) {
            return null;
        }
        return Time.valueOf( LocalTime.parse( text.indexOf( ':' ) == 1 ? '0' + text : text ) );
    }
}
