package com.inet.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout allowing line-wrap.
 */
public class WrapFlowLayout extends FlowLayout {

    /**
     * Constructs a WrapFlowLayout with left alignment and no gaps.
     */
    public WrapFlowLayout() {
        this(0,0,0);
    }

    /**
     * Constructs a WrapFlowLayout with the specified alignment and
     * the specified hgap and vgap.
     * 
     * @param align valid values are LEFT, CENTER or RIGHT
     * @param hgap the horizontal gap
     * @param vgap the vertical gap
     */
    public WrapFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    /**
     * Returns the preferred dimensions for this layout given the 
     * <i>visible</i> components in the specified target container.
     * 
     * @param target the component which needs to be laid out
     * @return the preferred dimensions to lay out the subcomponents
     *         of the specified container
     */
    public Dimension preferredLayoutSize(Container target) {
        // Preferred size equals the wrapped size, so the container grows in height rather than in
        // width.
        return minimumLayoutSize(target);
    }
    
    /**
     * Returns the minimum dimensions needed to layout the <i>visible</i>
     * components contained in the specified target container.
     * 
     * @param target the component which needs to be laid out
     * @return the minimum dimensions to lay out the subcomponents
     *          of the specified container
     */
    public Dimension minimumLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Dimension dim;
            Insets insets = target.getInsets();
            // Rows are limited by the target's current width. Before the first layout that width
            // is 0, so every component gets its own row.
            int maxwidth = target.getWidth() - (insets.left + insets.right + getHgap() * 2);
            int nmembers = target.getComponentCount();
            int x = 0, y = insets.top + getVgap();  // FlowLayout starts by adding vgap, so do that here too.
            int rowh = 0;

            for (int i = 0; i < nmembers; i++) {
                Component m = target.getComponent(i);
                if (m.isVisible()) {
                    Dimension d = m.getPreferredSize();
                    m.setSize(d.width, d.height);

                    // A component that starts a row is always placed, even when it is wider than
                    // maxwidth. With maxwidth 100, widths 60 and 50 do not fit together, so the
                    // second one starts a new row and y grows by vgap plus 60's height.
                    if ((x == 0) || ((x + d.width) <= maxwidth)) {
                        if (x > 0) {
                            x += getHgap();
                        }
                        x += d.width;
                        rowh = Math.max(rowh, d.height);
                    } else {
                        x = d.width;
                        y += getVgap() + rowh;
                        rowh = d.height;
                    }
                }
            }
            // The width reported is maxwidth, not the widest row. The height adds the last row, a
            // closing vgap and the bottom inset.
            dim = new Dimension(maxwidth, y + rowh + getVgap() + insets.bottom);

            return dim;
        }
    }

}
