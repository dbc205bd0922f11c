/*
 * Builds JFreeChart charts from a report chart definition and draws them into a Graphics2D area.
 * draw picks a path by the kind of the definition's plot. A single plot is loaded, built by the
 * builder that matches its style class, decorated and drawn. A combined plot loads and decorates
 * every subplot, then either merges them into the first chart's plot as extra dataset slots or
 * gathers them under a new plot that shares one axis. Chart data comes from the datasets given to
 * setData, indexed by subplot, or from a new ChartDataLoader per plot whose data info and group
 * names feed the PlotStyler in decorateChart, so each plot must be decorated before the next one
 * is loaded.
 */
package com.inet.report.chart;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import com.inet.jfree.chart.axis.CategoryAxis;
import com.inet.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.LineBorder;
import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.InetPiePlot3D;
import com.inet.jfree.chart.plot.InetPolarPlot;
import com.inet.jfree.chart.plot.InetRingPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import com.inet.jfree.chart.renderer.StackedPolarItemRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import com.inet.jfree.chart.renderer.category.LineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.category.StockChartRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import com.inet.jfree.chart.renderer.xy.BubbleItemRenderer;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import com.inet.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import com.inet.jfree.chart.title.MultiColumnLegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import com.inet.jfree.data.category.StockCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import com.inet.jfree.data.xy.BubbleXYZDataset;
import org.jfree.data.xy.IntervalXYDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.report.chart.style.AbstractCategoryPlot;
import com.inet.report.chart.style.AreaPlot;
import com.inet.report.chart.style.AreaStyle;
import com.inet.report.chart.style.BarPlot;
import com.inet.report.chart.style.BarStyle;
import com.inet.report.chart.style.Chart3DPlot;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.CombinedPlot;
import com.inet.report.chart.style.ContinuousAreaPlot;
import com.inet.report.chart.style.ContinuousAreaStyle;
import com.inet.report.chart.style.ContinuousBarPlot;
import com.inet.report.chart.style.ContinuousBarStyle;
import com.inet.report.chart.style.ContinuousLinePlot;
import com.inet.report.chart.style.ContinuousLineStyle;
import com.inet.report.chart.style.GanttPlot;
import com.inet.report.chart.style.LineChartStyle;
import com.inet.report.chart.style.LineStyle;
import com.inet.report.chart.style.PiePlotStyle;
import com.inet.report.chart.style.PieStyle;
import com.inet.report.chart.style.PieStyle2;
import com.inet.report.chart.style.PlotStyler;
import com.inet.report.chart.style.PolarChart;
import com.inet.report.chart.style.PolarStyle;
import com.inet.report.chart.style.Plot2;
import com.inet.report.chart.style.StockChart;
import com.inet.report.chart.style.StockStyle;
import com.inet.report.chart.style.XYChart;
import com.inet.report.chart.style.XYStyle;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.ValueAxis2;
import com.inet.report.chart.supplier.PaintDrawingSupplier;
import com.inet.report.chart.supplier.RingPlot3D;
import com.inet.report.ChartDataLoader;
import com.inet.report.JFreeChartElement;
import com.inet.report.ChartUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.FormulaValueHelper;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.chart3d.Chart3DStyles;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.series.ChartItem;
import com.inet.chart3d.series.LabelSeries;
import com.inet.chart3d.series.ValueSeries;
import com.inet.lib.layout2.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.SortOrder;
import org.jfree.util.TableOrder;

/**
 * One instance serves one chart definition. When data is loaded from the definition, each plot
 * load rewrites dataInfo, groupNameValues and dataLoader, so those fields belong to the plot
 * loaded last. The static block above installs a chart theme on ChartFactory for the whole JVM,
 * and several builders below apply that theme explicitly to the charts they create.
 */
public class ChartDrawer {
    /**
     * Example: a chart area 600 pixels wide limits the legend to 150 pixels. decorateChart sets
     * this limit as its last step.
     */
    private static final double LEGEND_MAX_WIDTH_RATIO = 0.25; // Maximum width of the legend relative to the chart width

    static {
        // Set a defined chart theme for all charts
        ChartFactory.setChartTheme( new BarStyleChartTheme() );
    }

    /**
     * Supplies the plot definition that draw dispatches on, and also the legend, orientation,
     * title texts and background that every builder and applyChartStyle read. It is final and
     * never replaced after construction.
     */
    private final JFreeChartElement chartDefinition;

    /**
     * Read only when dataProvided is TRUE. loadChart then takes the element at its index argument:
     * 0 for a single chart and the subplot position for a combined chart, so the array needs one
     * entry per subplot.
     */
    private Dataset[] datasets;
    /**
     * Its three states steer loadChart. Null loads data from the definition through a
     * ChartDataLoader, TRUE takes datasets[index], and FALSE logs a missing-data message and
     * builds with a null dataset. decorateChart also passes the TRUE case to the PlotStyler as its
     * string-values flag.
     */
    private Boolean dataProvided;
    /**
     * Set together with groupNameValues only when loadChart loads from the definition. With
     * provided data both keep whatever an earlier load left, which is null on a fresh instance.
     * decorateChart hands both to the PlotStyler.
     */
    private PaintList dataInfo;
    private GroupNameValuesContainer groupNameValues;
    /**
     * The loader of the last plot loaded from the definition, kept so callers can reach it through
     * getDataLoader after drawing.
     */
    private ChartDataLoader dataLoader;

    /**
     * Constructor.
     *
     * @param chartDefinition the definition of the chart to be drawn
     */
    public ChartDrawer( JFreeChartElement chartDefinition ) {
        this.chartDefinition = chartDefinition;
    }

    /**
     * Set the chart data to be drawn.
     *
     * @param dataProvided true when the data was provided externally, null to load the data from the chart definition
     * @param dataset the chart data to be drawn
     */
    public void setData( Boolean dataProvided, Dataset[] dataset ) {
        // Keeps the array itself rather than a copy, so element changes the caller makes later
        // show up in the next draw. Nothing is checked here; a missing entry only surfaces when
        // loadChart indexes the array.
        this.datasets = dataset;
        this.dataProvided = dataProvided;
    }

    /**
     * Draws a chart in the Graphics2D-Object.
     *
     * @param g2 the graphical environment
     * @param chartArea the chart drawing area
     * @throws ReportException if an error occurs
     */
    public void draw( Graphics2D g2, Rectangle2D chartArea ) throws ReportException {
        // A plot that is neither an AbstractCategoryPlot nor a CombinedPlot, null included, draws
        // nothing and reports no error.
        if( chartDefinition.getPlot() instanceof AbstractCategoryPlot ) {
            drawSingleChart( g2, chartArea, (AbstractCategoryPlot)chartDefinition.getPlot() );
        } else if( chartDefinition.getPlot() instanceof CombinedPlot ) {
            drawCombinedChart( g2, chartArea, (CombinedPlot)chartDefinition.getPlot() );
        }
    }

    /**
     * Draws a chart in the Graphics2D-Object.
     *
     * @param g2 the graphics context
     * @param chartArea the chart drawing area
     * @param plotElement the class holds the chart definition from the report definition
     * @throws ReportException if an error occurs
     */
    private void drawSingleChart( Graphics2D g2, Rectangle2D chartArea, AbstractCategoryPlot plotElement )
            throws ReportException {
        // Generate the chart
        JFreeChart chart = loadChart( plotElement, 0 );
        // A null chart means buildChart found no builder for the plot's style class. A missing
        // definition legend or a failed legend validation would already have thrown inside
        // loadChart.
        if( chart != null ) {
            // Decoration must come before draw because the legend width limit is taken from
            // chartArea, and the titles, legend style and plot styling have to be in place when
            // JFreeChart lays the chart out.
            decorateChart( chart, plotElement, chartArea );
            chart.draw( g2, chartArea );
        } else {
            ReportHelper.error( "Could not draw chart, jfreechart is null" );
        }
    }

    /**
     * Draws a combined chart in the Graphics2D-Object.
     *
     * @param g2 the graphics context
     * @param chartArea the chart drawing area
     * @param combinedPlot the class holds the chart definition from the report definition
     * @throws ReportException if an error occurs
     */
    private void drawCombinedChart( Graphics2D g2, Rectangle2D chartArea, CombinedPlot combinedPlot ) throws ReportException {
        JFreeChart chartToBeDrawn = null;

        // Any combine type other than 0 to 3 leaves chartToBeDrawn null, so nothing is drawn and
        // no error is logged.
        int type = combinedPlot.getCombineType();
        // 0 and 1 overlay the plots on one chart, 2 and 3 combine them along a shared axis
        if( type == 1 || type == 0 ) {
            chartToBeDrawn = addSubCharts( chartArea, combinedPlot );
        } else if( type == 3 || type == 2 ) {
            for( int i = 0; i < combinedPlot.size(); i++ ) {
                // Passing i makes provided data come from datasets[i], so subplot order and array
                // order must match.
                JFreeChart chart = loadChart( combinedPlot.getPlot( i ), i );
                if( chart != null ) {
                    decorateChart( chart, combinedPlot.getPlot( i ), chartArea );
                } else {
                    ReportHelper.error( "Could not draw combined chart " + i + ", jfreechart is null" );
                    // A subplot that cannot be built is left out. The next subplot that builds
                    // becomes the base for the combined chart if none has been chosen yet.
                    continue;
                }
                // The combined chart is built from the first subchart that could be built and takes its shared axis,
                // orientation, title and legend style. That subchart's plot is then added as
                // a subplot like all the others, because addSubPlot below also runs for it.
                if( chartToBeDrawn == null ) {
                    chartToBeDrawn = createCombinedChart( chart, chartDefinition );
                }
                addSubPlot( chartToBeDrawn, chart );
            }
        }
        // Still null when no subchart could be built, when the first overlay subchart failed, or
        // for an unknown combine type.
        if( chartToBeDrawn != null ) {
            chartToBeDrawn.draw( g2, chartArea );
        }
    }

