package com.inet.report.config.item.codec;

import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.LabeledProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.PropertyException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * A property that stores a map of keys to values, where each key is backed by a registered child property.
 *
 */
public class ItemGroup extends LabeledProperty {

    /**
     * Shared by every group. It must be set through setCodec before any string conversion;
     * otherwise decode and encode throw NullPointerException.
     */
    private static MapCodec codec;

    private HashMap<String, Property<Serializable>> items =
        new HashMap<String, Property<Serializable>>();

    /**
     * Predefined map passed to the constructor and returned as the default. It stays null for the
     * no-argument constructor.
     */
    private HashMap<String, Serializable> values;

    private boolean labelsEnabled;

    public ItemGroup() {
        super((String)null);
    }

    /**
     * @param configProperty {@link ConfigProperty}
     * @param values the value-map
     * @param labelsEnabled if labels are enabled for all created properties
     */
    public ItemGroup(ConfigProperty configProperty, HashMap<String, Serializable> values, boolean labelsEnabled) {
        super(configProperty.getKey());
        this.values = values;
        this.labelsEnabled = labelsEnabled;
    }

    @Override
    public void setLabel(String label) {
        if (labelsEnabled) {
            super.setLabel(label);
        }
    }

    /**
     * A second item registered under the same key replaces the first in the lookup map. The label
     * goes through the item's own setLabel, which may ignore it.
     */
    void addItem(String key, Property<Serializable> p) {
        super.addChild(p);
        items.put(key, p);
        p.setLabel(key);
    }

    /**
     * @return the values
     */
    public HashMap<String, Serializable> getValues() {
        return values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValueAsString(String value) throws PropertyException {
        // The decoded map becomes the stored value, and then each registered item takes its entry.
        // Items whose key is missing are set to null.
        HashMap<String, Serializable> map = codec.decode(value);
        super.setValue(map);
        Iterator<Entry<String, Property<Serializable>>> iterator =
            this.items.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Property<Serializable>> entry = iterator.next();
            entry.getValue().setValue(map.get(entry.getKey()));
        }
    }

    @Override
    public String getValueAsString() {
        // Only non-null item values are encoded. Keys in the stored map that have no registered
        // item are dropped when the group is written back.
        return codec.encode(getItemValues());
    }

    /**
     * @return the map of ids and values of the existing properties.
     */
    public HashMap<String, Serializable> getItemValues() {
        HashMap<String, Serializable> result = new HashMap<String, Serializable>();
        Iterator<Entry<String, Property<Serializable>>> iterator =
            this.items.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Property<Serializable>> entry = iterator.next();
            Serializable value = entry.getValue().getValue();
            if (value != null) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    /**
     * @return the map of ids and values of the predefined values.
     */
    public HashMap<String, Serializable> getValueMap() {
        // Reads the stored map through super, because getValue here is overridden to return the
        // item values.
        return (HashMap<String, Serializable>)super.getValue();
    }

    /**
     * @param codec the codec to set
     */
    public static void setCodec(MapCodec codec) {
        ItemGroup.codec = codec;
    }

    /**
     * @return the codec
     */
    public static MapCodec getCodec() {
        return codec;
    }

    @Override
    public Serializable computeDefault() {
        // The default is the constructor map itself, not a copy.
        return getValues();
    }

    @Override
    public Serializable getValue() {
        // Builds a new map from the items on every call; editing the returned map does not change
        // any item.
        return getItemValues();
    }
}
