package com.inet.report.odf.style;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used for caching and sorting the {@link Style}-objects.
 * To ensure that each style-name is assigned only once,
 * the Style-object is used as the key (a requirement
 * for implementing the hashCode- and equals-method).
 * In the case where an existing Style-object is found
 * by 'equals', this one is used and the new Style-object
 * from the parameter is discarded.
 */
class StyleRegistry {

    /**
     * Key and value are the same instance. A lookup with an equal style returns the first one
     * registered.
     */
    private final Map<Style, Style> styles = new HashMap<Style, Style>();

    private int counter;

    StyleRegistry(int counter) {
        this.counter = counter;
    }

    /**
     * Callers must use the returned style, since an equal argument is dropped unnamed. Only new
     * styles advance the counter, so names follow counter+1, counter+2, and so on.
     */
    Style addStyle(Style style) {
        Style existing = styles.get(style);
        if (existing == null) {
            style.assignName(++counter);
            styles.put(style, style);
            existing = style;
        }
        return existing;
    }

    List<Style> getStyles() {
        return sortByName(styles.values());
    }

    @SuppressWarnings("rawtypes")
    static List<Style> sortByName(Collection<Style> styles) {
        final List<Style> list = new ArrayList<Style>(styles);
        // Names are compared as strings, so "P10" sorts before "P2". Every registered style must
        // have a non-null name.
        Collections.sort(list, new Comparator() {

            @SuppressWarnings("unchecked")
            public int compareByName(Style s1, Style s2) {
                return s1.getName().compareTo(s2.getName());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((Style)o1, (Style)o2);
            }
        });
        return list;
    }
}