    /**
     * Overlays the plots of all sub charts on the first chart.
     *
     * @param chartArea the chart drawing area
     * @param combinedPlot the combined chart definition
     * @return the first chart holding all plots
     * @throws ReportException if an error occurs
     */
    private JFreeChart addSubCharts( Rectangle2D chartArea, CombinedPlot combinedPlot ) throws ReportException {
        // The first subchart is the base. Each later chart i is merged into the base plot as
        // dataset slot i, so slot numbers follow subplot positions even when a subchart fails.
        // Example: with three subplots where the second fails, the base holds slots 0 and 2, and
        // slot 1 stays empty.
        JFreeChart chartToBeDrawn = null;
        for( int i = 0; i < combinedPlot.size(); i++ ) {
            JFreeChart chart = loadChart( combinedPlot.getPlot( i ), i );
            if( chart != null ) {
                decorateChart( chart, combinedPlot.getPlot( i ), chartArea );
            } else {
                ReportHelper.error( "Could not draw combined chart " + i + ", jfreechart is null" );
                // Without a base chart the later ones have no plot to merge into, so the whole
                // overlay is dropped by returning null.
                if( i == 0 ) {
                    return null;
                }
                continue;
            }
            if( i == 0 ) {
                chartToBeDrawn = chart;
            } else {
                // The subchart's plot is cast to the kind of the base plot, so every subplot of an
                // overlay must build the same plot kind, category or XY. A base plot of any other
                // kind merges nothing, and the base is drawn alone.
                if( chartToBeDrawn.getPlot() instanceof CategoryPlot ) {
                    combineCategoryPlots( chartDefinition, (CategoryPlot)chartToBeDrawn.getPlot(), (CategoryPlot)chart.getPlot(), i,
                            combinedPlot.getCombineType() );
                } else if( chartToBeDrawn.getPlot() instanceof XYPlot ) {
                    combineXYPlots( (XYPlot)chartToBeDrawn.getPlot(), (XYPlot)chart.getPlot(), i, combinedPlot.getCombineType() );
                }
            }
        }
        return chartToBeDrawn;
    }

