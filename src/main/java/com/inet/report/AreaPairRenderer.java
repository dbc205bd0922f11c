package com.inet.report;

import com.inet.lib.collections.StringIntMap;
import com.inet.report.cache3.AttributeMap;
import com.inet.report.cache3.ElementList;
import com.inet.report.format.FormatProperties;
import com.inet.report.error.ErrorCode;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ValueComparator;
import com.inet.report.rows.DateValueFormatter;
import com.inet.report.rows.RowStateException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A Group defines how fields and other report objects will be organized in a
 * report. <br>
 * <br>
 * A group contains sections for a group header and a group footer. Rows of the
 * data source with a unique field value are organized in a group.
 * One item of data in the row is selected to group the row. The data is sorted
 * according to the data in the group field. The group has a group header
 * section and group footer section in the report.<br>
 *
 */
public class AreaPairRenderer implements SectionContainer, SectionItem, ElementHandler, Serializable, Cloneable
{
    /**
     * Determines if a de-serialized file is compatible with this class.
     */
    private static final long serialVersionUID = 724042343216002954L;

    /**
     * One of 30 (group), 24 (page), 27 (report) or 33 (detail), matching getType. Every
     * constructor starts with 30.
     */
    private int areaType;

    /**
     * Section header for the group
     */
    Area2 header;

    /**
     * Section footer for the group
     */
    Area2 footer;

    /**
     * Formula for SortDirection
     */
    private PropertyFormula sortDirectionFormula;

    /**
     * Cache for the sort direction
     */
    private Integer sortDirectionCache;

    /**
     * Sort type for the group: <BR>
     * <BR>
     * SORT_ASC = ascending <BR>
     * SORT_DESC = descending <BR>
     * SORT_ORIG = original order <BR>
     * SORT_SPEC = based on group value ranges <BR>
     * SORT_BY_SUM = grouping is based on hidden summary groups
     */
    private int sort;

    /**
     * Sort group in ascending order.
     */
    public static final int SORT_ASC = 0;

    /**
     * Sort group in descending order.
     */
    public static final int SORT_DESC = 1;

    /**
     * Leave group in original order.
     */
    public static final int SORT_ORIG = 2;

    /**
     * Sort group in manual order.
     */
    public static final int SORT_SPEC = 3;

    /**
     * Sort group by SummaryX groups.
     */
    public static final int SORT_BY_SUM = 4;

    /**
     * SORT_ORIG = original order This field use the order of the original data and not the order from the sort settings.
     */
    public static final int SORT_REAL_ORIG = 5;

    /**
     * Helper for Date Calculation.
     */
    private DateValueFormatter dateCalculator;

    /**
     * A hierarchical group is a group that contains a group.
     */
    boolean hierarchical;

    /**
     * Indentation of the group.
     */
    int indentation;

    /**
     * Sections which have been moved into this group.
     */
    int[] sectionIndexes;

    /**
     * The group's parent group.
     */
    ReportField parentGroup = null;

    /**
     * The group header is repeated on the next page.
     */
    boolean repeatGroupHeader;

    /**
     * The group header is repeated in the next footer.
     */
    boolean repeatGroupHeaderInFooter;

    /**
     * The group is keep together on a page.
     */
    int keepTogether;

    /**
     * Determines if this group can be a parent of other groups.
     */
    Boolean hierarchicalFlag = null;

    /**
     * The field on which the group is stored.
     */
    private ReportField field;

    /**
     * Field which shows the group name.
     */
    GroupNumberField groupName;

    /**
     * Array with all limitation range for the group.
     */
    ValueRangeList valueRanges;

    /**
     * While non-null, the sort is SORT_BY_SUM, and it is only written to XML in that mode.
     */
    GroupBySummary groupBySummary;

    /**
     * Contains the definition of the group interval in which the data was printed.
     */
    private int printSection;

    /**
     * Simple attribute map
     */
    private final AttributeMap defaultTracker = new AttributeMap();

    /**
     * Print group values in days.
     */
    public static final int PERIOD_DAY = 0;

    /**
     * Print group values in weeks.
     */
    public static final int PERIOD_WEEK = 1;

    /**
     * Print group values in two weeks.
     */
    public static final int PERIOD_BIWEEK = 2;

    /**
     * Print group values in half months.
     */
    public static final int PERIOD_HALF_MONTH = 3;

    /**
     * Print group values in months.
     */
    public static final int PERIOD_MONTH = 4;

    /**
     * Print group values in quaters.
     */
    public static final int PERIOD_QUARTER = 5;

    /**
     * Print group values in half years.
     */
    public static final int PERIOD_HALF_YEAR = 6;

    /**
     * Print group values in years.
     */
    public static final int PERIOD_YEAR = 7;

    /**
     * Print group values in seconds.
     */
    public static final int PERIOD_SECOND = 8;

    /**
     * Print group values in minutes.
     */
    public static final int PERIOD_MINUTE = 9;

    /**
     * Print group values in hours.
     */
    public static final int PERIOD_HOUR = 10;

    /**
     * Print group values in half days.
     */
    public static final int PERIOD_HALF_DAY = 11;

    public static final int NAME_MODE_0 = 0;

    public static final int NAME_MODE_1 = 1;

    public static final int NAME_MODE_2 = 2;

    public static final int NAME_MODE_3 = 3;

    public static final int NAME_MODE_4 = 4;

    public static final int NAME_MODE_5 = 5;

    public static final int NAME_MODE_6 = 6;

    /**
     * How the group name is customized, one of the CUSTOMIZE_* constants.
     */
    int customizeNameMode;

    /**
     * No custom group name used
     */
    public static final int CUSTOMIZE_NONE = 0;

    /**
     * Define the group name by formula
     */
    public static final int CUSTOMIZE_FORMULA = 1;

    /**
     * Define the group name by Text
     */
    public static final int CUSTOMIZE_TEXT = 2;

    /**
     * Formula which defines the group name.
     */
    PropertyFormula groupNameFormula;

    /**
     * Report for which the group will be defined.
     */
    private final ReportEngine2 report;

    // Attribute tags
    /**
     * hierarchical grouping
     */
    static final int TAG_HIERARCHICAL = 0x0104;

    /**
     * indentation
     */
    static final int TAG_INDENTATION = 0x0105;

    /**
     * parent group
     */
    static final int TAG_PARENT_GROUP = 0x0106;

    /**
     * repeat group header
     */
    static final int TAG_REPEAT_HEADER = 0x0108;

    /**
     * repeat group header in footer
     */
    static final int TAG_REPEAT_HEADER_FOOTER = 0x1490;

    /**
     * keep group together
     */
    static final int TAG_KEEP_TOGETHER = 0x0109;

    /**
     * print section
     */
    static final int TAG_PRINT_SECTION = 0x010b;

    /**
     * customize group name
     */
    static final int TAG_CUSTOMIZE_NAME = 0x010c;

    /**
     * group name
     */
    static final int TAG_GROUP_NAME = 0x010d;

    /**
     * Attribute names mapped to the TAG_* ids by registerAttributeNames. NAME_PARENT_GROUP also
     * names the parent reference element.
     */
    static final String NAME_HIERARCHICAL = "hierarchical grouping";

    static final String NAME_INDENTATION = "indentation";

    static final String NAME_PARENT_GROUP = "parent group";

    static final String NAME_REPEAT_HEADER = "repeat group header";

    static final String NAME_REPEAT_HEADER_FOOTER = "repeat group header in footer";

    static final String NAME_KEEP_TOGETHER = "keep group together";

    static final String NAME_PRINT_SECTION = "print section";

    static final String NAME_CUSTOMIZE_NAME = "customize group name";

    static final String NAME_GROUP_NAME = "group name";

    /**
     * The parents of this group.
     */
    private CountedReferenceSet childGroups = new CountedReferenceSet(this);

    /**
     * The children of this group.
     */
    private final ReferenceCounter areaChildren;

    /**
     * The container which is registered as parent at the referenced fields.
     */
    private final SectionContainer owner;

    /**
     * Values for setUpdateLevel. isActive only distinguishes zero from non-zero.
     */
    public static final int UPDATE_LEVEL_NONE = 0;

    public static final int UPDATE_LEVEL_PARTIAL = 1;

    public static final int UPDATE_LEVEL_FULL = 2;

    /**
     * @param report report
     * @param owner the container registered as parent
     */
    AreaPairRenderer( ReportEngine2 report, SectionContainer owner )
    {
        this.report = report;
        this.owner = owner;
        // Fields referenced by this pair register the given owner, not this pair, as parent. Such
        // a pair is always active.
        areaChildren = new ReferenceCounter( owner );
        setAreaType( 30 );
    }

