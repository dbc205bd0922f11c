package com.inet.tree;

import com.inet.viewer.GroupTreeNode;
import com.inet.viewer.GroupTreePanel;
import com.inet.viewer.IconBorder;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer with opaque colors and group icons. The row given by the last property change
 * gets a border if it is not selected.
 */
public class ColoredTreeCellRenderer extends DefaultTreeCellRenderer implements PropertyChangeListener {

    /** The row that gets the border if it is not selected. */
    private int selectedRow = -1;

    /** The color for a selected row. */
    private Color selectedBackground;

    /** The color for a unselected row. */
    private Color unselectedBackground;

    /** The text color for a selected row. */
    private Color selectedForeground;

    /** The text color for a unselected row. */
    private Color unselectedForeground;

    /** The border for the marked row. */
    private Border border;

    /**
     * Creates the renderer.
     */
    public ColoredTreeCellRenderer() {
        border = new IconBorder( GroupTreePanel.groupIcon.getIconWidth() );
        // withAlpha gives fully transparent black where the look and feel has no color, so no
        // field is null.
        selectedBackground = withAlpha( getBackgroundSelectionColor() );
        unselectedBackground = withAlpha( getBackgroundNonSelectionColor() );
        selectedForeground = withAlpha( getTextSelectionColor() );
        unselectedForeground = withAlpha( getTextNonSelectionColor() );
    }

    private Color withAlpha( Color color ) {
        return color == null ? new Color( 0, 0, 0, 0 ) : new Color( color.getRGB(), true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                   boolean focused ) {
        // needed before we can set the icon
        super.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, focused );
        // A selected row always gets the selection colors and no border. The border shows only on
        // the marked row while it is not selected.
        if( selected || selectedRow != row ) {
            setBorder( null );
            setBackground( selected ? selectedBackground : unselectedBackground );
            setForeground( selected ? selectedForeground : unselectedForeground );
        } else {
            setBorder( border );
            setBackground( unselectedBackground );
            setForeground( unselectedForeground );
        }
        // Opaque so the background set above fills the whole cell.
        setOpaque( true );
        // Row 0 is the first visible row, which is the first child when the root is hidden.
        if( row == 0 ) {
            setIcon( GroupTreePanel.rootIcon );
        } else if( isSpecialNode( value ) ) {
            setIcon( GroupTreePanel.magnifierIcon );
        } else if( expanded ) {
            setIcon( GroupTreePanel.expandedGroupIcon );
        } else {
            setIcon( GroupTreePanel.groupIcon );
        }
        return this;
    }

    /**
     * Test if the current node is a special node
     * 
     * @param node the current node
     * @return {@code true} if the is a special node
     */
    private boolean isSpecialNode( Object node ) {
        // Every node must be a DefaultMutableTreeNode holding a GroupTreeNode, otherwise the casts
        // throw ClassCastException.
        DefaultMutableTreeNode myNode = (DefaultMutableTreeNode)node;
        GroupTreeNode userObject = (GroupTreeNode)myNode.getUserObject();
        // type 3 marks a special node
        if( userObject.getType() == 3) {
            return true;
        } 
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // The new value must be an Integer, and -1 marks no row. Nothing is repainted here, so the
        // border moves on the next paint.
        selectedRow = (int)evt.getNewValue();
    }
}
