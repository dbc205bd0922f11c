/*
 * Layered pane whose layout gives every child the same area: the pane's size minus fixed insets.
 * Children that implement VisibleAreaListener receive that area through a callback instead of
 * being resized. The pane's minimum and preferred sizes are the largest child sizes plus the
 * insets.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.VisibleAreaListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JLayeredPane;

/**
 * LayeredPane for the theme
 */
public class PDFCLayeredPane extends JLayeredPane
{
    /**
     * <code>InsetLayout</code> is a <code>LayoutManager</code> that sets every <code>Component</code> to the area
     * inside the given margins (<code>Insets</code>).
     */
    private static class InsetLayout implements LayoutManager
    {

        /**
         * Kept by reference, so later changes to the passed Insets object show up at the next
         * layout.
         */
        private Insets insets;

        /**
         * Grown as components are added and rebuilt from the current children in layoutContainer,
         * so after a removal it may stay too large until the next layout.
         */
        private Dimension minimumSize = new Dimension();

        private Dimension preferredSize = new Dimension();

        public InsetLayout( Insets insets )
        {
            this.insets = insets;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addLayoutComponent( String name, Component comp )
        {
            growToFit( minimumSize, comp.getMinimumSize() );
            growToFit( preferredSize, comp.getPreferredSize() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeLayoutComponent( Component comp )
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension preferredLayoutSize( Container parent )
        {
            // A largest preferred child of 300×200 with insets of 10 on every side gives 320×220.
            return new Dimension( preferredSize.width + insets.left + insets.right, preferredSize.height + insets.top
                    + insets.bottom );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension minimumLayoutSize( Container parent )
        {
            return new Dimension( minimumSize.width + insets.left + insets.right, minimumSize.height + insets.top
                    + insets.bottom );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void layoutContainer( Container parent )
        {
            // Only the parent's width and height are used, because children are placed in the
            // parent's own coordinates; a 400×300 pane with insets of 10 all round gives each
            // child (10,10,380,280).
            Rectangle area = parent.getBounds();
            Rectangle inset = new Rectangle( insets.left, insets.top, area.width - insets.left - insets.right,
                                             area.height - insets.top - insets.bottom );
            // Rebuilt from scratch so that only the children present now are counted.
            minimumSize = new Dimension();
            preferredSize = new Dimension();
            for( Component child : parent.getComponents() )
            {
                // getBounds hands each listener its own copy, so a listener that changes the
                // rectangle cannot affect the next child.
                if( child instanceof VisibleAreaListener )
                {
                    ( (VisibleAreaListener)child ).onVisibleAreaChanged( inset.getBounds() );
                }
                else
                {
                    child.setBounds( inset );
                }
                growToFit( minimumSize, child.getMinimumSize() );
                growToFit( preferredSize, child.getPreferredSize() );
            }
        }

        private void growToFit( Dimension d, Dimension other )
        {
            d.width = Math.max( d.width, other.width );
            d.height = Math.max( d.height, other.height );
        }

    }

    /**
     * Creates a new instance of <code>PDFCLayeredPane</code>.
     */
    public PDFCLayeredPane( Insets insets )
    {
        setLayout( new InsetLayout( insets ) );
    }

}
