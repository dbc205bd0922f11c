package com.inet.report.chart.supplier;

import com.inet.jfree.chart.plot.GradientDoughnutPainter;

/**
 * A pie plot with a hole in the middle whose sections can be filled by a gradient painter.
 */
public interface DoughnutPlot {

    /**
     * Sets the painter of the sections.
     * @param painter the painter, null for plain colors
     */
    void setPainter( GradientDoughnutPainter painter );
}
