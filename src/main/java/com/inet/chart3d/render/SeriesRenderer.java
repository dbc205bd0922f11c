package com.inet.chart3d.render;

/**
 * Draws the items of a 3D plot; {@link RendererLookup} chooses one by the style of the plot.
 */
public interface SeriesRenderer {
}
