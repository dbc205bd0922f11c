/*
 * Reads and writes the chart parts of a report's XML: dataset fields, category and series groups,
 * property formulas, label fields, number formats and fonts. The readers walk the child elements
 * of a DOM node. They accept two spellings of each setting: a generic "Attribute" element with
 * name and value, or an element named after the setting. Field references go through resolveField,
 * which looks in the report database and the parent context's formula and summary lists. Parsed
 * settings are then applied to the SummaryField or group that addSummaryField or createGroup picks
 * from the dataset by its type. The writers hand output to the objects themselves and to
 * ChartXmlUtil.
 */
package com.inet.report;

import com.inet.report.cache3.NamedList;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.format.DateTimeFormat;
import com.inet.report.format.FixedNumberFormat;
import com.inet.report.format.PatternDateTimeFormat;
import com.inet.report.format.PatternNumberFormat;
import com.inet.report.format.ReportFormat;
import com.inet.report.export.ReportTag;

import java.awt.Font;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and no state; each call depends only on its arguments and on the
 * chart's owner and parent context.
 */
public class XmlReportReader {

    /**
     * Passes the StringBuilder, indent and node name straight to the formula, which writes its own
     * XML.
     */
    public static void appendFormula(StringBuilder sb, int indent, PropertyFormula formula, String nodeName) {
        formula.savePropertyFormula(sb, indent, nodeName);
    }

    /**
     * Find a specific formula in the node list.
     * 
     * @param formulaElements
     *            the node list
     * @param chart
     *            the JFreeChartElement the formula belongs to.
     * @param propertyName
     *            the property name of the formula.
     * @return the formula if found.
     */
    public static PropertyFormula findFormula(NodeList formulaElements, JFreeChartElement chart, String propertyName) {
        // Stays null if the list holds no Element, or if no PropertyFormula element matches
        // propertyName.
        PropertyFormula result = null;
        // Child nodes can include text and comments, so only Element nodes are handed to
        // readFormula.
        for( int i = 0; i < formulaElements.getLength(); i++ ) {
            if( formulaElements.item( i ) instanceof Element ) {
                result = readFormula( (Element)formulaElements.item( i ), chart, propertyName );
                // readFormula returns null for a formula whose propertyType differs from
                // propertyName, so the scan goes on until the first match.
                if( result != null ) { // formula found
                    return result;
                }
            }
        }
        // Reached only when no element matched, so this is always null here.
        return result;
    }

    /**
     * Write a field.
     * 
     * @param pw
     *            the writer.
     * @param indent
     *            the indent level.
     * @param field
     *            the field, may be null.
     */
    public static void writeField(PrintWriter pw, int indent, ReportField field) {
        // A null field writes nothing, so callers can pass optional fields without checking.
        if( field != null ) {
            field.writeField( pw, indent );
        }
    }

