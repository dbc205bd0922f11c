// Stand-in for the platform's class com.inet.config.structure.model.ItemListConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A property that edits a list of items.
 */
public class ItemListConfigProperty extends ConfigProperty {

    private final List<?> items;

    private final ConfigRowAction[] rowActions;

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param type the type of the items
     * @param label the label
     * @param tooltip the tool tip
     * @param items the items
     * @param placeholder the text shown while empty
     * @param rowActions the actions on a row
     */
    public ItemListConfigProperty( int order, String key, String type, String label, String tooltip, List<?> items, String placeholder, ConfigRowAction[] rowActions ) {
        super( order, key, type, label, null, tooltip, placeholder );
        this.items = new ArrayList<>( items );
        this.rowActions = rowActions.clone();
    }
}
