/*
 * A text property bound to a configuration option. The private constructor passes a null option.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

public class ParamItem extends TextProperty {

    public ParamItem(ConfigProperty configProperty) {
        super(configProperty);
    }

    private ParamItem() {
        super(null);
    }

}
