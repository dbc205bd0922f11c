/*
 * Lays out every child of a layered pane in one rectangle: the pane's bounds shrunk by fixed
 * insets. Sizes are reported as the largest child size plus those insets. InsetsLayoutManager
 * keeps running maximum minimum and preferred sizes; adding a component or asking for a size only
 * grows them, and each layoutContainer pass resets them and rebuilds them from the current
 * children. Children implementing Placeable get the rectangle to place themselves, and the others
 * get it as their bounds.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Placeable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JLayeredPane;

/**
 * Layered Pane with Insets 
 */
public class PDFCLayeredPane extends JLayeredPane
{

    /**
     * Default Constructor.
     * 
     * @param innerBounds Bounds (insets) of the content
     */
    public PDFCLayeredPane( Insets innerBounds )
    {
        setLayout( new InsetsLayoutManager( innerBounds ) );
    }



    private static class InsetsLayoutManager implements LayoutManager
    {

        private Insets insets;

        /**
         * These are running maxima over the children and are only reset inside layoutContainer.
         */
        private Dimension minimumSize = new Dimension();

        private Dimension preferredSize = new Dimension();


        public InsetsLayoutManager(Insets insets)
        {
            this.insets = insets;
        }


        @Override
        public void addLayoutComponent(String name, Component comp)
        {
            expandToMax( minimumSize, comp.getMinimumSize() );
            expandToMax( preferredSize, comp.getPreferredSize() );
        }


        @Override
        public void removeLayoutComponent(Component comp)
        {
        }


        @Override
        public Dimension preferredLayoutSize(Container parent)
        {
            // Folds in the current children before answering; children preferring 100x40 and
            // 80x60, with insets of 5 on every side, give 110x70.
            for( Component c : parent.getComponents() )
            {
                expandToMax( preferredSize, c.getPreferredSize() );
            }
            return new Dimension( preferredSize.width + insets.left
                + insets.right, preferredSize.height + insets.top
                    + insets.bottom );
        }


        @Override
        public Dimension minimumLayoutSize(Container parent)
        {
            for( Component c : parent.getComponents() )
            {
                expandToMax( minimumSize, c.getMinimumSize() );
            }
            return new Dimension( minimumSize.width + insets.left + insets.right,
                minimumSize.height + insets.top + insets.bottom );
        }


        @Override
        public void layoutContainer(Container parent)
        {
            Rectangle bounds = parent.getBounds();
            // The origin is the inset corner in the pane's own coordinates; only the width and
            // height come from getBounds.
            Rectangle placeable = new Rectangle( insets.left, insets.top,
                bounds.width - insets.left - insets.right,
                bounds.height - insets.top - insets.bottom );

            // Reset so that sizes of removed or shrunk children drop out; the loop below rebuilds
            // them.
            minimumSize = new Dimension();
            preferredSize = new Dimension();

            for( Component c : parent.getComponents() )
            {
                // The Placeable gets a copy from getBounds, so it cannot alter the rectangle
                // shared with the other children.
                if( c instanceof Placeable )
                {
                    ( (Placeable)c ).layoutIn( placeable.getBounds() );
                }
                else
                {
                    c.setBounds( placeable );
                }
                expandToMax( minimumSize, c.getMinimumSize() );
                expandToMax( preferredSize, c.getPreferredSize() );
            }
        }


        private void expandToMax(Dimension target, Dimension source)
        {
            target.width = Math.max( target.width, source.width );
            target.height = Math.max( target.height, source.height );
        }
    }
}