    /**
     * Read the dataset fields.
     * 
     * @param datasetElement
     *            chart dataset dom.
     * @param dataset
     *            the dataset.
     * @param chart
     *            the current jfreechart.
     */
    public static void readFields(Element datasetElement, Dataset2 dataset, JFreeChartElement chart) {
        // May be null; resolveField then finds nothing, and each field is added without a source
        // field.
        ReportDatabase db = chart.owner.getReportOptions();

        NodeList nodes = datasetElement.getChildNodes();

        // Each "Field" child becomes one SummaryField in the dataset, in document order; for
        // slot-based datasets that order decides which slot it fills.
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !(nodes.item( i ) instanceof Element) ) {
                continue;
            }
            Element element = (Element)nodes.item( i );
            if( element.getNodeName().equals( "Field" ) ) {
                // These are the defaults for anything the element leaves out; -1 for valueType
                // means the value type is left unchanged.
                int valueType = -1;
                String name = null;
                ReportField field = null;
                ReportField field2 = null;
                int operation = 0;
                int summaryNth = 0;
                int summaryType = 0;
                // Used as the group number type when the XML gives none.
                int groupNumberType = 3;
                boolean showAsPercValue = false;
                boolean executeOnDb = false;

                // the attributes type and id are not evaluated
                if( element.getAttribute( "type" ).length() > 0 ) {
                }
                if( element.getAttribute( "id" ).length() > 0 ) {
                }

                // get attribute valueType
                String att = element.getAttribute( "valueType" );
                // Integer.parseInt throws NumberFormatException on non-numeric text, and nothing
                // in this method catches it, so a bad valueType aborts the whole read.
                if( att.length() > 0 ) {
                    valueType = Integer.parseInt( att );
                }

                NodeList fieldAttributes = element.getChildNodes();
                // Each setting can appear as a dedicated element such as "Operation value='2'" or
                // as "Attribute name='operation' value='2'"; both forms write to the same local,
                // and a later element overrides an earlier one.
                for( int j = 0; j < fieldAttributes.getLength(); j++ ) {
                    Node node = fieldAttributes.item( j );

                    if( !(node instanceof Element) ) {
                        continue;
                    }
                    Element attribute = (Element)node;
                    // Settings with their own element name are handled here; plain "Attribute"
                    // elements go to the else branch below.
                    if( !attribute.getNodeName().equals( "Attribute" ) ) {
                        if( attribute.getNodeName().equals( "Reference" ) ) {
                            String refType = attribute.getAttribute( "type" );
                            String refId = attribute.getAttribute( "refname" );
                            // "refname" is preferred; "value" is read only when "refname" is
                            // missing or empty.
                            if( refId.length() == 0 ) {
                                refId = attribute.getAttribute( "value" );
                            }
                            String refName = attribute.getAttribute( "name" );
                            if( refName.length() > 0 ) {
                                // A reference named "id" sets the main field and "2ndField" sets
                                // the second field; references with any other name are ignored.
                                if( refName.equals( "id" ) ) {
                                    field = resolveField( chart, db, refType, refId );
                                }
                                if( refName.equals( "2ndField" ) ) {
                                    field2 = resolveField( chart, db, refType, refId );
                                }
                            }
                        }
                        // A "Reference" element also reaches this check, but its node name matches
                        // none of the names tested here, so it changes nothing else.
                        if( attribute.getNodeName().equals( ReportField.AttributeName.Name.name() ) ) {
                            String value = attribute.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                name = value;
                            }
                        } else {
                            // Each value element is parsed only when non-empty; an empty value
                            // keeps the default from above.
                            if( attribute.getNodeName().equals( SummaryField.Attribute2.Operation.name() ) ) {
                                String value = attribute.getAttribute( "value" );
                                if( value.length() > 0 ) {
                                    operation = Integer.parseInt( value );
                                }
                            }

                            if( attribute.getNodeName().equals( SummaryField.Attribute2.SummaryNth.name() ) ) {
                                String value = attribute.getAttribute( "value" );
                                if( value.length() > 0 ) {
                                    summaryNth = Integer.parseInt( value );
                                }
                            }

                            if( attribute.getNodeName().equals( SummaryField.Attribute2.SummaryType.name() ) ) {
                                String value = attribute.getAttribute( "value" );
                                if( value.length() > 0 ) {
                                    summaryType = Integer.parseInt( value );
                                }
                            }

                            if( attribute.getNodeName().equals( ReportField.AttributeName.GroupNumberType.name() ) ) {
                                String value = attribute.getAttribute( "value" );
                                if( value.length() > 0 ) {
                                    groupNumberType = Integer.parseInt( value );
                                }
                            }

                            if( attribute.getNodeName().equals( SummaryField.Attribute2.ShowAsPercentValue.name() ) ) {
                                String value = attribute.getAttribute( "value" );
                                if( value.length() > 0 ) {
                                    showAsPercValue = Boolean.valueOf( value ).booleanValue();
                                }
                            }

                            if( attribute.getNodeName().equals( SummaryField.Attribute2.ExecuteOnDb.name() ) ) {
                                String value = attribute.getAttribute( "value" );
                                if( value.length() > 0 ) {
                                    executeOnDb = Boolean.valueOf( value ).booleanValue();
                                }
                            }
                        }
                    } else {
                        // The legacy form keys on the "name" attribute, which uses spaced or
                        // underscored lowercase names instead of the element names used above.
                        String attName = attribute.getAttribute( "name" );
                        if( attName.length() > 0 ) {
                            String value2 = attribute.getAttribute( "value" );
                            if( attName.equals( "name" ) ) {
                                if( value2.length() > 0 ) {
                                    name = value2;
                                }
                            } else if( attName.equals( "operation" ) ) {
                                if( value2.length() > 0 ) {
                                    operation = Integer.parseInt( value2 );
                                }
                            } else if( attName.equals( "summary_nth" ) ) {
                                if( value2.length() > 0 ) {
                                    summaryNth = Integer.parseInt( value2 );
                                }
                            } else if( attName.equals( "summary_type" ) ) {
                                if( value2.length() > 0 ) {
                                    summaryType = Integer.parseInt( value2 );
                                }
                            } else if( attName.equals( "group_number" ) ) {
                                // the group number is not evaluated
                                if( value2.length() > 0 ) {
                                }
                            } else if( attName.equals( "group number type" ) ) {
                                if( value2.length() > 0 ) {
                                    groupNumberType = Integer.parseInt( value2 );
                                }
                            } else if( attName.equals( "show as percent value" ) ) {
                                if( value2.length() > 0 ) {
                                    showAsPercValue = Boolean.valueOf( value2 ).booleanValue();
                                }
                            } else if( attName.equals( "execute on db" ) ) {
                                if( value2.length() > 0 ) {
                                    executeOnDb = Boolean.valueOf( value2 ).booleanValue();
                                }
                            }
                        }
                    }
                }

