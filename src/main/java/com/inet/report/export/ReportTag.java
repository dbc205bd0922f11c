/*
 * Maps tag names to a fixed set of constants, each carrying a flag that says whether the tag is a
 * container. A static table, filled once when the class loads, keys each constant except Unknown
 * by its exact, case-sensitive name. ofName looks a name up in that table and falls back to
 * Unknown, so callers never get null. Callers read the flag through isContainer after resolving a
 * name.
 */
package com.inet.report.export;

import java.util.HashMap;

/**
 * Report tags by names.
 */
public enum ReportTag
{
    /**
     * The constructor argument is the container flag; in this first block only DefaultPromptValues
     * passes true.
     */
    TextData(false),
    Area(false),
    AreaPair(false),
    AreaPairProperties(false),
    AreaProperties(false),
    Attribute(false),
    AutomaticScale(false),
    AxisLineColor(false),
    AxisTitle(false),
    Background(false),
    BarMarginPercent(false),
    BeanProperty(false),
    CategoryAxis(false),
    CategoryGroup(false),
    ColorBySeries(false),
    ColorSequence(false),
    Column(false),
    CrosstabSection(false),
    DataAxis(false),
    DatabaseFields(false),
    Dataset(false),
    Datasource(false),
    DataSourceConfiguration(false),
    DefaultPromptValues(true),
    DefaultValue(false),
    DefaultValueProvider(false),
    DrawConnectedLines(false),
    DrawOutOfScale(false),
    Element(false),
    Field(false),
    FileReference(false),
    Footnote(false),
    Format(false),
    FormulaFields(false),
    GridlineColor(false),
    GridLineFormat(false),
    GridLineStyle(false),
    GridlinesVisible(false),
    GroupNameFields(false),
    Groups(false),
    Header(false),
    ItemLabelGap(false),
    ItemLabelPosition(false),
    ItemShape(false),
    Join(false),
    Label(false),
    Legend(false),
    LegendLayout(false),
    Link(false),
    NumberOfDecimalPlaces(false),
    NumberOfDivisions(false),
    Orientation(false),
    Outline(false),
    Plot(false),
    PromptFields(false),
    /**
     * Lower-case name: the lookup is case-sensitive, so "Property" resolves to Unknown, not to
     * this constant.
     */
    property(false),
    PropertyFormula(false),
    QueryChanges(false),
    QueryChange(false),
    RangeNumber(false),
    Reference(false),
    Report(false),
    ReportProperties(false),
    Section(false),
    SectionProperties(false),
    SeriesAxis(false),
    SeriesGroup(false),
    ShowCumulativeValues(false),
    ShowLabel(false),
    ShowValue(false),
    SortFields(false),
    Sql(false),
    SQLFields(false),
    StepWidth(false),
    SubreportLink(false),
    Subtitle(false),
    SummaryFields(false),
    Sums(false),
    Tablesource(false),
    TickLabelAdjusting(false),
    ValueRange(false),
    ValueRangeList(false),
    Warning(false),
    UserFunction(false),
    UserFunctions(false),
    /**
     * Returned by ofName for any unregistered name. It is itself never put into the table, so
     * ofName("Unknown") reaches it only through the fallback.
     */
    Unknown(false),

    /**
     * From here on the constants pass true, with GroupBySummary as the one false entry.
     */
    Chart2Properties(true),
    CommonProperties(true),
    Database(true),
    GeneralJavaBeanProperties(true),
    JavaBeanProperties(true),
    LineProperties(true),
    BooleanProperties(true),
    BorderProperties(true),
    HyperlinkProperties(true),
    TextProperties(true),
    PictureProperties(true),
    BoxProperties(true),
    SubreportProperties(true),
    SubreportLinks(true),
    FontProperties(true),
    NumberProperties(true),
    DateProperties(true),
    TimeProperties(true),
    DateTimeProperties(true),
    StringProperties(true),
    CrossTabProperties(true),
    CrossTabRowProperties(true),
    CrossTabColumnProperties(true),
    CrossTabCellProperties(true),
    /**
     * Differs from SummaryFields only in the case of one letter. Both are registered, so the two
     * spellings resolve to different constants with different container flags.
     */
    Summaryfields(true),
    GroupBySummary(false),
    SignatureFormProperties(true),
    FormFieldProperties(true),
    Warnings(true);

    /**
     * Set once by the constructor; no member shown here changes it afterwards.
     */
    private boolean container;

    /**
     * Name-to-constant table read by ofName; it is filled only in the static block below.
     */
    private static HashMap<String, ReportTag> map;

