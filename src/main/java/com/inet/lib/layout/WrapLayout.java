/*
 * Lays out a container's children left to right and starts a new row when the next visible child
 * would pass the content width, with each child at its minimum size and centred vertically in its
 * row. Children and their rectangles sit in two parallel lists. minimumLayoutSize computes every
 * rectangle for the current width and caches the size per width. It also answers the preferred and
 * maximum sizes. layoutContainer only reads those rectangles, so a size query must come before
 * layout for positions to be current.
 */
package com.inet.lib.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * A custom wrap layout.
 * 
 */
public class WrapLayout implements LayoutManager2 {

    /**
     * Children in insertion order; index i here matches index i in bounds.
     */
    private ArrayList components = new ArrayList();

    /**
     * Rectangles relative to the content area, with insets excluded; layoutContainer adds the
     * insets.
     */
    private ArrayList bounds = new ArrayList();

    /**
     * Container width of the last computed size, or -1 when the cache is invalid.
     */
    private int cachedWidth = -1;

    private Dimension cachedSize;

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#addLayoutComponent(java.lang.String, java.awt.Component)
     */
    @Override
    public void addLayoutComponent( String name, Component comp ) {
        synchronized( comp.getTreeLock() ) {
            components.add( comp );
            // This rectangle is later overwritten in place by minimumLayoutSize and read by
            // layoutContainer.
            bounds.add( comp.getBounds() );
            // Forces the next size query to recompute every rectangle, including the new child's.
            cachedWidth = -1;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#layoutContainer(java.awt.Container)
     */
    @Override
    public void layoutContainer( Container target ) {
        synchronized( target.getTreeLock() ) {
            int targetWidth = target.getWidth();
            Insets insets = target.getInsets();

            int maxWidth = targetWidth - (insets.left + insets.right);

            // Row height per child, -1 until the row holding it is closed; invisible children are
            // back-filled with their row's height too.
            int[] heights = new int[components.size()];

            for( int i = 0; i < heights.length; i++ ) {
                heights[i] = -1;
            }

            // x is the width used in the current row and y, despite its name, the tallest height
            // in that row, -1 before any child.
            int x = 0;
            int y = -1;

            for( int i = 0; i < components.size(); i++ ) {
                Component comp = (Component)components.get( i );
                if( !comp.isVisible() ) {
                    continue;
                }
                Rectangle r = (Rectangle)bounds.get( i );
                int w = r.width;
                int h = r.height;
                // Same wrap test as minimumLayoutSize, so rows match the stored rectangles.
                // Example: content width 100 and children 40x20, 40x30, 40x10. The third gives 120
                // > 100, so children 1 and 0 get row height 30, and the new row starts with x 40
                // and height 10.
                if( x + w > maxWidth ) {
                    // Stops at the first child already assigned, so only the row just closed is
                    // filled.
                    for( int j = i - 1; j >= 0; j-- ) {
                        if( heights[j] != -1 ) {
                            break;
                        }
                        heights[j] = y;
                    }
                    x = w;
                    y = h;
                    continue;
                }
                if( y == -1 ) {
                    y = h;
                } else if( h > y ) {
                    y = h;
                }
                x += w;
            }
            // Closes the last row, which no wrap closed.
            for( int i = components.size() - 1; i >= 0; i-- ) {
                if( heights[i] != -1 ) {
                    break;
                }
                heights[i] = y;
            }
            for( int i = 0; i < components.size(); i++ ) {
                Component comp = (Component)components.get( i );
                Rectangle b = new Rectangle( (Rectangle)bounds.get( i ) );
                Insets ins = ((JComponent)comp).getInsets();
                b.x = b.x + insets.left;
                b.y = b.y + insets.top;
                // Centres the child in its row: in the example the 40x20 child moves down (30 -
                // 20) / 2 = 5 pixels, and odd differences round down.
                int dy = (heights[i] - b.height) / 2;
                b.y += dy;
                comp.setBounds( b );

            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#minimumLayoutSize(java.awt.Container)
     */
    @Override
    public Dimension minimumLayoutSize( Container target ) {
        synchronized( target.getTreeLock() ) {
            int targetWidth = target.getWidth();
            // A cache hit returns the size and keeps the bounds computed last time.
            if( cachedWidth == targetWidth ) {
                return new Dimension( cachedSize );
            }
            Insets insets = target.getInsets();

            // With a container not yet sized this is zero or negative, so each visible child of
            // positive width wraps onto its own row and the height becomes the sum of their
            // heights.
            int maxWidth = targetWidth - (insets.left + insets.right);

            int x = 0, y = 0;
            int rowh = 0;

            for( int i = 0; i < components.size(); i++ ) {
                Component comp = (Component)components.get( i );
                int cw;
                int ch;
                if( comp.isVisible() ) {
                    Rectangle b = (Rectangle)bounds.get( i );
                    cw = comp.getMinimumSize().width;
                    ch = comp.getMinimumSize().height;
                    // A one pixel toolbar separator is widened to 2 and takes the height of the
                    // row so far, so one before any other visible child gets height 0.
                    if( comp instanceof JToolBar.Separator && cw == 1 ) {
                        cw = 2;
                        ch = rowh;
                    }

                    // Starts a new row at x 0 below the previous one; in the example the third
                    // rectangle lands at (0, 30) and the total height is 40.
                    if( x + cw > maxWidth ) {
                        y += rowh;
                        rowh = ch;
                        x = cw;
                        b.x = 0;
                        b.y = y;
                    } else {
                        b.x = x;
                        b.y = y;
                        x += cw;
                        if( ch > rowh ) {
                            rowh = ch;
                        }
                    }
                    b.width = cw;
                    b.height = ch;
                }
            }

            y += rowh;

            // Width is the container's current width, not the widest row; only the height depends
            // on the children.
            Dimension size = new Dimension( maxWidth + (insets.left + insets.right), y
                    + (insets.top + insets.bottom) );

            cachedSize = new Dimension( size );
            // Equals targetWidth, so a later query at the same width is a cache hit.
            cachedWidth = maxWidth + (insets.left + insets.right);

            return size;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#preferredLayoutSize(java.awt.Container)
     */
    @Override
    public Dimension preferredLayoutSize( Container target ) {
        return minimumLayoutSize( target );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#removeLayoutComponent(java.awt.Component)
     */
    @Override
    public void removeLayoutComponent( Component comp ) {
        synchronized( comp.getTreeLock() ) {
            // The rectangle is removed by index first to keep both lists aligned; a component
            // never added gives index -1, which ArrayList.remove rejects with an exception.
            int index = components.indexOf( comp );
            bounds.remove( index );
            components.remove( comp );
            cachedWidth = -1;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#getLayoutAlignmentX(java.awt.Container)
     */
    @Override
    public float getLayoutAlignmentX( Container target ) {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#getLayoutAlignmentY(java.awt.Container)
     */
    @Override
    public float getLayoutAlignmentY( Container target ) {
        return 0.5f;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#invalidateLayout(java.awt.Container)
     */
    @Override
    public void invalidateLayout( Container target ) {
        cachedWidth = -1;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#maximumLayoutSize(java.awt.Container)
     */
    @Override
    public Dimension maximumLayoutSize( Container target ) {
        return minimumLayoutSize( target );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component, java.lang.Object)
     */
    @Override
    public void addLayoutComponent( Component comp, Object constraints ) {
        synchronized( comp.getTreeLock() ) {
            // Constraints are ignored; the component is recorded as by the name-based overload.
            components.add( comp );
            bounds.add( comp.getBounds() );
            cachedWidth = -1;
        }

    }
}
