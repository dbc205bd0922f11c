package com.inet.lib.search;

import com.inet.lib.g.components.ExpandablePanel;

/**
 * Action which will activate a {@link ExpandablePanel} node for showing its content
 */
public class ExpandNodeAction implements Activatable {

    private ExpandablePanel node;

    /**
     * constructor
     *
     * @param node of a {@link ExpandablePanel}
     */
    public ExpandNodeAction(ExpandablePanel node) {
        this.node = node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() {
        // Does nothing while the panel isn't showing.
        if (node.isShowing()) {
            node.setExpanded(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        // No label for this step.
        return null;
    }

}
