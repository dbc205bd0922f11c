/*
 * Holds a stock chart's style, stock dataset, tick-label category axis, value data axis, and item
 * label alignment and position. The constructor creates both axes, so later calls that use them
 * directly always find an object. applyLabels sets only the header title. writeExtra hands the
 * dataset and axes to the inherited writeAxes, buildXmlContent appends alignment and position, and
 * readXml restores all of them from child elements. Label texts come from a generator that
 * ChartUtils builds from this chart.
 */
package com.inet.report.chart.style;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.axis.TickLabelAxis;
import com.inet.report.chart.axis.ValueAxis2;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetFactory;
import com.inet.report.chart.dataset.DatasetLabels;
import com.inet.report.chart.dataset.StockDataset;

import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stock chart representation.
 */
public class StockChart extends AbstractCategoryPlot {

    /**
     * Default style.
     */
    public static final StockStyle DEFAULT_STYLE = StockStyle.STOCK_HIGH_LOW;

    /**
     * Replaced only through the null-checked constructor and setStyle.
     */
    private StockStyle style;
    /**
     * Null until setDataset or readXml supplies one; applyLabels checks for that.
     */
    private StockDataset dataset;
    private TickLabelAxis categoryAxis;
    private ValueAxis2 dataAxis;
    /**
     * Starts at 0; readXml accepts only 0, 1 or 2.
     */
    private int itemLabelAlignment;
    /**
     * Starts at CategoryChart.LABEL_POSITION_10 and uses the same four position constants as
     * CategoryChart.
     */
    private int itemLabelPosition;

    /**
     * Constructor.
     * Creates default chart with default style.
     */
    public StockChart() {
        this( DEFAULT_STYLE );
    }

    /**
     * Constructor.
     * 
     * @param style Desired style.
     */
    public StockChart( StockStyle style ) {

        if( style == null ) {
            throw ChartUtils.nullParameterException( "style" );
        }

        this.style = style;
        // Going through the setters keeps the non-null rule, and readXml and getSeries then have
        // axis objects to fill and query.
        setCategoryAxis( new TickLabelAxis() );
        setDataAxis( new ValueAxis2() );
        this.itemLabelAlignment = 0;
        this.itemLabelPosition = CategoryChart.LABEL_POSITION_10;
    }

    /**
     * Get current stock dataset.
     * 
     * @return Stock dataset.
     */
    public StockDataset getDataset() {
        return dataset;
    }

    /**
     * Sets a StockDataset.
     * 
     * @param dataset Desired dataset.
     * @throws IllegalArgumentException If parameter is null.
     */
    public void setDataset( StockDataset dataset ) {

        if( dataset == null ) {
            throw ChartUtils.nullParameterException( "dataset" );
        }

        this.dataset = dataset;
        // The newly stored dataset is notified on every call, even when the same dataset is set
        // again.
        this.dataset.notifyChanged();
    }

    /**
     * Get category axis.
     * 
     * @return associated category axis.
     */
    public TickLabelAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Sets new category axis.
     * 
     * @param category Desired category axis.
     * @throws IllegalArgumentException If parameter is null.
     */
    public void setCategoryAxis( TickLabelAxis category ) {

        if( category == null ) {
            throw ChartUtils.nullParameterException( "categoryAxis" );
        }

        this.categoryAxis = category;
    }

    /**
     * Returns associated data axis.
     * 
     * @return DataAxis.
     */
    public ValueAxis2 getDataAxis() {
        return dataAxis;
    }

