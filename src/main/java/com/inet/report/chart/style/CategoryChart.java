/*
 * Holds the dataset, category axis, data axis, cumulative-values flag and item label position
 * shared by plots with a category axis, and maps them onto chart titles and XML. applyLabels
 * copies dataset label texts into the header and the two axis titles. writeExtra and
 * buildXmlContent add this state after the superclass output, and readXml reads it back from the
 * same element names. Both axes must be set, for example by a subclass constructor, before
 * applyLabels, writeExtra, readXml or getSeries run, because those methods call the axes directly.
 * Subclasses supply getStyle.
 */
package com.inet.report.chart.style;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.NumberAxis2;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetFactory;
import com.inet.report.chart.dataset.DatasetLabels;
import com.inet.report.chart.dataset.GroupedDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class contains the methods that are usual for charts with category axis.
 */
public abstract class CategoryChart extends AbstractCategoryPlot {

    private static final String SHOW_CUMULATIVE_VALUES_TAG = "ShowCumulativeValues";
    final static String ITEM_LABEL_POSITION_TAG = "ItemLabelPosition";

    /**
     * Item label position constant
     */
    public static final int LABEL_POSITION_10 = 10;
    /**
     * Item label position constant
     */
    public static final int LABEL_POSITION_11 = 11;
    /**
     * Item label position constant
     */
    public static final int LABEL_POSITION_12 = 12;
    /**
     * Item label position constant
     */
    public static final int LABEL_POSITION_13 = 13;

    /**
     * Stays null until setDataset or readXml stores one; applyLabels and writeExtra skip all
     * dataset work while it is null.
     */
    private GroupedDataset dataset;
    private Axis2 categoryAxis;
    private NumberAxis2 dataAxis;
    private boolean showCumulativeValues;
    /**
     * LABEL_POSITION_10 is the default that buildXmlContent leaves out of the XML.
     */
    private int itemLabelPosition = LABEL_POSITION_10;

    /**
     * 
     * @return current chart dataset.
     */
    public GroupedDataset getDataset() {
        return dataset;
    }

    /**
     * Sets dataset.
     * 
     * @param dataset Desired dataset.
     * @throws IllegalArgumentException If parameter is null.
     */
    public void setDataset( GroupedDataset dataset ) {

        if( dataset == null ) {
            throw ChartUtils.nullParameterException( "dataset" );
        }

        this.dataset = dataset;
        // The notification goes to the newly stored dataset and is sent on every call, even when
        // the same dataset is set again.
        this.dataset.notifyChanged();
    }

    /**
     * Returns associated axis.
     * 
     * @return CategoryAxis.
     */
    public Axis2 getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Set new axis.
     * 
     * @param category New category axis.
     * @throws IllegalArgumentException If parameter is null.
     */
    public void setCategoryAxis( Axis2 category ) {
        if( category == null ) {
            throw ChartUtils.nullParameterException( "categoryAxis" );
        }
        this.categoryAxis = category;
    }

    /**
     * Return the associated Axis.
     * 
     * @return DataAxis.
     */
    public NumberAxis2 getDataAxis() {
        return dataAxis;
    }

    /**
     * Sets new data axis.
     * 
     * @param data Desired data axis.
     * @throws IllegalArgumentException If parameter is null.
     */
    public void setDataAxis( NumberAxis2 data ) {
        if( data == null ) {
            throw ChartUtils.nullParameterException( "dataAxis" );
        }

        this.dataAxis = data;
    }

    /**
     * Returns cumulative values flag.
     * 
     * @return Flag - true if cumulative values displayed, false otherwise.
     */
    public boolean isShowCumulativeValues() {
        return showCumulativeValues;
    }

