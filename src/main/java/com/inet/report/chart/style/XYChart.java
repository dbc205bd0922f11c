/*
 * Holds an XY chart's style (scatter or bubble), sized XY dataset, two value axes and a bubble
 * size coefficient in the range 0 to 1. applyLabels fills the header, footnote and axis titles
 * according to the style. createItemLabelGenerator turns the show-label and show-value flags into
 * a JFreeChart label pattern. buildXmlContent always writes the coefficient, writeExtra writes the
 * dataset and axes one level deeper, and readXml restores them. The constructor creates both axes
 * so the methods that use them always find an object.
 */
package com.inet.report.chart.style;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.format.ReportFormat;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.axis.ValueAxis2;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetFactory;
import com.inet.report.chart.dataset.DatasetLabels;
import com.inet.report.chart.dataset.XYSizedDataset;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XYChart representation.
 */
public class XYChart extends AbstractCategoryPlot {

   /**
    * Element name shared by buildXmlContent and readXml.
    */
   private static final String SIZE_COEFFICIENT_TAG = "SizeCoefficient";

   /**
    * Scatter style by default.
    */
   public static final XYStyle DEFAULT_STYLE = XYStyle.SCATTER;

   /**
    * Default size coefficient for bubble chart.
    */
   public static final double DEFAULT_SIZE_COEFFICIENT = 0.3;

   private XYStyle style;
   /**
    * Null until setDataset or readXml supplies one; applyLabels and writeExtra check for that.
    */
   private XYSizedDataset dataset;
   private ValueAxis2 categoryAxis;
   private ValueAxis2 dataAxis;
   /**
    * Kept within 0.0 to 1.0 inclusive by setSizeCoefficient; starts at DEFAULT_SIZE_COEFFICIENT,
    * 0.3.
    */
   private double sizeCoefficient;

   /**
    * Constructor. Creates XYChart with default style.
    */
   public XYChart() {
      this(DEFAULT_STYLE);
   }

   /**
    * Constructor.
    * 
    * @param style Desired style.
    * @throws IllegalArgumentException If the parameter is null;
    * @see XYStyle
    */
   public XYChart(XYStyle style) {

      if (style == null) {
         throw ChartUtils.nullParameterException("style");
      }

      this.style = style;
      // The constructor creates both axes through the null-checking setters.
      setCategoryAxis(new ValueAxis2());
      setDataAxis(new ValueAxis2());
      this.sizeCoefficient = DEFAULT_SIZE_COEFFICIENT;
   }

   /**
    * Gets the XYSized dataset.
    * 
    * @return Current dataset.
    */
   public XYSizedDataset getDataset() {
      return dataset;
   }

   /**
    * Sets new XYSized dataset.
    * 
    * @param dataset Desired dataset.
    * @throws IllegalArgumentException If the parameter is null.
    */
   public void setDataset(XYSizedDataset dataset) {

      if (dataset == null) {
         throw ChartUtils.nullParameterException("dataset");
      }

      this.dataset = dataset;
      // The newly stored dataset is notified on every call, even for the same object.
      this.dataset.notifyChanged();

   }

   /**
    * Returns the category axis.
    * 
    * @return Category axis.
    */
   public ValueAxis2 getCategoryAxis() {
      return categoryAxis;
   }

   /**
    * Sets new category axis.
    * 
    * @param category Desired category axis.
    * @throws IllegalArgumentException If the parameter is null.
    */
   public void setCategoryAxis(ValueAxis2 category) {

      if (category == null) {
         throw ChartUtils.nullParameterException("categoryAxis");
      }

      this.categoryAxis = category;
   }

    /**
     * Returns the data axis.
     * 
     * @return data axis
     */
   public ValueAxis2 getDataAxis() {
      return dataAxis;
   }

   /**
    * Sets new data axis.
    * 
    * @param data Desired data axis.
    * @throws IllegalArgumentException If the parameter is null.
    */
   public void setDataAxis(ValueAxis2 data) {

      if (data == null) {
         throw ChartUtils.nullParameterException("dataAxis");
      }

      this.dataAxis = data;
   }

   @Override
   public ChartStyle getStyle() {
      return style;
   }

   /**
    * Sets new style.
    * 
    * @param style Desired style.
    * @throws IllegalArgumentException If the parameter is null.
    * @see XYStyle
    */
   public void setStyle(XYStyle style) {

      if (style == null) {
         throw ChartUtils.nullParameterException("style");
      }

      this.style = style;
   }

   /**
    * Returns size coefficient for bubble chart.
    * 
    * @return Size coefficient.
    */
   public double getSizeCoefficient() {
      return sizeCoefficient;
   }

   /**
    * Sets size coefficient for bubble chart.
    * Coefficient should a value between 0.0 and 1.0.
    * Default value: DEFAULT_SIZE_COEFFICIENT
    * 
    * @param coefficient Desired value of coefficient.
    * @exception IllegalArgumentException If coefficient is out of the range.
    * @see #DEFAULT_SIZE_COEFFICIENT
    */
   public void setSizeCoefficient(double coefficient) {
      // Both ends are allowed, so 0.0 and 1.0 are accepted while 1.01 throws.
      if (coefficient < 0.0 || coefficient > 1.0) {
         throw new IllegalArgumentException("Coefficient is out of range (0-1).");
      }
      this.sizeCoefficient = coefficient;
   }

