package com.inet.report.chart.style;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import com.inet.report.JFreeChartElement;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.axis.DateAxis2;
import com.inet.report.chart.axis.TickLabelAxis;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetFactory;
import com.inet.report.chart.dataset.DatasetLabels;
import com.inet.report.chart.dataset.GanttDataset;
import com.inet.report.format.FormatProperties;
import com.inet.report.format.ReportFormat;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plot to render a Gantt diagram.  The plot contains two axes: a category axis
 * showing the sources for each task, and a date axis showing the timeline.
 */
public class GanttPlot extends AbstractCategoryPlot {

	/** The default style. */
	public static final GanttStyle defaultStyle = GanttStyle.GANTT;

	private GanttStyle style;
	private GanttDataset dataset;
	private TickLabelAxis categoryAxis;
	private DateAxis2 dataAxis;
	private int itemLabelAlignment;
	private int itemLabelPosition;

	/**
	 * Create a new plot with the default style.
	 */
	public GanttPlot() {
		this( defaultStyle );
	}

	/**
	 * Create a new plot with a specific style.
	 * 
	 * @param style the plot style.
	 */
	public GanttPlot( GanttStyle style ) {
		if( style == null ) {
			throw ChartUtils.nullParameterException( "style" );
		}

		this.style = style;
		setCategoryAxis( new TickLabelAxis() );
		setDataAxis( new DateAxis2() );

		// Defaults are alignment 0 and stored position 10, which toPositionIndex maps to
		// POSITION_OUTSIDE_START.
		itemLabelAlignment = 0;
		itemLabelPosition = 10;
	}

	/**
	 * Returns the dataset for this chart.
	 * 
	 * @return The dataset.
	 */
	public GanttDataset getDataset() {
		return dataset;
	}

	/**
	 * Set the current chart dataset.
	 * 
	 * @param dataset the dataset.
	 */
	public void setDataset( GanttDataset dataset ) {
		if( dataset == null ) {
			throw ChartUtils.nullParameterException( "dataset" );
		}

		this.dataset = dataset;
		this.dataset.notifyChanged();
	}

	/**
	 * Returns the category axis.
	 * 
	 * @return The category axis.
	 */
	public TickLabelAxis getCategoryAxis() {
		return this.categoryAxis;
	}

	/**
	 * Sets the category axis.
	 * 
	 * @param categoryAxis the category axis.
	 */
	public void setCategoryAxis( TickLabelAxis categoryAxis ) {
		if( categoryAxis == null ) {
			throw ChartUtils.nullParameterException( "categoryAxis" );
		}
		this.categoryAxis = categoryAxis;
	}

	/**
	 * Returns the data axis.
	 * 
	 * @return The date axis.
	 */
	public DateAxis2 getDataAxis() {
		return this.dataAxis;
	}

	/**
	 * Sets the data axis.
	 * 
	 * @param dataAxis the data axis.
	 */
	public void setDataAxis( DateAxis2 dataAxis ) {
		if( dataAxis == null ) {
			throw ChartUtils.nullParameterException( "dataAxis" );
		}
		this.dataAxis = dataAxis;
	}

	/**
	 * Get the current chart style.
	 * 
	 * @return The plot style.
	 */
	@Override
	public ChartStyle getStyle() {
		return this.style;
	}

	/**
	 * Returns the label alignment for the bars in this plot.
	 * 
	 * @return the bar's label alignment
	 */
	public int getItemLabelAlignment() {
		return itemLabelAlignment;
	}

	/**
	 * Sets the bar's label alignment for this plot.
	 * 
	 * @param itemLabelAlignment the label alignment
	 */
	public void setItemLabelAlignment( int itemLabelAlignment ) {
		ChartUtils.validateAlignment( itemLabelAlignment );
		this.itemLabelAlignment = itemLabelAlignment;
	}

	/**
	 * Returns the label position for the bars in this plot.
	 * 
	 * @return the bar's label position
	 */
	public int getItemLabelPosition() {
		return itemLabelPosition;
	}

	/**
	 * Sets the label position for the bars in this plot.
	 * 
	 * @param itemLabelPosition the label position, see {@link LabelPositions#toPositionIndex(int)}
	 */
	public void setItemLabelPosition( int itemLabelPosition ) {
		ChartUtils.validatePosition( itemLabelPosition );
		this.itemLabelPosition = itemLabelPosition;
	}

