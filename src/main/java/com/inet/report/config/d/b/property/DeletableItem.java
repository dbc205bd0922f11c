/*
 * Holds a string setting that can be marked as deleted; while the flag is set, getValue reports
 * null but keeps the stored value, so clearing the flag makes it visible again.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

public class DeletableItem extends StringProperty {

    private boolean deleted;

    public DeletableItem(ConfigProperty configProperty) {
        super(configProperty);
    }

    protected DeletableItem() {
    }

    @Override
    public String getValue() {
        return deleted ? null : (String)super.getValue();
    }

    /**
     * @return the deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted the deleted to set
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
