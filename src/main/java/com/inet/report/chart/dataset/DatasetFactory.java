package com.inet.report.chart.dataset;

import com.inet.report.AreaPairRenderer;
import com.inet.report.JFreeChartElement;
import com.inet.report.SummaryField;

import java.io.PrintWriter;

import org.w3c.dom.NodeList;

/**
 * Factory class for chart datasets.
 */
public class DatasetFactory {

  /**
   * Reads dataset from DOM element.
   *
   * @param element DOM element
   * @param chart   the chart.
   * @return dataset
   */
  public static Dataset2 readDataset( org.w3c.dom.Element element, JFreeChartElement chart ) {
    // Stays null when the type attribute is missing or empty, so callers must handle a null
    // dataset.
    Dataset2 result = null;

    String name = element.getAttribute( "type" );
    // DOM getAttribute returns an empty string, not null, for an absent attribute, so only the
    // length needs checking.
    if( name.length() > 0 ) {
      result = createDataset( name, chart );
      NodeList childNodes = element.getChildNodes();
      ( (AbstractDataset)result ).loadFromNodes( childNodes );
    }/// end if

    return result;
  }

  /**
   * Writes dataset to xml writer.
   *
   * @param d      dataset
   * @param writer writer
   * @param offset current offset.
   */
  public static void writeDataset( Dataset2 d, PrintWriter writer, int offset ) {
    // calls AbstractDataset.writeXml()
    ( (AbstractDataset)d ).writeXml( writer, offset );
  }

  /**
   * Returns new empty dataset of specified type.
   *
   * @param type  type of the dataset.
   * @param chart the chart.
   * @return new empty dataset of specified type.
   */
  public static Dataset2 createDataset( String type, JFreeChartElement chart ) {
    // These names must match what each class's getName writes into the type attribute, or a saved
    // chart cannot be read back.
    if( type.equals( "ForAllRecordsDataset" ) ) {
      return new ForAllRecordsDataset( chart );
    } else if( type.equals( "ForEachRecordDataset" ) ) {
      return new ForEachRecordDataset( chart );
    } else if( type.equals( "OneGroupDataset" ) ) {
      return new OneGroupDataset( chart );
    } else if( type.equals( "TwoGroupsDataset" ) ) {
      return new TwoGroupsDataset( chart );
    } else if( type.equals( "GanttForEachRecordDataset" ) ) {
      return new GanttForEachRecordDataset( chart );
    } else if( type.equals( "GanttOneGroupDataset" ) ) {
      return new GanttOneGroupDataset( chart );
    } else if( type.equals( "GanttTwoGroupsDataset" ) ) {
      return new GanttTwoGroupsDataset( chart );
    } else if( type.equals( "StockForAllRecordsDataset" ) ) {
      return new StockForAllRecordsDataset( chart );
    } else if( type.equals( "StockForEachRecordDataset" ) ) {
      return new StockForEachRecordDataset( chart );
    } else if( type.equals( "StockOneGroupDataset" ) ) {
      return new StockOneGroupDataset( chart );
    } else if( type.equals( "XYForAllRecordsDataset" ) ) {
      return new XYForAllRecordsDataset( chart );
    } else if( type.equals( "XYForEachRecordDataset" ) ) {
      return new XYForEachRecordDataset( chart );
    } else if( type.equals( "XYOneGroupDataset" ) ) {
      return new XYOneGroupDataset( chart );
    }/// end if else if

    // Reached for any type name not listed above, including a misspelled one.
    return null;
  }

  /**
   * Returns all groups of the specified dataset.
   *
   * @param dataSet the dataset to return groups for.
   * @return array of groups.
   */
  public static AreaPairRenderer[] getGroups( Dataset2 dataSet ) {
    AreaPairRenderer[] result = null;
    // ForAllRecordsDataset and ForEachRecordDataset have no groups and fall through to an empty
    // array.
    if( dataSet instanceof GroupedDataset ) {
      if( dataSet instanceof TwoGroupsDataset ) {
        TwoGroupsDataset g = (TwoGroupsDataset)dataSet;
        result = new AreaPairRenderer[2];
        result[0] = g.getFirstGroup();
        result[1] = g.getSecondGroup();
      } else {
        if( dataSet instanceof OneGroupDataset ) {
          result = new AreaPairRenderer[]{ ( (OneGroupDataset)dataSet ).getCategoryGroup() };
        } else {
          result = new AreaPairRenderer[0];
        }/// end if else
      }/// end if else
    } else if( dataSet instanceof GanttDataset ) {
      // GanttTwoGroupsDataset extends GanttOneGroupDataset, so it must be tested first. Otherwise
      // only its category group would be returned.
      if( dataSet instanceof GanttTwoGroupsDataset ) {
        GanttTwoGroupsDataset g = (GanttTwoGroupsDataset)dataSet;
        result = new AreaPairRenderer[2];
        result[0] = g.getCategoryGroup();
        result[1] = g.getSeriesGroup();
      } else {
        if( dataSet instanceof GanttOneGroupDataset ) {
          result = new AreaPairRenderer[]{ ( (GanttOneGroupDataset)dataSet ).getCategoryGroup() };
        } else {
          result = new AreaPairRenderer[0];
        }/// end if else
      }/// end if else
    } else if( dataSet instanceof StockDataset ) {
      if( dataSet instanceof StockOneGroupDataset ) {
        result = new AreaPairRenderer[]{ ( (StockOneGroupDataset)dataSet ).getCategoryGroup() };
      } else {
        result = new AreaPairRenderer[0];
      }/// end if else
    } else if( dataSet instanceof XYSizedDataset ) {
      if( dataSet instanceof XYOneGroupDataset ) {
        result = new AreaPairRenderer[]{ ( (XYOneGroupDataset)dataSet ).getCategoryGroup() };
      } else {
        result = new AreaPairRenderer[0];
      }/// end if else
    } else {
      // Every dataset must belong to one of the four families above; a new family needs its own
      // branch here.
      throw new IllegalStateException( "Get groups from dataset: unknown dataset." );
    }/// end if
    return result;
  }

