/*
 * Serves as an abstract grouped data source that reads row values through a RowSource cursor and
 * joins them with a renderer, its group renderers and an array of summary fields. getGroupValue
 * dispatches on the field's type code. Summary fields take values from SummaryStore arrays once
 * computeSums has run, and other types go to the renderer's data cursor, a crosstab formula, a
 * prompt or the field itself. computeGroupValue builds each group's value, wrapping dates and
 * strings, and for some sort modes it defers to the data cursor. The cursor must be set with
 * setSortSpec before computeSums or any row read, and initSortedSummaries renames group summary
 * fields so later name lookups can find their stored results.
 */
package com.inet.report;

import com.inet.lib.collections.IntList;
import com.inet.report.chart.ChartConverter;
import com.inet.report.format.FormatProperties;
import com.inet.report.chart.supplier.SortableCellValue;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.ValueComparator;
import com.inet.report.rows.SummaryValue;
import com.inet.report.rows.DateValue;
import com.inet.report.rows.NullMarker;
import com.inet.report.rows.OriginalSortItem;
import com.inet.report.rows.RowSource;
import com.inet.report.rows.StringValue;
import com.inet.report.summary.SummaryContext;
import com.inet.report.summary.SummaryGroup;
import com.inet.report.summary.SummaryListener;
import com.inet.report.summary.SummaryStore;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * <p>Base class for data sources which use groups.
 * </p>
 *
 * @serial exclude
 */
public abstract class GroupSummaryDataSource implements SummaryContext, GroupedDataSource, Serializable
{

    /**
     * Renderer which use this instance as data source.
     */
    private final ReportEngine2 renderer;

    /**
     * Set to true if sums were computed.
     */
    private boolean summarized;

    /**
     * Set to true if the groups contain a summary to sort.
     */
    private boolean hasSortedSummary = false;
    /**
     * Summary values if value sorting is active.
     */
    private transient SummaryStore[] summaryValues;

    /**
     * The global grouping.
     */
    private final AreaPairRenderer[] groups;

    /**
     * Summary sums which are computed on this data source.
     */
    private SummaryField[] sums;

    /**
     * Sorting specification if defined. Null if not defined.
     */
    private transient RowSource cursor;

    /**
     * Creates a new instance.
     *
     * @param renderer The renderer which use this instance as data source.
     * @param groups   The global grouping.
     * @param sums     Summary sums which are computed on this data source.
     */
    protected GroupSummaryDataSource( ReportEngine2 renderer, AreaPairRenderer[] groups, SummaryField[] sums )
    {

        // The renderer and groups are final, so these checks guard them for the whole lifetime;
        // sums can be replaced later, but setSums applies the same null check.
        if( renderer == null )
        {
            throw new IllegalArgumentException( "Parameter 'renderer' is null" );
        }
        if( groups == null )
        {
            throw new IllegalArgumentException( "Parameter 'groups' is null" );
        }
        if( sums == null )
        {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }
        this.renderer = renderer;
        this.groups = groups;
        this.sums = sums;
    }

    @Override
    public Object getObject( int index )
    {
        // Unlike getRowCount, this reads the cursor without a null check, so setSortSpec must have
        // been called first.
        return cursor.getObject( index );
    }

    @Override
    public int getColumnCount()
    {
        if( cursor == null )
        {
            return 0;
        }
        // Yields the cursor's 1-based position: current row 4 gives 5. Before the first row the
        // current row is -1, giving 0, which becomes 1 only when the cursor reports isLast.
        int col = cursor.getCurrentRow() + 1;
        if( col < 1 && cursor.isLast() )
        {
            return 1;
        }
        return col;
    }

    @Override
    public int getRowCount()
    {
        return cursor == null ? 0 : cursor.getRowCount();
    }

    @Override
    public void setSortSpec( RowSource cursor )
    {
        // The cursor field is transient, so it is null again after deserialization until this is
        // called.
        this.cursor = cursor;
    }

    @Override
    public RowSource getSortInfo()
    {
        return cursor;
    }

    @Override
    public boolean isGrouped()
    {
        return false;
    }

    @Override
    public boolean getDistinct()
    {
        return false;
    }

    @Override
    public IntList getLocale()
    {
        return new IntList( 0 );
    }

    @Override
    public boolean isEmptyData()
    {
        return false;
    }