    /**
     * Merges subPlot into combinedPlot as dataset slot index, together with its renderer, its own
     * range or domain axis for types 0 and 1, its foreground markers and, when fixed legend items
     * exist, its legend items. addSubCharts calls it once for each later subchart, with index
     * rising from 1.
     */
    private static void combineCategoryPlots( JFreeChartElement chartDef, CategoryPlot combinedPlot,
            CategoryPlot subPlot, int index, int type ) {
        // On the first merge, the base plot's own renderer is bound to its non-default supplier.
        // Its series colours are then fixed before the suppliers of other subplots come into play.
        if( index == 1 ) {
            // FORWARD draws slot 0 first and higher slots over it, so later subplots lie on top of
            // earlier ones.
            combinedPlot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
            if( combinedPlot.getRenderer() instanceof AbstractCategoryItemRenderer
                    && combinedPlot.getDrawingSupplier() instanceof PaintDrawingSupplier ) {
                AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer)combinedPlot.getRenderer();
                PaintDrawingSupplier supplier = (PaintDrawingSupplier)combinedPlot.getDrawingSupplier();
                if( !supplier.isDefault() ) {
                    bindSupplier( renderer, supplier );
                }
            }
        }
        subPlot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
        // bindSupplier finds the dataset through renderer.getPlot(), so binding happens here while
        // the renderer still belongs to subPlot, before setRenderer below hands it to
        // combinedPlot.
        if( subPlot.getRenderer() instanceof AbstractCategoryItemRenderer
                && subPlot.getDrawingSupplier() instanceof PaintDrawingSupplier ) {
            AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer)subPlot.getRenderer();
            PaintDrawingSupplier supplier = (PaintDrawingSupplier)subPlot.getDrawingSupplier();
            if( !supplier.isDefault() ) {
                bindSupplier( renderer, supplier );
            } else {
                // A default supplier is not bound to the renderer. It becomes the combined plot's
                // supplier instead, so a later subplot with a default supplier replaces an earlier
                // one.
                combinedPlot.setDrawingSupplier( supplier );
            }
        }
        combinedPlot.setDataset( index, subPlot.getDataset() );
        combinedPlot.setRenderer( index, subPlot.getRenderer() );
        // 0 overlays with an own range axis, 1 with an own domain axis
        if( type == 0 ) {
            // Example for type 0 with index 2: the subplot's range axis becomes range axis 2,
            // dataset 2 is scaled against it, and it keeps the location it had in the subplot.
            // Type 1 does the same with the domain axis. Any other type leaves every slot on the
            // base plot's axes.
            combinedPlot.setRangeAxis( index, subPlot.getRangeAxis() );
            combinedPlot.mapDatasetToRangeAxis( index, index );
            combinedPlot.setRangeAxisLocation( index, subPlot.getRangeAxisLocation() );
        } else if( type == 1 ) {
            combinedPlot.setDomainAxis( index, subPlot.getDomainAxis() );
            combinedPlot.mapDatasetToDomainAxis( index, index );
            combinedPlot.setDomainAxisLocation( index, subPlot.getDomainAxisLocation() );
        }
        // Only foreground markers are carried over; markers in the subplot's background layer are
        // not copied. A null collection means the subplot has none in that layer.
        Collection<?> rmarkers = subPlot.getRangeMarkers( Layer.FOREGROUND );
        if( rmarkers != null ) {
            for( Iterator<?> it = rmarkers.iterator(); it.hasNext(); ) {
                Marker marker = (Marker)it.next();
                combinedPlot.addRangeMarker( index, marker, Layer.FOREGROUND );
            }
        }
        Collection<?> dmarkers = subPlot.getDomainMarkers( Layer.FOREGROUND );
        if( dmarkers != null ) {
            for( Iterator<?> it = dmarkers.iterator(); it.hasNext(); ) {
                // Domain markers of a category plot are cast to CategoryMarker, the type that
                // CategoryPlot's indexed addDomainMarker takes.
                CategoryMarker marker = (CategoryMarker)it.next();
                combinedPlot.addDomainMarker( index, marker, Layer.FOREGROUND );
            }
        }
        LegendItemCollection combinedLegend = combinedPlot.getFixedLegendItems();
        LegendItemCollection subLegend = subPlot.getFixedLegendItems();
        // When neither plot has fixed legend items, nothing is done here, and the combined plot
        // builds its legend items from its renderers in the usual way.
        if( combinedLegend != null || subLegend != null ) {
            if( combinedLegend != null ) {
                if( subLegend != null ) {
                    combinedLegend.addAll( subLegend );
                } else {
                    // Example: the base has 4 fixed items and the subplot has none, with a dataset
                    // of 3 rows coloured by series. Three generated items are appended, so the
                    // base ends with 7.
                    combinedLegend.addAll( getCategoryLegendItems( chartDef, subPlot, index ) );
                }
            } else {
                // Only the subplot has fixed items. The items that the earlier slots 0 to index-1
                // would show are generated first and the subplot's fixed items follow. The result
                // is fixed on the base, so later merges take the first branch.
                combinedLegend = new LegendItemCollection();
                combinedLegend.addAll( getLegendItemsUpTo( chartDef, combinedPlot, index - 1 ) );
                combinedLegend.addAll( subLegend );
                combinedPlot.setFixedLegendItems( combinedLegend );
            }
        }
    }

    /**
     * Returns the plot's fixed legend items when they are set. Otherwise it asks the renderer for
     * one item per category column, or per series row when the definition subplot at index colours
     * by series, passing index as the dataset index. Null items are skipped, and a plot without a
     * dataset or renderer yields an empty collection. The cast requires the chart definition's
     * plot to be a CombinedPlot.
     */
    private static LegendItemCollection getCategoryLegendItems( JFreeChartElement chartDef, CategoryPlot plot, int index ) {
        LegendItemCollection legendItems = plot.getFixedLegendItems();
        if( legendItems == null ) {
            legendItems = new LegendItemCollection();
            CategoryDataset dataset = plot.getDataset();
            if( dataset != null ) {
                CategoryItemRenderer renderer = plot.getRenderer();
                if( renderer != null ) {
                    if( !((CombinedPlot)chartDef.getPlot()).getPlot( index ).isColorBySeries() ) {
                        for( int i = 0; i < dataset.getColumnCount(); i++ ) {
                            LegendItem item = renderer.getLegendItem( index, i );
                            if( item != null ) {
                                legendItems.add( item );
                            }
                        }
                    } else {
                        for( int i = 0; i < dataset.getRowCount(); i++ ) {
                            LegendItem item = renderer.getLegendItem( index, i );
                            if( item != null ) {
                                legendItems.add( item );
                            }
                        }
                    }
                }
            }
        }
        return legendItems;
    }

    /**
     * Works like getCategoryLegendItems, but covers the slots from 0 through datasetIndex
     * inclusive. The colouring mode of the definition subplot at datasetIndex decides rows or
     * columns for every slot. Example: datasetIndex 2 collects slots 0, 1 and 2, and an empty slot
     * left by a failed subchart adds nothing.
     */
    private static LegendItemCollection getLegendItemsUpTo( JFreeChartElement chartDef, CategoryPlot plot, int datasetIndex ) {
        LegendItemCollection result = plot.getFixedLegendItems();
        if( result == null ) {
            result = new LegendItemCollection();
            for( int i = 0; i <= datasetIndex; i++ ) {
                CategoryDataset dataset = plot.getDataset( i );
                if( dataset != null ) {
                    CategoryItemRenderer renderer = plot.getRenderer( i );
                    if( renderer != null ) {
                        if( !((CombinedPlot)chartDef.getPlot()).getPlot( datasetIndex ).isColorBySeries() ) {
                            for( int j = 0; j < dataset.getColumnCount(); j++ ) {
                                LegendItem item = renderer.getLegendItem( i, j );
                                if( item != null ) {
                                    result.add( item );
                                }
                            }
                        } else {
                            for( int j = 0; j < dataset.getRowCount(); j++ ) {
                                LegendItem item = renderer.getLegendItem( i, j );
                                if( item != null ) {
                                    result.add( item );
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * XY counterpart of combineCategoryPlots, with the same supplier binding, rendering order,
     * per-type axis handling and foreground marker copying. Fixed legend items are not merged for
     * XY plots.
     */
    private static void combineXYPlots( XYPlot combinedPlot,
            XYPlot subPlot, int index, int type ) {
        // On the first merge only, the base renderer gets its own colours bound, exactly as in the
        // category case.
        if( index == 1 ) {
            combinedPlot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
            if( combinedPlot.getRenderer() instanceof AbstractXYItemRenderer
                    && combinedPlot.getDrawingSupplier() instanceof PaintDrawingSupplier ) {
                AbstractXYItemRenderer renderer = (AbstractXYItemRenderer)combinedPlot.getRenderer();
                PaintDrawingSupplier supplier = (PaintDrawingSupplier)combinedPlot.getDrawingSupplier();
                if( !supplier.isDefault() ) {
                    bindSupplier( renderer, supplier );
                }
            }
        }
        subPlot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
        if( subPlot.getRenderer() instanceof AbstractXYItemRenderer
                && subPlot.getDrawingSupplier() instanceof PaintDrawingSupplier ) {
            AbstractXYItemRenderer renderer = (AbstractXYItemRenderer)subPlot.getRenderer();
            PaintDrawingSupplier supplier = (PaintDrawingSupplier)subPlot.getDrawingSupplier();
            if( !supplier.isDefault() ) {
                bindSupplier( renderer, supplier );
            } else {
                combinedPlot.setDrawingSupplier( supplier );
            }
        }
        // The subplot's renderer and dataset share slot index, so slot index of the combined plot
        // draws this subplot's data with this subplot's renderer.
        combinedPlot.setRenderer( index, subPlot.getRenderer() );
        combinedPlot.setDataset( index, subPlot.getDataset() );
        // 0 overlays with an own range axis, 1 with an own domain axis
        if( type == 0 ) {
            combinedPlot.setRangeAxis( index, subPlot.getRangeAxis() );
            combinedPlot.mapDatasetToRangeAxis( index, index );
            combinedPlot.setRangeAxisLocation( index, subPlot.getRangeAxisLocation() );
        } else if( type == 1 ) {
            combinedPlot.setDomainAxis( index, subPlot.getDomainAxis() );
            combinedPlot.mapDatasetToDomainAxis( index, index );
            combinedPlot.setDomainAxisLocation( index, subPlot.getDomainAxisLocation() );
        }
        Collection<?> rmarkers = subPlot.getRangeMarkers( Layer.FOREGROUND );
        if( rmarkers != null ) {
            for( Iterator<?> it = rmarkers.iterator(); it.hasNext(); ) {
                Marker marker = (Marker)it.next();
                combinedPlot.addRangeMarker( index, marker, Layer.FOREGROUND );
            }
        }
        // Domain markers stay plain Marker here, since XYPlot's indexed addDomainMarker takes any
        // Marker.
        Collection<?> dmarkers = subPlot.getDomainMarkers( Layer.FOREGROUND );
        if( dmarkers != null ) {
            for( Iterator<?> it = dmarkers.iterator(); it.hasNext(); ) {
                Marker marker = (Marker)it.next();
                combinedPlot.addDomainMarker( index, marker, Layer.FOREGROUND );
            }
        }
    }

    /**
     * For shared-axis charts. Binds the subplot's colour supplier to its renderer, or hands a
     * default supplier to the combined plot, then adds the subplot's whole plot to the combined
     * plot built by createCombinedChart. Only the plot of the subchart is kept; its own titles and
     * legend are not used. If the combined plot is neither a combined domain plot nor a combined
     * range plot, the subplot is not added.
     */
    private static void addSubPlot( JFreeChart combinedChart, JFreeChart subChart ) {
        Plot combinedPlot = combinedChart.getPlot();
        if( combinedChart.getPlot() instanceof CategoryPlot ) {
            CategoryPlot subPlot = (CategoryPlot)subChart.getPlot();
            if( subPlot.getRenderer() instanceof AbstractCategoryItemRenderer
                    && subPlot.getDrawingSupplier() instanceof PaintDrawingSupplier ) {
                AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer)subPlot.getRenderer();
                PaintDrawingSupplier supplier = (PaintDrawingSupplier)subPlot.getDrawingSupplier();
                if( !supplier.isDefault() ) {
                    bindSupplier( renderer, supplier );
                } else {
                    // setDrawingSupplier is declared on Plot, so this works in the category and XY
                    // branches alike. Among several subplots with default suppliers, the last one
                    // wins.
                    combinedPlot.setDrawingSupplier( supplier );
                }
            }
            if( combinedPlot instanceof CombinedDomainCategoryPlot ) {
                ((CombinedDomainCategoryPlot)combinedPlot).add( subPlot );
            } else if( combinedPlot instanceof CombinedRangeCategoryPlot ) {
                ((CombinedRangeCategoryPlot)combinedPlot).add( subPlot );
            }
        } else if( combinedChart.getPlot() instanceof XYPlot ) {
            XYPlot subPlot = (XYPlot)subChart.getPlot();
            if( subPlot.getRenderer() instanceof AbstractXYItemRenderer
                    && subPlot.getDrawingSupplier() instanceof PaintDrawingSupplier ) {
                AbstractXYItemRenderer renderer = (AbstractXYItemRenderer)subPlot.getRenderer();
                PaintDrawingSupplier supplier = (PaintDrawingSupplier)subPlot.getDrawingSupplier();
                if( !supplier.isDefault() ) {
                    bindSupplier( renderer, supplier );
                } else {
                    combinedPlot.setDrawingSupplier( supplier );
                }
            }
            if( combinedPlot instanceof CombinedDomainXYPlot ) {
                ((CombinedDomainXYPlot)combinedPlot).add( subPlot );
            } else if( combinedPlot instanceof CombinedRangeXYPlot ) {
                ((CombinedRangeXYPlot)combinedPlot).add( subPlot );
            }
        }
    }

    /**
     * Builds an empty shared-axis chart from the first subchart that was built. Type 3 shares that
     * subchart's range axis and type 2 its domain axis. Orientation, title, text subtitles and
     * legend look follow the same subchart. Only the type 2 and 3 branch of drawCombinedChart
     * calls this, so combinedSubplot is set before its cast below.
     */
    private static JFreeChart createCombinedChart( JFreeChart chartToBeDrawn, JFreeChartElement chartElement ) {
        // The legend flag comes from the report definition rather than from the first chart, so
        // the combined chart has a legend exactly when the definition gives the legend a position.
        boolean legend = ChartUtils.getLegendPosition( chartElement.getLegend() ) != null;
        JFreeChart ret = null;
        CombinedPlot combinedPlot = (CombinedPlot)chartElement.getPlot();
        Plot combinedSubplot = null;
        Plot plot = chartToBeDrawn.getPlot();
        // 3 shares the range axis, 2 shares the domain axis
        if( plot instanceof CategoryPlot ) {
            CategoryPlot subplot = (CategoryPlot)plot;
            if( combinedPlot.getCombineType() == 3 ) {
                // The first subplot's axis object itself becomes the shared range axis of the
                // combined plot.
                combinedSubplot = new CombinedRangeCategoryPlot( subplot.getRangeAxis() );
            } else if( combinedPlot.getCombineType() == 2 ) {
                combinedSubplot = new CombinedDomainCategoryPlot( subplot.getDomainAxis() );
            }
            ((CategoryPlot)combinedSubplot).setOrientation( subplot.getOrientation() );
        } else if( plot instanceof XYPlot ) {
            XYPlot subplot = (XYPlot)plot;
            if( combinedPlot.getCombineType() == 3 ) {
                combinedSubplot = new CombinedRangeXYPlot( subplot.getRangeAxis() );
            } else if( combinedPlot.getCombineType() == 2 ) {
                combinedSubplot = new CombinedDomainXYPlot( subplot.getDomainAxis() );
            }
            ((XYPlot)combinedSubplot).setOrientation( subplot.getOrientation() );
        }
        // The empty title and this font last only until the first chart's title object replaces
        // them two lines below.
        ret = new JFreeChart( "", new Font( "SansSerif", Font.BOLD, 12 ), combinedSubplot, legend );
        // A null background leaves the chart area unpainted, so whatever lies under it shows
        // through.
        ret.setBackgroundPaint( null );
        ret.setTitle( chartToBeDrawn.getTitle() );
        // Only TextTitle subtitles are copied. These include the subtitle and footnote that
        // applyTitles added when the first chart was decorated. The first chart's legend is a
        // LegendTitle, not a TextTitle, so it is left out.
        List<?> subtitles = chartToBeDrawn.getSubtitles();
        for( int i = 0; i < subtitles.size(); i++ ) {
            if( subtitles.get( i ) instanceof TextTitle ) {
                ret.addSubtitle( (Title)subtitles.get( i ) );
            }
        }
        LegendTitle toBeDrawnLegend = chartToBeDrawn.getLegend();
        LegendTitle retLegend = ret.getLegend();
        // retLegend is null when the definition gives the legend no position. toBeDrawnLegend is
        // null when the first chart was built without a legend. In either case the default legend
        // look stays.
        if( retLegend != null && toBeDrawnLegend != null ) {
            // Copy the legend style of the first chart to the legend of the combined chart
            retLegend.setBackgroundPaint( toBeDrawnLegend.getBackgroundPaint() );
            retLegend.setPosition( toBeDrawnLegend.getPosition() );
            retLegend.setItemFont( toBeDrawnLegend.getItemFont() );
            retLegend.setItemPaint( toBeDrawnLegend.getItemPaint() );
            retLegend.setFrame( toBeDrawnLegend.getFrame() );
        }
        return ret;
    }

    /**
     * Load the chart dataset from the provided data or generate it if not available.
     * 
     * @param plotElement the chart entry from the report definition
     * @param index the chart index
     * @return the generated chart
     * @throws ReportException when no dataset is available
     */
    private JFreeChart loadChart( AbstractCategoryPlot plotElement, int index ) throws ReportException {
        Dataset dataset = null;
        // With no provided data, the definition's legend must exist and must validate against the
        // plot's style. An empty error string means it is valid. Otherwise the text is logged and
        // ChartDataMissing is thrown.
        if( dataProvided == null ) {
            if( plotElement.getLegend() == null ) {
                throw ReportExceptions.create( ErrorCode.ChartDataMissing );
            }
            String err = plotElement.getLegend().validate( plotElement.getStyle() );
            if( err.length() != 0 ) {
                ReportHelper.error( err );
                throw ReportExceptions.create( ErrorCode.ChartDataMissing );
            }
            // A new loader is made on each call, and its dataset, data info and group names
            // replace the fields' earlier values. decorateChart must therefore run for this plot
            // before the next plot is loaded.
            dataLoader = new ChartDataLoader( plotElement );
            dataset = dataLoader.getDataset();
            dataInfo = dataLoader.getDataInfo();
            groupNameValues = dataLoader.getGroupNameValues();
        } else if( dataProvided ) {
            // index must lie inside the provided array; otherwise Java throws
            // ArrayIndexOutOfBoundsException.
            dataset = datasets[index];
        } else {
            // FALSE only logs the message. The dataset stays null and is still passed on to
            // buildChart.
            ReportHelper.error( Messages.getMsg( "ChartDataMissing" ) );
        }
        return buildChart( plotElement, dataset );
    }

    /**
     * The first matching instanceof wins, so a definition class that extends another class in this
     * chain gets the earlier builder. No match returns null, which drawSingleChart logs. Each
     * builder casts the dataset to the kind its chart needs, so a dataset of another kind raises
     * ClassCastException.
     */
    private JFreeChart buildChart( AbstractCategoryPlot plotElement, Dataset dataset ) {
        JFreeChart chart = null;

        if( plotElement instanceof GanttPlot ) {
            chart = buildGanttChart( (GanttPlot)plotElement, dataset );
        } else if( plotElement instanceof PiePlotStyle ) {
            chart = buildPieChart( (PiePlotStyle)plotElement, dataset );
        } else if( plotElement instanceof AreaPlot ) {
            chart = buildAreaChart( (AreaPlot)plotElement, dataset );
        } else if( plotElement instanceof BarPlot ) {
            chart = buildBarChart( (BarPlot)plotElement, dataset );
        } else if( plotElement instanceof Chart3DPlot ) {
            chart = buildStatisticsChart( (Chart3DPlot)plotElement, dataset );
        } else if( plotElement instanceof ContinuousAreaPlot ) {
            chart = buildStackedXYAreaChart( (ContinuousAreaPlot)plotElement, dataset );
        } else if( plotElement instanceof ContinuousBarPlot ) {
            chart = buildXYBarChart( (ContinuousBarPlot)plotElement, dataset );
        } else if( plotElement instanceof ContinuousLinePlot ) {
            chart = buildXYLineChart( (ContinuousLinePlot)plotElement, dataset );
        } else if( plotElement instanceof LineChartStyle ) {
            chart = buildLineChart( (LineChartStyle)plotElement, dataset );
        } else if( plotElement instanceof PolarChart ) {
            chart = buildPolarChart( (PolarChart)plotElement, dataset );
        } else if( plotElement instanceof StockChart ) {
            chart = buildStockChart( (StockChart)plotElement, dataset );
        } else if( plotElement instanceof XYChart ) {
            chart = buildScatterChart( (XYChart)plotElement, dataset );
        }
        return chart;
    }

    private JFreeChart buildGanttChart( GanttPlot chartElement, Dataset dataset ) {
        // The legend flag depends only on whether the definition's legend has a position. Each
        // builder below computes it the same way.
        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        JFreeChart chart;
        IntervalCategoryDataset intervalCategoryDataset = (IntervalCategoryDataset)dataset;

        chart =
                ChartFactory.createGanttChart( "", getDisplayTitle( chartElement.getCategoryAxis().getTitle() ),
                        getDisplayTitle( chartElement.getDataAxis().getTitle() ), intervalCategoryDataset, legend, false, false );
        // Replaces the factory's domain axis with the com.inet CategoryAxis and keeps the same
        // label.
        chart.getCategoryPlot().setDomainAxis( new CategoryAxis( getDisplayTitle( chartElement.getCategoryAxis().getTitle() ) ) );

        return chart;
    }

    private JFreeChart buildPieChart( PiePlotStyle plotElement, Dataset dataset ) {
        PiePlot plot = null;
        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        JFreeChart chart;
        final ChartStyle style = plotElement.getStyle();
        // Five styles are accepted, and any other style throws IllegalStateException.
        // PIE3D_MULTIPLE reads a CategoryDataset; the other four read a PieDataset.
        if( style.equals( PieStyle.PIE3D_MULTIPLE ) ) {
            // Draws one pie per column of the category dataset, each rendered through the template
            // chart set below.
            MultiplePiePlot mpp = new MultiplePiePlot( (CategoryDataset)dataset );
            // Extract the data for the subcharts by column
            mpp.setDataExtractOrder( TableOrder.BY_COLUMN );
            // Transparent background
            mpp.setBackgroundPaint( null );
            // No outline for the chart area
            mpp.setOutlineStroke( null );

            // Define style for subplot 3D pie charts
            JFreeChart pieChart = new JFreeChart( new InetPiePlot3D( null ) );
            // MultiplePiePlot sets the caption text for each pie, so only this title's font and
            // bottom position matter.
            TextTitle seriesTitle = new TextTitle( "Series Title", new Font( "SansSerif", Font.BOLD, 12 ) );
            seriesTitle.setPosition( RectangleEdge.BOTTOM );
            pieChart.setTitle( seriesTitle );
            // Each small pie drops its own legend; the outer chart has the only legend, when the
            // definition asks for one.
            pieChart.removeLegend();
            pieChart.setBackgroundPaint( null );
            mpp.setPieChart( pieChart );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, mpp, legend );
        } else if( style.equals( PieStyle2.PIE2D ) ) {
            // The insets are top 0 and left, bottom and right 5 each, leaving room around the pie
            // but none above it.
            plot = new InetPiePlot( (PieDataset)dataset );
            // Use a border for 2D-Pie charts
            plot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        } else if( style.equals( PieStyle2.PIE3D ) ) {
            plot = new InetPiePlot3D( (PieDataset)dataset );
            // Use a border for 3D-Pie charts
            plot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        } else if( style.equals( PieStyle2.RING2D ) ) {
            plot = new InetRingPlot( (PieDataset)dataset );
            // Use a border for 2D-Ring charts
            plot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        } else if( style.equals( PieStyle2.RING3D ) ) {
            RingPlot3D ringPlot3D = new RingPlot3D( (PieDataset)dataset );
            // The interior gap is a share of the available drawing space, here 20 percent, left
            // around the ring.
            ringPlot3D.setInteriorGap( 0.2 );
            // Sections are separated by a thin outline 0.5 wide, with butt caps and round joins.
            Stroke baseSectionOutlineStroke = new BasicStroke( 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND );
            ringPlot3D.setBaseSectionOutlineStroke( baseSectionOutlineStroke );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, ringPlot3D, legend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }

        Plot chartPlot = chart.getPlot();
        // Use a multi-column legend for 2D pie charts
        if( chartPlot instanceof InetPiePlot ) {
            // The legend exists only when the definition gives it a position. The multi-column
            // legend is built from the original one, which is then removed so that the chart keeps
            // a single legend.
            if( legend && chart.getLegend() != null ) {
                // Transform the legend into a multi-column legend
                MultiColumnLegendTitle leg = new MultiColumnLegendTitle( chart.getLegend() );
                chart.removeLegend();
                chart.addLegend( leg );
            }
        }

        // For the multiple style, the settings below go to the template pie plot, so every small
        // pie gets them.
        PiePlot piePlot = null;
        if( chartPlot instanceof MultiplePiePlot ) {
            piePlot = (PiePlot)((MultiplePiePlot)chartPlot).getPieChart().getPlot();
        } else {
            piePlot = (PiePlot)chartPlot;
        }
        // Circular keeps the pie round even when the plot area is not square.
        piePlot.setCircular( true );
        // The label gap is the space between the pie and its labels, as a share of the plot width:
        // 0.02 on a 500-pixel plot is 10 pixels.
        piePlot.setLabelGap( 0.02 );
        piePlot.setShadowPaint( null );

        // Disable the outline for the plot.
        piePlot.setOutlineStroke( null );
        // The theme is applied after the settings above, so wherever the theme sets the same
        // properties, its values win.
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    private JFreeChart buildAreaChart( AreaPlot plotElement, Dataset dataset ) {
        JFreeChart chart = null;

        // The orientation comes from the report definition and is applied to the plot in each
        // branch.
        PlotOrientation plotOrientation = ChartUtils.getPlotOrientation( chartDefinition );

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        String categoryAxisLabel = getDisplayTitle( plotElement.getCategoryAxis().getTitle() );
        String valueAxisLabel = getDisplayTitle( plotElement.getDataAxis().getTitle() );

        final AreaStyle style = (AreaStyle)plotElement.getStyle();
        // Four styles are accepted, and any other style throws IllegalStateException. The stacked
        // styles may switch to a logarithmic value axis; the percent styles keep a linear axis
        // with zero margins.
        if( style.equals( AreaStyle.AREA2D_STACKED ) ) {
            final NumberAxis numberAxis = new NumberAxis( valueAxisLabel );
            final CategoryAxis categoryAxis = new CategoryAxis( categoryAxisLabel );

            final StackedAreaRenderer2D renderer = new StackedAreaRenderer2D();
            final CategoryPlot plot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis, numberAxis, renderer );
            plot.setOrientation( plotOrientation );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );

            // Set the dataAxis
            if( ((ValueAxis2)plotElement.getDataAxis()).isLogarithmicScale() ) {
                // The logarithmic axis replaces the NumberAxis built above and is told to accept
                // negative values.
                LogarithmicAxis yAxis = new LogarithmicAxis( valueAxisLabel );
                // Allow negative values
                yAxis.setAllowNegativesFlag( true );
                plot.setRangeAxis( yAxis );
            }
        } else if( style.equals( AreaStyle.AREA3D_STACKED ) ) {
            final CategoryAxis3D categoryAxis3D = new CategoryAxis3D( categoryAxisLabel );
            final NumberAxis3D numberAxis3D = new NumberAxis3D( valueAxisLabel );
            final StackedAreaRenderer3D renderer3D = new StackedAreaRenderer3D();
            final CategoryPlot plot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis3D, numberAxis3D, renderer3D );
            if( plotOrientation == PlotOrientation.HORIZONTAL ) {
                plot.setColumnRenderingOrder( SortOrder.DESCENDING );
            } else {
                plot.setColumnRenderingOrder( SortOrder.ASCENDING );
            }
            plot.setOrientation( plotOrientation );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );

            // Set the dataAxis
            if( ((ValueAxis2)plotElement.getDataAxis()).isLogarithmicScale() ) {
                LogarithmicAxis yAxis = new LogarithmicAxis( valueAxisLabel );
                // Allow negative values
                yAxis.setAllowNegativesFlag( true );
                plot.setRangeAxis( yAxis );
            }
        } else if( style.equals( AreaStyle.AREA2D_PERCENT ) ) {
            final CategoryAxis categoryAxis = new CategoryAxis( categoryAxisLabel );
            final NumberAxis numberAxis = new NumberAxis( valueAxisLabel );
            final StackedAreaRenderer2D renderer = new StackedAreaRenderer2D( true );
            final CategoryPlot plot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis, numberAxis, renderer );
            plot.setOrientation( plotOrientation );
            // Zero margins leave no padding beyond the stacked percentage values at either end of
            // the value axis.
            NumberAxis valueAxis = (NumberAxis)plot.getRangeAxis();
            valueAxis.setLowerMargin( 0.0 );
            valueAxis.setUpperMargin( 0.0 );
            plot.setRangeAxis( valueAxis );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        } else if( style.equals( AreaStyle.AREA3D_PERCENT ) ) {
            final CategoryAxis3D categoryAxis3D = new CategoryAxis3D( categoryAxisLabel );
            final NumberAxis3D numberAxis3D = new NumberAxis3D( valueAxisLabel );
            final StackedAreaRenderer3D renderer3D = new StackedAreaRenderer3D( true );
            final CategoryPlot plot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis3D, numberAxis3D, renderer3D );
            NumberAxis valueAxis = (NumberAxis)plot.getRangeAxis();
            valueAxis.setLowerMargin( 0.0 );
            valueAxis.setUpperMargin( 0.0 );
            plot.setRangeAxis( valueAxis );
            if( plotOrientation == PlotOrientation.HORIZONTAL ) {
                plot.setColumnRenderingOrder( SortOrder.DESCENDING );
            } else {
                plot.setColumnRenderingOrder( SortOrder.ASCENDING );
            }
            plot.setOrientation( plotOrientation );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }

        CategoryPlot plot = (CategoryPlot)chart.getPlot();
        // Set the margins on the domain axis to zero, so the areas begin at the origin of the chart
        // and no space is left on the left and right side.
        CategoryAxis domainAxis = (CategoryAxis)plot.getDomainAxis();
        domainAxis.setLowerMargin( 0.0 );
        domainAxis.setUpperMargin( 0.0 );
        plot.setDomainAxis( domainAxis );
        // The theme is applied last so that it also covers any axes swapped in above.
        ChartFactory.getChartTheme().apply( chart );

        return chart;
    }

    private JFreeChart buildBarChart( BarPlot plotElement, Dataset dataset ) {
        JFreeChart chart = null;

        PlotOrientation plotOrientation = ChartUtils.getPlotOrientation( chartDefinition );

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        String categoryAxisName = getDisplayTitle( plotElement.getCategoryAxis().getTitle() );
        String valueAxisName = getDisplayTitle( plotElement.getDataAxis().getTitle() );

        final BarStyle style = (BarStyle)plotElement.getStyle();
        // Six styles are accepted, and any other style throws IllegalStateException. Plain 2D and
        // 3D bars come from ChartFactory, with the domain axis then swapped for a com.inet
        // category axis of the same label. Stacked and percent bars come from the two helpers
        // below, with the percent flag passed through.
        if( style.equals( BarStyle.BAR2D ) ) {
            chart =
                    ChartFactory.createBarChart( "", categoryAxisName, valueAxisName, (CategoryDataset)dataset, plotOrientation, legend, false,
                            false );
            chart.getCategoryPlot().setDomainAxis( new CategoryAxis( categoryAxisName ) );
        } else if( style.equals( BarStyle.BAR2D_STACKED ) ) {
            chart =
                    createStackedBarChart( "", categoryAxisName, valueAxisName, (CategoryDataset)dataset, plotOrientation, legend, false );
        } else if( style.equals( BarStyle.BAR2D_PERCENT ) ) {
            chart =
                    createStackedBarChart( "", categoryAxisName, valueAxisName, (CategoryDataset)dataset, plotOrientation, legend, true );
        } else if( style.equals( BarStyle.BAR3D ) ) {
            chart =
                    ChartFactory.createBarChart3D( "", categoryAxisName, valueAxisName, (CategoryDataset)dataset, plotOrientation, legend, false,
                            false );
            chart.getCategoryPlot().setDomainAxis( new CategoryAxis3D( categoryAxisName ) );
        } else if( style.equals( BarStyle.BAR3D_STACKED ) ) {
            chart =
                    create3DStackedBarChart( "", categoryAxisName, valueAxisName, (CategoryDataset)dataset, plotOrientation, legend, false );
        } else if( style.equals( BarStyle.BAR3D_PERCENT ) ) {
            chart =
                    create3DStackedBarChart( "", categoryAxisName, valueAxisName, (CategoryDataset)dataset, plotOrientation, legend, true );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }

        // Percent bar styles never get a logarithmic axis, whatever the definition says. The other
        // styles get one in place of the linear value axis when the data axis is logarithmic.
        if( !style.equals( BarStyle.BAR2D_PERCENT ) && !style.equals( BarStyle.BAR3D_PERCENT ) ) {
            if( ((ValueAxis2)plotElement.getDataAxis()).isLogarithmicScale() ) {
                LogarithmicAxis valueAxis = new LogarithmicAxis( valueAxisName );
                valueAxis.setAllowNegativesFlag( true );
                ((CategoryPlot)chart.getPlot()).setRangeAxis( valueAxis );
            }
        }

        return chart;
    }

    /**
     * Builds a 2D stacked bar chart on a com.inet CategoryAxis and StackedBarRenderer, passing
     * percent on to the renderer, and applies the theme before returning.
     */
    private JFreeChart createStackedBarChart( String title, String categoryAxisLabel,
            String valueAxisLabel, CategoryDataset dataset, PlotOrientation orientation,
            boolean legend, boolean percent ) {

        CategoryAxis categoryAxis = new CategoryAxis( categoryAxisLabel );
        NumberAxis valueAxis = new NumberAxis( valueAxisLabel );
        StackedBarRenderer renderer = new StackedBarRenderer( percent );

        CategoryPlot plot = new CategoryPlot( dataset, categoryAxis, valueAxis, renderer );
        plot.setOrientation( orientation );
        if( percent ) {
            // This is the range axis. Zero margins let the percentage bars end exactly at the axis limits.
            NumberAxis domainAxis = (NumberAxis)plot.getRangeAxis();
            domainAxis.setLowerMargin( 0.0 );
            domainAxis.setUpperMargin( 0.0 );
        }

        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * 3D variant of createStackedBarChart, using a CategoryAxis3D, a NumberAxis3D and a
     * StackedBarRenderer3D.
     */
    private JFreeChart create3DStackedBarChart( String title, String categoryAxisLabel,
            String valueAxisLabel, CategoryDataset dataset, PlotOrientation orientation,
            boolean legend, boolean percent ) {

        CategoryAxis categoryAxis = new CategoryAxis3D( categoryAxisLabel );
        NumberAxis3D valueAxis = new NumberAxis3D( valueAxisLabel );
        StackedBarRenderer3D renderer = new StackedBarRenderer3D( percent );

        CategoryPlot plot = new CategoryPlot( dataset, categoryAxis, valueAxis, renderer );
        plot.setOrientation( orientation );
        // Only horizontal charts change the column rendering order; vertical charts keep the
        // plot's default.
        if( orientation == PlotOrientation.HORIZONTAL ) {
            plot.setColumnRenderingOrder( SortOrder.DESCENDING );
        }
        if( percent ) {
            NumberAxis domainAxis = (NumberAxis)plot.getRangeAxis();
            domainAxis.setLowerMargin( 0.0 );
            domainAxis.setUpperMargin( 0.0 );
        }

        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * The com.inet Plot3D renders the category dataset. Four series describe its axes: label
     * series for categories and series, and value series for primary and secondary values, both
     * titled with the data axis title. The chart has no legend, and no theme is applied.
     */
    private JFreeChart buildStatisticsChart( Chart3DPlot plotElement, Dataset dataset ) {

        // Create the inet 3D plot
        Plot3D plot3D = new Plot3D( (CategoryDataset)dataset );

        // Set plot style
        plot3D.setStyle( Chart3DStyles.fromChartStyle( plotElement.getStyle() ) );

        // Add series titles
        plot3D.addSeries( new LabelSeries(
                getDisplayTitle( plotElement.getCategoryAxis().getTitle() ), ChartItem.CATEGORY ) );
        plot3D.addSeries( new LabelSeries(
                getDisplayTitle( plotElement.getSeriesAxis().getTitle() ), ChartItem.SERIES ) );
        String dataAxisTitle = getDisplayTitle( plotElement.getDataAxis().getTitle() );
        plot3D.addSeries( new ValueSeries( dataAxisTitle, ChartItem.VALUE ) );
        plot3D.addSeries( new ValueSeries( dataAxisTitle, ChartItem.VALUE_SECONDARY ) );

        // Create JFreeChart holding the plot
        JFreeChart ret = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot3D, false );

        return ret;
    }

    private JFreeChart buildStackedXYAreaChart( ContinuousAreaPlot plotElement, Dataset dataset ) {
        JFreeChart chart = null;

        PlotOrientation plotOrientation = ChartUtils.getPlotOrientation( chartDefinition );

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        String categoryAxis = getDisplayTitle( plotElement.getCategoryAxis().getTitle() );
        String valueAxis = getDisplayTitle( plotElement.getDataAxis().getTitle() );

        // Tooltips and URLs are passed as false, so the renderer gets no generators.
        chart =
                createStackedXYAreaChart( "", categoryAxis, valueAxis, (TableXYDataset)dataset, plotOrientation, legend, false,
                        false );

        XYPlot plot = (XYPlot)chart.getPlot();

        ContinuousAreaStyle stylePlotElement = (ContinuousAreaStyle)plotElement.getStyle();
        // A date domain replaces the number axis built by createStackedXYAreaChart with a DateAxis
        // of the same label.
        if( stylePlotElement.isDate() ) {
            plot.setDomainAxis( new DateAxis( categoryAxis ) );
        }
        // The cast holds because createStackedXYAreaChart always builds its plot with a
        // StackedXYAreaRenderer2D.
        final StackedXYAreaRenderer2D renderer = (StackedXYAreaRenderer2D)plot.getRenderer();
        renderer.setRoundXCoordinates( true );

        if( ((ValueAxis2)plotElement.getDataAxis()).isLogarithmicScale() ) {
            LogarithmicAxis valueAxis2 = new LogarithmicAxis( valueAxis );
            valueAxis2.setAllowNegativesFlag( true );
            plot.setRangeAxis( valueAxis2 );
        }

        // Set the current domain axis again so that the plot reconfigures it
        plot.setDomainAxis( plot.getDomainAxis() );

        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    private JFreeChart buildXYBarChart( ContinuousBarPlot plotElement, Dataset dataset ) {
        JFreeChart chart = null;

        PlotOrientation plotOrientation = ChartUtils.getPlotOrientation( chartDefinition );
        ContinuousBarStyle stylePlotElement = (ContinuousBarStyle)plotElement.getStyle();

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        String categoryAxisName = getDisplayTitle( plotElement.getCategoryAxis().getTitle() );
        String valueAxisName = getDisplayTitle( plotElement.getDataAxis().getTitle() );

        // The isDate flag lets the factory use a date axis for the domain instead of a number
        // axis.
        chart =
                ChartFactory.createXYBarChart( "", categoryAxisName, stylePlotElement.isDate(), valueAxisName, (IntervalXYDataset)dataset,
                        plotOrientation, legend, false, false );

        if( ((ValueAxis2)plotElement.getDataAxis()).isLogarithmicScale() ) {
            LogarithmicAxis valueAxis = new LogarithmicAxis( valueAxisName );
            valueAxis.setAllowNegativesFlag( true );
            ((XYPlot)chart.getPlot()).setRangeAxis( valueAxis );
        }

        return chart;
    }

    private JFreeChart buildXYLineChart( ContinuousLinePlot plotElement, Dataset dataset ) {
        JFreeChart chart = null;

        PlotOrientation plotOrientation = ChartUtils.getPlotOrientation( chartDefinition );

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        String categoryAxisName = getDisplayTitle( plotElement.getCategoryAxis().getTitle() );
        String valueAxisName = getDisplayTitle( plotElement.getDataAxis().getTitle() );

        ContinuousLineStyle lineStyle = (ContinuousLineStyle)plotElement.getStyle();

        // The time-series factory takes no orientation argument, so the orientation is set on the
        // plot afterwards.
        if( lineStyle.isDate() ) {
            chart =
                    ChartFactory.createTimeSeriesChart( "", categoryAxisName, valueAxisName, (XYDataset)dataset, legend, false, false );
            ((XYPlot)(chart.getPlot())).setOrientation( plotOrientation );
        } else {
            // Non-date data goes to the XY line factory as an IntervalXYDataset. In both branches
            // the factory's renderer is then replaced by a com.inet XYLineAndShapeRenderer that
            // draws lines without shapes.
            chart =
                    ChartFactory.createXYLineChart( "", categoryAxisName, valueAxisName, (IntervalXYDataset)dataset, plotOrientation, legend,
                            false, false );
        }
        ((XYPlot)chart.getPlot()).setRenderer( new XYLineAndShapeRenderer( true, false ) );

        if( ((ValueAxis2)plotElement.getDataAxis()).isLogarithmicScale() ) {
            LogarithmicAxis valueAxis = new LogarithmicAxis( valueAxisName );
            valueAxis.setAllowNegativesFlag( true );
            ((XYPlot)chart.getPlot()).setRangeAxis( valueAxis );
        }

        return chart;
    }

    private JFreeChart buildLineChart( LineChartStyle plotElement, Dataset dataset ) {
        JFreeChart chart = null;

        final CategoryDataset data = (CategoryDataset)dataset;

        PlotOrientation plotOrientation = ChartUtils.getPlotOrientation( chartDefinition );

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        String categoryAxisName = getDisplayTitle( plotElement.getCategoryAxis().getTitle() );
        String valueAxisName = getDisplayTitle( plotElement.getDataAxis().getTitle() );

        LineStyle lineStyle = (LineStyle)plotElement.getStyle();

        chart =
                ChartFactory.createLineChart( "", categoryAxisName, valueAxisName, data, plotOrientation, legend, false, false );

        final CategoryPlot plot2 = chart.getCategoryPlot();
        // Lines are drawn with no shapes; styles with markers turn the shapes on just below.
        plot2.setRenderer( new LineAndShapeRenderer( true, false ) );
        plot2.setDomainAxis( new CategoryAxis( categoryAxisName ) );

        if( lineStyle.hasMarkers() ) {
            // The cast holds because the renderer set above is a LineAndShapeRenderer.
            final LineAndShapeRenderer lineAndShapeRenderer = (LineAndShapeRenderer)plot2.getRenderer();

            lineAndShapeRenderer.setBaseShapesVisible( true );
            lineAndShapeRenderer.setBaseShapesFilled( true );
        }

        // Percent styles fix the value axis to 0 to 1, so a value of 0.25 sits a quarter of the
        // way up. These styles never get a logarithmic axis.
        if( lineStyle.equals( LineStyle.LINE_PERCENT ) ||
                lineStyle.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            NumberAxis rangeAxis = (NumberAxis)plot2.getRangeAxis();
            rangeAxis.setRange( 0.0, 1.0 );
        } else {
            if( ((ValueAxis2)plotElement.getDataAxis()).isLogarithmicScale() ) {
                LogarithmicAxis valueAxis = new LogarithmicAxis( valueAxisName );
                valueAxis.setAllowNegativesFlag( true );
                ((CategoryPlot)chart.getPlot()).setRangeAxis( valueAxis );
            }
        }

        return chart;
    }

    private JFreeChart buildPolarChart( PolarChart plotElement, Dataset dataset ) {

        final XYDataset data = (XYDataset)dataset;
        JFreeChart ret = null;

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        InetPolarPlot plot = new InetPolarPlot();
        plot.setDataset( data );

        // The radius axis hides its line and tick marks and has no tick label insets, so of that
        // axis only the tick labels show.
        NumberAxis radiusAxis = new NumberAxis();
        radiusAxis.setAxisLineVisible( false );
        radiusAxis.setTickMarksVisible( false );
        radiusAxis.setTickLabelInsets( new RectangleInsets( 0.0, 0.0, 0.0, 0.0 ) );
        plot.setAxis( radiusAxis );
        PolarStyle lineStyle = (PolarStyle)plotElement.getStyle();
        // Two styles are accepted, and any other style throws IllegalStateException. The stacked
        // style draws every series filled.
        if( lineStyle.equals( PolarStyle.POLAR ) ) {
            DefaultPolarItemRenderer renderer = new DefaultPolarItemRenderer();
            plot.setRenderer( renderer );
            ret = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        } else if( lineStyle.equals( PolarStyle.POLAR_STACKED ) ) {
            StackedPolarItemRenderer renderer = new StackedPolarItemRenderer();
            renderer.setAllSeriesFilled( Boolean.TRUE );
            plot.setRenderer( renderer );
            ret = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }
        // A null outline stroke removes the frame around the polar plot.
        plot.setOutlineStroke( null );
        ChartFactory.getChartTheme().apply( ret );
        return ret;
    }

    private JFreeChart buildStockChart( StockChart plotElement, Dataset dataset ) {

        final StockCategoryDataset data = (StockCategoryDataset)dataset;
        JFreeChart ret = null;

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        String categoryAxisName = getDisplayTitle( plotElement.getCategoryAxis().getTitle() );
        String valueAxisName = getDisplayTitle( plotElement.getDataAxis().getTitle() );

        CategoryAxis domainAxis = new CategoryAxis( categoryAxisName );
        NumberAxis rangeAxis = new NumberAxis( valueAxisName );
        // The renderer flag is true only for the STOCK_HIGH_LOW_OPEN_CLOSE style.
        StockChartRenderer renderer =
                new StockChartRenderer( plotElement.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) );
        // No orientation is set, so stock charts keep the CategoryPlot default whatever the
        // definition says.
        CategoryPlot plot = new CategoryPlot( data, domainAxis, rangeAxis, renderer );
        ret = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );

        if( plotElement.getDataAxis().isLogarithmicScale() ) {
            LogarithmicAxis valueAxis = new LogarithmicAxis( valueAxisName );
            valueAxis.setAllowNegativesFlag( true );
            plot.setRangeAxis( valueAxis );
        }

        ChartFactory.getChartTheme().apply( ret );
        return ret;
    }

    private JFreeChart buildScatterChart( XYChart plotElement, Dataset dataset ) {
        JFreeChart chart = null;

        PlotOrientation plotOrientation = ChartUtils.getPlotOrientation( chartDefinition );

        boolean legend = ChartUtils.getLegendPosition( chartDefinition.getLegend() ) != null;

        String categoryAxisName = getDisplayTitle( plotElement.getCategoryAxis().getTitle() );
        String valueAxisName = getDisplayTitle( plotElement.getDataAxis().getTitle() );

        // Two styles are accepted, and any other style throws IllegalStateException. Scatter
        // charts come from ChartFactory; bubble charts are built by hand on a BubbleXYZDataset.
        if( plotElement.getStyle().equals( XYStyle.SCATTER ) ) {
            chart =
                    ChartFactory.createScatterPlot( "", categoryAxisName, valueAxisName, (ScatterXYDataset)dataset, plotOrientation, legend,
                            false, false );
        } else if( plotElement.getStyle().equals( XYStyle.BUBBLE ) ) {
            final BubbleXYZDataset bubbleDataset = (BubbleXYZDataset)dataset;
            final NumberAxis domainAxis = new NumberAxis( categoryAxisName );
            final NumberAxis rangeAxis = new NumberAxis( valueAxisName );
            // Map the item shape of the definition to the shape type of the bubble renderer
            int shape = 0;
            // Maps the definition's shape type to the renderer's shape number. Types 0 and 2 give
            // 1, type 1 gives 0, type 3 gives 3 and type 4 gives 2. Any other type keeps the
            // initial 0; for example, type 7 gives 0.
            switch( plotElement.getItemShape().getShapeType() ) {
                case 0:
                case 2:
                    shape = 1;
                    break;
                case 1:
                    shape = 0;
                    break;
                case 3:
                    shape = 3;
                    break;
                case 4:
                    shape = 2;
                    break;
                default:
                    // ok
            }
            final BubbleItemRenderer renderer = new BubbleItemRenderer( shape, plotElement.getSizeCoefficient() );
            // Zero is not forced into the auto range, so an axis fits the data. X values from 50
            // to 80 give an axis near 50 to 80 rather than 0 to 80.
            domainAxis.setAutoRangeIncludesZero( false );
            rangeAxis.setAutoRangeIncludesZero( false );

            final XYPlot plot = new XYPlot( bubbleDataset, domainAxis, rangeAxis, renderer );
            plot.setOrientation( plotOrientation );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }

        // Each axis becomes logarithmic on its own setting, replacing the axis built above;
        // negative values are allowed on both.
        if( plotElement.getCategoryAxis().isLogarithmicScale() ) {
            LogarithmicAxis domainAxis = new LogarithmicAxis( categoryAxisName );
            domainAxis.setAllowNegativesFlag( true );
            ((XYPlot)chart.getPlot()).setDomainAxis( domainAxis );
        }
        if( plotElement.getDataAxis().isLogarithmicScale() ) {
            LogarithmicAxis rangeAxis = new LogarithmicAxis( valueAxisName );
            rangeAxis.setAllowNegativesFlag( true );
            ((XYPlot)chart.getPlot()).setRangeAxis( rangeAxis );
        }
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * Creates a stacked XY area chart. The chart object returned by this method uses a
     * {@link StackedXYAreaRenderer2D} instance as the renderer.
     * 
     * @param title
     *            the chart title.
     * @param xAxisLabel
     *            a label for the X axis.
     * @param yAxisLabel
     *            a label for the Y axis.
     * @param dataset
     *            the dataset for the chart.
     * @param orientation
     *            the plot orientation.
     * @param legend
     *            a flag specifying whether or not a legend is required.
     * @param tooltips
     *            configure chart to generate tool tips?
     * @param urls
     *            configure chart to generate URLs?
     * 
     * @return A chart.
     */
    private JFreeChart createStackedXYAreaChart(
            String title,
            String xAxisLabel,
            String yAxisLabel,
            TableXYDataset dataset,
            PlotOrientation orientation,
            boolean legend,
            boolean tooltips,
            boolean urls ) {

        // The X axis leaves zero out of its auto range and has no margins, so the stacked areas
        // span the plot from edge to edge.
        NumberAxis xAxis = new NumberAxis( xAxisLabel );
        xAxis.setAutoRangeIncludesZero( false );
        xAxis.setLowerMargin( 0.0 );
        xAxis.setUpperMargin( 0.0 );

        NumberAxis yAxis = new NumberAxis( yAxisLabel );

        // Generators are created only when their flags are true; the only caller passes false for
        // both.
        StandardXYToolTipGenerator tooltipGenerator = null;
        if( tooltips ) {
            tooltipGenerator = new StandardXYToolTipGenerator();
        }
        StandardXYURLGenerator urlGenerator = null;
        if( urls ) {
            urlGenerator = new StandardXYURLGenerator();
        }
        StackedXYAreaRenderer2D renderer = new StackedXYAreaRenderer2D( tooltipGenerator, urlGenerator );
        XYPlot plot = new XYPlot( dataset, xAxis, yAxis, renderer );
        plot.setOrientation( orientation );
        // Sets the same yAxis that the XYPlot constructor already received.
        plot.setRangeAxis( yAxis );
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
        return chart;

    }

    /**
     * Entry point for Chart decoration. 
     * @param chart the chart to decorate
     * @param plotElement the chart entry from the report definition
     * @param chartArea the chart drawing area
     */
    private void decorateChart( JFreeChart chart, AbstractCategoryPlot plotElement, Rectangle2D chartArea ) {
        if( chart.getLegend() != null && !( chart.getLegend() instanceof com.inet.jfree.chart.title.LegendTitle ) ) {
            // The legend of the fork can limit its width. It is still the only subtitle here, so the order stays.
            com.inet.jfree.chart.title.LegendTitle legend = new com.inet.jfree.chart.title.LegendTitle( chart.getLegend() );
            chart.removeLegend();
            chart.addLegend( legend );
        }
        // TRUE only for provided data; null or FALSE gives false.
        final boolean hasStringValues = dataProvided != null && dataProvided;
        // The styler gets the data info and group names of the last plot loaded. The steps run in
        // this order: chart-wide style, then plot styling with this drawer passed in, then the
        // drawing supplier, told whether a legend exists, and the legend width last.
        PlotStyler plotStyler = new PlotStyler( plotElement, chartDefinition, dataInfo, groupNameValues, hasStringValues );
        // Apply styles from report definition
        applyChartStyle( chart, chartDefinition );
        plotStyler.stylePlot( chart.getPlot(), this );

        // Applies a custom drawing supplier to the plot
        plotStyler.applyDrawingSupplier( chart.getPlot(), chart.getLegend() != null );

        // The cast relies on the wrap into the com.inet LegendTitle at the start of this method.
        final com.inet.jfree.chart.title.LegendTitle legend = (com.inet.jfree.chart.title.LegendTitle)chart.getLegend();
        if( legend != null ) {
            // Limit the legend width relative to the chart width
            legend.setMaxWidth( chartArea.getWidth() * LEGEND_MAX_WIDTH_RATIO );
        }
    }

    /**
     * The background colour is unpacked from the definition's getTopLineStyle value. Titles,
     * legend style and plot outline follow.
     */
    private static void applyChartStyle( JFreeChart chart, JFreeChartElement chartElement ) {
        // Set overall background color of the chart
        chart.setBackgroundPaint( ColorUtils.fromPacked( chartElement.getTopLineStyle() ) );

        // Apply header, subtitle and footnote text style
        applyTitles( chart, chartElement );

        // Apply legend style
        applyLegendStyle( chart.getLegend(), chartElement.getLegend() );

        // Disable chart outline if markers equals none
        clearPlotOutline( chart.getPlot(), chartElement.getPlot() );
    }

    /**
     * The header style goes onto the chart's main title, which exists because every builder passes
     * an empty, non-null title string. Each call adds a new subtitle and a new footnote, even when
     * their text is empty.
     */
    private static void applyTitles( JFreeChart chart, JFreeChartElement chartElement ) {
        // Apply header
        ChartUtils.applyTextStyle( chartElement.getHeader(), chart.getTitle() );

        // Apply subtitle 
        TextTitle jfSubtitle = new TextTitle();
        // The subtitle keeps TextTitle's default position, while the footnote below moves to the
        // bottom edge and aligns right.
        ChartUtils.applyTextStyle( chartElement.getSubtitle(), jfSubtitle );
        chart.addSubtitle( jfSubtitle );

        // Apply footnote
        TextTitle jfFootnote = new TextTitle();
        ChartUtils.applyTextStyle( chartElement.getFootnote(), jfFootnote );
        jfFootnote.setPosition( RectangleEdge.BOTTOM );
        jfFootnote.setHorizontalAlignment( HorizontalAlignment.RIGHT );
        chart.addSubtitle( jfFootnote );
    }

    private static void applyLegendStyle( LegendTitle jfLegendTitle, ChartLegend chartLegend ) {
        // Styling runs only when the definition gives the legend a position and the chart actually
        // has a legend; otherwise the legend is left as built.
        RectangleEdge position = ChartUtils.getLegendPosition( chartLegend );
        if( position != null && jfLegendTitle != null ) {
            // Apply passed values to the given legend
            jfLegendTitle.setBackgroundPaint( ColorUtils.fromPacked( chartLegend.getBackgroundColor() ) );
            jfLegendTitle.setPosition( position );
            jfLegendTitle.setItemFont( chartLegend.getLegendFont() );
            jfLegendTitle.setItemPaint( ColorUtils.fromPacked( chartLegend.getLegendColor() ) );
            // isVisible controls only the frame, while the legend itself appears by its position
            // alone. A visible legend gets a line border in the definition's colour, style and
            // width, keeping the insets of its current frame, which must be a LineBorder for the
            // cast. Otherwise the legend gets no border.
            if( chartLegend.isVisible() ) {
                Color outlineColor = ColorUtils.fromPacked( chartLegend.getOutlineColor() );
                Stroke stroke = ChartUtils.createStroke( chartLegend.getOutlineStyle(), chartLegend.getOutlineWidth() );
                jfLegendTitle.setFrame( new LineBorder( outlineColor, stroke, ((LineBorder)jfLegendTitle.getFrame()).getInsets() ) );
            } else {
                jfLegendTitle.setFrame( BlockBorder.NONE );
            }
        }
    }

    /**
     * Only the auto title text is set; the plain title and the show-auto-title flag are left
     * unchanged.
     */
    public static void setTitle( ChartTitle title, String text ) {
        title.setAutoTitle( text );
    }

    /**
     * Returns the auto title when its flag is on and the plain title otherwise; no formula is
     * evaluated.
     */
    public static String getTitleText( ChartTitle title ) {
        if( title.isShowAutoTitle() ) {
            return title.getAutoTitle();
        }
        return title.getTitle();
    }
    
    /**
     * Works like getTitleText, except that a title with a formula is passed to
     * FormulaValueHelper.getFormString along with the plain title, and that result is returned.
     * The builders take their axis labels from here.
     */
    public static String getDisplayTitle( ChartTitle title ) {
        if( title.isShowAutoTitle() ) {
            return title.getAutoTitle();
        }
        if( title.getChartTitle() != null ) {
            return FormulaValueHelper.getFormString( title.getChartTitle(), title.getTitle(), null );
        }
        return title.getTitle();
    }

    /**
     * Set the outline color and stroke to null if no markers are defined.
     *
     * @param plot The plot to be checked
     * @param plotElement The plot's definition
     */
    private static void clearPlotOutline( Plot plot, Plot2 plotElement ) {
        boolean hasVisibleMarkers = false;
        // For a combined definition, a single subplot with visible markers keeps the outline on
        // every subchart, because decorateChart passes the whole definition's plot for each
        // subchart.
        if( plotElement instanceof AbstractCategoryPlot ) {
            hasVisibleMarkers = hasVisibleMarkers( (AbstractCategoryPlot)plotElement );
        } else if( plotElement instanceof CombinedPlot ) {
            CombinedPlot combinedElement = (CombinedPlot)plotElement;
            // Check each subplot for marker definitions, the outline stays if one subplot has visible markers
            for( int i = 0; i < combinedElement.size(); i++ ) {
                if( hasVisibleMarkers( combinedElement.getPlot( i ) ) ) {
                    hasVisibleMarkers = true;
                    break;
                }
            }
        }

        if( !hasVisibleMarkers ) {
            plot.setOutlinePaint( null );

            plot.setOutlineStroke( null );

            // Only the markers at index 0 of a category plot are cleared; XY plots keep their
            // markers.
            if( plot instanceof CategoryPlot ) {
                CategoryPlot catPlot = ((CategoryPlot)plot);
                catPlot.clearRangeMarkers( 0 );
                catPlot.clearDomainMarkers( 0 );
            }
        }
    }

    /**
     * Looks at the series data at positions 0, 1 and 2 only, and returns true as soon as one of
     * them exists with a position other than NONE.
     */
    private static boolean hasVisibleMarkers( AbstractCategoryPlot plotElement ) {
        Axis2 markerDefinition0 = ChartUtils.getSeriesDataOf( plotElement, 0 );
        if( markerDefinition0 != null && markerDefinition0.getPosition() != AxisPosition.NONE ) {
            return true;
        }

        Axis2 markerDefinition1 = ChartUtils.getSeriesDataOf( plotElement, 1 );
        if( markerDefinition1 != null && markerDefinition1.getPosition() != AxisPosition.NONE ) {
            return true;
        }

        Axis2 markerDefinition2 = ChartUtils.getSeriesDataOf( plotElement, 2 );
        if( markerDefinition2 != null && markerDefinition2.getPosition() != AxisPosition.NONE ) {
            return true;
        }
        return false;
    }

    /**
     * @return the {@link ChartDataLoader} used to create the chart
     */
    public ChartDataLoader getDataLoader() {
        // Null until loadChart has loaded a plot from the definition; with provided data it keeps
        // what an earlier load left.
        return dataLoader;
    }

    /**
     * Binds the colours of a supplier to a renderer: each series of its plot's dataset gets the next paint.
     */
    private static void bindSupplier( AbstractCategoryItemRenderer renderer, PaintDrawingSupplier supplier ) {
        // With no plot or no dataset at the renderer's index, nothing is bound. Each row takes the
        // supplier's next paint in order, and the supplier keeps advancing across calls. Example:
        // a dataset with 3 rows gives series 0, 1 and 2 the supplier's next three paints, and a
        // second renderer bound to the same supplier continues with the fourth. The false argument
        // sets each paint without sending a change event.
        CategoryDataset data = renderer.getPlot() != null ? renderer.getPlot().getDataset( renderer.getPlot().getIndexOf( renderer ) ) : null;
        for( int i = 0; data != null && i < data.getRowCount(); i++ ) {
            renderer.setSeriesPaint( i, supplier.getNextPaint(), false );
        }
    }

    /**
     * Binds the colours of a supplier to a renderer: each series of its plot's dataset gets the next paint.
     */
    private static void bindSupplier( AbstractXYItemRenderer renderer, PaintDrawingSupplier supplier ) {
        // Same as the category version, but counts XY series instead of rows.
        XYDataset data = renderer.getPlot() != null ? renderer.getPlot().getDataset( renderer.getPlot().getIndexOf( renderer ) ) : null;
        for( int i = 0; data != null && i < data.getSeriesCount(); i++ ) {
            renderer.setSeriesPaint( i, supplier.getNextPaint(), false );
        }
    }
}