    /**
     * Sets cumulative values flag.
     * 
     * @param show Flag - true if cumulative values displayed, false otherwise.
     */
    public void setShowCumulativeValues( boolean show ) {
        this.showCumulativeValues = show;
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
     * @param position desired position.
     */
    public void setItemLabelPosition( int position ) {
        // Validation runs before the assignment, so a position that validatePosition rejects
        // leaves the previous value in place.
        ChartUtils.validatePosition( position );
        this.itemLabelPosition = position;
    }

    @Override
    public void applyLabels( JFreeChartElement obj ) {

        if( dataset != null ) {
            DatasetLabels labels = dataset.getLabels();
            // Label texts are used by index: 0 for the header, 2 (plus 3 for two-group data) for
            // the category axis, and 4 for the data axis.
            String title = labels.getText( 0 );

            ChartDrawer.setTitle( obj.getHeader(), title );

            title = labels.getText( 2 );

            // With two groups the category title joins texts 2 and 3 around the localized
            // "Group_Separator" message, e.g. "Region", the separator, then "Year".
            if( getDataset() instanceof TwoGroupsDataset ) {
                title += " " + ChartUtils.getMessage( "Group_Separator", obj.getResourceBundle() ) + " " + labels.getText( 3 );
            }

            ChartDrawer.setTitle( getCategoryAxis().getTitle(), title );

            ChartDrawer.setTitle( getDataAxis().getTitle(), labels.getText( 4 ) );
        }
    }

    @Override
    abstract public ChartStyle getStyle();

    @Override
    protected void writeExtra( PrintWriter pw, int offset ) {
        // The order is superclass content, then the dataset if present, then the axes; the axis
        // tags "CategoryAxis" and "DataAxis" are the names readXml matches.
        super.writeExtra( pw, offset );
        if( dataset != null ) {
            DatasetFactory.writeDataset( dataset, pw, offset );
        }
        categoryAxis.writeXml( pw, offset, "CategoryAxis" );
        dataAxis.writeXml( pw, offset, "DataAxis" );
    }

    @Override
    protected StringBuilder buildXmlContent( int offset ) {
        StringBuilder xml = super.buildXmlContent( offset );
        // The flag is written only when true; readXml leaves the field alone when the element is
        // missing, so a fresh chart reads it as false.
        if( isShowCumulativeValues() ) {
            ChartXmlUtil.appendValueElement( xml, offset, SHOW_CUMULATIVE_VALUES_TAG, String.valueOf( isShowCumulativeValues() ) );
        }
        // Like the flag above, the position is written only when it differs from the default, so a
        // missing element keeps LABEL_POSITION_10 on a fresh chart.
        if( getItemLabelPosition() != LABEL_POSITION_10 ) {
            ChartXmlUtil.appendValueElement( xml, offset, ITEM_LABEL_POSITION_TAG, String.valueOf( getItemLabelPosition() ) );
        }
        return xml;
    }

    @Override
    public void readXml( final Element element, final JFreeChartElement parentElement ) {

        super.readXml( element, parentElement );
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            if( children.item( i ) instanceof Element ) {
                Element child = (Element)children.item( i );
                if( child.getNodeName().equals( SHOW_CUMULATIVE_VALUES_TAG ) ) {
                    String a = child.getAttribute( "value" );
                    // An empty attribute is skipped; otherwise Boolean.valueOf gives true only for
                    // "true" in any letter case, and any other text gives false.
                    if( a.length() > 0 ) {
                        setShowCumulativeValues( Boolean.valueOf( a ) );
                    }
                } else if( child.getNodeName().equals( ITEM_LABEL_POSITION_TAG ) ) {
                    String a = child.getAttribute( "value" );
                    if( a.length() > 0 ) {
                        // Non-numeric text makes Integer.parseInt throw NumberFormatException;
                        // numbers outside 10 to 13, e.g. "14", are ignored and the current
                        // position stays.
                        int val = Integer.parseInt( a );
                        if( val == LABEL_POSITION_10 || val == LABEL_POSITION_11 || val == LABEL_POSITION_12 || val == LABEL_POSITION_13 ) {
                            setItemLabelPosition( val );
                        }
                    }
                } else {
                    if( child.getNodeName().equals( "CategoryAxis" ) ) {
                        // The axes are read into the existing axis objects rather than replaced.
                        categoryAxis.readXml( child, parentElement );
                    }
                    if( child.getNodeName().equals( "DataAxis" ) ) {
                        dataAxis.readXml( child, parentElement );
                    }
                    if( child.getNodeName().equals( "Dataset" ) ) {
                        // The dataset is replaced through setDataset, so it is notified as well;
                        // the cast requires the factory to return a GroupedDataset.
                        setDataset( (GroupedDataset)DatasetFactory.readDataset( child, parentElement ) );
                    }
                }
            }
        }
    }

    @Override
    public List getSeries() {
        // Child objects of the data axis are appended first, then those of the category axis.
        List series = super.getSeries();
        series.addAll( dataAxis.getChildObjects() );
        series.addAll( categoryAxis.getChildObjects() );
        return series;
    }

    @Override
    public Dataset2 getLegend() {
        // The legend comes from the dataset and is null while none is set.
        return getDataset();
    }
}
