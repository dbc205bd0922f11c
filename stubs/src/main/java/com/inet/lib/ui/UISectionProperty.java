// Stand-in for the platform's class com.inet.lib.ui.UISectionProperty (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A section inside a group or another section: a field that holds further fields.
 */
public class UISectionProperty extends UIProperty<Void> implements UIPropertyContainer {

    static final String SECTION = "section";

    static final String INDENT = "indentsection";

    static final String ADVANCED = "advancedsection";

    private final List<UIProperty> properties = new ArrayList<>();

    private boolean collapsible;

    UISectionProperty( String type, String key, String label ) {
        super( type, key, label, null );
    }

    @Override
    public List<UIProperty> getProperties() {
        return properties;
    }

    /**
     * @param collapsible whether the user can collapse the section
     * @return this section
     */
    public UISectionProperty collapsible( boolean collapsible ) {
        this.collapsible = collapsible;
        return this;
    }
}