                // The dataset decides where the field goes; the result can be null when the
                // dataset type has no slot or all its slots are full.
                SummaryField newSF = addSummaryField( operation, field, field2, summaryNth, dataset );

                // The catch also covers a null newSF and setter rejections, so such a field keeps
                // whatever settings it had before the failing call.
                try {
                    if( name != null ) {
                        newSF.setName( name );
                    }
                    if( valueType != -1 ) {
                        newSF.setValueType( valueType );
                    }
                    newSF.setGroupNumberType( groupNumberType );
                    // Written directly, without a setter, so any value parsed from summary_type or
                    // SummaryType is stored as given.
                    newSF.typeFlags = summaryType;
                    newSF.setShowAsPercentValue( showAsPercValue );
                    newSF.executeOnDb = executeOnDb;
                } catch( Exception ex ) {
                    // invalid values are ignored
                }
            }
        }
    }

    /**
     * Returns null, without logging, when db is null or refType or refId is empty; otherwise it
     * tries a type-specific lookup first and then a lookup by name.
     */
    private static ReportField resolveField(JFreeChartElement chart, ReportDatabase db, String refType, String refId) {
        ReportField field = null;
        // With no parent context there are no formula or summary lists to search, so those two
        // reference types go straight to the name lookup below.
        boolean runMode = (chart.getParentContext() == null);
        // Example: type "DatabaseField" with refname "Orders.Amount" gives
        // db.findDatabaseField("Orders.Amount").
        if( ((db != null) && (refType.length() > 0)) && (refId.length() > 0) ) {
            if( refType.equals( "DatabaseField" ) ) {
                field = db.findDatabaseField( refId );
            } else if( refType.equals( "FormulaField" ) && !runMode ) {
                // Searches the parent context's current formula list by qualified name.
                NamedList formulas = chart.getParentContext().currentState.formulaList;
                if( formulas != null ) {
                    for( int k = 0; k < formulas.size(); k++ ) {
                        PropertyFormula formula = (PropertyFormula)formulas.get( k );
                        // The match ignores case and the loop does not stop at a hit, so if
                        // several entries match, the last one in list order is returned.
                        if( (formula != null) && formula.getQualifiedName().equalsIgnoreCase( refId ) ) {
                            field = formula;
                        }
                    }
                }
            } else if( refType.equals( "SqlExprField" ) ) {
                // SQL expression fields are looked up in the database object, the same as database
                // fields.
                field = db.findSqlField( refId );
            } else if( refType.equals( "SummaryField" ) && !runMode ) {
                NamedList summaryFields = chart.getParentContext().currentState.fieldList;
                if( summaryFields != null ) {
                    for( int k = 0; k < summaryFields.size(); k++ ) {
                        SummaryField summaryField = (SummaryField)summaryFields.get( k );
                        if( (summaryField != null) && summaryField.getQualifiedName().equalsIgnoreCase( refId ) ) {
                            field = summaryField;
                        }
                    }
                }
            }
            // The fallback by name runs for every reference type, including unknown ones and
            // lookups skipped in run mode.
            if( field == null ) { // field not found
                field = ReportDatabase.findFieldByName( refId, chart.owner );
            }

            // Field not found.
            if( field == null ) {
                // Only logs the error; the caller still receives null and must handle a missing
                // field.
                ReportHelper.error( "[Chart] field " + refId + " not found." );
            }
        }
        return field;
    }

    /**
     * Returns the SummaryField the dataset created, or null. For slot-based datasets each call
     * fills the first empty slot in a fixed order.
     */
    public static SummaryField addSummaryField(int operation, ReportField field, ReportField field2, int summaryNth, Dataset2 dataset) {
        SummaryField newSF = null;
        // The checks are not exclusive: a dataset that is an instance of several of these types
        // passes through each matching block, and the last block that assigns newSF decides the
        // result.
        if( dataset instanceof ForAllRecordsDataset ) {
            if( ((ForAllRecordsDataset)dataset).addField( operation, field, field2, summaryNth ) ) {
                int count = ((ForAllRecordsDataset)dataset).getFieldCount();
                newSF = ((ForAllRecordsDataset)dataset).getField( count - 1 );
            }
        }
        // A two-group dataset has a single data field, so each call replaces the previous one.
        if( dataset instanceof TwoGroupsDataset ) {
            ((TwoGroupsDataset)dataset).setDataField( operation, field, field2, summaryNth );
            newSF = ((TwoGroupsDataset)dataset).getDataField();
        }
        // Example: three Field elements fill X, then Y, then Size; a fourth call finds all slots
        // set and leaves newSF null.
        if( dataset instanceof XYForAllRecordsDataset ) {
            if( ((XYForAllRecordsDataset)dataset).getXField() == null ) {
                ((XYForAllRecordsDataset)dataset).setXField( operation, field, field2, summaryNth );
                newSF = ((XYForAllRecordsDataset)dataset).getXField();
            } else if( ((XYForAllRecordsDataset)dataset).getYField() == null ) {
                ((XYForAllRecordsDataset)dataset).setYField( operation, field, field2, summaryNth );
                newSF = ((XYForAllRecordsDataset)dataset).getYField();
            } else if( ((XYForAllRecordsDataset)dataset).getSizeField() == null ) {
                ((XYForAllRecordsDataset)dataset).setSizeField( operation, field, field2, summaryNth );
                newSF = ((XYForAllRecordsDataset)dataset).getSizeField();
            }
        }
        // Gantt datasets fill start, end and third slots in that order.
        if( dataset instanceof GanttForEachRecordDataset ) {
            if( ((GanttForEachRecordDataset)dataset).getStartField() == null ) {
                ((GanttForEachRecordDataset)dataset).addStartField( operation, field, field2, summaryNth );
                newSF = ((GanttForEachRecordDataset)dataset).getStartField();
            } else if( ((GanttForEachRecordDataset)dataset).getEndField() == null ) {
                ((GanttForEachRecordDataset)dataset).addEndField( operation, field, field2, summaryNth );
                newSF = ((GanttForEachRecordDataset)dataset).getEndField();
            } else if( ((GanttForEachRecordDataset)dataset).getThirdField() == null ) {
                ((GanttForEachRecordDataset)dataset).addThirdField( operation, field, field2, summaryNth );
                newSF = ((GanttForEachRecordDataset)dataset).getThirdField();
            }
        }
        // Each branch tests one getter, calls the add method of the same slot, and returns the
        // field of the getter it tested.
        if( dataset instanceof StockForAllRecordsDataset ) {
            // Stock datasets have four slots, filled first to fourth in document order; a fifth
            // call returns null.
            if( ((StockForAllRecordsDataset)dataset).getFirstField() == null ) {
                ((StockForAllRecordsDataset)dataset).addFirstField( operation, field, field2, summaryNth );
                newSF = ((StockForAllRecordsDataset)dataset).getFirstField();
            } else if( ((StockForAllRecordsDataset)dataset).getSecondField() == null ) {
                ((StockForAllRecordsDataset)dataset).addSecondField( operation, field, field2, summaryNth );
                newSF = ((StockForAllRecordsDataset)dataset).getSecondField();
            } else if( ((StockForAllRecordsDataset)dataset).getThirdField() == null ) {
                ((StockForAllRecordsDataset)dataset).addThirdField( operation, field, field2, summaryNth );
                newSF = ((StockForAllRecordsDataset)dataset).getThirdField();
            } else if( ((StockForAllRecordsDataset)dataset).getFourthField() == null ) {
                ((StockForAllRecordsDataset)dataset).addFourthField( operation, field, field2, summaryNth );
                newSF = ((StockForAllRecordsDataset)dataset).getFourthField();
            }
        }
        // Null when no instanceof branch applied, when all slots were full, or when
        // ForAllRecordsDataset.addField returned false.
        return newSF;
    }

    /**
     * Write a group.
     * 
     * @param pw
     *            the writer.
     * @param indent
     *            the indent level.
     * @param group
     *            the group to write.
     * @param isCategory
     *            true for a category group, false for a series group.
     */
    public static void writeGroup(PrintWriter pw, int indent, AreaPairRenderer group, boolean isCategory) {
        // The post-increment keeps the open and close tags at the caller's indent and writes the
        // properties one level deeper; for indent 2, the tags are at level 2 and the properties at
        // level 3.
        String indStr = ReportHelper.getIndent( indent++ );
        String tagName = null;

        if( isCategory ) {
            tagName = "CategoryGroup"; //$NON-NLS-1$
        } else {
            tagName = "SeriesGroup"; //$NON-NLS-1$
        }

        // write start tag
        ChartXmlUtil.writeTag( pw, indStr, tagName, null, false );

        // write group properties
        (group).writeProperties( pw, indent, false );

        // write end tag
        ChartXmlUtil.writeTag( pw, indStr, tagName, null, true );
    }

    /**
     * Read the chart groups.
     * 
     * @param groupElement
     *            chart groups dom.
     * @param dataset
     *            the dataset.
     * @param chart
     *            the current jfreechart.
     */
    public static void readGroups(Element groupElement, Dataset2 dataset, JFreeChartElement chart) {
        // These locals are declared outside the loop; the per-group ones are reset at the start of
        // each group element below.
        int sort = -1;
        AreaPairRenderer group = null;
        ReportField field = null;
        String refType = null;
        String refId = null;
        int customizeGroupName = -1;
        int printSection = -1;
        ValueRangeList valueList = null;
        PropertyFormula nameFormula = null;
        GroupBySummary groupBySummary = null;
        String tagName = null;

        // May be null; references are then not resolved, no field is found and no new group is
        // created.
        ReportDatabase db = chart.owner.getReportOptions();

        NodeList nodes = groupElement.getChildNodes();

        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !(nodes.item( i ) instanceof Element) ) {
                continue;
            }
            Element element = (Element)nodes.item( i );
            String name = null;
            // Both element names use the same parsing; only createGroup uses the tag name to
            // choose the dataset slot.
            if( element.getNodeName().equals( "CategoryGroup" ) || element.getNodeName().equals( "SeriesGroup" ) ) {
                // Resets the values read for the previous group so that they do not carry over
                // into this one.
                field = null;
                sort = -1;
                customizeGroupName = -1;
                nameFormula = null;
                groupBySummary = null;
                valueList = null;

                tagName = element.getNodeName();

                NodeList groupAttributes = element.getChildNodes();
                for( int j = 0; j < groupAttributes.getLength(); j++ ) {
                    if( !(groupAttributes.item( j ) instanceof Element) ) {
                        continue;
                    }
                    Element attribute = (Element)groupAttributes.item( j );
                    if( !attribute.getNodeName().equals( "Attribute" ) ) {
                        if( attribute.getNodeName().equals( "PropertyFormula" ) ) {
                            // An empty property name turns off the propertyType check in
                            // readFormula, so any PropertyFormula here is accepted and registered
                            // as a formula field.
                            nameFormula = readFormula( attribute, chart, "" );
                        } else if( attribute.getNodeName().equals( "Reference" ) ) {
                            refType = attribute.getAttribute( "type" );
                            refId = attribute.getAttribute( "refname" );
                            // As in readFields, "refname" is preferred and "value" is the
                            // fallback.
                            if( refId.length() == 0 ) {
                                refId = attribute.getAttribute( "value" );
                            }
                            // The reference is resolved only when both type and id are present.
                            if( (db != null) && (refType.length() > 0) ) {
                                if( refId.length() > 0 ) {
                                    field = resolveField( chart, db, refType, refId );
                                }
                            }
                        } else if( attribute.getNodeName().equals( "GroupBySummary" ) ) {
                            // The GroupBySummary parses its own XML and returns the name of the
                            // summary field it sorts by.
                            groupBySummary = new GroupBySummary();
                            groupBySummary.setReportData( chart.owner.getDataCursor() );

                            name = groupBySummary.parseXml( attribute );
                            // A leading '#' is removed before the lookup; for example "#Sum1" is
                            // looked up as "Sum1".
                            if( (name.length() > 0) && (name.charAt( 0 ) == '#') ) {
                                name = name.substring( 1 );
                            }
                            // Only the dataset's own fields are searched, so the Field elements
                            // have to be read before the groups for this lookup to succeed.
                            SummaryField summaryField = dataset.findField( name );
                            if( summaryField != null ) {
                                groupBySummary.addSummaryField( summaryField );
                            } else { // group by summary field is missing
                                // With no matching summary field the group-by-summary setting is
                                // dropped, and the sort==4 check below then falls back to sort 0.
                                groupBySummary = null;
                            }
                        } else if( attribute.getNodeName().equals( "ValueRangeList" ) ) {
                            // The value range list gets the report as its context before it parses
                            // its XML.
                            valueList = new ValueRangeList();
                            valueList.setContext( chart.owner );
                            valueList.readXml( attribute );
                        } else if( attribute.getNodeName().equals( AreaPairRenderer.GroupAttribute.SortType.name() ) ) {
                            String value = attribute.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                sort = Integer.parseInt( value );
                            }
                        } else if( attribute.getNodeName().equals( AreaPairRenderer.GroupAttribute.CustomizeGroupName.name() ) ) {
                            String value = attribute.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                customizeGroupName = Integer.parseInt( value );
                            }
                        } else if( attribute.getNodeName().equals( AreaPairRenderer.GroupAttribute.PrintSection.name() ) ) {
                            String value = attribute.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                printSection = Integer.parseInt( value );
                            }
                        }
                    } else {
                        // The legacy "Attribute" form, keyed by the name attribute; it covers
                        // sort, customize name and print section only.
                        name = attribute.getAttribute( "name" );
                        if( name.length() > 0 ) {
                            String value2 = attribute.getAttribute( "value" );
                            if( name.equals( "sort_type" ) ) {
                                if( value2.length() > 0 ) {
                                    sort = Integer.parseInt( value2 );
                                }
                            } else if( name.equals( "customize group name" ) ) {
                                if( value2.length() > 0 ) {
                                    customizeGroupName = Integer.parseInt( value2 );
                                }
                            } else if( name.equals( "print section" ) ) {
                                if( value2.length() > 0 ) {
                                    printSection = Integer.parseInt( value2 );
                                }
                            }
                        }
                    }
                }

                // A group is created only when the reference resolved; createGroup puts it into
                // the dataset slot chosen by the tag name.
                if( field != null ) {
                    group = createGroup( field, tagName, dataset );
                }

                // Setter failures are caught below, so one bad value stops the remaining settings
                // for this group without aborting the read.
                if( group != null ) {
                    try {
                        // Only sort values 0 to 4 are applied; -1 means the XML gave none.
                        if( sort > -1 && sort >= 0 && sort <= 4 ) {
                            group.setSort( sort );
                        }

                        // Print section is applied only in the range 0 to 11.
                        if( printSection >= 0 && printSection <= 11 ) {
                            group.setPrintSection( printSection );
                        }

                        // Only modes 0, 1 and 2 are set as the customize-name mode.
                        if( customizeGroupName == 0 || customizeGroupName == 1 || customizeGroupName == 2 ) {
                            group.setCustomizeNameMode( customizeGroupName );
                        }

                        // The name formula is applied for any mode other than -1 and 0, even one
                        // outside the range checked above; for example, 5 skips
                        // setCustomizeNameMode but still sets the formula.
                        if( customizeGroupName != -1 && customizeGroupName != 0 && nameFormula != null ) {
                            group.setGroupNameFormula( nameFormula );
                        }

                        // Sort 4 needs a group-by-summary; without one the group is set back to
                        // sort 0.
                        if( sort == 4 ) {
                            if( groupBySummary != null ) {
                                group.setGroupBySummary( groupBySummary );
                            } else {
                                group.setSort( 0 );
                            }
                        }

                        // The value ranges are used only with sort 3 and are otherwise discarded.
                        if( sort == 3 && valueList != null ) {
                            group.setValueRanges( valueList );
                        }
                    } catch( Exception e ) {
                        // invalid values are ignored
                    }
                }
            }
        }
    }

    /**
     * Create the category or series group of the dataset.
     * 
     * @param field
     *            the field to group by.
     * @param tagName
     *            "CategoryGroup" or "SeriesGroup".
     * @param dataset
     *            the dataset.
     * @return the new group, or null.
     */
    public static AreaPairRenderer createGroup(ReportField field, String tagName, Dataset2 dataset) {
        // Calls the setter for the dataset type and returns the group that the setter created;
        // returns null for dataset types not listed here.
        AreaPairRenderer group = null;
        if( dataset instanceof OneGroupDataset ) {
            ((OneGroupDataset)dataset).setCategoryGroup( field );
            group = ((OneGroupDataset)dataset).getCategoryGroup();
        }
        if( dataset instanceof StockOneGroupDataset ) {
            ((StockOneGroupDataset)dataset).setCategoryGroup( field );
            group = ((StockOneGroupDataset)dataset).getCategoryGroup();
        }
        if( dataset instanceof XYOneGroupDataset ) {
            ((XYOneGroupDataset)dataset).setCategoryGroup( field );
            group = ((XYOneGroupDataset)dataset).getCategoryGroup();
        }
        // Two-group datasets put a CategoryGroup into the first group and a SeriesGroup into the
        // second; any other tag name leaves the group null.
        if( dataset instanceof TwoGroupsDataset ) {
            if( tagName.equals( "CategoryGroup" ) ) {
                ((TwoGroupsDataset)dataset).setFirstGroup( field );
                group = ((TwoGroupsDataset)dataset).getFirstGroup();
            } else if( tagName.equals( "SeriesGroup" ) ) {
                ((TwoGroupsDataset)dataset).setSecondGroup( field );
                group = ((TwoGroupsDataset)dataset).getSecondGroup();
            }
        }
        if( dataset instanceof GanttOneGroupDataset ) {
            if( tagName.equals( "CategoryGroup" ) ) {
                ((GanttOneGroupDataset)dataset).setCategoryGroup( field );
                group = ((GanttOneGroupDataset)dataset).getCategoryGroup();
            } else if( tagName.equals( "SeriesGroup" ) ) {
                ((GanttTwoGroupsDataset)dataset).setSeriesGroup( field );
                group = ((GanttTwoGroupsDataset)dataset).getSeriesGroup();
            }
        }
        return group;
    }

    /**
     * Read a PropertyFormula of the dom.
     * 
     * @param formulaDom
     *            the current PropertyFormula dom element.
     * @param chart
     *            the JFreeChartElement the formula belongs to.
     * @param propertyName
     *            the property name of the formula.
     * @return the new formula.
     */
    public static PropertyFormula readFormula(Element formulaDom, JFreeChartElement chart, String propertyName) {
        // Returns null for a non-PropertyFormula element, or when propertyName is non-empty and
        // differs from the element's propertyType. A formula field is added to the report only
        // after that check passes.
        PropertyFormula formula = null;
        if( formulaDom.getNodeName().equals( "PropertyFormula" ) ) { //$NON-NLS-1$
            int valueType = -1;
            int formulaSymbol = -1;
            // Default flags value, used when no basic-syntax setting is present.
            int flags = 1001;
            String text = "";

            // get attribute valueType
            String att = formulaDom.getAttribute( "valueType" ); //$NON-NLS-1$
            // A non-numeric valueType throws NumberFormatException out of this method.
            if( att.length() > 0 ) {
                valueType = Integer.parseInt( att );
            }

            // get attribute propertyType
            att = formulaDom.getAttribute( "propertyType" ); //$NON-NLS-1$
            // propertyType is text; it is converted to the same symbol id that getSymbolId gives
            // for propertyName, which allows the comparison below.
            if( att.length() > 0 ) {
                formulaSymbol = FormulaProperties.getSymbolId( att );
            }

            // Settings and the formula text can each come from several child forms; a later child
            // overrides an earlier one.
            NodeList subNodes = formulaDom.getChildNodes();
            for( int j = 0; j < subNodes.getLength(); j++ ) {
                Node subNode = subNodes.item( j );

                if( subNode instanceof Element ) {
                    Element subElement = (Element)subNode;
                    if( subElement.getNodeName().equals( "Attribute" ) ) { //$NON-NLS-1$
                        String name = subElement.getAttribute( "name" ); //$NON-NLS-1$
                        if( name.length() > 0 ) {
                            // In the legacy form only "basic syntax" is read: "true" (in any case)
                            // gives 1002, and any other non-empty value gives 1001.
                            if( name.equals( "basic syntax" ) ) { //$NON-NLS-1$
                                String value = subElement.getAttribute( "value" ); //$NON-NLS-1$
                                if( value.length() > 0 ) {
                                    if( Boolean.valueOf( value ).booleanValue() ) {
                                        flags = 1002;
                                    } else {
                                        flags = 1001;
                                    }
                                }
                            }
                        }
                    } else if( subElement.getNodeName().equals( PropertyFormula.FieldAttribute.BasicSyntax.name() ) ) {
                        // Resets to the default first, so an empty value element gives 1001 even
                        // after an earlier setting.
                        flags = 1001;
                        String value = subElement.getAttribute( "value" );
                        if( value.length() > 0 ) {
                            try {
                                // A numeric value is used as the flags as given; "true" fails to
                                // parse, logs a warning and gives 1002, while "false" stays at
                                // 1001.
                                flags = Integer.parseInt( value );
                            } catch( NumberFormatException e2 ) {
                                ReportHelper.warn( e2 );
                                // if it is a boolean value
                                if( Boolean.valueOf( value ).booleanValue() ) {
                                    flags = 1002;
                                }
                            }
                        }
                    } else if( subElement.getNodeName().equals( ReportTag.TextData.name() ) ) { // reads text content as CDATA section
                        // Only the first CDATA section inside TextData is used; other child node
                        // types are ignored.
                        NodeList nodes = subElement.getChildNodes();
                        for( int k = 0; k < nodes.getLength(); k++ ) {
                            Node node = nodes.item( k );
                            if( node.getNodeType() == Node.CDATA_SECTION_NODE ) {
                                text = node.getNodeValue();
                                break;
                            }
                        }
                    }
                } else if( subNode.getNodeType() == Node.CDATA_SECTION_NODE ) {
                    // A CDATA section placed directly under the formula element also sets the
                    // text.
                    text = subNode.getNodeValue();
                }
            }
            // A null or empty propertyName accepts any formula; otherwise only a formula whose
            // propertyType gives the same symbol id is returned.
            if( (propertyName != null) && (!propertyName.isEmpty()) ) {
                if( formulaSymbol != FormulaProperties.getSymbolId( propertyName ) ) {
                    return null;
                }
            }
            // The text is trimmed before the formula field is created on the report options, so
            // surrounding whitespace from the CDATA is dropped.
            formula = chart.owner.getReportOptions().addFormulaField( propertyName, text.trim(), 3 );
            // Without a propertyType the property index keeps whatever addFormulaField assigned.
            if( formulaSymbol != -1 ) {
                formula.propertyIndex = formulaSymbol;
            }
            // Passes -1 when the XML gave no valueType.
            formula.setValueType( valueType );
            formula.setFlags( flags );
        }
        return formula;
    }

    /**
     * Bind the label field of the dataset.
     * 
     * @param labelFieldNode
     *            LabelField element to bind the field.
     * @param dataset
     *            the data set to bind the field.
     * @param chart
     *            the JFreeChartElement the labelfield belongs to.
     */
    public static void bindLabelField(Element labelFieldNode, Dataset2 dataset, JFreeChartElement chart) {
        // When db is null, the label field is still set, but to null.
        ReportDatabase db = chart.owner.getReportOptions();
        String refId;
        String refType;
        NodeList nodes = labelFieldNode.getChildNodes();
        // Other element names are ignored, and the dataset is left unchanged.
        if( labelFieldNode.getNodeName().equals( "LabelField" ) ) {

            for( int i = 0; i < nodes.getLength(); i++ ) {
                if( !(nodes.item( i ) instanceof Element) ) {
                    continue;
                }
                Element element = (Element)nodes.item( i );
                if( element.getNodeName().equals( "Reference" ) ) {
                    refType = element.getAttribute( "type" );
                    // As in the other readers, "refname" is preferred and "value" is the fallback.
                    refId = element.getAttribute( "refname" );
                    if( refId.length() == 0 ) {
                        refId = element.getAttribute( "value" );
                    }
                    String refName = element.getAttribute( "name" );
                    // The first Reference with a non-empty name is used, whatever that name is.
                    if( refName.length() > 0 ) {
                        ReportField labelField = null;
                        if( db != null ) {
                            // resolveField logs a missing field and returns null, and that null is
                            // then set as the label field.
                            labelField = resolveField( chart, db, refType, refId );
                        }
                        // Only a ForEachRecordDataset takes a label field; for other datasets the
                        // loop goes on and the references have no effect.
                        if( dataset instanceof ForEachRecordDataset ) {
                            ((ForEachRecordDataset)dataset).setLabelField( labelField );
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Create the format given by the type attribute.
     * 
     * @param labelFormatNumber
     *            the element with the type attribute.
     * @return the new format, or null for an unknown type.
     */
    public static ReportFormat createNumberFormat(Element labelFormatNumber) {
        // Dispatches on the type attribute; a missing or unknown type returns null.
        ReportFormat format = null;
        String name;
        name = labelFormatNumber.getAttribute( "type" );
        if( name.length() > 0 ) {
            if( name.equals( "FixedNumberFormat" ) ) {
                // The fixed number format is created with 0 as its constructor argument.
                format = new FixedNumberFormat( 0 );
            } else if( name.equals( "PatternNumberFormat" ) ) {
                format = new PatternNumberFormat();
            } else if( name.equals( "DateTimeFormat" ) ) {
                format = new DateTimeFormat();
            } else if( name.equals( "PatternDateTimeFormat" ) ) {
                format = new PatternDateTimeFormat();
            }
        }
        return format;
    }

    /**
     * Write a field id.
     * 
     * @param pw
     *            the writer.
     * @param indent
     *            the indent level.
     * @param field
     *            the referenced field.
     */
    public static void writeFieldId(PrintWriter pw, int indent, ReportField field) {
        // The reference is built in a buffer first so that an empty result prints nothing.
        StringBuilder sb = new StringBuilder();
        ReportXmlWriter.appendFieldReference( sb, indent, field, "id" );
        // appendFieldReference can leave the buffer empty, for example for a field it cannot
        // reference, and nothing is printed then.
        if( sb.length() > 0 ) {
            pw.print( sb );
        }
    }

    /**
     * Parse a font from the corresponding DoM structure.
     * 
     * @param fontDom
     *            the current structure.
     * @return the read font.
     */
    public static Font readFont(NodeList fontDom) {
        // Defaults used for any font setting the XML leaves out: SansSerif, size 12, plain.
        String name = "SansSerif";
        int size = 12;
        int fontStyle = Font.PLAIN;

        // get font attributes
        for( int i = 0; i < fontDom.getLength(); i++ ) {
            Node attNode = fontDom.item( i );
            String nodeName = attNode.getNodeName();
            // Each setting is read from the node's "value" attribute; a later node with the same
            // name overrides an earlier one.
            if( nodeName.equals( "FontName" ) ) {
                name = attNode.getAttributes().getNamedItem( "value" ).getNodeValue();
            } else if( nodeName.equals( "FontSize" ) ) {
                // The size is parsed as an integer; for example "10" gives a 10-point font.
                size = Integer.valueOf( attNode.getAttributes().getNamedItem( "value" ).getNodeValue() ).intValue();
            } else if( nodeName.equals( "FontStyle" ) ) {
                fontStyle = Integer.valueOf( attNode.getAttributes().getNamedItem( "value" ).getNodeValue() ).intValue();
            }
        }
        // The style is passed as the raw integer from the XML and is read as AWT Font style bits.
        return new Font( name, fontStyle, size );
    }

    /**
     * Read the font color of a DoM structure.
     * 
     * @param fontDom
     *            the current structure.
     * @return the font color, or 0 if not set.
     */
    public static int readFontColor(NodeList fontDom) {
        // Scans the same node list that readFont uses, looking only for FontColor.
        for( int i = 0; i < fontDom.getLength(); i++ ) {
            Node attNode = fontDom.item( i );
            String nodeName = attNode.getNodeName();
            if( nodeName.equals( "FontColor" ) ) {
                // The first FontColor wins; its value is parsed as a decimal integer.
                return Integer.valueOf( attNode.getAttributes().getNamedItem( "value" ).getNodeValue() ).intValue();
            }
        }
        // 0 means no FontColor element was present; the caller cannot tell this from a color
        // stored as 0.
        return 0;
    }
}