    static
    {
        // Enum constants are created before this static block runs, so every value put below is
        // already non-null. Each key equals its constant's name. A constant added without a
        // matching put here makes ofName return Unknown for its name.
        map = new HashMap<String, ReportTag>();
        map.put("TextData", TextData);
        map.put("Area", Area);
        map.put("AreaPair", AreaPair);
        map.put("AreaPairProperties", AreaPairProperties);
        map.put("AreaProperties", AreaProperties);
        map.put("Attribute", Attribute);
        map.put("AutomaticScale", AutomaticScale);
        map.put("AxisLineColor", AxisLineColor);
        map.put("AxisTitle", AxisTitle);
        map.put("Background", Background);
        map.put("BarMarginPercent", BarMarginPercent);
        map.put("BeanProperty", BeanProperty);
        map.put("CategoryAxis", CategoryAxis);
        map.put("CategoryGroup", CategoryGroup);
        map.put("ColorBySeries", ColorBySeries);
        map.put("ColorSequence", ColorSequence);
        map.put("Column", Column);
        map.put("CrosstabSection", CrosstabSection);
        map.put("DataAxis", DataAxis);
        map.put("DatabaseFields", DatabaseFields);
        map.put("Dataset", Dataset);
        map.put("Datasource", Datasource);
        map.put("DataSourceConfiguration", DataSourceConfiguration);
        map.put("DefaultPromptValues", DefaultPromptValues);
        map.put("DefaultValue", DefaultValue);
        map.put("DefaultValueProvider", DefaultValueProvider);
        map.put("DrawConnectedLines", DrawConnectedLines);
        map.put("DrawOutOfScale", DrawOutOfScale);
        map.put("Element", Element);
        map.put("Field", Field);
        map.put("FileReference", FileReference);
        map.put("Footnote", Footnote);
        map.put("Format", Format);
        map.put("FormulaFields", FormulaFields);
        map.put("GridlineColor", GridlineColor);
        map.put("GridLineFormat", GridLineFormat);
        map.put("GridLineStyle", GridLineStyle);
        map.put("GridlinesVisible", GridlinesVisible);
        map.put("GroupNameFields", GroupNameFields);
        map.put("Groups", Groups);
        map.put("Header", Header);
        map.put("ItemLabelGap", ItemLabelGap);
        map.put("ItemLabelPosition", ItemLabelPosition);
        map.put("ItemShape", ItemShape);
        map.put("Join", Join);
        map.put("Label", Label);
        map.put("Legend", Legend);
        map.put("LegendLayout", LegendLayout);
        map.put("Link", Link);
        map.put("NumberOfDecimalPlaces", NumberOfDecimalPlaces);
        map.put("NumberOfDivisions", NumberOfDivisions);
        map.put("Orientation", Orientation);
        map.put("Outline", Outline);
        map.put("Plot", Plot);
        map.put("PromptFields", PromptFields);
        // The key keeps the lower-case spelling of the constant, so only "property" finds it.
        map.put("property", property);
        map.put("PropertyFormula", PropertyFormula);
        map.put("QueryChanges", QueryChanges);
        map.put("QueryChange", QueryChange);
        map.put("RangeNumber", RangeNumber);
        map.put("Reference", Reference);
        map.put("Report", Report);
        map.put("ReportProperties", ReportProperties);
        map.put("Section", Section);
        map.put("SectionProperties", SectionProperties);
        map.put("SeriesAxis", SeriesAxis);
        map.put("SeriesGroup", SeriesGroup);
        map.put("ShowCumulativeValues", ShowCumulativeValues);
        map.put("ShowLabel", ShowLabel);
        map.put("ShowValue", ShowValue);
        map.put("SortFields", SortFields);
        map.put("Sql", Sql);
        map.put("SQLFields", SQLFields);
        map.put("StepWidth", StepWidth);
        map.put("SubreportLink", SubreportLink);
        map.put("Subtitle", Subtitle);
        map.put("SummaryFields", SummaryFields);
        map.put("Sums", Sums);
        map.put("Tablesource", Tablesource);
        map.put("TickLabelAdjusting", TickLabelAdjusting);
        map.put("ValueRange", ValueRange);
        map.put("ValueRangeList", ValueRangeList);
        map.put("UserFunction", UserFunction);
        map.put("UserFunctions", UserFunctions);
        map.put("Chart2Properties", Chart2Properties);
        map.put("CommonProperties", CommonProperties);
        map.put("Database", Database);
        map.put("GeneralJavaBeanProperties", GeneralJavaBeanProperties);
        map.put("JavaBeanProperties", JavaBeanProperties);
        map.put("LineProperties", LineProperties);
        map.put("BooleanProperties", BooleanProperties);
        map.put("BorderProperties", BorderProperties);
        map.put("HyperlinkProperties", HyperlinkProperties);
        map.put("TextProperties", TextProperties);
        map.put("PictureProperties", PictureProperties);
        map.put("BoxProperties", BoxProperties);
        map.put("SubreportProperties", SubreportProperties);
        map.put("SubreportLinks", SubreportLinks);
        map.put("FontProperties", FontProperties);
        map.put("NumberProperties", NumberProperties);
        map.put("DateProperties", DateProperties);
        map.put("TimeProperties", TimeProperties);
        map.put("DateTimeProperties", DateTimeProperties);
        map.put("StringProperties", StringProperties);
        map.put("CrossTabProperties", CrossTabProperties);
        map.put("CrossTabRowProperties", CrossTabRowProperties);
        map.put("CrossTabColumnProperties", CrossTabColumnProperties);
        map.put("CrossTabCellProperties", CrossTabCellProperties);
        map.put("Summaryfields", Summaryfields);
        map.put("GroupBySummary", GroupBySummary);
        map.put("SignatureFormProperties", SignatureFormProperties);
        map.put("FormFieldProperties", FormFieldProperties);

        // Warning and Warnings follow the same rule as the rest: the key is the constant's name.
        map.put("Warning", Warning);
        map.put("Warnings", Warnings);
    }

    /**
     * Only the constant declarations above can call this constructor, so the flag is fixed per
     * constant.
     */
    ReportTag( boolean container )
    {
        this.container = container;
    }

    /**
     * Gives the flag a constant was declared with. For example,
     * ofName("FontProperties").isContainer() is true and ofName("Area").isContainer() is false.
     */
    public boolean isContainer()
    {
        return container;
    }

    /**
     * Returns the tag for the given name, {@link #Unknown} if the name is not registered.
     */
    public static ReportTag ofName( String name )
    {
        // HashMap.get returns null both for an unregistered name and for a null name, for example
        // "area" or null.
        ReportTag tag = map.get( name );
        if( tag != null )
        {
            return tag;
        }
        // A wrong-case name and null both end here and yield Unknown, whose container flag is
        // false.
        return ReportTag.Unknown;
    }

}