    @Override
    public int getGroupStart( int groupIndex )
    {
        // Returns the group's effective sort code, the same value computeGroupValue switches on.
        return getGroupAt( groupIndex ).getEffectiveSort();
    }

    @Override
    public int getGroupCount()
    {
        return groups.length;
    }

    /**
     * Returns group by index.
     *
     * @param groupIndex the index.
     * @return the group.
     */
    @Override
    public AreaPairRenderer getGroupAt( int groupIndex )
    {
        return groups[groupIndex];
    }

    @Override
    public boolean isGroupSorted( int groupIndex )
    {
        return false;
    }

    @Override
    public GroupBySummary getGroupInfo( int groupIndex )
    {
        return getGroupAt( groupIndex ).getGroupBySummary();
    }

    @Override
    public boolean isGroupHidden( int groupIndex )
    {
        // A group counts as hidden whenever its custom name mode is anything but 0.
        return getGroupAt( groupIndex ).getCustomizeNameMode() != 0;
    }

    @Override
    public boolean hasGroups()
    {
        return false;
    }

    @Override
    public void appendValue( Object value, int calcType, StringBuilder sb ) throws ReportException2
    {
        // empty
    }

    @Override
    public GroupNode formatCell( int calcType, StringBuilder sb, boolean truncate, Object value )
    {
        return null;
    }

    @Override
    public Object evaluateText( Object value, int calcType, StringBuilder buffer, StringBuilder styles ) throws ReportException2
    {
        return null;
    }

    @Override
    public void setCellRange( int minRow, int minCol, int maxRow, int maxCol )
    {
    }

    @Override
    public boolean isReadOnly()
    {
        // Mirrors the summarized flag that computeSums sets, which gates the stored-summary paths
        // in getGroupValue, computeGroupValue and getRecordValue.
        return summarized;
    }

    @Override
    public int getInt( int index ) throws ReportException2
    {
        return 0;
    }

    @Override
    public Object getNumber( int index ) throws ReportException2
    {
        return null;
    }

    @Override
    public int getColumnType( int index )
    {
        // The index addresses the engine's selected field list; an index outside it fails in the
        // list lookup.
        return getEngine().getSelectedFields().get( index ).getValueType();
    }

    @Override
    public boolean hasTotals()
    {
        return false;
    }

    @Override
    public void selectRow( int index )
    {
        if( cursor != null )
        {
            // Takes a 1-based row: selectRow(0) sets current row -1, before the first row, so the
            // next call to next() lands on row 0.
            cursor.setCurrentRow( index - 1 );
        }
    }

    @Override
    public boolean isFiltered()
    {
        return true;
    }

    @Override
    public ReportEngine getDataSet()
    {
        return renderer.getDocument();
    }

    @Override
    public ReportEngine2 getEngine()
    {
        return renderer;
    }

    @Override
    public boolean isOpen()
    {
        return renderer.isUnlimited();
    }

    @Override
    public int getRowIndex()
    {
        return 0;
    }

    @Override
    public int getPageCount()
    {
        return 1;
    }

    @Override
    public boolean isEndOfData()
    {
        return false;
    }

    @Override
    public boolean isSorted()
    {
        return true;
    }

    @Override
    public void addSummary( SummaryListener listener ) throws ReportException2
    {
        // empty
    }

    @Override
    public void fillCell( int index, SummaryValue dc, int lastInputRowIndex, int lastInputIndex, boolean truncate, int size )
    {
        GroupBySummary grp = getGroupInfo( index );
        // With truncate, the group's index array is replaced by a new one of size entries, all
        // null, before the values are filled in.
        if( truncate )
        {
            grp.setGroupIndexes( new Object[size] );
        }
        grp.fillGroupValues( dc, lastInputRowIndex, lastInputIndex );
    }

