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
 * The group equivalent of a XYForOneGroup. Grouping identifies a logical
 * group of rows for which an xy summary should be computed. The dataset
 * utilizes group summaries to display the data.
 */
public class XYOneGroupDataset extends XYForEachRecordDataset {

  /**
   * Null until setCategoryGroup is called. getCategoryGroup returns it, so fields added later are
   * formatted with it.
   */
  private AreaPairRenderer categoryGroup;

  /**
   * Create a new XYOneGroupDataset.
   *
   * @param chartParam the parent chart.
   */
  public XYOneGroupDataset(final JFreeChartElement chartParam) {
    super(chartParam);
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
  private void applyGroup(final AreaPairRenderer group) {
    // Only filled slots are reformatted, and the chart is notified once after the loop, not once
    // per field.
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
    // The parent's messages come first, including the size field check for bubble charts.
    message.append(super.validate(style));
    if (categoryGroup == null) {
      message.append("Category group is null. ");
    }
    return message.toString();
  }

  @Override
  public List getElements() {
    // The list from the parent is extended in place, so it must be mutable.
    List list = super.getElements();
    if (getCategoryGroup() != null) {
      list.add(getCategoryGroup());
    }
    return list;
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
    // The sums are read first. Then only the first Groups element is read as the category group;
    // any later one is ignored.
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
    return "XYOneGroupDataset";
  }
}
