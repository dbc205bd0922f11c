// Stand-in for the platform's class com.inet.taskplanner.server.api.field.NumberField (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.field;

import com.inet.config.structure.model.UnitConfigProperty.Unit;

import java.util.List;

/**
 * An input of the settings: a whole number, entered in one of several units; the value is in the unit of factor 1.
 */
public class NumberField extends Field {

    private final List<Unit> units;

    /**
     * @param id the ID, the key of the property
     * @param label the label
     * @param units the units of the input
     */
    public NumberField( String id, String label, List<Unit> units ) {
        super( id, label );
        this.units = units;
    }

    /**
     * @param value the value of a property
     * @return true if it is a whole number, not negative
     */
    public static boolean isValidValue( String value ) {
        try {
            return value != null && Long.parseLong( value.trim() ) >= 0;
        } catch( NumberFormatException ex ) {
            return false;
        }
    }
}
