/*
 * Static factories for a list field whose value is a list of rows, each row a map from field key
 * to value. The longer overload creates a UIPdfcListProperty, lets the caller's rowFields callback
 * fill it with the fields of one row, and only then adds it to the target container through
 * container.custom. The shorter overload passes null help. The returned list can still be
 * configured afterwards through the chained setters of UIPdfcListProperty.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.lib.ui.UIPropertyContainer;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates list fields of the profile user interface, whose value is a list of rows.
 */
@InternalApi
public class PdfcListBuilder {

    /**
     * Private, because the class only holds static methods.
     */
    private PdfcListBuilder() {
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param itemLabel the label of a row
     * @param rowFields adds the fields of a row to the given container
     * @param presets the rows that can be added with one click
     * @return the list field, added to the container
     */
    public static UIPdfcListProperty<Map<String, Object>> create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip, String itemLabel,
                                                                  @Nonnull Consumer<UIPropertyContainer> rowFields, @Nonnull List<PdfcListPreset> presets ) {
        return create( container, key, label, tooltip, itemLabel, rowFields, presets, null );
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param itemLabel the label of a row
     * @param rowFields adds the fields of a row to the given container
     * @param presets the rows that can be added with one click
     * @param help the help, may be null
     * @return the list field, added to the container
     */
    public static UIPdfcListProperty<Map<String, Object>> create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip, String itemLabel,
                                                                  @Nonnull Consumer<UIPropertyContainer> rowFields, @Nonnull List<PdfcListPreset> presets,
                                                                  @Nullable PdfcHelpContent help ) {
        UIPdfcListProperty<Map<String, Object>> list = new UIPdfcListProperty<>( key, label, tooltip, itemLabel, presets, help );
        // The callback receives the list itself as its container, so the fields it adds become the
        // row fields of the list and not fields of the outer container. This must happen before
        // the list is handed to the outer container.
        rowFields.accept( list );
        return container.custom( list );
    }
}
