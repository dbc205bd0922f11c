/*
 * Contract for a navigation tree view: select a node by id with optional loading, refresh, filter
 * by search text, toggle visibility and register property change listeners.
 */
package com.inet.viewer;

import java.beans.PropertyChangeListener;

public interface NavigationPanel extends HasComponent {

    public void selectNode(String nodeId, boolean load);

    public void refreshTree();

    public String getSelectedNode();

    public void setFilter(String searchText);

    public String getFilter();

    public void clearFilter();

    public void setVisible(boolean on);
    
    public boolean isVisible();

    public void removePropertyListener(PropertyChangeListener propertyChangeListener);

    public void addPropertyListener(PropertyChangeListener propertyChangeListener);
    
}