    @Override
    public Object getGroupValue( boolean seal, ReportField reportField ) throws ReportException2
    {
        try
        {

            if( reportField == null )
            {
                return null;
            }
            Object res = null;
            // Type codes handled: 11 summary fields, 13 crosstab formulas, 14 and 17 column reads,
            // 16 prompts; all others return the field's own value.
            switch( reportField.type )
            {
                case 11:
                    // Stored summaries are used only for SumField instances after computeSums. The
                    // group index cached on the field is resolved by name when it is negative; if
                    // it stays -1, control falls through to the data cursor below.
                    if( reportField instanceof SumField && isReadOnly() )
                    {
                        int i = reportField.getGroupIndex();
                        if( i < 0 )
                        {
                            int idx = findFieldIndex( reportField );
                            reportField.setGroupIndex( idx );
                            i = reportField.getGroupIndex();
                        }
                        if( i >= 0 )
                        {
                            SummaryStore summaryValue = null;
                            if( getSummaryValues() != null && getSummaryValues()[i] != null )
                            {
                                summaryValue = getSummaryValues()[i];
                                // Reads the stored summary at the cursor's current row; a found
                                // index with no stored entry yields null instead of asking the
                                // data cursor.
                                res = summaryValue.getValue( cursor.getCurrentRow() );
                                break;
                            }
                            res = null;
                            break;
                        }
                    }
                    res = renderer.getDataCursor().getGroupValue( seal, reportField );
                    break;
                case 13:
                    PropertyFormula sqf = ( PropertyFormula )reportField;
                    // A new crosstab formula is built and parsed on every call, with the field as
                    // its call frame, before the field is evaluated against it.
                    CrosstabFormula xtab = new CrosstabFormula( this, renderer, sqf );
                    xtab.setCallFrame( ( PropertyFormula )reportField );
                    xtab.parse();
                    res = sqf.evaluateWith( null, null, xtab );
                    break;
                case 14:
                case 17:
                {
                    // The column index is cached on the field after the first lookup through the
                    // data cursor, then read from this source's own cursor.
                    int index = reportField.getGroupIndex();
                    if( index < 0 )
                    {
                        reportField.setGroupIndex( renderer.getDataCursor().getDistinctColumnValue( reportField ) );
                        index = reportField.getGroupIndex();
                    }
                    res = getObject( index );
                    break;
                }
                case 16:
                    res = ( ( PromptField )reportField ).getValue();
                    break;
                default:
                    res = reportField.getValue();
            }
            return res;
        }
        catch( TotalPageCountException ex )
        {
            // Rethrown unchanged so the generic handler below cannot swallow it or turn it into
            // text.
            throw ex;
        }
        catch( Throwable th )
        {
            // With seal, failures propagate wrapped; otherwise the stack trace is printed, the
            // message is stored on the document through setFileKey, and whatever getFileKey then
            // yields is returned as the value.
            if( seal )
            {
                throw ReportExceptions.wrap( th );
            }
            ReportHelper.printStackTrace( th );
            renderer.getDocument().setFileKey( th.getMessage() );
            return renderer.getDocument().getFileKey();
        }
    }


    /**
     * Returns the index of the summary field with the name of the given data field, or -1.
     */
    private final int findFieldIndex( ReportField reportField )
    {
        // Only type 11 fields are looked up. The first summary whose name equals the field's name
        // wins, and a null field name never matches.
        if( reportField == null || reportField.type != 11 )
        {
            return -1;
        }
        for( int summaryField = 0; summaryField < getSums().length; summaryField++ )
        {
            String name = reportField.getName();
            if( name != null && name.equals( getSums()[summaryField].getName() ) )
            {
                return summaryField;
            }
        }
        return -1;
    }

    @Override
    public Object getValueAt( boolean seal, int groupIndex ) throws ReportException2
    {
        return computeGroupValue( seal, groupIndex );
    }

    private final Object computeGroupValue( boolean seal, int groupIndex ) throws ReportException2
    {
        AreaPairRenderer group = groups[groupIndex];
        Object res = null;
        // For date groups, the DateValue's value is the start of the period range for the group's
        // print section. Its extra is the period text from applyDatePeriod, using the renderer's
        // time zone, data locale and page index. A null value leaves res null.
        if( group.isDateType() )
        {
            Object value = getGroupValue( seal, group.getField() );
            if( value != null )
            {
                DateValue dateValue = new DateValue();
                final ValueComparator vc = renderer.getFormulaEngine().getSymbolTable();
                dateValue.setValue( vc.getPeriodRange( group.getPrintSection(), value )[0] );
                dateValue.setExtra( group.applyDatePeriod( value, new FormatProperties( renderer.getTimeZone(), renderer.dataLocale, renderer.getPageIndex() ), vc, seal ) );
                // Numbers and strings are converted through the symbol table's asDate so that
                // setDate receives a Date.
                if( value instanceof Number || value instanceof String )
                {
                    value = vc.asDate( value );
                }
                dateValue.setDate( ( Date )value );
                res = dateValue;
            }
        }
        else
        {
            res = getGroupValue( seal, group.getField() );
        }
        // Plain strings are wrapped in StringValue; date results are already DateValue and are not
        // affected.
        if( res instanceof String )
        {
            StringValue stringValue = new StringValue();
            stringValue.setText( ( String )res );
            res = stringValue;
        }
        final int effectiveSort = group.getEffectiveSort();
        // Sort mode 3 discards the computed value and returns whatever the data cursor supplies
        // for this group.
        if( effectiveSort == 3 )
        {
            return renderer.getDataCursor().getSpecificSortValue( group, this );
        }
        // Sort mode 4 uses the summary path only after computeSums and only if initSortedSummaries
        // found a sorted summary; otherwise the plain value is returned.
        if( effectiveSort == 4 && isReadOnly() && hasSortedSummaryFlag() )
        {
            return computeSummary( group, groupIndex, res );
        }
        if( effectiveSort == 2 )
        {
            // Sort mode 2 tags the value with the current 1-based row position: with current row
            // 4, the item gets 5.
            res = OriginalSortItem.create( 2, res, getColumnCount() );
        }
        return res;
    }

