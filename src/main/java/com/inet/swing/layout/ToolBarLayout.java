/*
 * Swing layout manager that places components left to right at their minimum sizes and wraps to a
 * new row when the container width runs out. It keeps the components and one Rectangle for each in
 * two parallel lists indexed alike. minimumLayoutSize computes every position into those
 * rectangles, returns the total size and caches by width in oldwidth. layoutContainer only shifts
 * the stored rectangles by the insets and centers each one in its row, so it depends on a size
 * computation having filled them first. Preferred and maximum size both equal the minimum size.
 */
package com.inet.swing.layout;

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
 * <p>
 * Layout manager for toolbars.
 * </p>
 * <p>
 * The components are placed in rows by their minimum sizes. If the available width is not sufficient, the following components
 * wrap into a new row, similar to what a web browser does.
 * </p>
 */
public class ToolBarLayout implements LayoutManager2 {
    /**
     * Raw list of managed components; index i here matches index i in bounds.
     */
    private ArrayList components = new ArrayList();

    /**
     * Rectangles written by minimumLayoutSize and applied by layoutContainer.
     */
    private ArrayList bounds = new ArrayList();

    /**
     * Width, including insets, for which the rectangles were last computed. The value -1 forces a
     * recomputation and is set whenever a component is added or removed or the layout is
     * invalidated.
     */
    private int oldwidth = -1;

    public void addLayoutComponent( String name,
                                    Component comp ) {
        synchronized (comp.getTreeLock()) {
            components.add( comp );
            bounds.add( comp.getBounds() );
            oldwidth = -1;
        }
    }

    public void layoutContainer( Container parent ) {
        synchronized (parent.getTreeLock()) {
            int width = parent.getWidth();
            Insets in = parent.getInsets();
            width -= in.left + in.right;
            int h, w, i, j, diff;
            Component c;
            Rectangle rect;
            // Row height for each component; -1 means the component has not yet been assigned to a
            // finished row.
            int heights[] = new int[components.size()];
            for( i = 0; i < heights.length; i++ )
                heights[i] = -1;

            h = -1;
            w = 0;

            for( i = 0; i < components.size(); i++ ) {
                c = (Component)components.get( i );
                int compWidth = c.getMinimumSize().width;
                int compHeight = c.getMinimumSize().height;
                if( h == -1 )
                    h = compHeight;
                else {
                    // A taller component raises the row height only if it still fits in the
                    // current row; otherwise it opens the next row.
                    if( compHeight > h && w + compWidth <= width )
                        h = compHeight;
                }
                // On a wrap, every earlier component without a height gets the height of the row
                // just closed, and a new row starts with this component.
                if( w + compWidth > width ) {
                    for( j = i - 1; j >= 0; j-- ) {
                        if( heights[j] != -1 )
                            break;
                        heights[j] = h;
                    }
                    w = compWidth;
                    h = compHeight;
                } else
                    w += compWidth;
            }

            // The last row never wraps, so its components get their height here.
            for( j = components.size() - 1; j >= 0; j-- ) {
                if( heights[j] != -1 )
                    break;
                heights[j] = h;
            }

            for( i = 0; i < components.size(); i++ ) {
                c = (Component)components.get( i );
                rect = (Rectangle)bounds.get( i );
                ( (JComponent)c ).getInsets();
                rect.x += in.left;
                rect.y += in.top;
                // Centers each component vertically: a row height of 30 and a component height of
                // 20 move it down by 5.
                diff = ( heights[i] - rect.height ) / 2;
                rect.y += diff;
                c.setBounds( rect );
            }

        }

    }

    public Dimension minimumLayoutSize( Container parent ) {
        synchronized (parent.getTreeLock()) {
            int width = parent.getWidth();
            // If the width is the same as last time, the stored rectangles are still valid, so the
            // container's current size is returned without recomputing.
            if( oldwidth == width )
                return parent.getSize();
            Insets in = parent.getInsets();
            width -= in.left + in.right;
            int x = 0, y = 0, h = 0;
            Component c;
            Rectangle rect;
            int compWidth, compHeight;
            for( int i = 0; i < components.size(); i++ ) {
                c = (Component)components.get( i );
                // Invisible components keep their old rectangles and take up no space.
                if( c.isVisible() ) {
                    rect = (Rectangle)bounds.get( i );
                    compWidth = c.getMinimumSize().width;
                    compHeight = c.getMinimumSize().height;
                    // thin separators get a width of 2 and the height of the current row
                    if( c instanceof JToolBar.Separator && compWidth == 1 ) {
                        compWidth = 2;
                        compHeight = h;
                    }
                    // Example with an inner width of 100, widths 40, 40, 40 and heights 20, 30,
                    // 25: the first two sit at x 0 and 40 in a row of height 30. The third wraps
                    // to y 30, and the final height is 55 plus the vertical insets.
                    if( x + compWidth > width ) {
                        y += h;
                        rect.x = 0;
                        rect.y = y;
                        h = compHeight;
                        x = compWidth;
                    } else {
                        rect.x = x;
                        rect.y = y;
                        x += compWidth;
                        if( compHeight > h )
                            h = compHeight;
                    }
                    rect.width = compWidth;
                    rect.height = compHeight;
                }
            }
            y += h;

            width += in.left + in.right;

            oldwidth = width;

            y += in.top + in.bottom;

            return new Dimension( width, y );
        }

    }

    public Dimension preferredLayoutSize( Container parent ) {
        return minimumLayoutSize( parent );
    }

    public void removeLayoutComponent( Component comp ) {
        synchronized (comp.getTreeLock()) {
            // The index is looked up before the component is removed, so the matching rectangle is
            // removed too.
            int index = components.indexOf( comp );
            bounds.remove( index );
            components.remove( comp );
            oldwidth = -1;
        }
    }

    public float getLayoutAlignmentX( Container target ) {
        return 0;
    }

    public float getLayoutAlignmentY( Container target ) {
        // Components are left-aligned horizontally and centered vertically.
        return 0.5F;
    }

    public void invalidateLayout( Container target ) {
        oldwidth = -1;
    }

    public Dimension maximumLayoutSize( Container target ) {
        return minimumLayoutSize( target );
    }
    public void addLayoutComponent( Component comp, Object constraints ) {
        synchronized (comp.getTreeLock()) {
            components.add( comp );
            bounds.add( comp.getBounds() );
            oldwidth = -1;
        }
    }

}