   @Override
   public void applyLabels(JFreeChartElement obj) {

      if (dataset != null) {
         DatasetLabels labels = dataset.getLabels();

         // Styles are compared by identity, which works because XYStyle.readResolve maps
         // deserialized styles to the shared constants. Scatter shows a localized title and label
         // text 1 in the footnote; bubble puts the localized "BubbleSize" text before label text
         // 1.
         if (getStyle() == XYStyle.SCATTER) {

            ChartDrawer.setTitle(obj.getHeader(), ChartUtils.getMessage("ScatterChart", obj.getResourceBundle()));

            ChartDrawer.setTitle(obj.getFootnote(), labels.getText(1));

         } else if (getStyle() == XYStyle.BUBBLE) {
            ChartDrawer.setTitle(obj.getHeader(), ChartUtils.getMessage("BubbleChart", obj.getResourceBundle()));

            ChartDrawer.setTitle(obj.getFootnote(), ChartUtils.getMessage("BubbleSize", obj.getResourceBundle())
                  + " " + labels.getText(1));
         }

         // Axis titles are set for every style, from label texts 2 and 4.
         ChartDrawer.setTitle(getCategoryAxis().getTitle(), labels.getText(2));

         ChartDrawer.setTitle(getDataAxis().getTitle(), labels.getText(4));
      }
   }

   XYItemLabelGenerator createItemLabelGenerator( Locale locale ) {

       XYItemLabelGenerator generator = null;
       // Starts with the locale's default number format; if the chart's own format is a
       // NumberFormat, that object gets the locale and is used instead.
       NumberFormat numberFormat = NumberFormat.getInstance( locale );
       ReportFormat chartFormat = getFormat();
       if( chartFormat instanceof NumberFormat ) {
           chartFormat.setLocale( locale );
           numberFormat = (NumberFormat)chartFormat;
       }

       if( getStyle().equals( XYStyle.SCATTER ) ) {
           StringBuilder labelFormat = new StringBuilder();
           // Builds a MessageFormat pattern: {0} is the series name, {1} and {2} are x and y.
           // Label and value give "{0}  ({1}, {2})", value only gives "({1}, {2})", and label only
           // gives "{0}".
           if( isShowLabel() ) {
               labelFormat.append( "{0}" );
               if( isShowValue() ) {
                   labelFormat.append( "  " );
               }
           }
           if( isShowValue() ) {
               labelFormat.append( "({1}, {2})" );
           }

           // With neither flag set the pattern is empty, no generator is made, and null is
           // returned.
           if( labelFormat.length() > 0 ) {
               generator = new StandardXYItemLabelGenerator( labelFormat.toString(), numberFormat, numberFormat);
           }

       } else if( getStyle().equals( XYStyle.BUBBLE ) ) {
           StringBuilder labelFormat = new StringBuilder();
           if( isShowLabel() ) {
               labelFormat.append( "{0}" );
               if( isShowValue() ) {
                   labelFormat.append( "  " );
               }
           }
           if( isShowValue() ) {
               // Bubble adds {3}, the size value, e.g. "({1}, {2}, {3})"; one number format is
               // used for x, y and size.
               labelFormat.append( "({1}, {2}, {3})" );
           }

           if( labelFormat.length() > 0 ) {
               generator = new BubbleXYItemLabelGenerator( labelFormat.toString(), numberFormat, numberFormat, numberFormat );
           }

       }

       // Null when neither flag is set or the style is neither scatter nor bubble.
       return generator;
   }

   @Override
   protected StringBuilder buildXmlContent(int offset) {
      StringBuilder xml = super.buildXmlContent(offset);
      // Written even at the default value, unlike the optional elements of CategoryChart.
      ChartXmlUtil.appendValueElement(xml, offset, SIZE_COEFFICIENT_TAG, String.valueOf(getSizeCoefficient()));
      return xml;
   }

   @Override
   protected void writeExtra(PrintWriter pw, int offset) {
      super.writeExtra(pw, offset);

      if (dataset != null) {
         // The dataset and axes go one nesting level below offset; the axis tags are the names
         // readXml matches.
         DatasetFactory.writeDataset(dataset, pw, offset + 1);
      }
      categoryAxis.writeXml(pw, offset + 1, "CategoryAxis");
      dataAxis.writeXml(pw, offset + 1, "DataAxis");
   }

   @Override
   public void readXml(final Element el, final JFreeChartElement obj) {

      super.readXml(el, obj);
      NodeList children = el.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         if (children.item(i) instanceof Element) {
            Element child = (Element) children.item(i);

            if (child.getNodeName().equals("CategoryAxis")) {
               // Axis elements are read into the existing axis objects.
               categoryAxis.readXml(child, obj);
            } else if (child.getNodeName().equals("DataAxis")) {
               dataAxis.readXml(child, obj);
            } else if (child.getNodeName().equals(SIZE_COEFFICIENT_TAG)) {
               String a = child.getAttribute("value");
               if (a.length() > 0) {
                  // Double.valueOf throws NumberFormatException on non-numeric text; values
                  // outside 0 to 1, e.g. "1.5", are ignored and the current coefficient stays.
                  double val = Double.valueOf(a);
                  if (val >= 0.0 && val <= 1.0) {
                     setSizeCoefficient(val);
                  }
               }
            } else if (child.getNodeName().equals("Dataset")) {
               // The cast requires the factory to return an XYSizedDataset; setDataset also
               // notifies it.
               setDataset((XYSizedDataset) DatasetFactory.readDataset(child, obj));
            }
         }
      }
   }

   @Override
   public List getSeries() {
      List series = super.getSeries();
      series.addAll(categoryAxis.getChildObjects());
      series.addAll(dataAxis.getChildObjects());
      return series;
   }

   @Override
   public Dataset2 getLegend() {
      // The legend comes from the dataset and is null until one is set.
      return getDataset();
   }
}