    /**
     * @param report report
     *
     */
    AreaPairRenderer( ReportEngine2 report )
    {
        this.report = report;
        // A self-owned pair is inactive while its update level is non-zero.
        owner = this;
        areaChildren = new ReferenceCounter( this );
        setAreaType( 30 );
    }

    /**
     * Builds a group on a specified field and report.
     *
     * @param field field which be used in the new group
     * @param report report for the group
     */
    AreaPairRenderer( ReportField field, ReportEngine2 report )
    {
        this( report );
        // printSection is set before setField so that setField's own period adjustment starts from
        // this value.
        if( field.getValueType() == 10 )
            printSection = AreaPairRenderer.PERIOD_HOUR;
        else if( field.getValueType() == 9 || field.getValueType() == 15 )
            printSection = AreaPairRenderer.PERIOD_DAY;
        setField( field );
    }

    /**
     * toString
     *
     * @return the group in a string
     */
    @Override
    public String toString()
    {
        String res = "";

        switch( getAreaType() )
        {
            case 30:
                res += "Group Area Pair";
                break;
            case 24:
                res += "Page Area Pair";
                break;
            case 27:
                res += "Report Area Pair";
                break;
            default:
                res += Integer.toString( getAreaType() );
        }

        // For groups the text reads like "Group Area Pair:0:asc:Orders.Date". Without a field the
        // name part is "null".
        if( getAreaType() == 30 )
        {
            res += ":" + getIndex() + ":";
            switch( sort )
            {
                case SORT_ASC:
                    res += "asc";
                    break;
                case SORT_DESC:
                    res += "desc";
                    break;
                case SORT_ORIG:
                    res += "orig";
                    break;
                case SORT_SPEC:
                    res += "spec";
                    break;
                case SORT_BY_SUM:
                    res += "bysum";
                    break;
                case SORT_REAL_ORIG:
                    res += "realorig";
                    break;
                default:
                    res += "unknown";
            }
            res += ":" + (field != null ? field.name : null);
        }

        return res;
    }

    /**
     * Returns the Section which contains the report header of this group.
     *
     * @return the report header of this group
     */
    public Area2 getHeader()
    {
        return header;
    }

    /**
     * Returns the Section which contains the report footer of this group.
     *
     * @return the report footer of this group
     */
    public Area2 getFooter()
    {
        return footer;
    }

    /**
     * Sets the sort type of the group. The possible sort orders are: SORT_ASC, SORT_DESC, SORT_ORIG=, and SORT_SPEC.
     * Default is SORT_ASC.
     * <ul>
     * <li>SORT_ASC = ascending order of the data. 1-10 or a-z</li>
     * <li>SORT_DESC = the order of the data is descending. 10-1 or z-a</li>
     * <li>SORT_ORIG = the original order of the data</li>
     * <li>SORT_SPEC = the order by given DatavaueRanges. see setValueRanges</li>
     * <li>SORT_BY_SUM = groups are sorted by their summary value</li>
     * <li>SORT_REAL_ORIG : sort based on the original data</li>
     * </ul>
     *
     * @param sort a new sort mode
     * @see #getSort
     * @see #setValueRanges
     */
    public void setSort( int sort )
    {
        // Accepts SORT_ASC through SORT_REAL_ORIG (0..5). setSortRaw skips this check.
        if( sort >= AreaPairRenderer.SORT_ASC && sort <= AreaPairRenderer.SORT_REAL_ORIG )
        {
            this.sort = sort;
        }
        else
        {
            throw ArgumentExceptions.invalidIntArgument( sort, "sortType", null );
        }
    }

    /**
     * Sets directly sort for existing report part without check
     *
     * @param sort sort mode
     */
    void setSortRaw( int sort )
    {
        this.sort = sort;
    }

