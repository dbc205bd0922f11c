/*
 * A list field that is also a property container: fields added to it through the container
 * interface describe one row, and its value is a List of rows. Besides the item label, the copied
 * presets and the optional help set at construction, it carries display options that stay false or
 * null until a chained setter sets them. Each setter only writes its fields and returns this, so
 * calls can be chained in any order right after PdfcListBuilder.create returns the list.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A field of the profile user interface whose value is a list of rows. Each row has the fields of this container.
 *
 * @param <T> the type of a row
 */
@InternalApi
public class UIPdfcListProperty<T> extends UIProperty<List<T>> implements UIPropertyContainer {

    /**
     * The row fields. getProperties returns this very list rather than a copy, so whatever is
     * added through the container interface lands here.
     */
    private final List<UIProperty> rowProperties = new ArrayList<>();

    private final String itemLabel;

    private final List<PdfcListPreset> presets;

    private final PdfcHelpContent help;

    /**
     * This flag and the other boolean options start false and can only be switched on; no method
     * turns them off again.
     */
    private boolean fixedRows;

    private boolean inlineProperties;

    private List<String> compactEditorKeys;

    private String groupByKey;

    private String trueGroupLabel;

    private String falseGroupLabel;

    private boolean trueGroupFirst;

    private String trueGroupEmptyLabel;

    private String addLabel;

    private String emptyLabel;

    private boolean rowActionMenu;

    private boolean duplicateAction;

    private String commitTextKey;

    /**
     * Stays zero until commitTextOnChange is called.
     */
    private int commitTextDelay;

    private boolean frameParentSection;

    /**
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param itemLabel the label of a row
     * @param presets the rows that can be added with one click
     * @param help the help, may be null
     */
    public UIPdfcListProperty( String key, String label, String tooltip, String itemLabel, List<PdfcListPreset> presets, PdfcHelpContent help ) {
        super( "pdfclist", key, label, tooltip );
        this.itemLabel = itemLabel;
        // Copied, so later changes to the caller's list do not alter the presets of this field. A
        // null list throws a NullPointerException here.
        this.presets = new ArrayList<>( presets );
        this.help = help;
    }

    @Override
    public List<UIProperty> getProperties() {
        return rowProperties;
    }

    /**
     * The user can neither add nor remove rows.
     *
     * @return this
     */
    public UIPdfcListProperty<T> fixedRows() {
        fixedRows = true;
        return this;
    }

    /**
     * The fields of a row are shown in the row instead of an editor.
     *
     * @return this
     */
    public UIPdfcListProperty<T> inlineProperties() {
        inlineProperties = true;
        return this;
    }

    /**
     * @param keys the keys of the row fields that a compact editor shows
     * @return this
     */
    public UIPdfcListProperty<T> compactEditor( String... keys ) {
        // Arrays.asList keeps the given array as its storage, so changing that array later changes
        // the keys. With no arguments the keys become an empty list instead of staying null.
        compactEditorKeys = Arrays.asList( keys );
        return this;
    }

    /**
     * Shows the rows in two groups by the value of a boolean row field.
     *
     * @param key the key of the boolean row field
     * @param trueLabel the label of the group of rows with true
     * @param falseLabel the label of the group of rows with false
     * @param trueFirst whether the group of rows with true is shown first
     * @return this
     */
    public UIPdfcListProperty<T> groupByBoolean( String key, String trueLabel, String falseLabel, boolean trueFirst ) {
        // Calling this again replaces all four grouping settings. The text for an empty true group
        // is set separately through trueGroupEmptyLabel.
        groupByKey = key;
        trueGroupLabel = trueLabel;
        falseGroupLabel = falseLabel;
        trueGroupFirst = trueFirst;
        return this;
    }

    /**
     * @param label the text shown while the group of rows with true is empty
     * @return this
     */
    public UIPdfcListProperty<T> trueGroupEmptyLabel( String label ) {
        trueGroupEmptyLabel = label;
        return this;
    }

    /**
     * @param label the label of the action that adds a row
     * @return this
     */
    public UIPdfcListProperty<T> addLabel( String label ) {
        addLabel = label;
        return this;
    }

    /**
     * @param label the text shown while the list is empty
     * @return this
     */
    public UIPdfcListProperty<T> emptyLabel( String label ) {
        emptyLabel = label;
        return this;
    }

    /**
     * The actions of a row are shown in a menu.
     *
     * @return this
     */
    public UIPdfcListProperty<T> rowActionMenu() {
        rowActionMenu = true;
        return this;
    }

    /**
     * A row can be duplicated.
     *
     * @return this
     */
    public UIPdfcListProperty<T> duplicateAction() {
        duplicateAction = true;
        return this;
    }

    /**
     * The text of a row field is committed while typing, not only when the field is left.
     *
     * @param key the key of the text row field
     * @param delay the pause after the last key stroke, in tenths of a second, before the text is committed
     * @return this
     */
    public UIPdfcListProperty<T> commitTextOnChange( String key, int delay ) {
        commitTextKey = key;
        // Calling this again replaces both the key and the delay. By the unit of the parameter, a
        // delay of 5 means half a second.
        commitTextDelay = delay;
        return this;
    }

    /**
     * The section that holds the list is drawn with a frame.
     *
     * @return this
     */
    public UIPdfcListProperty<T> frameParentSection() {
        frameParentSection = true;
        return this;
    }
}
