package com.inet.report.chart.dataset;

import com.inet.report.ChartUtils;
import com.inet.report.AreaPairRenderer;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.SummaryChartUtil;
import com.inet.report.SummaryField;
import com.inet.report.XmlReportReader;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.style.ChartStyle;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements a dataset for a chart that uses two group and that
 * displays one field summarized for each record in the last group.
 * Thus, the number of values equals the number of last groups.
 */
public class TwoGroupsDataset extends AbstractDataset implements GroupedDataset {

  /**
   * Set once in the constructor and never null, since null is rejected there.
   */
  private JFreeChartElement chart;

  /** The first group */
  private AreaPairRenderer firstGroup;

  /** The second group */
  private AreaPairRenderer secondGroup;

  /** Field used to compute values */
  private SummaryField dataField;

  /** The label provider for the dataset */
  private DatasetLabels labels = new TwoGroupsLabelProvider();

  /**
   * Create a new TwoGroupsDataset.
   *
   * @param chartParam the parent chart.
   */
  public TwoGroupsDataset(final JFreeChartElement chartParam) {
    if (chartParam == null) {
      throw ChartUtils.nullParameterException("chart");
    }
    chart = chartParam;
  }

  @Override
  public JFreeChartElement getChart() {
    return chart;
  }

  /**
   * The first group contains elements that should be used for categories in a chart.
   * The element is not exclusively used by this dataset and should only
   * be modified by the chart's setter method.
   *
   * @return the first group.
   */
  public AreaPairRenderer getFirstGroup() {
    return firstGroup;
  }

  /**
   * Set the first group.
   *
   * @param field a naming field.
   */
  public void setFirstGroup(final ReportField field) {
    // Only the second group sets the data field's format, so changing the first group leaves the
    // data field alone.
    firstGroup = ChartUtils.createGroupField(field, chart);
    notifyChanged();
  }

  /**
   * Clear the first group.
   */
  public void clearFirstGroup() {
    firstGroup = null;
    notifyChanged();
  }

  /**
   * Return the second group.
   * The element is not exclusively used by this series and should only
   * be modified by the chart's setter method.
   *
   * @return the second group.
   */
  public AreaPairRenderer getSecondGroup() {
    return secondGroup;
  }

  /**
   * Sets the second group.
   *
   * @param field the group.
   */
  public void setSecondGroup(final ReportField field) {
    secondGroup = ChartUtils.createGroupField(field, chart);
    // The data field's format follows the second group, so the two must be kept in step whenever
    // that group changes.
    if (dataField != null) {
      dataField.setFormat(secondGroup);
    }
    notifyChanged();
  }

  /**
   * Clear the second group.
   */
  public void clearSecondGroup() {
    secondGroup = null;
    if (dataField != null) {
      dataField.setFormat(null);
    }
    notifyChanged();
  }

  /**
   * Get the data field.
   *
   * @return the data field.
   */
  public SummaryField getDataField() {
    return dataField;
  }

  @Override
  public SummaryField findField(final String name) {
    if (name == null) {
      throw ChartUtils.nullParameterException("name");
    }
    if (getDataField() != null && getDataField().getName() != null && getDataField().getName().equals(name)) {
      return getDataField();
    }
    return null;
  }

  @Override
  public List getFieldList() {
    // Always a one-element list; the element is null while no data field is set.
    return Arrays.asList(new SummaryField[] {
        dataField
    });
  }

  /**
   * Sets the data field.
   *
   * @param field a field
   * @param type the summary type
   */
  public void setDataField(final int type, final ReportField field, final ReportField secondField, final int startIndex) {
    // The current second group is applied here, so the field ends up with the same format whether
    // the group or the data field is set first.
    SummaryField sf = ChartUtils.buildSummaryField(this, type, field, secondField, startIndex, false);
    ChartUtils.assignUniqueName(this, sf);
    sf.setFormat(getSecondGroup());
    dataField = sf;
    notifyChanged();
  }

  /**
   * Clears the data field.
   */
  public void clearDataField() {
    dataField = null;
    notifyChanged();
  }

