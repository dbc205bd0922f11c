/*
 * Adds nothing to RangeValuePanel; the prompt dialog and the parameter go straight to its
 * constructor.
 */
package com.inet.viewer;

import javax.swing.JDialog;

/**
 * Editor for a date or date time range prompt with default values.
 */
class DateEditor extends RangeValuePanel {

    /**
     * @param parent the prompt dialog
     * @param parameter the prompt
     */
    DateEditor( JDialog parent, Parameter parameter ) {
        super( parent, parameter );
    }
}