    /**
     * Returns the group value of the current row; hidden groups are wrapped in a sortable cell value.
     */
    protected Object getRowValue( boolean seal, int groupIndex ) throws ReportException2
    {
        Object value = computeGroupValue( seal, groupIndex );
        if( value == null )
        {
            // Null is replaced by the marker, so callers never receive null.
            value = NullMarker.NULL_VALUE;
        }
        if( isGroupHidden( groupIndex ) )
        {
            // Hidden groups are wrapped with the cursor's current row and loaded immediately, so
            // the wrapper carries its value when returned.
            SortableCellValue sortableCell = new SortableCellValue( this, value, groupIndex );
            sortableCell.setRowNumber( getSortInfo().getCurrentRow() );
            sortableCell.loadValue();
            value = sortableCell;
        }
        return value;
    }

    private Object computeSummary( AreaPairRenderer group, int groupIndex, Object value ) throws ReportException2
    {
        GroupBySummary groupBySummary = group.getGroupBySummary();
        // A summary-sorted group without a GroupBySummary is reported as BySummaryOrderIsNull with
        // the group's text.
        if( groupBySummary == null )
        {
            throw ReportExceptions.create( ErrorCode.BySummaryOrderIsNull, group.toString() );
        }
        // Sets the group summary's report data to this source before the data cursor is asked for
        // the value, so the two work against the same source.
        groupBySummary.setReportData( this );
        return renderer.getDataCursor().getSummaryValue( this, group, groupIndex, value );
    }

    /**
     * @param summarized The summarized to set.
     */
    protected void setSummarized( boolean summarized )
    {
        this.summarized = summarized;
    }

    /**
     * Initializes the internal summary references.
     */
    protected void initSortedSummaries()
    {
        // For each group whose sort is 4 and that has a GroupBySummary, this sets the
        // sorted-summary flag and clears the group indexes so they are rebuilt. Each group summary
        // field is renamed to the name of a matching data source sum; the loop does not stop at a
        // match, so the last matching sum's name wins.
        for( int grp = 0; grp < groups.length; grp++ )
        {
            AreaPairRenderer group = groups[grp];
            if( group.getSort() == 4 && group.groupBySummary != null )
            {
                hasSortedSummary = true;
                GroupBySummary groupBySummary = group.getGroupBySummary();
                groupBySummary.setGroupIndexes( null );
                for( int summary = 0; summary < groupBySummary.getSummaryFieldCount(); summary++ )
                {
                    SummaryField groupSummary = groupBySummary.getSummaryField2( summary );
                    for( int summaryField = 0; summaryField < getSums().length; summaryField++ )
                    {
                        SummaryField sumDS = getSums()[summaryField];
                        if( ChartConverter.matchesField( groupSummary, sumDS ) )
                        { //for this summaryField exists a result value
                            groupSummary.setName( sumDS.getName() );
                        }
                    }
                }
            }
        }

    }

    protected boolean hasSortedSummaryFlag()
    {
        return hasSortedSummary;
    }

    /**
     * Sets the summary fields which should computed on this data source.
     *
     * @param sums the sums.
     */
    protected void setSums( SummaryField[] sums )
    {
        // Null is rejected so that getSums, used in loops without checks, never returns null.
        if( sums == null )
        {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }
        this.sums = sums;
    }

