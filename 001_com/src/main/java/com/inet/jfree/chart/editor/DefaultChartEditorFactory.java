package com.inet.jfree.chart.editor;

import com.inet.jfree.chart.JFreeChart;

/**
 * Creates the default editor
 *
 */
public class DefaultChartEditorFactory implements ChartEditorFactory
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ChartEditor createEditor( JFreeChart chart )
  {
    // Each call creates a new editor bound to the given chart.
    return new DefaultChartEditor( chart );
  };

}
