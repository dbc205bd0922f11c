package com.inet.chart3d.geom;

/**
 * The kinds of shapes in which a 3D chart shows its items.
 */
public enum RenderStyle {
    /** a box for each item */
    CUBE,
    /** a surface over all items */
    SURFACE,
    /** a band along the items of each series */
    SERIES,
    /** a band along the items of each group */
    GROUP,
    /** nothing */
    NONE
}