	/**
	 * Sets the chart's header title from the dataset labels.
	 * 
	 * @param chart the chart.
	 */
	@Override
	public void applyLabels( JFreeChartElement chart ) {
		// The dataset is null until one is set, and then the header is left as it is. Otherwise
		// the first dataset label becomes the header title.
		if( this.dataset != null ) {
			DatasetLabels labels = this.dataset.getLabels();
			ChartDrawer.setTitle( chart.getHeader(), labels.getText( 0 ) );
		}
	}

	/**
	 * Builds the bar label generator, or returns null when neither the value nor the label is
	 * shown. The default format is a short date format in the report locale. It is replaced by the
	 * plot's own format when that format is a DateFormat.
	 */
	CategoryItemLabelGenerator createLabelGenerator( FormatProperties properties ) {
		CategoryItemLabelGenerator generator = null;
		DateFormat format = DateFormat.getDateInstance( DateFormat.SHORT, properties.getLocale() );
		if( getFormat() instanceof DateFormat ) {
			ReportFormat setformat = getFormat();
			// The properties are set on the object getFormat() returns, so that instance itself is
			// changed, not a copy made here.
			setformat.setProperties( properties );
			format = ( DateFormat )setformat;
		}
		format = ChartUtils.applyLocaleSettings( format, properties );

		if( isShowValue() ) {
			if( isShowLabel() ) {
				// The escapes build the pattern "{0}   {2}": the label, three spaces, then the
				// date value.
				generator = new StandardCategoryItemLabelGenerator( "{0}   " + '\u007b' + "2" + '\u007d', format );
			} else {
				generator = new StandardCategoryItemLabelGenerator( "{2}", format );
			}
		} else if( isShowLabel() ) {
			generator = new StandardCategoryItemLabelGenerator( "{0}", format );
		}
		return generator;
	}

	@Override
	protected void writeExtra( PrintWriter writer, int indentstep ) {
		super.writeExtra( writer, indentstep );
		indentstep++;
		// The axes are written one indentation level deeper than the superclass output.
		writeAxes( writer, indentstep++, this.dataset, this.categoryAxis, this.dataAxis );
	}

	@Override
	protected StringBuilder buildXmlContent( int indentstep ) {
		StringBuilder buf = super.buildXmlContent( indentstep );
		buf = appendLabelPosition( buf, indentstep, getItemLabelAlignment(), getItemLabelPosition() );
		return buf;
	}

	@Override
	public void readXml( Element node, JFreeChartElement chart ) {
		super.readXml( node, chart );
		NodeList children = node.getChildNodes();
		for( int i = 0; i < children.getLength( ); i++ ) {
			if( children.item( i ) instanceof Element ) {
				Element child = ( Element )children.item( i );
				if( child.getNodeName( ).equals( "CategoryAxis" ) ) {
					categoryAxis.readXml( child, chart );
				} else if( child.getNodeName( ).equals( "DataAxis" ) ) {
					dataAxis.readXml( child, chart );
				} else if( child.getNodeName( ).equals( "ItemLabelPosition" ) ) {
					// DOM getAttribute returns an empty string for a missing attribute, and that
					// case is skipped.
					String text = child.getAttribute( "value" );
					if( text.length( ) > 0 ) {
						int value = Integer.parseInt( text );
						// Only stored values 10 to 13 are accepted, and
						// LabelPositions.toPositionIndex maps them to indexes 0 to 3. Any other
						// number keeps the current position. A non-numeric value throws
						// NumberFormatException.
						if( value == 13 || value == 12 || value == 11 || value == 10 ) {
							setItemLabelPosition( value );
						}
					}
				} else if( child.getNodeName( ).equals( "ItemLabelAlignment" ) ) {
					String text = child.getAttribute( "value" );
					if( text.length( ) > 0 ) {
						int value = Integer.parseInt( text );
						// Only alignments 0, 1 and 2 are taken; any other number keeps the current
						// alignment.
						if( value == 0 || value == 2 || value == 1 ) {
							setItemLabelAlignment( value );
						}
					}
				} else if( child.getNodeName( ).equals( "Dataset" ) ) {
					// The dataset read here must be a GanttDataset, otherwise the cast throws
					// ClassCastException.
					setDataset( (GanttDataset)DatasetFactory.readDataset( child, chart ) );
				}
			}
		}
	}

	@Override
	public List getSeries() {
		List series = super.getSeries();
		// Data axis children are appended before category axis children.
		series.addAll( this.dataAxis.getChildObjects() );
		series.addAll( this.categoryAxis.getChildObjects() );
		return series;
	}

	@Override
	public Dataset2 getLegend() {
		// The dataset also serves as the legend source, so this is null until a dataset is set.
		return getDataset();
	}
}