  @Override
  public String validate(final ChartStyle style) {
    // The group messages each get an extra leading space, so two spaces separate them from the
    // message before.
    StringBuilder message = new StringBuilder();
    if (dataField == null) {
      message.append("Data field is null. ");
    }
    if (firstGroup == null) {
      message.append(' ');
      message.append("Fist group is null. ");
    }
    if (secondGroup == null) {
      message.append(' ');
      message.append("Second group is null. ");
    }
    return message.toString();
  }

  /**
   * Get all elements of this DataSet.
   *
   * @return all elements of this DataSet.
   */
  @Override
  public List getElements() {
    // Order is first group, second group, data field, and unset entries are left out.
    List<Object> list = new ArrayList<Object>();
    if (getFirstGroup() != null) {
      list.add(getFirstGroup());
    }
    if (getSecondGroup() != null) {
      list.add(getSecondGroup());
    }
    if (getDataField() != null) {
      list.add(getDataField());
    }
    return list;
  }

  @Override
  public void notifyChanged() {
    chart.refreshChildLinks();
  }

  @Override
  protected void writeExtra(final PrintWriter out, int indent) {
    String indentStr = ReportHelper.getIndent(indent);
    indent++;
    ChartXmlUtil.writeTag(out, indentStr, "Groups", null, false);
    // The first group is written with true and the second with false, inside a single Groups
    // element.
    XmlReportReader.writeGroup(out, indent, getFirstGroup(), true);
    XmlReportReader.writeGroup(out, indent, getSecondGroup(), false);

    ChartXmlUtil.writeTag(out, indentStr, "Groups", null, true);
  }

  @Override
  void loadFromNodes(final NodeList children) {
    // Every Sums and Groups element is read, in document order; unlike the one-group datasets, the
    // loop does not stop at the first Groups element.
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element) {
        Element e = (Element) children.item(i);
        if (e.getNodeName().equals("Sums")) {
          XmlReportReader.readFields(e, this, chart);
        } else if (e.getNodeName().equals("Groups")) {
          // We have a group node which we assume to be the category group, so get it
          XmlReportReader.readGroups(e, this, chart);
        }
      }
    }

  }

  @Override
  protected String getName() {
    return "TwoGroupsDataset";
  }

  @Override
  public DatasetLabels getLabels() {
    return labels;
  }

  /**
   * This is the label provider for the dataset
   */
  private class TwoGroupsLabelProvider implements DatasetLabels {
    @Override
    public String getText(final int labelToGet) {
      // Missing parts stay null here; formatText turns them into empty strings.
      String catGroup = null;
      if (getFirstGroup() != null) {
        catGroup = SummaryChartUtil.getFieldLabel(getFirstGroup().getField());
      }
      String dsText = null;
      if (getSecondGroup() != null) {
        dsText = SummaryChartUtil.getFieldLabel(getSecondGroup().getField());
      }
      String vText = null;
      if (getDataField() != null) {
        vText = getDataField().getName();
      }

      return formatText(labelToGet, catGroup, dsText, vText, null);
    }

    @Override
    public String formatText(final int labelToGet, final String categoryGroupText1, final String dsText1,
        final String valueText1, final String valueText2) {
      String categoryGroupText = ChartUtils.nullToEmpty(categoryGroupText1);
      String dsText = ChartUtils.nullToEmpty(dsText1);
      String valueText = ChartUtils.nullToEmpty(valueText1);

      switch (labelToGet) {
      case 0:
        // The full title needs all three texts. For example, value "Sum of Sales", category
        // "Region" and series "Year" give "Sum of Sales", the title separator, "Region", the group
        // separator and "Year", joined by spaces. If any text is empty, only the series text is
        // returned.
        if (categoryGroupText.length() > 0 && dsText.length() > 0 && valueText.length() > 0) {
          return valueText + " " + ChartUtils.getMessage("Title_Separator", getChart().getResourceBundle())
              + " " + categoryGroupText + " "
              + ChartUtils.getMessage("Group_Separator", getChart().getResourceBundle()) + " " + dsText;
        }
        return dsText;
      case 2:
        return categoryGroupText;
      case 3:
        return dsText;
      case 4:
        return valueText;
      default:
        return "";
      }
    }
  }
}
