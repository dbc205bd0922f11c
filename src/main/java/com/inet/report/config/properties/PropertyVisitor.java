package com.inet.report.config.properties;

import com.inet.report.config.d.b.property.Property;

/**
 * Visitor interface to be used on properties.
 *
 */
public interface PropertyVisitor {

    /**
     * Visit a property.
     *
     * @param property the visited property.
     */
    public void visit( Property<?> property );
}
