/*
 * Base of providers that fill values or choices of one Property type from a loaded Configuration;
 * getType names the properties a provider handles. Equality is by exact runtime class, so a set or
 * map of providers keeps only one instance per class.
 */
package com.inet.report.config.license.provider;

import com.inet.config.Configuration;
import com.inet.report.config.d.b.property.Property;

/**
 * Fills in the values or choices of configuration properties of one type when they are loaded.
 *
 * @param <T> the type of the properties
 */
public abstract class ValueProvider<T extends Property> {

    /**
     * Fills in the values or choices of a property.
     *
     * @param property the property, an instance of {@link #getType()}
     * @param config the configuration that holds the property
     */
    public abstract void populate( T property, Configuration config );

    /**
     * Returns the type of the properties this provider fills in.
     *
     * @return the property class
     */
    public abstract Class<?> getType();

    /**
     * Providers hold no state, so one of each class is kept however often the categories are built (each build
     * registers its providers again).
     */
    @Override
    public boolean equals( Object obj ) {
        // Exact class comparison, not instanceof, so a subclass never equals its parent provider.
        return obj != null && obj.getClass() == getClass();
    }

    /**
     * Matches equals: all instances of one class have the same hash.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