    /**
     * Returns the summary fields of the data source.
     *
     * @return the sums.
     */
    protected SummaryField[] getSums()
    {
        return sums;
    }

    /**
     * Computes the summary values for the data source.
     *
     * @param sums The list of summary fields.
     * @throws ReportException2 in case of an error
     */
    protected void computeSums( SummaryField[] sums ) throws ReportException2
    {

        // The summary group is sized by the cursor's row count, so the cursor must already be set.
        SummaryGroup sum = new SummaryGroup( this, getEngine().getFormulaEngine(), false, getRowCount() );
        // compute sums
        selectRow( 0 );
        for( int summaryField = 0; summaryField < sums.length; summaryField++ )
        {
            final SummaryField summary = sums[summaryField];
            // Each field is registered at its group level from getGroupIndex, where 0 means no
            // matching group, with change tracking switched off.
            summary.setChangeActive( false );
            sum.addField( summary, getGroupIndex( summary ), 0 );
        }
        sum.init();
        int rowNumber = 0;
        RowSource res = getSortInfo();
        while( res.next() )
        {
            rowNumber = res.getCurrentRow();
            sum.processRow( res.getFlag( rowNumber ) );
        }
        // Receives the last processed row plus one, the number of rows seen. With no rows,
        // rowNumber stays 0 and finishRow still gets 1.
        sum.finishRow( rowNumber + 1 );
        @SuppressWarnings( "unchecked" ) Map<SummaryField, SummaryStore> values = sum.getResults();
        // The stored array follows the order of the argument, while getGroupValue looks positions
        // up in getSums(), so indices line up only when the argument is that same array. Sums
        // missing from the results are stored as null.
        setSummaryValues( new SummaryStore[sums.length] );
        for( int summaryField = 0; summaryField < sums.length; summaryField++ )
        {
            getSummaryValues()[summaryField] = values.get( sums[summaryField] );
        }
        setSummarized( true );
        // Marks the source read-only, which enables the stored-summary lookups, then rewinds to
        // before the first row for later reads.
        selectRow( 0 );
    }

    protected int getGroupIndex( ReportField sf ) throws ReportException2
    {
        AreaPairRenderer sg = sf.getFormat();
        // Returns the 1-based position of the group that owns the field, matched by identity, or 0
        // if none does. For a field whose group is groups[2], the result is 3.
        int level = 0;
        for( int i = 0; i < this.getGroupCount(); i++ )
        {
            AreaPairRenderer g = getGroupAt( i );
            if( g == sg )
            {
                level = i + 1;
            }
        }
        return level;
    }

    /**
     * Sets the summary values.
     *
     * @param values The summaryValues to set.
     */
    protected void setSummaryValues( SummaryStore[] values )
    {
        this.summaryValues = values;
    }

    /**
     * Returns the summary values.
     *
     * @return the summaryValues.
     */
    protected SummaryStore[] getSummaryValues()
    {
        return summaryValues;
    }

    @Override
    public Object getRecordValue( ReportField field ) throws ReportException2
    {
        // for date groups the value of the group field is used instead of the field itself,
        // unless the group is sorted by formula, has a name level or is sorted by a string summary
        if( field != null && field.getType() == 12 )
        {
            AreaPairRenderer group = field.getFormat();
            if( group.isDateType() )
            {
                boolean summaryDate = true;
                summaryDate &= group.getEffectiveSort() != 3;
                summaryDate &= group.customizeNameMode < 1;
                // Under summary sorting after computeSums, the group indexes are sorted lazily at
                // the field's 0-based group level. The entry at the current row position minus one
                // is then checked, and a String entry turns the date substitution off.
                if( group.getEffectiveSort() == 4 && isReadOnly() )
                {
                    GroupBySummary groupBySummary = group.getGroupBySummary();
                    if( groupBySummary.getGroupIndexes() == null )
                    {
                        groupBySummary.sortGroups( getGroupIndex( field ) - 1 );
                    }
                    if( groupBySummary.getGroupIndexes()[getColumnCount() - 1] instanceof String )
                    {
                        summaryDate = false;
                    }
                }
                if( summaryDate )
                {
                    // The group's own field replaces the record field, so the value passes through
                    // the same type dispatch as group values.
                    field = group.getField();
                    return getGroupValue( false, field );
                }
            }
        }
        // Reads without seal, so errors come back as the document's error text instead of being
        // thrown.
        return getGroupValue( false, field );
    }

}
