/*
 * Delegates chart editor creation to the JFreeChart library's own default factory.
 */
package com.inet.jfree.chart.editor;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.editor.ChartEditor;
import org.jfree.chart.editor.ChartEditorFactory;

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
    // A new library factory is built on each call.
    return new org.jfree.chart.editor.DefaultChartEditorFactory().createEditor( chart );
  };

}
