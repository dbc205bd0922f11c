package com.inet.jfree.chart.renderer.category;

import org.jfree.chart.renderer.category.StandardBarPainter;

/**
 * Plain painter for the bars of a 3D bar renderer: fills each bar with its item color.
 */
public class StandardBarPainter3D extends StandardBarPainter {
}
