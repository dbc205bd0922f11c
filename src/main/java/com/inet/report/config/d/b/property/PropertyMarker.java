package com.inet.report.config.d.b.property;

/**
 * A marker interface for properties.
 */
public interface PropertyMarker {
    // marker-interface
}
