/*
 * Pairs the label of an add action with the field values of the row that the action adds to a list
 * field.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;

import java.util.Map;

/**
 * A row that the user can add to a list field with one click, e.g. an empty row of some type.
 */
@InternalApi
public class PdfcListPreset {

    private final String label;

    private final Map<String, Object> value;

    /**
     * @param label the label of the add action
     * @param value the values of the new row by field key
     */
    public PdfcListPreset( String label, Map<String, Object> value ) {
        this.label = label;
        // The map is stored as given and not copied, so later changes the caller makes to it show
        // through getValue.
        this.value = value;
    }

    /**
     * @return the label of the add action
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the values of the new row by field key
     */
    public Map<String, Object> getValue() {
        return value;
    }
}