    /**
     * Sets the Sort Direction Formula
     *
     * @param formula Formula for the sort direction of this group
     * @throws ReportException2 Rethrows
     */
    public void setSortDirectionFormula( PropertyFormula formula ) throws ReportException2
    {
        // The previous formula is released before validation, so it is already cleared even when
        // the new one is rejected below.
        PropertyFormula.clearField( sortDirectionFormula );
        if( formula != null && !formula.isEmpty() )
        {
            if( formula.getFormulaType() != 3 )
                throw new ReportException2( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );

            // The formula is entered before its elements are inspected. On rejection it is exited
            // again, so it is not left registered.
            formula.enter();

            if( ReportEnvironment.containsElement( formula, DbField.class, false ) || ReportEnvironment.containsElement( formula, SqlField.class, false ) || ReportEnvironment.containsElement( formula, SpecialField.class, false ) )
            {
                formula.exit();
                throw new ReportException2( "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0 );
            }
        }

        // An empty formula is stored as null, so getEffectiveSort then falls back to the static
        // sort.
        if( formula != null && formula.isEmpty() )
            this.sortDirectionFormula = null;
        else
            this.sortDirectionFormula = formula;
        // Drops the cached evaluation so the next call to evaluateSortDirection uses the new
        // formula.
        sortDirectionCache = null;
    }

    /**
     * Returns the Sort Direction Formula
     *
     * @return formula Formula for the sort direction of this group
     */
    public PropertyFormula getSortDirectionFormula()
    {
        return FormulaProperties.withValueAndIndex( sortDirectionFormula, null, 6 );
    }

    /**
     * Returns the result of sortDirectionFormula otherwise initial value.
     *
     * @return sort mode
     */
    int evaluateSortDirection()
    {
        // The result is computed once and cached until setSortDirectionFormula resets the cache. A
        // formula whose value changes later is not re-read.
        if( sortDirectionCache == null )
        {
            try
            {
                sortDirectionCache = ((Number)sortDirectionFormula.evaluate( null, sortDirectionCache )).intValue();
            }
            catch( Exception e )
            {
                ReportHelper.error( "Wrong Sort Direction Formula for Group: " + getField() );
                sortDirectionCache = new Integer( sort );
            }

            if( sortDirectionCache == null )
            {
                ReportHelper.error( "Sort Direction Formula from Group: " + getField() + " returns null." );
                sortDirectionCache = new Integer( sort );
            }

            // Only 0, 1, 2 and 5 are accepted from the formula. SORT_SPEC (3) and SORT_BY_SUM (4)
            // count as errors too. For example, a formula that yields 3 is logged and replaced by
            // the static sort value.
            if( sortDirectionCache < 0 || sortDirectionCache > 2 )
            {
                if( sortDirectionCache != 5 )
                { // 5: SORT_REAL_ORIG
                    ReportHelper.error( "Wrong value: " + sortDirectionCache + " of Sort Direction Formula from Group: " + getField() + ". Allowed values see Group.setGroupDirectionFormula." );
                    sortDirectionCache = new Integer( sort );
                }
            }
        }
        return sortDirectionCache.intValue();
    }

    /**
     * Returns for the sort direction of the group.
     * <ul>
     * <li>SORT_ASC = ascending order of the data. 1-10 or a-z</li>
     * <li>SORT_DESC = the order of the data is descending. 10-1 or z-a</li>
     * <li>SORT_ORIG = the original order of the data</li>
     * <li>SORT_SPEC = the order by given DatavaueRanges. see setValueRanges</li>
     * <li>SORT_BY_SUM = groups are sorted by their summary value</li>
     * <li>SORT_REAL_ORIG : sort based on the original data</li>
     * </ul>
     *
     * @return sort direction of the group
     * @see #setSort
     * @see #getValueRanges
     */
    public int getSort()
    {
        return sort;
    }

    /**
     * Gives the actual effective sort mode for this group.
     * 0 = Ascending sort direction
     * 1 = Descending sort direction
     * 2 = Sort based on the original indexed data order
     * 3 = Sort based on ValueRange
     * 4 = Sort based on BySum groups
     * 5 = Sort based on the original data order
     * @return the actual effective sort mode for this group.
     */
    int getEffectiveSort()
    {
        // A sort direction formula overrides the static sort value.
        if( sortDirectionFormula != null )
            return evaluateSortDirection();
        else
            return sort;
    }

    /**
     * Returns the field on which the group is stored.
     *
     * @return field of the group
     */
    public ReportField getField()
    {
        return field;
    }

    /**
     * Sets a report field to the group.
     * Only a group with a valid set field can accessed rows outside of the group.
     *
     * @param field a report field
     */
    public void setField( ReportField field )
    {
        if( field == null )
            throw new IllegalArgumentException( "Group.setField null is not a valid field" );

        if( field instanceof PropertyFormula )
        {
            String warning = ReportEnvironment.checkPrintingFormula( (PropertyFormula)field, "group" );
            if( warning != null )
                ReportHelper.warn( warning );
        }

        // The old field is detached from the owner and loses this pair as its format before the
        // reference is replaced. Otherwise it would still point at this group.
        if( this.field != null )
        {
            if( isActive() )
            {
                this.field.removeParent( owner );
                this.field.setFormat( (AreaPairRenderer)null );
            }
        }
        this.field = field;
        if( this.field != null )
        {
            if( isActive() )
                this.field.addParent( owner );
        }

        int valueType = this.field.getValueType();
        // A time field cannot use the date periods below PERIOD_SECOND, so the period is moved to
        // PERIOD_HOUR. For example, PERIOD_MONTH (4) becomes PERIOD_HOUR (10).
        if( valueType == 10 && printSection < AreaPairRenderer.PERIOD_SECOND )
        {
            // Group based on time field
            printSection = AreaPairRenderer.PERIOD_HOUR;
        }
        else if( valueType == 9 && printSection >= AreaPairRenderer.PERIOD_SECOND )
        {
            // Group based on date field
            printSection = AreaPairRenderer.PERIOD_DAY;
        }
        // The group name field follows the new group field and takes over its value type.
        if( groupName != null && groupName.getParent2() != field )
        {
            groupName.setParent( field );
            groupName.valueType = field.valueType;
        }

        this.field.setFormat( this );
        if( groupName != null )
            ReportDatabase.notifyFieldChanged( report, groupName, 2 );
    }

    /**
     * Sets the keep together mode for this group.
     *
     * @param together 0 means no keep together.
     */
    public void setKeepTogether( int together )
    {
        keepTogether = together;
    }

    /**
     * keep together
     *
     * @return the keep together of the group
     * @see #setKeepTogether
     */
    public int getKeepTogether()
    {
        return keepTogether;
    }

    /**
     * Sets the repeat mode for this group header.
     *
     * @param repeat true if the group header shall be printed again if it does not fit the current page.
     */
    public void setRepeatGroupHeader( boolean repeat )
    {
        this.repeatGroupHeader = repeat;
    }

    /**
     * Tells if the group header will be repeated.
     *
     * @return REPEAT block this header
     * @see #setRepeatGroupHeader(boolean)
     */
    public boolean isRepeatGroupHeader()
    {
        return repeatGroupHeader;
    }

    /**
     * Sets the repeat mode for this group footer.
     *
     * @param repeat true if the group footer shall be printed again if it does not fit the current page.
     */
    public void setRepeatGroupHeaderInFooter( boolean repeat )
    {
        this.repeatGroupHeaderInFooter = repeat;
    }

    /**
     * Tells if the group footer will be repeated.
     *
     * @return REPEAT block this footer
     * @see #setRepeatGroupHeaderInFooter(boolean)
     */
    public boolean isRepeatGroupHeaderInFooter()
    {
        return repeatGroupHeaderInFooter;
    }

    /**
     * Sets the print section for this group.
     *
     * @param value is required to have a value between 0 and 11.
     */
    public void setPrintSection( int value )
    {
        // Must be one of the PERIOD_* constants, 0..11. createDateFormula has no case for other
        // values.
        if( value < 0 || value > 11 )
        {
            throw ArgumentExceptions.invalidPropertyArgument( "value", value, null );
        }
        printSection = value;
    }

    /**
     * Returns the print section for this group.
     *
     * @return the interval in which the field is printed, one of the PERIOD_* constants
     */
    public int getPrintSection()
    {
        return printSection;
    }

    /**
     * Sets how the name of this group is customized.
     *
     * @param name one of CUSTOMIZE_NONE, CUSTOMIZE_FORMULA or CUSTOMIZE_TEXT
     */
    public void setCustomizeNameMode( int name )
    {
        if( name == CUSTOMIZE_NONE || name == CUSTOMIZE_FORMULA || name == CUSTOMIZE_TEXT )
        {
            // The name formula is detached under the old mode and re-entered after the change
            // while the pair is active. Values other than the three CUSTOMIZE_* constants are
            // rejected.
            if( groupNameFormula != null && isActive() )
                groupNameFormula.exit();
            customizeNameMode = name;
            if( groupNameFormula != null && isActive() )
                groupNameFormula.enter();
        }
        else
        {
            throw ArgumentExceptions.invalidPropertyArgument( "value", name, null );
        }
    }

    /**
     * Returns how the name of the group is customized.
     *
     * @return the customize name mode of the group
     */
    public int getCustomizeNameMode()
    {
        return customizeNameMode;
    }

    /**
     * Defines a formula, which defines the name of this group.
     *
     * @param formula The new GroupNameFormula
     */
    public void setGroupNameFormula( PropertyFormula formula )
    {
        if( isActive() )
            PropertyFormula.clearField( groupNameFormula );
        // configureFormula binds the formula to property 270 and renames it. A formula already
        // bound to another property is rejected.
        groupNameFormula = configureFormula( formula, 270, "group name formula" );
        if( groupNameFormula != null && customizeNameMode != AreaPairRenderer.CUSTOMIZE_NONE && isActive() )
            groupNameFormula.enter();
    }

    /**
     * Returns a formula which defines the group name.
     *
     * @return the GroupNameFormula
     */
    public PropertyFormula getGroupNameFormula()
    {
        return FormulaProperties.withValueAndIndex( groupNameFormula, null, 11 );
    }

    /**
     * Sets a field which value is used to define the group name of this group.
     *
     * @param groupNameField The new GroupNameFormula
     */
    public void setGroupNameField( DbField groupNameField )
    {
        // A null field is ignored. It does not clear the group name formula.
        if( groupNameField == null )
            return;

        PropertyFormula formula;
        // The name formula is derived as text, e.g. ToText({Orders.Name}). A failure is only
        // logged and leaves the previous group name formula in place.
        String def = "ToText({" + groupNameField.name + "})";
        try
        {
            formula = report.getReportOptions().addFormulaField( "GroupNameDefinitionFormula", def, 3 );
            setGroupNameFormula( formula );
        }
        catch( Exception e )
        {
            ReportHelper.info( e.getMessage() );
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Returns a field which defines the group name.
     *
     * @return the GroupNameField
     */
    public DbField getGroupNameField()
    {
        if( groupNameFormula == null )
            return null;

        String field = groupNameFormula.getIdentifier();
        // Extracts the field name from the identifier. For example, "ToText({Orders.Name})" first
        // yields "ToText(". The switch to "}" as delimiter then yields "{Orders.Name", and the
        // leading brace is stripped to "Orders.Name". An identifier without "{" is used as a
        // whole.
        StringTokenizer st = new StringTokenizer( field, "{" );

        if( st.hasMoreTokens() )
            field = st.nextToken();
        if( st.hasMoreTokens() )
            field = st.nextToken( "}" );
        if( field != null && field.startsWith( "{" ) )
            field = field.substring( 1 );
        if( field == null )
            return null;
        if( report == null )
            return null;

        ElementList dbFields = report.getPageSetup();
        if( dbFields == null )
            return null;

        int dim = dbFields.size();
        if( dim < 1 )
            return null;

        // The first entry whose name matches exactly wins. No match gives null.
        for( int i = 0; i < dim; i++ )
        {
            DbField df = dbFields.get( i );
            if( df.name.equals( field ) )
                return df;
        }

        return null;
    }

    /**
     * Sets if this group is defined hierarchical or not.
     *
     * @param hierarchical hierarchical flag
     * @param parentGroup valid field for a parent group or <code>null</code>
     * @param indentation The indentation
     * @throws ReportException2 Rethrows
     */
    public void setHierarchical( boolean hierarchical, ReportField parentGroup, int indentation ) throws ReportException2
    {
        if( hierarchical )
        {
            if( parentGroup == null )
            {
                Object[] messageArguments = { toString() };
                throw ReportExceptions.create( ErrorCode.InvalidParentOfGroup, messageArguments );
            }
            else if( this.field != null && !this.field.getClass().equals( parentGroup.getClass() ) )
            {
                Object[] messageArguments = { toString() };
                throw ReportExceptions.create( ErrorCode.InvalidParentOfGroup, messageArguments );
            }
        }
        // Detach first so the old parent group is unregistered. The enter() call at the end
        // registers the new one.
        exit();
        this.hierarchical = hierarchical;
        if( this.hierarchical )
        {
            this.indentation = indentation;
            this.parentGroup = parentGroup;
        }
        else
        {
            this.parentGroup = null;
            this.indentation = 0;
        }
        enter();
        if( groupName != null )
            ReportDatabase.notifyFieldChanged( report, groupName, 2 );
    }

    /**
     * Returns a flag indicating whether the group is defined as hierarchical.
     *
     * @return <code>true</code> if the group is hierarchical
     */
    public boolean isHierarchical()
    {
        return hierarchical;
    }

    /**
     * Sets the indent level for the hierarchical group.
     *
     * @param indentation The Group Indentation
     */
    public void setIndentation( int indentation )
    {
        // Negative values are rejected here. The indentation loaded from XML is not checked.
        if( indentation < 0 )
            throw ArgumentExceptions.negativeArgument( "indentation", indentation, null );
        this.indentation = indentation;
    }

    /**
     * Returns the indent level for the hierarchical group.
     *
     * @return the indent level for the hierarchical group.
     */
    public int getIndentation()
    {
        return indentation;
    }

    /**
     * Returns the parent-group of the group.
     *
     * @return the parent-group of the group.
     */
    public ReportField getParentGroup()
    {
        return parentGroup;
    }

    void loadProperty( int property, String value ) throws ReportException2
    {
        switch( property )
        {
            case 205:
                // While a group-by summary exists, the stored sort value is ignored and
                // SORT_BY_SUM kept.
                if( groupBySummary == null )
                    sort = Integer.parseInt( value );
                else
                    sort = SORT_BY_SUM;
                break;
            case TAG_HIERARCHICAL:
                // Boolean.valueOf yields false for anything but "true", ignoring case.
                hierarchical = Boolean.valueOf( value ).booleanValue();
                break;
            case TAG_INDENTATION:
                indentation = Integer.parseInt( value );
                break;
            case TAG_REPEAT_HEADER:
                repeatGroupHeader = Boolean.valueOf( value ).booleanValue();
                break;
            case TAG_REPEAT_HEADER_FOOTER:
                repeatGroupHeaderInFooter = Boolean.valueOf( value ).booleanValue();
                break;
            case TAG_KEEP_TOGETHER:
                try
                {
                    // "true" loads as -1. A value that is neither "true" nor a number is ignored
                    // and leaves the previous setting.
                    keepTogether = "true".equals( value ) ? -1 : Integer.parseInt( value );
                }
                catch( NumberFormatException ex )
                {
                    // ignore
                }
                break;
            case TAG_PRINT_SECTION:
                // Goes through setPrintSection, so a value outside 0..11 throws. The other integer
                // properties are stored unchecked.
                setPrintSection( Integer.parseInt( value ) );
                break;
            case TAG_CUSTOMIZE_NAME:
                customizeNameMode = Integer.parseInt( value );
                break;
            default:
                // nop
                break;
        }
    }

    /**
     * Applies a field reference read for property type. Returns false when the field was only
     * stored directly without registration, otherwise true.
     */
    boolean applyProperty( int type, ReportField parentGr, ReportField field, boolean isThisField )
    {
        switch( type )
        {
            case 214:
                // The field is set through setField, which registers it and throws on null. Only a
                // null reference given for this field is stored raw.
                if( parentGr != null || !isThisField )
                    setField( parentGr );
                else
                {
                    this.field = field;
                    return false;
                }
                return true;
            case TAG_PARENT_GROUP:
                parentGroup = parentGr;
                return true;
            case TAG_GROUP_NAME:
                if( isThisField )
                {
                    groupName = (GroupNumberField)field;
                    return false;
                }
                groupName = (GroupNumberField)parentGr;
                return true;
            case 270:
                setGroupNameFormula( (PropertyFormula)parentGr );
                return true;
            // A rejected sort direction formula is dropped silently. The group keeps its previous
            // formula state.
            case 602:
                try
                {
                    setSortDirectionFormula( (PropertyFormula)parentGr );
                }
                catch( ReportException2 e )
                {
                    // nop
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Returns the data type for this group.
     *
     * @return the data type for this group.
     */
    String getType()
    {
        switch( getAreaType() )
        {
            case 30:
                return "GroupAreaPair";
            case 24:
                return "PageAreaPair";
            case 27:
                return "ReportAreaPair";
            case 33:
                return "DetailArea";
        }
        return "Unknown";
    }

    /**
     * If this group in a report is define
     *
     * @return a boolean true if this part of a report
     */
    public boolean isGroup()
    {
        return getAreaType() == 30;
    }

    /**
     * The index of this group for this area.
     *
     * @return the index of this group for this area.
     */
    public int getIndex()
    {
        // In the main report, slot 0 of the groups array is skipped, so the group at array
        // position 2 reports index 1. A pair not found in the array also reports 0.
        int first = 0;
        if( report.isMainReport() )
            first = 1;
        for( int i = first; i < report.getGroups().length; i++ )
        {
            if( report.getGroups()[i] == this )
                return i - first;
        }
        return 0;
    }

    /**
     * Returns the GroupNumberField of this group.
     *
     * @return the GroupNumberField of this group.
     */
    public GroupNumberField getGroupName()
    {
        return groupName;
    }

    void replaceFieldReferences( String oldName, String newName, Datasource oldDs ) throws ReportException2
    {
        if( header != null )
        {
            header.renameFormulaField( oldName, newName, oldDs );
        }
        if( footer != null )
        {
            footer.renameFormulaField( oldName, newName, oldDs );
        }
        if( valueRanges != null )
        {
            valueRanges.updateFormulas( oldName, newName, oldDs );
        }
        if( field != null && field instanceof PropertyFormula )
        {
            ((PropertyFormula)field).replaceFieldReference( oldName, newName, oldDs );
        }
        if( sortDirectionFormula != null )
        {
            sortDirectionFormula.replaceFieldReference( oldName, newName, oldDs );
        }
        if( groupNameFormula != null )
            groupNameFormula.replaceFieldReference( oldName, newName, oldDs );
    }

    /**
     * Checks if this AreaPair is used in a section.
     *
     * @return A flag if the area is in sections.
     */
    boolean isInSections()
    {
        // Unlike getIndex, this scan includes slot 0.
        for( int i = 0; i < report.getGroups().length; i++ )
        {
            if( report.getGroups()[i] == this )
                return true;
        }
        return false;
    }

    /**
     * Collects attribute names for this class.
     *
     * @param names A name index list to register new identifier.
     */
    static void registerAttributeNames( StringIntMap names )
    {
        names.put( NAME_HIERARCHICAL, TAG_HIERARCHICAL );
        names.put( NAME_INDENTATION, TAG_INDENTATION );
        names.put( NAME_PARENT_GROUP, TAG_PARENT_GROUP );
        names.put( NAME_REPEAT_HEADER, TAG_REPEAT_HEADER );
        names.put( NAME_REPEAT_HEADER_FOOTER, TAG_REPEAT_HEADER_FOOTER );
        names.put( NAME_KEEP_TOGETHER, TAG_KEEP_TOGETHER );
        names.put( NAME_PRINT_SECTION, TAG_PRINT_SECTION );
        names.put( NAME_CUSTOMIZE_NAME, TAG_CUSTOMIZE_NAME );
        names.put( NAME_GROUP_NAME, TAG_GROUP_NAME );
    }

    /**
     * Appends the definition of the SortDirection to the query.
     * @param result The query
     */
    void appendSortDirection( StringBuilder result )
    {
        // Uses the same effective direction as getEffectiveSort.
        if( sortDirectionFormula != null )
        {
            int direction = evaluateSortDirection();
            // Only a direction of 1 appends " DESC". Every other mode, including 2 and 5, leaves
            // the default ascending order of the query.
            if( direction == 1 )
                result.append( " DESC" );
        }
        else
        {
            if( sort == 1 )
                result.append( " DESC" );
        }
    }

    /**
     * Configures a formula previously created by addPropertyFormula.
     *
     * @param formula field to configure
     * @param property numeric identifier of the property
     * @param name name to configure
     * @return the formula passed
     */
    PropertyFormula configureFormula( PropertyFormula formula, int property, String name )
    {
        if( formula == null )
            return null;
        if( formula.formulaType != 3 )
            throw new IllegalArgumentException( "A property formula field is required here, but " + formula.formulaType + " found." );
        // A propertyIndex of 0 means the formula is not yet bound, so it can still be claimed for
        // this property.
        if( formula.propertyIndex != property && formula.propertyIndex != 0 ) // 0 is the default value of property formula
            throw new IllegalArgumentException( "property formula has been already used for property '" + FormulaProperties.getSymbolName( formula.propertyIndex ) + "'" );
        if( name == null )
            throw new IllegalArgumentException( "A name is required for a formula field." );
        formula.name = name;
        formula.propertyIndex = property;
        return formula;
    }

    /**
     * Applies a formula which has be used as a property.
     *
     * @param formula field to configure
     */
    void applyFormulaProperty( PropertyFormula formula )
    {
        switch( formula.propertyIndex )
        {
            case 270:
                setGroupNameFormula( formula );
                break;
            case 602:
                try
                {
                    setSortDirectionFormula( formula );
                }
                catch( ReportException2 e )
                {
                    // nop
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the ValueDefinition of this group.
     *
     * @return the ValueDefinition of this group.
     */
    public ValueRangeList getValueRanges()
    {
        return valueRanges;
    }

    /**
     * Sets the ValueDefinition for this group.
     *
     * @param valueRanges The new ValueDefinition
     */
    public void setValueRanges( ValueRangeList valueRanges )
    {
        // exit() and enter() bracket the change so the range formulas of the old and new lists are
        // released and registered.
        exit();
        this.valueRanges = valueRanges;
        if( valueRanges != null )
        {
            this.valueRanges.setContext( report );
            // Setting ranges forces SORT_SPEC, and clearing them forces SORT_ASC, whatever sort
            // was set before.
            sort = SORT_SPEC;
        }
        else
        {
            sort = SORT_ASC;
        }
        enter();
    }

    /**
     * Returns the group by summary of the group.
     *
     * @return the group by summary of the group.
     */
    public GroupBySummary getGroupBySummary()
    {
        return groupBySummary;
    }

    /**
     * Sets a new group by summary to the group.
     *
     * @param groupBySummary A new group by summary
     */
    public void setGroupBySummary( GroupBySummary groupBySummary )
    {
        exit();
        this.groupBySummary = groupBySummary;
        if( groupBySummary != null )
        {
            // A summary forces SORT_BY_SUM. Removing it resets the sort to SORT_ASC, so an earlier
            // SORT_DESC is not restored.
            setSort( SORT_BY_SUM );
            this.groupBySummary.setReportData( report.getDataCursor() );
            this.groupBySummary.setOwner( this );
        }
        else
        {
            sort = SORT_ASC;
        }
        enter();
    }

    /**
     * Adds a parent to this area. Only Areas and Groups are allowed here.
     *
     * @param newParent The new parent container
     */
    @Override
    public final void addParent( SectionContainer newParent )
    {
        childGroups.addParent( newParent );
    }

    /**
     * Returns the parents of this area.
     *
     * @return the parents of this area.
     */
    @Override
    public final SectionContainer[] getParents()
    {
        return childGroups.getParents();
    }

    /**
     * Returns the count of parents of this area.
     *
     * @return the count of parents of this area.
     */
    @Override
    public final int getParentCount()
    {
        return childGroups.getParentCount();
    }

    /**
     * Returns the recursive depth of this container.
     *
     * @return number of parents
     */
    @Override
    public final int getDepth()
    {
        return childGroups.getDepth();
    }

    /**
     * Removes a parent from the area.
     *
     * @param parent The removing parent
     */
    @Override
    public final void removeParent( SectionContainer parent )
    {
        childGroups.removeParent( parent );
    }

    /**
     * Adds a child to this area. If a child of the same type already exits, the existing child will be replaced.
     *
     * @param child A new child to add
     */
    @Override
    public final void addChild( SectionItem child )
    {
        areaChildren.addChild( child );
    }

    /**
     * Returns the children of this area. The ArrayList must not be changed, only reading access is allowed.
     *
     * @return children
     */
    @Override
    public final SectionItem[] getChildren()
    {
        return areaChildren.getChildren();
    }

    /**
     * Returns the level of the object. The layout of each object contains a number of layers to avoid calculations of every level.
     *
     * @return the level of the object.
     */
    @Override
    public final int getLevel()
    {
        return areaChildren.getLevel();
    }

    /**
     * Returns the number of children.
     *
     * @return the number of children.
     */
    @Override
    public final int getChildCount()
    {
        return areaChildren.getChildCount();
    }

    /**
     * Removes a child from this area.
     *
     * @param child Child to remove
     */
    @Override
    public final void removeChild( SectionItem child )
    {
        areaChildren.removeChild( child );
    }

    // ------------------------------------------------------------------------------>
    private boolean isActive()
    {
        // A pair that owns itself is inactive while its update level is non-zero. In that state
        // enter, exit and formula registration are skipped. A pair with a separate owner is always
        // active.
        return updateLevel == 0 || owner != this;
    }

    /**
     * Releases all resources taken from the object and removes it from the parents and children.
     */
    @Override
    public void exit()
    {
        if( !isActive() )
            return;
        areaChildren.exit();
        if( field != null )
        {
            if( field instanceof PropertyFormula )
            {
                ((PropertyFormula)field).exit();
            }
            field.removeParent( owner );
        }
        if( groupNameFormula != null )
        {
            groupNameFormula.removeParent( owner );
            groupNameFormula.exit();
        }
        if( parentGroup != null )
            parentGroup.removeParent( owner );

        ValueRangeList ranges = getValueRanges();
        if( ranges != null )
        {
            for( int i = 0; i < ranges.getCount(); i++ )
                ranges.getFormula( i ).exit();
        }
        GroupBySummary groupBySummary = getGroupBySummary();
        if( groupBySummary != null )
        {
            for( int i = 0; i < groupBySummary.getSummaryFieldCount(); i++ )
            {
                groupBySummary.getSummaryField2( i ).removeParent( owner );
            }
        }
        PropertyFormula formula = getSortDirectionFormula();
        if( formula != null )
        {
            formula.exit();
        }

        if( header != null )
            header.exit();
        if( footer != null )
            footer.exit();
    }

    /**
     * Prepares the object for its current parent and children.
     */
    @Override
    public void enter()
    {
        if( !isActive() )
            return;
        if( field != null )
        {
            field.addParent( owner );
        }
        // With CUSTOMIZE_NONE the name formula stays detached even though it is kept.
        if( groupNameFormula != null && customizeNameMode != AreaPairRenderer.CUSTOMIZE_NONE )
        {
            groupNameFormula.enter();
            groupNameFormula.addParent( owner );
        }
        if( parentGroup != null )
            parentGroup.addParent( owner );

        ValueRangeList ranges = getValueRanges();
        if( ranges != null )
        {
            for( int i = 0; i < ranges.getCount(); i++ )
                ranges.getFormula( i ).enter();
        }
        GroupBySummary groupBySummary = getGroupBySummary();
        if( groupBySummary != null )
        {
            for( int i = 0; i < groupBySummary.getSummaryFieldCount(); i++ )
            {
                groupBySummary.getSummaryField2( i ).addParent( owner );
            }
        }
        PropertyFormula formula = getSortDirectionFormula();
        if( formula != null )
        {
            formula.enter();
        }

        if( header != null )
            header.enter();
        if( footer != null )
            footer.enter();
    }

    /**
     * The update level of the object.
     */
    private int updateLevel = 0;

    /**
     * Sets the internal update level of the object.
     *
     * @param updateLevel The new update level
     */
    public void setUpdateLevel( int updateLevel )
    {
        this.updateLevel = updateLevel;
        // When the pair becomes inactive, all children are removed from the owner. Only
        // deactivation is handled here.
        if( !isActive() )
        {
            SectionItem[] children = getChildren();
            for( int i = 0; i < children.length; i++ )
                children[i].removeParent( owner );
        }
    }

    /**
     * Returns the internal update level of the object.
     *
     * @return the internal update level of the object.
     */
    public int getUpdateLevel()
    {
        return updateLevel;
    }
    // <------------------------------------------------------------------------------

    /**
     * Validates formulas in the area pair.
     *
     * @throws ReportException2 Rethrows
     */
    void validateFormulas() throws ReportException2
    {
        Area2 header = getHeader();
        if( header != null )
            header.validateAllFormulas();
        Area2 footer = getFooter();
        if( footer != null )
            footer.validateAllFormulas();
    }

    /**
     * Sets the type of this area pair.
     *
     * @param areaType The type of the area pair.
     */
    void setAreaType( int areaType )
    {
        this.areaType = areaType;
    }

    /**
     * Method getAreaType.
     *
     * @return int
     */
    int getAreaType()
    {
        return areaType;
    }

    /** XmlHandler */
    /**
     * {@inheritDoc}
     */
    @Override
    public ElementHandler beginElement( ReportTag tag, String name, Attributes atts, Map<String, Object> data ) throws XmlElementException
    {
        ElementHandler field = null;
        GroupAttribute type = GroupAttribute.DefaultAttribute;

        // Filter the known group attributes
        try
        {
            type = GroupAttribute.valueOf( name );
        }
        catch( IllegalArgumentException ex )
        {
            // nothing need to be done here
        }

        // First find group properties inside our (modified) section tag.
        switch( type )
        {
            case Reference:
                // Load a reference property
                String refType = atts.getValue( "name" );
                String refVal = atts.getValue( "value" );
                ReportField ref = null;

                // A reference named "id" is the group field. A missing value is an error, while a
                // reference that cannot be read is only logged and leaves the field unchanged.
                if( refType != null && refType.equals( "id" ) )
                {
                    if( refVal == null )
                    {
                        throw new XmlElementException( name, atts, "Reference: value is empty ", 0 );
                    }
                    else
                    {
                        try
                        {
                            ref = ReportDatabase.readFieldReference( atts, report );
                        }
                        catch( Exception ex )
                        {
                            ReportHelper.printStackTrace( ex );
                        }

                        if( ref != null )
                        {
                            setField( ref );
                        }
                    }
                }
                else if( AreaPairRenderer.NAME_PARENT_GROUP.equals( refType ) )
                {
                    parentGroup = ReportDatabase.readFieldReference( atts, report );
                }
                break;
            // Load a property formula
            case PropertyFormula:
                try
                {
                    PropertyFormula f = new PropertyFormula( report );
                    f.setFormulaType( 3 );
                    // The placeholder text "0" keeps the formula non-empty while applyProperty
                    // runs, because setSortDirectionFormula stores null for an empty formula. It
                    // also skips validation for one. The text is cleared again before the formula
                    // is returned as the handler that receives the element's content.
                    f.setTextRaw( "0" );
                    // Property 3 is only a provisional binding. It lets configureFormula accept
                    // the fresh formula before propertyIndex is overwritten with the id read from
                    // "propertyType".
                    configureFormula( f, 3, "" );
                    String pt = atts.getValue( "propertyType" );
                    if( pt != null )
                    {
                        f.propertyIndex = FormulaProperties.getSymbolId( pt );
                        applyProperty( f.propertyIndex, f, null, false );
                    }
                    f.setTextRaw( "" );
                    return f;
                }
                catch( Exception ex )
                {
                    // Any failure while building the property formula makes this element return
                    // null instead of a handler.
                    return null;
                }
            case GroupBySummary:
                setGroupBySummary( new GroupBySummary() );
                groupBySummary.setReportData( report.getDataCursor() );
                field = getGroupBySummary();
                break;
            case ValueRangeList:
                ValueRangeList ranges = new ValueRangeList();
                setValueRanges( ranges );
                ranges.setContext( report );
                field = ranges;
                break;
            // Try to load it as a straight value property (baseproperty)
            default:
                try
                {
                    loadXmlAttribute( name, atts );
                }
                catch( Exception ignored )
                {
                    // nop
                }
                break;
        }

        return field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleText( String string, Map<String, Object> data )
    {
        // nop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement( ReportTag tag, String name, Map<String, Object> data ) throws XmlElementException
    {
        // A group which has a null field is in error if we are reading an area tag
        if( ReportTag.ofName( name ) == ReportTag.Area && getAreaType() == 30 && this != null )
        {
            // Closing a group area without a field is rejected, since most of the group logic
            // needs a field.
            if( getField() == null )
            {
                throw new IllegalStateException( "Warning: Group detected without a field!" );
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isDomCapture()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleNode( Node node, Map<String, Object> data ) throws XmlElementException
    {
        // nop
    }

    /**
     * Internal storage for a group attribute type
     */
    public enum GroupAttribute {
        /**
         * Default nothing property
         */
        DefaultAttribute,
        /**
         * Reference tag
         */
        Reference,

        /**
         * GroupBySummary tag
         */
        GroupBySummary,
        /**
         * ValueRangeList tag
         */
        ValueRangeList,

        /**
         * PropertyFormula tag
         */
        PropertyFormula,

        /**
         * Sort type of the group, see the SORT_* constants
         */
        SortType,

        /**
         * Grouping is hierarchical
         */
        HierarchicalGrouping,

        /**
         * Indentation
         */
        Indentation,

        /**
         * Repeat header
         */
        RepeatGroupHeader,

        /**
         * Repeat header in footer
         */
        RepeatGroupHeaderInFooter,

        /**
         * Keep groups together
         */
        KeepGroupTogether,

        /**
         * The interval in which the field is printed, see the PERIOD_* constants
         */
        PrintSection,

        /**
         * How the group name is customized, see the CUSTOMIZE_* constants
         */
        CustomizeGroupName
    }

    /**
     * Load an attribute directly from the xml tag attribute collection.
     *
     * @param name tag name
     * @param atts attributes
     * @throws ReportException2 Rethrows
     */
    private void loadXmlAttribute( String name, Attributes atts ) throws ReportException2
    {
        String value = atts.getValue( "value" );

        // Elements without a "value" attribute are ignored.
        if( value == null )
        {
            return;
        }

        GroupAttribute type = GroupAttribute.DefaultAttribute;
        try
        {
            type = GroupAttribute.valueOf( name );
        }
        catch( IllegalArgumentException ex )
        {
            // nothing to do here, this is an unknown property
        }

        switch( type )
        {
            // Same rules as loadProperty case 205: an existing group-by summary forces
            // SORT_BY_SUM.
            case SortType:
                if( groupBySummary == null )
                    sort = Integer.parseInt( value );
                else
                    sort = SORT_BY_SUM;
                break;
            case HierarchicalGrouping:
                hierarchical = Boolean.valueOf( value ).booleanValue();
                break;
            case Indentation:
                indentation = Integer.parseInt( value );
                break;
            case RepeatGroupHeader:
                repeatGroupHeader = Boolean.valueOf( value ).booleanValue();
                break;
            case RepeatGroupHeaderInFooter:
                repeatGroupHeaderInFooter = Boolean.valueOf( value ).booleanValue();
                break;
            case KeepGroupTogether:
                try
                {
                    keepTogether = "true".equals( value ) ? -1 : Integer.parseInt( value );
                }
                catch( NumberFormatException ex )
                {
                    // ignore
                }
                break;
            case PrintSection:
                setPrintSection( Integer.parseInt( value ) );
                break;
            case CustomizeGroupName:
                customizeNameMode = Integer.parseInt( value );
                break;
            default:
                // no further properties!
        }
        return;
    }

    /**
     * Shortcut to parse the id attribute
     *
     * @param attrs attribute
     * @return parsed value
     */
    static int parseId( Attributes attrs )
    {
        // Returns -1 when the id attribute is missing. A non-numeric id throws
        // NumberFormatException.
        int id = -1;
        String val = attrs.getValue( "id" );

        if( val != null )
        {
            id = Integer.parseInt( val );
        }
        return id;
    }

    /**
     * Writes the AreaPairsProperties and the areas.
     *
     * @param out the writer to write to
     * @param level indentation level in chars
     * @param tag write the -AreaPair- tag with a properties
     */
    void writeAreaPair( PrintWriter out, int level, boolean tag )
    {
        String indent = ReportHelper.getIndent( level );
        if( tag )
        {
            out.print( indent );
            out.print( "<" );
            out.print( "AreaPair" );
            ReportXmlWriter.printAttribute( out, "type", getType() );
            if( getAreaType() == 30 )
                ReportXmlWriter.printAttribute( out, "id", ReportXmlWriter.intToString( getIndex() ) );
            out.print( ">\n" );
            // A failure while collecting properties is logged, and the areas and the closing tag
            // are still written.
            try
            {
                writeProperties( out, level + 1, tag );
            }
            catch( IllegalArgumentException ex )
            {
                ReportHelper.warn( "issues saving group properties for #" + getAreaType() + "..." );
                ReportHelper.printStackTrace( ex );
            }
            if( header != null )
                header.writeArea( out, level + 1 );
            // Area type 33 (DetailArea) has no footer written.
            if( footer != null && getAreaType() != 33 )
                footer.writeArea( out, level + 1 );

            out.print( indent );
            out.print( "<" );
            out.print( "/" );
            out.print( "AreaPair" );
            out.print( ">\n" );
        }
        else
        {
            writeProperties( out, level, tag );
        }
    }

    /**
     * Writes the AreaPairsProperties and the areas.
     *
     * @param out the writer to write to
     * @param level indentation level in chars
     * @param tag write the -AreaPair- tag with a properties
     */
    void writeProperties( PrintWriter out, int level, boolean tag )
    {
        String indent = ReportHelper.getIndent( level );

        // In tagged mode the properties sit one level deeper, inside the AreaPairProperties
        // element.
        if( tag )
        {
            level++;
        }

        StringBuilder res = new StringBuilder();

        // Only values differing from the defaults held in defaultTracker are written. Property 205
        // is the sort value, as in loadProperty.
        if( !defaultTracker.equalsInt( 205, sort ) )
        {
            ReportXmlWriter.appendValueElement( res, level, GroupAttribute.SortType.name(), ReportXmlWriter.intToString( sort ) );
        }

        if( !defaultTracker.equalsBoolean( TAG_REPEAT_HEADER, repeatGroupHeader ) )
        {
            ReportXmlWriter.appendValueElement( res, level, GroupAttribute.RepeatGroupHeader.name(), ReportXmlWriter.printBoolean( repeatGroupHeader ) );
        }

        if( !defaultTracker.equalsBoolean( TAG_REPEAT_HEADER_FOOTER, repeatGroupHeaderInFooter ) )
        {
            ReportXmlWriter.appendValueElement( res, level, GroupAttribute.RepeatGroupHeaderInFooter.name(), ReportXmlWriter.printBoolean( repeatGroupHeaderInFooter ) );
        }

        if( !defaultTracker.equalsInt( TAG_KEEP_TOGETHER, keepTogether ) )
        {
            ReportXmlWriter.appendValueElement( res, level, GroupAttribute.KeepGroupTogether.name(), ReportXmlWriter.intToString( keepTogether ) );
        }

        if( !defaultTracker.equalsInt( TAG_PRINT_SECTION, printSection ) )
        {
            ReportXmlWriter.appendValueElement( res, level, GroupAttribute.PrintSection.name(), ReportXmlWriter.intToString( printSection ) );
        }

        if( !defaultTracker.equalsInt( TAG_CUSTOMIZE_NAME, customizeNameMode ) )
        {
            ReportXmlWriter.appendValueElement( res, level, GroupAttribute.CustomizeGroupName.name(), ReportXmlWriter.intToString( customizeNameMode ) );
        }

        if( field != null )
        {
            ReportXmlWriter.appendFieldReference( res, level, field, "id" );
        }

        // The parent group reference is only written for hierarchical groups.
        if( hierarchical )
        {
            if( parentGroup != null )
            {
                ReportXmlWriter.appendFieldReference( res, level, parentGroup, "parent group" );
            }
        }

        if( !defaultTracker.equalsBoolean( TAG_HIERARCHICAL, hierarchical ) )
        {
            ReportXmlWriter.appendValueElement( res, level, GroupAttribute.HierarchicalGrouping.name(), ReportXmlWriter.printBoolean( hierarchical ) );
        }

        if( !defaultTracker.equalsInt( TAG_INDENTATION, indentation ) )
        {
            ReportXmlWriter.appendValueElement( res, level, GroupAttribute.Indentation.name(), ReportXmlWriter.intToString( indentation ) );
        }

        // Value ranges are only saved with SORT_SPEC and the summary only with SORT_BY_SUM. Data
        // attached under any other sort is not written.
        if( sort == AreaPairRenderer.SORT_SPEC && valueRanges != null )
        {
            valueRanges.writeXml( res, level );
        }

        if( sort == AreaPairRenderer.SORT_BY_SUM && groupBySummary != null )
        {
            groupBySummary.writeXml( res, level );
        }

        if( tag && groupName != null )
        {
            ReportXmlWriter.appendFieldReference( res, level, groupName, "group name" );
        }

        if( groupNameFormula != null )
        {
            groupNameFormula.savePropertyFormula( res, level, "group name formula" );
        }

        if( sortDirectionFormula != null )
        {
            sortDirectionFormula.savePropertyFormula( res, level, "SortDirectionFormula" );
        }

        // Everything is buffered first. An empty buffer writes no wrapper element, and an
        // exception above prints nothing.
        if( tag )
        {
            if( res.length() > 0 )
            {
                out.print( indent );
                out.print( "<" );
                out.print( "AreaPairProperties" );
                out.print( ">\n" );
                out.print( res.toString() );
                out.print( indent );
                out.print( "<" );
                out.print( "/" );
                out.print( "AreaPairProperties" );
                out.print( ">\n" );
            }
        }
        else
        {
            if( res.length() > 0 )
                out.print( res.toString() );
        }
    }

    /**
     * @return {@code true} if this group's data type is a date.
     */
    boolean isDateType()
    {
        // Requires a field. An unknown value type (-1) is only logged and counts as not a date.
        int valueType = field.getValueType();
        if( valueType == -1 )
        {
            ReportHelper.error( "The value type of field " + field.paramString() + " in group " + getIndex() + " is unknown" );
        }
        return valueType == 9 || valueType == 15 || valueType == 10;
    }

    /**
     * Whether to apply a period condition
     *
     * @param afterPrevious assuming that sql query has 'order by' clause, and data is being read sequentially, tells
     *            whether the query should be built for 'the record immediately after the <code>value</code>' (when
     *            <code>true</code>) or for 'the record immediately before the <code>value</code>' (when
     *            <code>false</code>)
     * @param value value
     * @return sql condition
     * @throws FormulaException in case group value is of wrong type
     */
    String buildGroupCondition( boolean afterPrevious, Object value ) throws FormulaException
    {
        StringBuilder buf = new StringBuilder();
        buf.append( '(' );

        // Date types compare against the half-open period [start, end) from the period calculator.
        // With afterPrevious the result reads "(<start> <= {F} and {F} < <end>)".
        if( isDateType() )
        {
            Date[] start_end2 = report.getFormulaEngine().getSymbolTable().getPeriodRange( printSection, value );

            SortedReportData.appendSqlLiteral( start_end2[0], buf );

            if( afterPrevious )
            {
                buf.append( " <= " );
            }
            else
            {
                buf.append( " > " );
            }

            appendFieldReference( field, buf );
            buf.append( afterPrevious ? " and " : " or " );
            appendFieldReference( field, buf );

            if( afterPrevious )
            {
                buf.append( " < " );
            }
            else
            {
                buf.append( " >= " );
            }
            SortedReportData.appendSqlLiteral( start_end2[1], buf );
        }
        else
        {
            // Other types compare the whole value: "({F}=<value>)" with afterPrevious,
            // "({F}<><value>)" otherwise.
            appendFieldReference( field, buf );

            if( afterPrevious )
            {
                buf.append( '=' );
            }
            else
            {
                buf.append( "<>" );
            }

            SortedReportData.appendSqlLiteral( value, buf );
        }
        buf.append( ')' );

        return buf.toString();
    }

    /**
     * @param field field
     * @param buf buf
     */
    private void appendFieldReference( ReportField field, StringBuilder buf )
    {
        buf.append( '{' ).append( field.getQualifiedName() ).append( '}' );
    }

    /**
     * @param value original value
     * @param properties format properties
     * @param vc value comparator
     * @param expandMode expand mode
     * @return The modified value
     * @throws ReportException2 Rethrows
     */
    Object applyDatePeriod( Object value, FormatProperties properties, ValueComparator vc, boolean expandMode ) throws ReportException2
    {
        if( isDateType() )
        {
            // The calculator is created with the properties of the first call and reused. Later
            // properties do not replace it.
            if( dateCalculator == null )
                dateCalculator = new DateValueFormatter( properties );
            Date valueDate = null;
            if( value instanceof Date )
                valueDate = (Date)value;
            else
                valueDate = vc.asDate( value );
            value = dateCalculator.formatField( getField(), getPrintSection(), valueDate );
        }
        return value;
    }

    /**
     * Creates a formula to evaluate the group name.
     *
     * @param format group name format
     * @return a formula to evaluate the group name
     */
    PropertyFormula createDateFormula( TextElement format )
    {
        String periodFormula;
        String fieldName = field.getQualifiedName();
        int idx = 0;

        // A value type of 10 is a time field. The date-only periods DAY to YEAR throw for it,
        // while the time periods use time() instead of datetime().
        boolean dbTime = getField().getValueType() == 10;

        switch( printSection )
        {
            case PERIOD_DAY:
                if( dbTime )
                {
                    throw new RowStateException( "Date period " + printSection + " is unsupported for field with value type Time." );
                }
                periodFormula = "date({" + fieldName + "})";
                break;
            case PERIOD_WEEK:
                if( dbTime )
                {
                    throw new RowStateException( "Date period " + printSection + " is unsupported for field with value type Time." );
                }
                // Week starts with first day of week
                // Sunday = 1, Saturday = 7
                periodFormula = "date ( dateAdd('d' , -(DayOfWeek( {" + fieldName + "} )-1),  {" + fieldName + "}  ) )";
                break;
            case PERIOD_BIWEEK:
                if( dbTime )
                {
                    throw new RowStateException( "Date period " + printSection + " is unsupported for field with value type Time." );
                }
                // In an odd week the date moves back to the week start. In an even week it moves
                // back 7 days further, so a Tuesday (DayOfWeek 3) in week 10 moves back 9 days.
                periodFormula = "date ( dateAdd(\"d\", -(" + "IIF(DatePart (\"ww\" , {" + fieldName + "} ) Mod 2 = 1, " + "DayOfWeek( {" + fieldName + "} )-1, " + "7+(DayOfWeek( {" + fieldName + "} )-1))" + "), {" + fieldName + "} ) )";
                break;
            case PERIOD_HALF_MONTH: // preset day of month is 16;
                if( dbTime )
                {
                    throw new RowStateException( "Date period " + printSection + " is unsupported for field with value type Time." );
                }
                // Days 1 to 15 map to the 1st of the month, and later days to the 16th. For
                // example, the 20th maps to the 16th.
                periodFormula = "IIF ( ( ( {" + fieldName + "} >= date ( year ( {" + fieldName + "} ), month( {" + fieldName + "} ), 1) ) and ( {" + fieldName + "} < date ( year ( {" + fieldName + "} ), month( {" + fieldName + "} ), 16) ) )," + "date ( year ( {" + fieldName + "} ), month( {" + fieldName + "} ), 1)," + "date ( year ( {" + fieldName + "} ), month( {" + fieldName + "} ), 16))";
                break;
            case PERIOD_MONTH:
                if( dbTime )
                {
                    throw new RowStateException( "Date period " + printSection + " is unsupported for field with value type Time." );
                }
                periodFormula = "ToText (date ( year( {" + fieldName + "} ), month( {" + fieldName + "} ) , 1 ),\"MM/yyyy\")";
                // reset format options for different localizations
                if( format != null )
                {
                    if( format.getDateWindowsDefaultType() == 2 )
                    {
                        format.setDateOrder( 0 );
                    }
                    else
                    {
                        format.setDateWindowsDefaultType( 3 );
                    }
                }
                break;
            case PERIOD_QUARTER:
                if( dbTime )
                {
                    throw new RowStateException( "Date period " + printSection + " is unsupported for field with value type Time." );
                }
                // Months map to the first day of their quarter. For example, May maps to 04/yyyy
                // of April 1.
                periodFormula = "ToText ( ( if ( month( {" + fieldName + "} ) in 1 to 3 ) Then date ( year( {" + fieldName + "} ), 1 , 1 ) " + "Else if ( month( {" + fieldName + "} ) in 4 to 6 ) Then date ( year( {" + fieldName + "} ), 4 , 1 ) " + "Else if ( month( {" + fieldName + "} ) in 7 to 9 ) Then date ( year( {" + fieldName + "} ), 7 , 1 )" + "Else date ( year( {" + fieldName + "} ), 10 , 1 ) )" + " , \"MM/yyyy\")";
                // Month, quarter and half-year groups produce "MM/yyyy" text. The element's date
                // format is adjusted the same way in all three cases.
                if( format != null )
                {
                    if( format.getDateWindowsDefaultType() == 2 )
                    {
                        format.setDateOrder( 0 );
                    }
                    else
                    {
                        format.setDateWindowsDefaultType( 3 );
                    }
                }
                break;
            case PERIOD_HALF_YEAR:
                if( dbTime )
                {
                    throw new RowStateException( "Date period " + printSection + " is unsupported for field with value type Time." );
                }
                // January to June map to 01/yyyy and July to December to 07/yyyy.
                periodFormula = "ToText( IIF (( month( {" + fieldName + "} ) in 1 to 6 ),date ( year( {" + fieldName + "} ), 1 , 1 ),date ( year( {" + fieldName + "} ), 7 , 1 )), \"MM/yyyy\")";
                // reset format options for different localizations
                if( format != null )
                {
                    if( format.getDateWindowsDefaultType() == 2 )
                    {
                        format.setDateOrder( 0 );
                    }
                    else
                    {
                        format.setDateWindowsDefaultType( 3 );
                    }
                }
                break;
            case PERIOD_YEAR:
                if( dbTime )
                {
                    throw new RowStateException( "Date period " + printSection + " is unsupported for field with value type Time." );
                }
                periodFormula = "ToText ( {" + fieldName + "} , \"yyyy\" )";
                // reset format options for different localizations (Year only)
                if( format != null )
                {
                    // A year group is shown as "yyyy" text, so date separators are cleared in the
                    // element format.
                    format.setDateFirstSeparator( "" );
                    format.setDateSecondSeparator( "" );
                    format.setMonthType( 4 );
                    format.setDayOfWeekType( 2 );
                    format.setDayType( 2 );
                }
                break;
            case PERIOD_SECOND:
                if( dbTime )
                {
                    periodFormula = "ToText(time(hour( {" + fieldName + "} ), " + "minute( {" + fieldName + "} ), " + "second( {" + fieldName + "} )),\"hh:mm:ss\")";
                }
                else
                {
                    periodFormula = "ToText(datetime(year( {" + fieldName + "} ), " + "month( {" + fieldName + "} ), " + "day( {" + fieldName + "} ), " + "hour( {" + fieldName + "} ), " + "minute( {" + fieldName + "} ), " + "second( {" + fieldName + "} )),\"yyyy-MM-dd hh:mm:ss\")";
                }
                break;
            case PERIOD_MINUTE:
                if( dbTime )
                {
                    periodFormula = "ToText(time(hour( {" + fieldName + "} ), " + "minute( {" + fieldName + "} )," + "0),\"hh:mm\")";
                }
                else
                {
                    periodFormula = "ToText(datetime(year( {" + fieldName + "} ), " + "month( {" + fieldName + "} ) , " + "day( {" + fieldName + "}), " + "hour( {" + fieldName + "} ), " + "minute( {" + fieldName + "} )," + "0),\"yyyy-MM-dd hh:mm\")";
                }
                break;
            case PERIOD_HOUR:
                if( dbTime )
                {
                    // The hour period yields a time or datetime value, not text like the other
                    // periods.
                    periodFormula = "time(hour( {" + fieldName + "} ),0,0)";
                }
                else
                {
                    periodFormula = "datetime(year( {" + fieldName + "} ), month( {" + fieldName + "} ) , day( {" + fieldName + "}), hour( {" + fieldName + "} ),0,0)";
                }
                break;
            case PERIOD_HALF_DAY:
                if( dbTime )
                {
                    // Hours before 12 map to 0 and later hours to 12. For example, 15:40 is shown
                    // as "12".
                    periodFormula = "ToText(time(IIF(hour({" + fieldName + "})<12,0,12), " + "minute( {" + fieldName + "} ) , " + "second( {" + fieldName + "})),\"HH\")";
                }
                else
                {
                    periodFormula = "ToText(datetime(year( {" + fieldName + "} ), " + "month( {" + fieldName + "} ) , " + "day( {" + fieldName + "}), " + "IIF(hour({" + fieldName + "})<12,0,12), " + "minute( {" + fieldName + "} ) , " + "second( {" + fieldName + "})),\"yyyy-MM-dd HH\")";
                }
                break;
            default:
                // Cannot happen for values set through setPrintSection, which limits them to
                // 0..11.
                throw new UnsupportedOperationException( "sectionWillBePrinted=" + printSection );
        }

        // create a formula
        PropertyFormula nameFormula = new PropertyFormula( field.reportDef );
        nameFormula.setName2( periodFormula );
        nameFormula.valueType = 11;
        nameFormula.name = "GroupNameFormula" + field.name;
        nameFormula.formulaType = 3;
        // The created formula is left exited. Registering it is up to the caller.
        nameFormula.exit();
        return nameFormula;
    }

    /**
     * Create a copy of this instance
     *
     * @return a copy of this instance
     */
    AreaPairRenderer copy()
    {
        try
        {
            // Object.clone is shallow. Header, footer, formulas and the parent and child
            // bookkeeping are shared with this instance, while the field is cleared and a fresh
            // group name field is bound to the copy.
            AreaPairRenderer copy = (AreaPairRenderer)super.clone();
            copy.field = null;
            copy.groupName = new GroupNumberField( report, copy );
            return copy;
        }
        catch( CloneNotSupportedException e )
        {
            throw new RuntimeException( e );
        }
    }
}
