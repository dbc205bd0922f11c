// Stand-in for the platform's class com.inet.config.structure.model.UnitConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A number property that the user enters in one of several units.
 */
public class UnitConfigProperty extends ConfigProperty {

    /**
     * A unit: the factor from the stored value to the value in the unit, and its name.
     */
    public static class Unit {

        private final double factor;

        private final String name;

        /**
         * @param factor the factor from the stored value to the value in this unit
         * @param name the name
         */
        public Unit( double factor, String name ) {
            this.factor = factor;
            this.name = name;
        }

        /**
         * @return the factor from the stored value to the value in this unit
         */
        public double getFactor() {
            return factor;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }
    }

    private final List<Unit> units;

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param type the type of the editor
     * @param label the label
     * @param value the current value
     * @param tooltip the tool tip
     * @param units the units, the first is the unit of the stored value
     * @param placeholder the text shown while empty
     */
    public UnitConfigProperty( int order, String key, String type, String label, Object value, String tooltip, List<Unit> units, String placeholder ) {
        super( order, key, type, label, value, tooltip, placeholder );
        this.units = new ArrayList<>( units );
    }

    /**
     * @return the units, the first is the unit of the stored value
     */
    public List<Unit> getUnits() {
        return units;
    }
}