    /**
     * Sets new data axis.
     * 
     * @param data Desired data axis.
     * @throws IllegalArgumentException If parameter is null.
     */
    public void setDataAxis( ValueAxis2 data ) {

        if( data == null ) {
            throw ChartUtils.nullParameterException( "dataAxis" );
        }

        this.dataAxis = data;
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style.
     * 
     * @param style Desired style.
     * @throws  IllegalArgumentException If parameter is null.
     */
    public void setStyle( StockStyle style ) {

        if( style == null ) {
            throw ChartUtils.nullParameterException( "style" );
        }

        this.style = style;
    }

    /**
     * Get item label alignment constant.
     * 
     * @return Item label alignment.
     */
    public int getItemLabelAlignment() {
        return itemLabelAlignment;
    }

    /**
     * Set item alignment.
     * 
     * @param alignment Desired alignment.
     */
    public void setItemLabelAlignment( int alignment ) {
        // Validation runs before the assignment, so a rejected alignment keeps the previous value.
        ChartUtils.validateAlignment( alignment );
        this.itemLabelAlignment = alignment;
    }

    /**
     * Returns item label position.
     * 
     * @return Label position.
     */
    public int getItemLabelPosition() {
        return itemLabelPosition;
    }

    /**
     * Set label position.
     * 
     * @param position Desired position.
     */
    public void setItemLabelPosition( int position ) {
        // As with alignment, a position rejected by validatePosition leaves the old value.
        ChartUtils.validatePosition( position );
        this.itemLabelPosition = position;
    }

    CategoryItemLabelGenerator createCategoryItemLabelGenerator( Locale locale ) {
        // The generator is built by ChartUtils from this chart and the given locale.
        return ChartUtils.createItemLabelGenerator( this, locale );
    }

    @Override
    public void applyLabels( JFreeChartElement obj ) {

        if( dataset != null ) {
            DatasetLabels labels = dataset.getLabels();

            // Only label text 0 is used, for the header; unlike CategoryChart, the axis titles are
            // not set here.
            ChartDrawer.setTitle( obj.getHeader(), labels.getText( 0 ) );
        }
    }

    @Override
    protected void writeExtra( PrintWriter pw, int offset ) {
        super.writeExtra( pw, offset );

        // The dataset and axes go one nesting level below offset; the dataset is passed even while
        // it is still null.
        writeAxes( pw, offset + 1, dataset, categoryAxis, dataAxis );
    }

    @Override
    protected StringBuilder buildXmlContent( int offset ) {
        StringBuilder xml = super.buildXmlContent( offset );
        // Alignment and position are appended after the superclass content.
        return appendLabelPosition( xml, offset, getItemLabelAlignment(), getItemLabelPosition() );
    }

    @Override
    public void readXml( final Element el, final JFreeChartElement obj ) {

        super.readXml( el, obj );
        NodeList children = el.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            if( children.item( i ) instanceof Element ) {
                Element child = (Element)children.item( i );

                // Axis elements are read into the existing axis objects.
                if( child.getNodeName().equals( "CategoryAxis" ) ) {
                    categoryAxis.readXml( child, obj );
                } else if( child.getNodeName().equals( "DataAxis" ) ) {
                    dataAxis.readXml( child, obj );
                } else if( child.getNodeName().equals( "ItemLabelPosition" ) ) {
                    // The element name is the same text as CategoryChart.ITEM_LABEL_POSITION_TAG;
                    // values outside 10 to 13 are ignored, and non-numeric text throws
                    // NumberFormatException.
                    String a = child.getAttribute( "value" );
                    if( a.length() > 0 ) {
                        int val = Integer.parseInt( a );
                        if( val == CategoryChart.LABEL_POSITION_10 || val == CategoryChart.LABEL_POSITION_11 || val == CategoryChart.LABEL_POSITION_12 || val == CategoryChart.LABEL_POSITION_13 ) {
                            setItemLabelPosition( val );
                        }
                    }
                } else if( child.getNodeName().equals( "ItemLabelAlignment" ) ) {
                    String a = child.getAttribute( "value" );
                    if( a.length() > 0 ) {
                        int val = Integer.parseInt( a );
                        // Only alignments 0, 1 and 2 are taken, e.g. "3" leaves the current value
                        // unchanged.
                        if( val == 0 || val == 2 || val == 1 ) {
                            setItemLabelAlignment( val );
                        }
                    }
                } else if( child.getNodeName().equals( "Dataset" ) ) {
                    // The cast requires the factory to return a StockDataset; setDataset also
                    // notifies it.
                    setDataset( (StockDataset)DatasetFactory.readDataset( child, obj ) );
                }
            }
        }
    }

    @Override
    public List getSeries() {
        List series = super.getSeries();
        // Category axis children come first here, the reverse of CategoryChart.
        series.addAll( categoryAxis.getChildObjects() );
        series.addAll( dataAxis.getChildObjects() );
        return series;
    }

    @Override
    public Dataset2 getLegend() {
        // The legend comes from the stock dataset and is null until one is set.
        return getDataset();
    }
}
