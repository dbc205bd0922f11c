package com.inet.report;

import com.inet.report.export.ElementHandler;

import java.io.Serializable;

/**
 * Provides the fields of an element as typed values.
 */
public interface FieldProvider extends ElementHandler, Serializable {

    /**
     * Returns all available fields that are referenced by this element.
     *
     * @return all available fields that are referenced by this element.
     */
    public TypedValue[] getFields();
}
