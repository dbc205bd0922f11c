package com.inet.report.chart.dataset;

import com.inet.report.ChartUtils;
import com.inet.report.AreaPairRenderer;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.SummaryField;
import com.inet.report.XmlReportReader;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.style.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This dataset is for a stock chart that shows values who's scope is one group.
 */
public class StockOneGroupDataset extends StockForEachRecordDataset {

  /**
   * Null until setCategoryGroup is called. getCategoryGroup returns it, so fields added later get
   * this group as their format.
   */
  private AreaPairRenderer categoryGroup;

  /**
   * Create a new StockOneGroupDataset.
   *
   * @param chart the parent chart.
   */
  public StockOneGroupDataset(final JFreeChartElement chart) {
    super(chart);
  }

  @Override
  public AreaPairRenderer getCategoryGroup() {
    return categoryGroup;
  }

  /**
   * Set the category of this dataset.
   *
   * @param field field
   */
  public void setCategoryGroup(final ReportField field) {
    // Fields that already exist are reformatted here. Fields added afterwards pick up the group
    // through getCategoryGroup.
    categoryGroup = ChartUtils.createGroupField(field, getChart());
    applyGroup(categoryGroup);
  }

  /**
   * Clear the category group.
   */
  public void clearCategoryGroup() {
    categoryGroup = null;
    applyGroup(null);
  }

  /**
   * Apply a group to all fields.
   *
   * @param group the group.
   */
  protected void applyGroup(final AreaPairRenderer group) {
    for (int i = 0; i < FIELD_COUNT; i++) {
      SummaryField summaryField = getField(i);
      if (summaryField != null) {
        summaryField.setFormat(group);
      }
    }
    notifyChanged();
  }

  @Override
  public String validate(final ChartStyle style) {
    StringBuilder message = new StringBuilder();
    // The parent's messages come first, then the category group check.
    message.append(super.validate(style));
    if (categoryGroup == null) {
      message.append("Category group is null. ");
    }
    return message.toString();
  }

  @Override
  public List getElements() {
    // The list from the parent is extended in place, so it must be mutable.
    List al = super.getElements();
    if (getCategoryGroup() != null) {
      al.add(getCategoryGroup());
    }
    return al;
  }

  @Override
  protected void writeExtra(final PrintWriter out, int indent) {
    String indentStr = ReportHelper.getIndent(indent);
    indent++;
    ChartXmlUtil.writeTag(out, indentStr, "Groups", null, false);
    XmlReportReader.writeGroup(out, indent, getCategoryGroup(), true);
    ChartXmlUtil.writeTag(out, indentStr, "Groups", null, true);
  }

  @Override
  void loadFromNodes(final NodeList children) {
    // The parent reads the sums first. Then only the first Groups element is read; any later one
    // is ignored.
    super.loadFromNodes(children);
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element) {
        Element e = (Element) children.item(i);
        if (e.getNodeName().equals("Groups")) {
          // We have a group node which we assume to be the category group, so get it
          XmlReportReader.readGroups(e, this, getChart());
          break;
        }
      }
    }
  }

  @Override
  protected String getName() {
    return "StockOneGroupDataset";
  }
}
