/*
 * An integer group item whose default is taken from the parent group's value map under its own
 * key. When that key is missing, the default is 0 if the map's "Reporting" entry is below 1 and 1
 * otherwise.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.item.codec.GroupItem;
import com.inet.report.config.item.codec.ItemGroup;

import java.io.Serializable;
import java.util.HashMap;

public class ReportingLevelItem extends GroupItem {

    protected ReportingLevelItem() {
    }

    public ReportingLevelItem(String key, ItemGroup itemGroup, boolean isLanguageKey) {
        super(key, itemGroup, isLanguageKey);
    }

    @Override
    public Number getDefaultNumber() {
        // fetch default value depending on level
        HashMap<String, Serializable> values = ((ItemGroup)getParent()).getValueMap();
        Number number = (Number)values.get(getKey());
        if (number == null) {
            Number reporting = (Number)values.get("Reporting");
            // With "Reporting" set to 0 the default becomes 0. If "Reporting" is absent or 1 or
            // more, it becomes 1.
            if (reporting != null && reporting.intValue() < 1) {
                number = 0;
            } else {
                number = 1;
            }
        }
        return number;
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultNumber();
    }
}
