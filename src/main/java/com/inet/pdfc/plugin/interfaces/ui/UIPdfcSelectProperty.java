/*
 * A select field with a string value. It keeps its own copy of the options together with its
 * label, tooltip, optional help and optional recommendation, and offers getters for the first
 * four.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOption;
import com.inet.lib.ui.UIProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A selection of the profile user interface that keeps its options, texts and help.
 */
@InternalApi
public class UIPdfcSelectProperty extends UIProperty<String> {

    private final String displayName;

    private final String tooltip;

    private final List<SelectOption> selectOptions;

    private final PdfcHelpContent help;

    private final String recommendation;

    /**
     * @param key the key of the value
     * @param displayName the label
     * @param tooltip the tooltip
     * @param options the options
     * @param help the help, may be null
     * @param recommendation the text shown if a value is recommended for the documents, may be null
     */
    public UIPdfcSelectProperty( String key, String displayName, String tooltip, List<SelectOption> options, PdfcHelpContent help, String recommendation ) {
        super( "select", key, displayName, tooltip );
        // Label and tooltip go to UIProperty and are also kept in fields of their own, which are
        // what the getters below read.
        this.displayName = displayName;
        this.tooltip = tooltip;
        // Copied, so the caller's list can change without affecting the field. getOptions returns
        // this internal copy, so changes made through it do affect the field.
        this.selectOptions = new ArrayList<>( options );
        this.help = help;
        this.recommendation = recommendation;
    }

    /**
     * @return the options
     */
    public List<SelectOption> getOptions() {
        return selectOptions;
    }

    /**
     * @return the label
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the tooltip
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * @return the help, may be null
     */
    public PdfcHelpContent getHelp() {
        return help;
    }
}