  /**
   * Returns all sums of the specified dataset.
   *
   * @param dataSet the dataset to return sums for.
   * @return array of sums.
   */
  public static SummaryField[] getSums( Dataset2 dataSet ) {
    SummaryField[] result = null;
    // ForEachRecordDataset and OneGroupDataset extend ForAllRecordsDataset, so they return their
    // whole data field list. Other grouped types leave result null and reach the exception below.
    if( dataSet instanceof GroupedDataset ) {
      if( dataSet instanceof ForAllRecordsDataset ) {
        ForAllRecordsDataset d = (ForAllRecordsDataset)dataSet;
        result = new SummaryField[d.getFieldCount()];
        for( int i = 0; i < result.length; i++ ) {
          result[i] = d.getField( i );
        }/// end for
      } else if( dataSet instanceof TwoGroupsDataset ) {
        result = new SummaryField[]{ ( (TwoGroupsDataset)dataSet ).getDataField() };
      }/// end if else
    } else if( dataSet instanceof GanttDataset ) {
      GanttDataset d = (GanttDataset)dataSet;
      // The array length follows the optional third field. It holds 2 entries without that field
      // and 3 with it.
      if( d.getThirdField() == null ) {
        result = new SummaryField[2];
      } else {
        result = new SummaryField[3];
      }/// end if else
      result[0] = d.getStartField();
      result[1] = d.getEndField();
      if( d.getThirdField() != null ) {
        result[2] = d.getThirdField();
      }/// end if
    } else if( dataSet instanceof StockDataset ) {
      StockDataset d = (StockDataset)dataSet;
      // All four fields are returned only when both the third and the fourth are set. If either is
      // missing, only the first two are returned.
      if( d.getThirdField() == null || d.getFourthField() == null ) {
        result = new SummaryField[2];
        result[0] = d.getFirstField();
        result[1] = d.getSecondField();
      } else {
        result = new SummaryField[4];
        result[0] = d.getFirstField();
        result[1] = d.getSecondField();
        result[2] = d.getThirdField();
        result[3] = d.getFourthField();
      }/// end if else
    } else if( dataSet instanceof XYSizedDataset ) {
      XYSizedDataset d = (XYSizedDataset)dataSet;
      // The size field is optional. The result holds x and y, plus size when it is set.
      if( d.getSizeField() == null ) {
        result = new SummaryField[2];
        result[0] = d.getXField();
        result[1] = d.getYField();
      } else {
        result = new SummaryField[3];
        result[0] = d.getXField();
        result[1] = d.getYField();
        result[2] = d.getSizeField();
      }/// end if else
    }/// end if else
    if( result == null ) {
      throw new IllegalStateException( "Get sums from dataset: unknown dataset." );
    }/// end if
    return result;
  }

  /**
   * Returns count of record groups of the specified dataset.
   *
   * @param dataSet the dataset.
   * @return count of groups of the dataset.
   */
  public static int getGroupCount( Dataset2 dataSet ) {
    // Group-based types count 2 and per-record types count 1. ForAllRecordsDataset itself, and any
    // unmatched type, fall through to 0.
    if( dataSet instanceof GroupedDataset ) {
      if( dataSet instanceof OneGroupDataset || dataSet instanceof TwoGroupsDataset ) {
        return 2;
      } else if( dataSet instanceof ForEachRecordDataset ) {
        return 1;
      }/// end if else
    } else if( dataSet instanceof GanttDataset ) {
      // Gantt datasets without groups count as 1, like the per-record datasets.
      if( dataSet instanceof GanttTwoGroupsDataset ||
          dataSet instanceof GanttOneGroupDataset ) {
        return 2;
      } else {
        return 1;
      }/// end if else
    } else if( dataSet instanceof StockDataset ) {
      if( dataSet instanceof StockOneGroupDataset ) {
        return 2;
      } else if( dataSet instanceof StockForEachRecordDataset ) {
        return 1;
      }/// end if else
    } else if( dataSet instanceof XYSizedDataset ) {
      if( dataSet instanceof XYOneGroupDataset ) {
        return 2;
      } else if( dataSet instanceof XYForEachRecordDataset ) {
        return 1;
      }
    }/// end if else if
    return 0;
  }

  /**
   * Every "Sums" child element is read, not just the first one. Other child elements are ignored
   * here.
   */
  static void readSums( NodeList childNodes, Dataset2 dataset, JFreeChartElement chart ) {
    for( int j = 0; j < childNodes.getLength(); j++ ) {
      if( childNodes.item( j ) instanceof org.w3c.dom.Element ) {
        org.w3c.dom.Element ev = (org.w3c.dom.Element)childNodes.item( j );
        if( ev.getNodeName().equals( "Sums" ) ) {
          com.inet.report.XmlReportReader.readFields( ev, dataset, chart );
        }/// end if
      }/// end if
    }/// end for
  }
}
