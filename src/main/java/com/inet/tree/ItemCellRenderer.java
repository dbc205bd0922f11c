/*
 * Renders each tree node as a default cell, then shows the icon and text of the node's Parameter
 * user object instead.
 */
package com.inet.tree;

import com.inet.viewer.Parameter;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer that shows the icon and the text of the node's user object.
 * 
 */
public class ItemCellRenderer extends DefaultTreeCellRenderer {

    /** 
     * {@inheritDoc}
     */
    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                                                   boolean hasFocus ) {
        // Called first so that selection colors, font and default text are set; a node with a null
        // user object keeps them.
        super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
        // Throws ClassCastException for nodes that are not DefaultMutableTreeNode or that hold
        // anything other than a Parameter.
        Parameter item = (Parameter)((DefaultMutableTreeNode)value).getUserObject();
        if( item != null ) {
            setIcon( item.getIcon() );
            setText( item.toString() );
        }
        return this;
    }
}
