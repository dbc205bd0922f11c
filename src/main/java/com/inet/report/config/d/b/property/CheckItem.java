/*
 * Holds a string setting together with an enabled flag that is fixed at construction; the
 * protected no-argument constructor leaves it false.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

public class CheckItem extends StringProperty {

    private boolean enabled = false;

    protected CheckItem() {
    }

    public CheckItem(ConfigProperty configProperty, boolean enabled) {
        super(configProperty);
        this.enabled = enabled;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

}
