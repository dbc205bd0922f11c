package com.inet.lib.search;

import javax.swing.JTabbedPane;

/**
 * Select the {@link JTabbedPane} tab at the index
 */
public class TabSelectAction implements Activatable {

    private JTabbedPane tabbedPane;
    private int index;

    /**
     * constructor
     *
     * @param tabbedPane the tabbed pane containing the tab
     * @param index index of the tab to select
     */
    public TabSelectAction(JTabbedPane tabbedPane, int index) {
        this.tabbedPane = tabbedPane;
        this.index = index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() {
        // Ignored while the tabbed pane is not showing.
        if (tabbedPane.isShowing()) {
            tabbedPane.setSelectedIndex(index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        // An index outside the tab range makes JTabbedPane throw here and in activate.
        return tabbedPane.getTitleAt(index);
    }

}
