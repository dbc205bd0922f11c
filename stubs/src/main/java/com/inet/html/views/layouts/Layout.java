// Stand-in for the HTML engine of the maker's platform (no registry serves it): the placed children of a view.
package com.inet.html.views.layouts;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.View;

/**
 * The children of a view with their places.
 */
public class Layout {

    private final List<PositionInfo> children = new ArrayList<>();

    /**
     * @return the placed children
     */
    public List<PositionInfo> getChildren() {
        return children;
    }

    /**
     * A placed child.
     */
    public static class PositionInfo {

        /** The view of the child. */
        public View view;
    }
}
