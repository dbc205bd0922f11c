package com.inet.report.config.item.codec;

import com.inet.report.config.d.b.property.IntegerProperty;
import com.inet.report.config.d.b.property.Property;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The group item is used for separated integer items which stores their value in an parent {@link ItemGroup} item.
 *
 */
public class GroupItem extends IntegerProperty {

    private String key;

    private boolean labelEnabled;

    public GroupItem() {
        super(null);
    }

    /**
     * Group item constructor.
     *
     * @param key the key under which the item is registered in the group
     * @param itemGroup the item group where the new item is added.
     * @param labelEnabled if the label is set
     */
    public GroupItem(String key, ItemGroup itemGroup, boolean labelEnabled) {
        // The item is registered in the group here. super.setLabel bypasses the override, so the
        // label is always the key, even when labelEnabled is false.
        super(null);
        this.key = key;
        this.labelEnabled = labelEnabled;
        itemGroup.addItem(key, (Property)this);
        super.setLabel(key);
    }

    @Override
    public void setLabel(String label) {
        if (labelEnabled) {
            super.setLabel(label);
        }
    }

    @Override
    public Number getDefaultNumber() {
        // The default is this key's entry in the parent's default map. It is null when the key is
        // absent, and the parent's default must be a HashMap.
        return (Number)((HashMap<?, ?>)getParent().computeDefault()).get(key);
    }

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) {
            return false;
        }
        GroupItem item = (GroupItem)object;
        // Two items are equal only when they have the same key and the very same parent instance.
        return this.key.equals(item.key) && this.getParent() == item.getParent();
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultNumber();
    }
}
