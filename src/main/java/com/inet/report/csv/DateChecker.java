package com.inet.report.csv;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Converts texts to dates with the date formats that the profile of the column found.
 */
public class DateChecker implements ValueConverter<Date> {

    private final DateParser parser;

    /**
     * @param profile the profile of the column, with its date parser
     */
    public DateChecker( FieldProfile profile ) {
        parser = profile.getDateParser();
    }

    /**
     * Returns whether the dates have a time.
     *
     * @return true for date-time values
     */
    public boolean usesZone() {
        return parser.hasTime();
    }

    @Override
    public Date convert( String value ) {
        if( value.trim().isEmpty() ) {
            return null;
        }
        Date date = parser.parse( value );
        return usesZone() ? new Timestamp( date.getTime() ) : new java.sql.Date( date.getTime() );
    }
}
