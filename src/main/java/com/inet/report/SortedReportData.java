package com.inet.report;

import com.inet.config.ConfigHub;
import com.inet.lib.collections.IntList;
import com.inet.report.cache2.CoreFileConfig;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.NamedList;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.database.DataFactory;
import com.inet.report.database.StatementHelper;
import com.inet.report.datacache.DataCacheManager;
import com.inet.report.datacache.DataSnapshot;
import com.inet.report.datacache.ReportDataKey;
import com.inet.report.formula.FunctionScopes;
import com.inet.report.formula.ValueComparator;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.Variable;
import com.inet.report.error.ErrorCode;
import com.inet.report.permission.AccessCheckedReport;
import com.inet.report.rows.ArrayRowSource;
import com.inet.report.rows.DateValue;
import com.inet.report.rows.GroupSortItem;
import com.inet.report.rows.NamedValue;
import com.inet.report.rows.OriginalSortItem;
import com.inet.report.rows.RowSource;
import com.inet.report.rows.StringValue;
import com.inet.report.rows.SummaryValue;
import com.inet.report.summary.SummaryGroup;
import com.inet.report.summary.SummaryListener;
import com.inet.report.summary.SummaryStore;

import java.io.File;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Report data that sorts the fetched rows, builds the group tree and keeps summary and formula
 * field values for them. With by-summary group order, sorting and publishing take a second pass
 * after the summaries have run.
 */
public class SortedReportData extends GroupSummaryDataSource {

    private RowSource rowSource;

    private boolean filterData;


    /**
     * True, if the rows must be sorted on the row source.
     */
    private boolean needsSort;

    /**
     * True, if using summary fields as group fields is enabled.
     */
    private boolean summaryMode;

    /**
     * True, if the summaries have been run.
     */
    private boolean summaryRun;

    /**
     * True, if Selection Formula should be run
     */
    private boolean recordSelectionEnabled = true;

    /**
     * Sort flag.
     */
    private boolean sorted;

    /**
     * Set back to 0 by applySelectionFilter before and after its pass.
     */
    private int groupLevel = 1;

    /**
     * Built on the first hasTotals call.
     */
    private transient PropertyFormula distinctFormula;

    /**
     * A grouped list of all row nodes. This is the base for groupTree.
     */
    private transient ArrayList<GroupNode> rows;

    private transient SummaryGroup summaryAggregator;

    /**
     * True while evaluateFormulaFields runs, and reported by isSorted.
     */
    private boolean summaryInProgress = false;

    /**
     * Null until saveVariables is called.
     */
    private transient Map<Variable, Object> savedVariables;

    private boolean hasTitleRow;

    /**
     * The order of the current group. See
     * {@link GroupSortItem#getParentCount()}.
     */
    private transient int groupOrder;

    /**
     * Creates a new SortedReportData object.
     *
     * @param engine the ReportEngine object this data is associated with.
     */
    public SortedReportData( ReportEngine2<?> engine ) {
        super( engine, new AreaPairRenderer[0], new SummaryField[0] );
    }

    /**
     * Sets this ReportData into the groupRecordSelection State
     *
     * @param b the state
     */
    public void setRecordSelectionEnabled( boolean b ) {
        recordSelectionEnabled = b;
    }

    @Override
    public boolean isEndOfData() {
        return recordSelectionEnabled;
    }

    /**
     * Sort flag.
     *
     * @param b true if sorted.
     */
    public void setSorted( boolean b ) {
        sorted = b;
    }

    /**
     * Returns the sort flag.
     *
     * @return <code>true</code> if this instance is sorted.
     */
    protected boolean isSorted2() {
        return sorted;
    }

    /**
     * Implements method from GroupedDataSource.
     *
     * @param depth int
     * @param key StringBuilder
     * @param flag boolean
     * @param name Object
     * @return GroupNode
     */
    @Override
    public GroupNode formatCell( int depth, StringBuilder key, boolean flag, Object name ) {
        // The tree level includes the engine's group offset, while the node depth is 1-based.
        int level = depth + getEngine().getGroupOffset();
        if( name instanceof StringValue ) {
            name = ((StringValue)name).getValue();
        }
        if( name instanceof DateValue ) {
            name = ((DateValue)name).getValue();
        }
        GroupNode groupNode = new GroupNode( getEngine(), depth + 1, level, key, flag, name );
        // The node remembers the current row so writeSummariesToGroupTree can move back to it.
        groupNode.setRowNumber( getSortInfo().getCurrentRow() );
        rows.add( groupNode );
        return groupNode;
    }

    /**
     * Sets cells to be suppressed.
     *
     * @param groupIndex int
     * @param row int
     * @param minRow int
     * @param maxRow int
     */
    @Override
    public void setCellRange( int groupIndex, final int row, final int minRow, final int maxRow ) {
        AreaPairRenderer group = getGroupAt( groupIndex );
        // The index array is created lazily with one slot per row and kept for later calls.
        if( group.sectionIndexes == null ) {
            group.sectionIndexes = new int[getRowCount()];
        }
        // Fills rows from minRow inclusive to maxRow exclusive with row times indentation. Row 2
        // with indentation 3 stores 6.
        for( int i = minRow; i < maxRow; i++ ) {
            group.sectionIndexes[i] = row * group.getIndentation();
        }
    }

    /**
     * @see com.inet.report.GroupedDataSource#appendValue(Object, int, StringBuilder)
     */
    @Override
    public void appendValue( Object value, int groupIndex, final StringBuilder sql ) throws ReportException2 {
        AreaPairRenderer group = getGroupAt( groupIndex );
        final int sort = group.getEffectiveSort();
        // Hierarchical values arrive wrapped in a GroupSortItem from getValueAt and are unwrapped
        // before anything else.
        if ( group.isHierarchical() ) {
            value = ( (GroupSortItem)value ).getValue();
        }

        // A named value from specific sort order is written as its value range conditions. The
        // others bucket is the negation of all ranges, and with no ranges nothing is appended.
        if( sort == 3 && value instanceof NamedValue ) {
            NamedValue namedValue = (NamedValue)value;
            if( namedValue.isOther() ) {
                if( group.getValueRanges().getCount() != 0 ) {
                    sql.append( '(' );
                    group.getValueRanges().appendNotClause( sql );
                    sql.append( ')' );
                }
            } else {
                sql.append( '(' );
                namedValue.appendTo( sql, group.getValueRanges() );
                sql.append( ')' );
            }
            return;
        }
        // The others bucket of by-summary order has no single value, so its other name is written
        // in parentheses instead.
        if( sort == 4 && summaryRun && summaryMode ) {
            SummaryValue svw = (SummaryValue)value;
            value = svw.getValue();
            if( svw.isOther() ) {
                sql.append( '(' ).append( svw.getOtherName() ).append( ')' );
                return;
            }
        }
        if( sort == 2 || sort == 5 )
        {
            value = ((OriginalSortItem)value).getValue();
        }

        if( value instanceof StringValue ) {
            value = ((StringValue)value).getValue();
        }
        if( value instanceof DateValue ) {
            value = ((DateValue)value).getDate();
        }
        // A null group value cannot be compared, so an IsNull test on the group field is written.
        if( value != null ) {
            sql.append( group.buildGroupCondition( true, value ) );
        } else {
            sql.append( "IsNull({" ).append( group.getField().getQualifiedName() ).append( "})" );
        }
    }

    /**
     * @see com.inet.report.GroupedDataSource#evaluateText(Object, int, StringBuilder, StringBuilder)
     */
    @Override
    public Object evaluateText( Object value, int groupIndex, final StringBuilder group,
            final StringBuilder summary ) {
        // The wrapped value is kept for appendValue, which does its own unwrapping per sort type.
        final Object param = value;
        if( value instanceof GroupSortItem ) {
            final GroupSortItem groupItem = (GroupSortItem)value;
            // groupOrder is updated only here, from hierarchical values, and is applied as the
            // level offset when it is not 0.
            groupOrder = groupItem.getParentCount();
            value = groupItem.getValue();
        }
        if( value instanceof OriginalSortItem ) {
            value = ((OriginalSortItem)value).getValue();
        }
        if( value instanceof SummaryValue ) {
            SummaryValue svw = (SummaryValue)value;
            if( !svw.isOther() ) {
                value = svw.getValue();
            }
        }
        if( summary != null ) {
            group.append( summary );
        }
        if( group.length() != 0 ) {
            group.append( " AND " );
        }
        // A failed condition is ignored, and the node is still created with whatever the key
        // holds.
        try {
            appendValue( param, groupIndex, group );
        } catch( ReportException2 e ) {
            // ignored, the condition stays incomplete
        }
        // The node name depends on the value. Named values use their name, and the others bucket
        // of by-summary order takes the group's other name. Hidden groups and date groups get no
        // name of their own.
        GroupNode gn = null;
        if( value instanceof NamedValue ) {
            gn = formatCell( groupIndex, group, true, value );
        } else if( value instanceof SummaryValue && ((SummaryValue)value).isOther() ) {
            gn = formatCell( groupIndex, group, true, getGroupInfo( groupIndex ).getOtherName() );
        } else if( isGroupHidden( groupIndex ) ) {
            gn = formatCell( groupIndex, group, false, null );
        } else if( value instanceof DateValue ) {
            gn = formatCell( groupIndex, group, false, null );
        } else {
            gn = formatCell( groupIndex, group, true, value );
        }
        if (groupOrder != 0) {
            gn.setLevelOffset(groupOrder);
        }
        return gn;
    }

    /**
     * Evaluates the join conditions as a selection formula.
     *
     * @return true if there are join conditions and the evaluated formula rejects the current row.
     */
    @Override
    public boolean hasTotals() {
        Vector ji = getEngine().getCache().getJoinList();
        if( ji == null || ji.size() == 0 ) {
            return false;
        }
        // The join formula is built on first use and reused for every later row.
        if( distinctFormula == null ) {
            distinctFormula = new PropertyFormula( getEngine() );
            getEngine().getCache().applyJoinConditions( distinctFormula );
        }
        // True means the join conditions reject the current row.
        return evaluateSelectionFormula( distinctFormula );
    }

    /**
     * Overriden from DataSource.
     *
     * @return boolean
     */
    @Override
    public boolean isEmptyData() {
        PropertyFormula sf = getEngine().getReportHeaderSection();
        // && binds before ||, so a grouped source is evaluated even without the partial flag. A
        // null formula then yields false.
        if( sf != null && getEngine().getCache().isPartialOrCannot() || isGrouped() ) {
            return evaluateSelectionFormula( sf );
        }
        return false;
    }

    /**
     * @return the column indexes of the distinct columns
     */
    @Override
    public IntList getLocale() {
        ElementList cis = getEngine().getCache().getConnectionInfo();
        if( cis == null || cis.size() == 0 ) {
            return new IntList( 0 );
        }
        // Columns that are not found are skipped, so the list can be shorter than the connection
        // info and positions need not match.
        IntList result = new IntList( cis.size() );
        for( int i = 0; i < cis.size(); i++ ) {
            final DbField column = cis.get( i );
            try {
                result.addElement( getDistinctColumnValue( column ) );
            } catch( final ReportException2 e ) {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "Ignore by Distinct. Column not found: " + column.getName() );
                }
            }
        }
        return result;
    }

    /**
     * Returns the column index of the given field in the query options.
     *
     * @param column the field
     * @return int
     * @throws ReportException2 if the column was not found
     */
    public int getDistinctColumnValue( ReportField column ) throws ReportException2 {
        NamedList qo = null;
        qo = getEngine().getCache().getQueryOptions();
        try {
            return getColumnIndex( column, qo );
        } catch( ReportException2 ex ) {
            if( qo == null ) { // getColumnIndex never returns -1!!!
                Object[] arg = { toString(), ex.getMessage() };
                throw ReportExceptions.create( ErrorCode.NoDataOrColumnsSet, arg );
            }
            // The available columns are listed only while subreportCount is below 10.
            if( getDataSet().subreportCount < 10 ) {
                ReportHelper.info( "available columns:" );
                for( int i = 0; i < qo.size(); i++ ) {
                    if( qo.get( i ) != null ) {
                        ReportHelper.info( '>' + qo.get( i ).getName() + '<' );
                    }
                }
            }
            throw ex;
        }
    }

    /**
     * @return true if distinct is set and links are not stripped.
     */
    @Override
    public boolean getDistinct() {
        return getEngine().getDataContext().isDistinct() && !getEngine().getCache().isStripLinks();
    }

    /**
     * @return <code>true</code> if the links are stripped.
     */
    public boolean isNoDistinct() {
        return getEngine().getCache().isStripLinks();
    }

    /**
     * @return ElementList
     */
    public ElementList getDistinctColumns() {
        return getEngine().getCache().getConnectionInfo();
    }

    /**
     * @return boolean
     */
    @Override
    public boolean isGrouped() {
        // For special-type documents, filtered data counts as grouped even when filtering is
        // ignored.
        if( filterData && getEngine().getDocument().isSpecialType() ) {
            return true;
        }
        if (getEngine().getDataContext().isIgnoreFiltering()) {
            return false;
        }
        return filterData;
    }

    // ///////////////////////////////////////////////////////////////////////

    @Override
    public AreaPairRenderer getGroupAt( int g ) {
        return getEngine().getGroup( g );
    }

    @Override
    public int getGroupCount() {
        return getEngine().getGroupCount();
    }

    private Object wrapParentValue( boolean warnLast, Object val, int idx ) throws ReportException2 {
        final AreaPairRenderer group = getGroupAt( idx );

        final ReportField parentField = group.getParentGroup();
        if( parentField == null ) {
            throw ReportExceptions.create( ErrorCode.ParentFieldNotFound, new Object[]{group.toString()} );
        }

        // The group field and the parent field must be of the same class, otherwise an error is
        // raised.
        if( !( group.getField().getClass().equals( parentField.getClass() ) ) ) {
            throw ReportExceptions.create( ErrorCode.InvalidParentOfGroup, new Object[]{group.toString()} );
        }

        // The result pairs this group's value with the parent value of the current row.
        GroupSortItem groupsSortItem = new GroupSortItem();
        groupsSortItem.setValue( val );
        Object parentVal = getGroupValue( warnLast, group.getParentGroup() );
        groupsSortItem.setParent( parentVal );
        return groupsSortItem;
    }

    /**
     * Returns the group value of the group with the given index for the current row.
     */
    @Override
    public Object getValueAt( boolean warnLast, int i ) throws ReportException2 {
        AreaPairRenderer group = getGroupAt( i );
        Object value = null;
        // Date groups compare by the start of their period range. The extra holds the group name
        // value, and the date holds the original value, converted when it was given as a number or
        // string.
        if( group.isDateType() ) {
            Object cellValue = getGroupValue( warnLast, group.getField() );
            if( cellValue != null ) {
                DateValue dw = new DateValue();
                ValueComparator vc = getEngine().getFormulaEngine().getSymbolTable();
                dw.setValue( vc.getPeriodRange( group.getPrintSection(), cellValue )[0] );
                dw.setExtra( getGroupValue( warnLast, group.getGroupName() ) );
                if( cellValue instanceof Number || cellValue instanceof String ) {
                    cellValue = vc.asDate( cellValue );
                }
                dw.setDate( (java.util.Date)cellValue );
                value = dw;
            }
        } else {
            value = getGroupValue( warnLast, group.getField() );
        }

        // Strings are wrapped in StringValue unless SQL is forced and no row source sort is
        // needed.
        if( value instanceof String && ( !getEngine().getCache().isForceSql() || needsSort ) ) {
            StringValue sw = new StringValue();
            sw.setText( (String)value );
            value = sw;
        }

        int sort = group.getEffectiveSort();

        // check if specificSortOrder
        if( sort == 3 ) {
            return getSpecificSortValue( group, this );
        } // specificSortOrder
        else if( sort == 4 && summaryRun && summaryMode ) {
            return getSummaryValue( this, group, i, value );
        } // bySummaryOrder
        else if ( sort == 2  || sort == 5 ) {
            value = OriginalSortItem.create( sort, value, getColumnCount() );
        }

        // Hierarchical wrapping is applied last, around the original-order value if there is one.
        if (  group.isHierarchical() ) {
            return wrapParentValue( warnLast, value, i );
        }
        return value;
    }

    Object getSpecificSortValue( AreaPairRenderer group, GroupedDataSource dataSource ) throws ReportException2
    {
        ValueRangeList valueRanges = group.getValueRanges();
        if( valueRanges == null ) {
            throw ReportExceptions.create( ErrorCode.SpecificSortOrderNotDefined, new Object[]{group.toString()} );
        }
        NamedValue namedValue = new NamedValue();
        // The first range whose formula yields Boolean true wins, and its index becomes the sort
        // position. Null and non-Boolean results count as no match.
        for( int j = 0; j < valueRanges.getCount(); j++ ) {
            PropertyFormula formula = valueRanges.getFormula( j );
            if( formula != null ) {
                CrosstabFormula crosstabFormula = new CrosstabFormula( dataSource, getEngine(), formula );
                crosstabFormula.setCallFrame( formula );
                crosstabFormula.parse();
                Object retVal = formula.evaluateWith( group.getField(), null, crosstabFormula );
                if( retVal != null && retVal instanceof Boolean ) {
                    if( ((Boolean)retVal).booleanValue() ) {
                        namedValue.setName( valueRanges.getName( j ) );
                        namedValue.setIndex( j );
                        return namedValue;
                    }
                }
            }
        }

        // For unmatched rows, 0 puts them into a named others bucket and 2 keeps the raw field
        // value. Any other setting returns null.
        int others = valueRanges.getOthers();
        if( others == 0 ) {
            if ( valueRanges.getOthersGroupName() == null ) {
                ReportHelper.warn( "The name for other elements is null" );
            }
            // A null others name only logs a warning, and the bucket is still created.
            namedValue.setName( valueRanges.getOthersGroupName() );
            namedValue.setOther( true );
            return namedValue;
        }
        // leave in Original Order
        if( others == 2 ) {
            return getGroupValue( false, group.getField() );
        }
        return null;
    }

    Object getSummaryValue( ReportDataTable dbtable, AreaPairRenderer group, int i, Object value )
            throws ReportException2
    {
        GroupBySummary groupList = group.getGroupBySummary();
        if( groupList == null ) {
            throw ReportExceptions.create( ErrorCode.BySummaryOrderIsNull, new Object[]{group.toString()} );
        }
        groupList.setReportData( dbtable );
        // The group order is computed once and reused until sortRows clears it.
        if( groupList.getGroupIndexes() == null ) {
            groupList.sortGroups( i );
        }
        SummaryValue swnt = new SummaryValue();
        swnt.setValue( value );
        // The slot of the current row holds either its Integer position or, for a row outside the
        // listed groups, the name of the others group.
        Object object = groupList.getGroupIndexes()[dbtable.getColumnCount() - 1];
        // look in the created array for a defined
        // place of the value
        if( object instanceof Integer ) {
            swnt.setNumber( (Integer)object );
        } else {
            // return null to suppress the row
            if( groupList.getBySummaryOthers() == 1 ) {
                return null;
            }
            swnt.setOther( true );
            swnt.setOtherName( (String)object );
            swnt.setLabel( groupList.getOtherName() );
        }
        return swnt;
    }

    /**
     * Read the limitation of rows from the configuration.
     */
    @Override
    public int getRowIndex() {
        final int mxrl = 0;
        final String smxrl = ConfigHub.getInstance().getConfiguration().get( ConfigProperty.rowLimit.getKey(),
                ConfigProperty.rowLimit.getDefault() );
        // An unparsable value is logged, and the limit is then 0.
        try {
            return Integer.parseInt( smxrl );
        } catch( NumberFormatException nfe ) {
            ReportHelper.error( "Wrong format for row limit property: " + smxrl );
        }
        return mxrl;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Group Methods
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Returns the sort direction of the sort field with the given index.
     */
    @Override
    public int getInt( int index ) throws ReportException2 {
        // if sort field, then index 0..n
        final SortField sf = getEngine().getReportOptions().getSortField( index );
        // A sort field with a sort formula reports its sort direction instead of its plain sort.
        if( sf.getSortFormula() != null ) {
            return sf.getSortDirection();
        }
        return sf.getSort();
    }

    @Override
    public Object getNumber( int index ) throws ReportException2 {
        // if sort field, then index 0..n
        final ReportField f = getEngine().getReportOptions().getSortField( index );
        final ReportField p = f.getParent2();
        // A sort field with a parent is represented by the parent's group value.
        if( p == null ) {
            return getFieldValueByName( false, f.getName() );
        }
        return getGroupValue( false, p );
    }

    // ///////////////////////////////////////////////////////////////////////
    // Filter Methods
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public boolean isFiltered() {
        if( getEngine().getDataContext().isIgnoreFiltering() ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "Property 'ignoreFiltering' was set." );
            }
        }
        return !getEngine().getDataContext().isIgnoreFiltering() && getEngine().getCache().isPartialOrCannot();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Get Methods
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public boolean hasGroups() {
        // There is no tree to show before the summaries of by-summary mode have run.
        if (summaryMode && !summaryRun) {
            return false;
        }
        final ReportEngine2<?> eng = getEngine();
        final ReportSettings opt = eng.getDataContext();
        return eng.allowsReflow() && ReportEnvironment.isUseCache()
            && eng.isMainReport() && ( opt.getMailingLabelWidth() == 0 || !opt.isFormatWithMultipleColumns() )
                && opt.isGroupTreeVisible();
    }

    @Override
    public boolean isGroupSorted( int depth ) {
        return getGroupAt( depth ).isHierarchical();
    }

    public RowSource getRowSource() {
        return rowSource;
    }

    /**
     * Set RowSource
     *
     * @param rowSource the RowSource
     */
    public void setRowSource( RowSource rowSource ) {
        this.rowSource = rowSource;
    }

    /**
     * Sets the filter data flag.
     *
     * @param value the new flag
     */
    public void setFilterData( boolean value ) {
        filterData = value;
    }

    /**
     * Sorts the rows of the internal rowSource if required and builds the group tree.
     *
     * @param isCrosstab if true, the sort specification of the row source is not set
     * @exception ReportException2 if there is no row source or the group tree can not be built.
     * @see com.inet.report.ReportData#hasGroups()
     */
    public final void sortRows( boolean isCrosstab ) throws ReportException2 {
        ReportHelper.info( "Sort checkpoint reached." );

        ReportHelper.logMemory( "beforeSort" );

        // needsSort is recomputed from the groups on every call.
        needsSort = false;

        if ( !isCrosstab ){
            setSortSpec(getRowSource());
        }

        RowSource sortInfo = getSortInfo();
        if( sortInfo == null ) {
            throw ReportExceptions.create( ErrorCode.NoRowSource );
        }

        rows = new ArrayList<GroupNode>();
        for( int i = 0; i < getGroupCount(); i++ ) {
            AreaPairRenderer group = getGroupAt( i );


            // Hierarchical groups without a sort direction formula cannot use specific or
            // by-summary order. Those sorts are reset to 0 before the effective sort is read.
            if (group.isHierarchical()) {

                if ( group.getSortDirectionFormula() == null ) {
                    if (group.getSort() == 3 || group.getSort() == 4) {
                        group.setSortRaw( 0 );
                    }
                }

            }

            // Specific sort order and hierarchical groups always need the row source sort.
            // By-summary order needs it only once the summaries have run, because its order comes
            // from their results.
            if( group.getEffectiveSort() == 3 ) {
                needsSort = true;
            } else if( group.getEffectiveSort() == 4 ) {
                summaryMode = true;
                if( summaryRun ) {
                    needsSort = true;
                    if( group.getGroupBySummary() != null ) {
                        // Clearing the indexes makes getSummaryValue sort the groups again from
                        // the new summary results.
                        group.getGroupBySummary().setGroupIndexes( null );
                    }
                }
            } else if (group.isHierarchical() ) {
                needsSort = true;
            }
        }
        if( getEngine().getDataContext().isIgnoreSorting() ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "Property 'ignoreSorting' was set." );
            }
        }
        // Sorting is skipped only when nothing above required it and sorting is ignored or SQL is
        // forced.
        if( needsSortOnRowSource() )
        {
            ReportHelper.info( "Must sort on RowSource ..." );
            if( ReportHelper.isDebug() ) {
                for( int i = 0; i < getGroupCount(); i++ ) {
                    AreaPairRenderer group = getGroupAt( i );
                    ReportHelper.debug( "Must sort groups: " + group.getField().paramString() );
                }
                ReportDatabase rep = getEngine().getReportOptions();
                for( int i = 0; i < rep.getSortFieldCount(); i++ ) {
                    ReportField sort = rep.getSortField( i );
                    ReportHelper.debug( "Must sort fields: " + sort.paramString() );
                }
            }
            sortInfo.sort();
            ReportHelper.info( "Sort on RowSource completed." );
        } else {
            ReportHelper.info( "Sort on database succeeded." );
            sortInfo.prepareData();
        }

        selectRow( 0 );

        // In by-summary mode, the first pass publishes nothing. The tree is built only after the
        // summaries have run, so that by-summary order can be applied.
        if( summaryMode ) {
            if( summaryRun ) {
                publishRows();
                resetSummaries();
                evaluateFormulaFields( true );
            }
        } else {
            publishRows();
            evaluateFormulaFields( true );
        }

        ReportHelper.logMemory( "afterSort" );
    }

    // ///////////////////////////////////////////////////////////////////////
    // Selection filter
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Evaluates the selectionFormula for each row and removes the rows for which the formula evaluates to false.
     * Afterwards the group tree, the summaries and the formula fields are rebuilt. If no rows are removed it does
     * nothing more.
     *
     * @param selectionFormula the Formula used to select rows.
     * @exception ReportException2 report exception
     */
    public final void applySelectionFilter( PropertyFormula selectionFormula ) throws ReportException2 {
        // A missing, unnamed or comment-only formula leaves the rows untouched.
        if( selectionFormula == null || selectionFormula.getIdentifier() == null
                || PropertyFormula.stripComments( selectionFormula ).length() == 0 || selectionFormula.isEmpty() )
         {
            return;
        }
        setGroupLevel( 0 );
        IntList selectedRows = new IntList( getRowCount() );
        // Bind FormulaParameter
        bindFormulaVariables( getEngine().formulaParameters.getVariables() );
        RowSource rowS = getSortInfo();
        try {
            for( int i = 0; i < rowS.getRowCount(); i++ ) {
                rowS.setCurrentRow( i );
                // groupLevel counts the group changes passed so far and is read back through
                // getPageCount.
                if( rowS.getFlag( i ) > 0 ) {
                    setGroupLevel( getPageCount() + 1 );
                }
                // The list collects the rejected rows, which are removed below.
                if( evaluateSelectionFormula( selectionFormula ) ) {
                    selectedRows.addElement( i );
                }
            }
            selectRow( 0 );
            setGroupLevel( 0 );
            // The order here matters. The node list is recreated, and the formulas and summaries
            // are cleared before the tree, the formula fields and the summaries are computed again
            // on the remaining rows.
            if( selectedRows.size() != 0 ) {
                rows = new ArrayList<GroupNode>();
                rowS.removeRows( selectedRows.toArray() );
                resetFormulas();
                rowS.prepareData();
                publishRows();
                resetSummaries();
                evaluateFormulaFields( false );
                runSummaries();
            }

        } catch( OutOfMemoryError oome ) {
            throw ReportExceptions.outOfMemory( "OOM by group selection filter", oome );
        } catch( FormulaException fe ) {
            // The formula error is rethrown under the selection formula's identifier.
            throw new FormulaException( selectionFormula.getIdentifier(), "Filter group selection failed", fe );
        } catch( ReportException2 e ) {
            throw ReportExceptions.wrap( e );
        }
    }

    /**
     * Resets the row values and the holder of all formula fields.
     *
     * @throws ReportException2 if a formula field can not be reset.
     */
    void resetFormulas() throws ReportException2 {
        ReportDatabase repops = getEngine().getReportOptions();

        for( int i = 0; i < repops.getFormulaFieldCount(); i++ ) {
            PropertyFormula ff = repops.getFormulaField( i );
            ff.setRowValues( null );
            // The formula itself becomes its holder, as in evaluateFormulaFields.
            ff.setHolder( (Object)ff );
        }
    }

    /**
     * Evaluates the selection formula for the current row. Record selection is disabled while the formula is evaluated.
     * If there is no selection formula or a zero-length (comments only is zero-length) selection formula, it returns
     * false.
     *
     * @param f the selection formula
     *
     * @return true if there is a selection formula and it evaluates to false
     *
     * @exception FormulaException a re-raised underlying formula exception
     */
    private final boolean evaluateSelectionFormula( PropertyFormula f ) throws FormulaException {
        if( f == null || f.getIdentifier() == null || PropertyFormula.stripComments( f ).length() <= 0 || f.isEmpty() ) {
            return false;
        }
        boolean oldRecordSelectionEnabled = recordSelectionEnabled;
        // Record selection is off while the formula runs and is restored when it returns.
        recordSelectionEnabled = false;
        // get result
        Object result = null;
        try {
            result = f.evaluate( (ReportField)null, (Object)null );
            // A null result counts as false and so rejects the row.
            if( result == null ) {
                result = Boolean.FALSE;
            }
        } catch( Throwable e ) {
            SqlDialect sd = getEngine().getCache().getConnection( 0 ).getAwFactory();
            // The details are logged only once per dialect, because the flag is cleared after the
            // first failure.
            if( sd.logErrors ) {
                sd.logErrors = false;
                ReportHelper.info( "Could not parse FormulaField.  Please report this bug to support@vendor.example" );
                ReportHelper.info( "FormulaField:" + f );
                ReportHelper.printStackTrace( e );
            }
            throw new FormulaException( f.getIdentifier(), e );
        }

        // check result
        if( result != null ) {
            if( !( result instanceof Boolean ) ) {
                throw new FormulaException( f.getIdentifier(), "Selection Formula did not result in a boolean" );
            }
            // Only Boolean false rejects the row; true keeps it.
            if( ((Boolean)result).booleanValue() == false ) {
                recordSelectionEnabled = oldRecordSelectionEnabled;
                return true;
            }
        }
        recordSelectionEnabled = oldRecordSelectionEnabled;
        return false;
    }

    /**
     * Append value as a formula literal.
     *
     * @param param Object
     * @param sql StringBuilder
     */
    public static void appendSqlLiteral( Object param, StringBuilder sql ) {
        char quote = '\'';
        if( param == null ) {
            sql.append( "null" );
        } else if( param instanceof Boolean ) {
            sql.append( ( ( (Boolean)param ).booleanValue() ) ? "true" : "false" );
        } else if( param instanceof java.sql.Date ) {
            java.sql.Date d = (java.sql.Date)param;
            // getYear() counts from 1900 and getMonth() from 0, so both are shifted to calendar
            // values here and below.
            sql.append( "Date(" ).append( 1900 + d.getYear() ).append( ',' );
            sql.append( d.getMonth() + 1 ).append( ',' );
            sql.append( d.getDate() ).append( ')' );
        } else if( param instanceof Time ) {
            Time t = (Time)param;
            sql.append( "Time(" ).append( t.getHours() ).append( ',' );
            sql.append( t.getMinutes() ).append( ',' );
            sql.append( t.getSeconds() ).append( ')' );
        } else if( param instanceof Date ) {
            Date d = (Date)param;
            sql.append( "DateTime(" ).append( 1900 + d.getYear() ).append( ',' );
            sql.append( d.getMonth() + 1 ).append( ',' );
            sql.append( d.getDate() ).append( ',' );
            sql.append( d.getHours() ).append( ',' );
            sql.append( d.getMinutes() ).append( ',' );
            sql.append( d.getSeconds() ).append( ')' );
        } else if( param instanceof String ) {
            String x = String.valueOf( param );
            // The quote is returned as a token of its own, so the loop can tell text runs apart
            // from quotes. Example: it's becomes 'it''s', with each text run quoted and the quote
            // between them showing up as two adjacent quotes.
            StringTokenizer st = new StringTokenizer( x, String.valueOf( quote ), true );
            // An empty string yields no tokens and is written as two quotes, an empty literal.
            if( st.countTokens() == 0 ) {
                sql.append( quote ).append( quote );
            }
            boolean different = true;
            while( st.hasMoreTokens() ) {
                String t = st.nextToken();
                if( t.equals( String.valueOf( quote ) ) ) {
                    if( different ) {
                        sql.append( t ).append( quote );
                    }
                    different = true;
                } else {
                    sql.append( quote ).append( t ).append( quote );
                    different = false;
                }
            }
            if( x.endsWith( String.valueOf( quote ) ) ) {
                sql.append( quote ).append( quote );
            }
        } else {
            sql.append( param.toString() );
        }
    }

    final void publishRows()
            throws ReportException2
    {

        // When the sort collected no group nodes, one node per group is built from the first row
        // so the tree still has headers. Clearing summaryMode makes getValueAt and appendValue
        // skip the by-summary wrapping.
        if( hasGroups() && rows.size() == 0 ) // only if group header are needed
        {
            // create the group nodes from the first row
            selectRow( 1 );

            summaryMode = false;
            StringBuilder key = new StringBuilder();
            for( int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++ ) {
                Object value = getValueAt( true, groupIndex );

                if( key.length() != 0 ) {
                    key.append( " AND " );
                }
                appendValue( value, groupIndex, key );
                formatCell( groupIndex, key, false, null ).refreshGroupName( false );
            }
        }
        ReportEngine reportEngine = getDataSet();
        ReportEngine2<?> engine = getEngine();

        // Slot 0 of the tree holds the report title. For special-type documents whose first group
        // level never repeats there is no title, and the nodes start at 0.
        int offset = ( reportEngine.isSpecialType() && !hasRepeatedGroupKey() ) ? 0 : 1;
        GroupNode titleNode = null;
        GroupTree groups = GroupTree.create( rows.size() + offset, engine.getDataContext()
                .isShowSuppressedNodes() );

        // the first node holds the report title
        if( offset == 1 ) {
            String title = engine.getVariableStore().getReportTitle();
            if( title == null || title.trim().length() == 0 ) {
                URL url = engine.getDocument().getReportUrl();
                // Without a title, the file name of the report URL is used.
                title = String.valueOf( new File( String.valueOf( url.getFile() ) ).getName() );
            }
            groups.setNode( 0, new GroupNode( engine, title ) );
            hasTitleRow = true;
        }
        if( hasGroups() ) {
            for( int i = offset; i < groups.getLength(); i++ ) {
                groups.setNode( i, rows.get( i - offset ) );
            }
        }

        engine.setGroupTree( groups );

        // The collected nodes now belong to the group tree. rows must be recreated before
        // formatCell is called again, as applySelectionFilter does.
        rows = null;
        // Wakes the threads waiting on the page lock now that the group tree is set.
        synchronized( reportEngine.pageLock ) {
            reportEngine.pageLock.notifyAll();
        }

        selectRow( 0 );
    }

    /**
     * Returns whether a title row was added to the group tree.
     *
     * @return <code>true</code> if a title row was added to the group tree;
     *         <code>false</code> otherwise.
     */
    public boolean hasTitleRowSet() {
        return hasTitleRow;
    }

    /**
     * This method checks if the level of the first row node occurs again in the following row nodes.
     *
     * @return <code>true</code> if the level of the first row node occurs again; <code>false</code> otherwise or if
     *         there are no row nodes.
     */
    private boolean hasRepeatedGroupKey() {
        if( rows.size() == 0 ) {
            return false;
        }
        byte level = rows.get( 0 ).getLevel();
        for( int i = 1 ; i < rows.size() ; ++i ) {
            if( rows.get( i ).getLevel() == level ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only once by-summary mode has run its summaries.
        return summaryMode & summaryRun;
    }

    /**
     * Reset flags for next run.
     */
    public void resetSummaryFlags() {
        summaryRun = false;
        summaryMode = false;
    }

    @Override
    public int getPageCount() {
        return groupLevel;
    }

    public void setGroupLevel( int i ) {
        groupLevel = i;
    }

    /**
     * Passes the group change of every row to the given summary listener.
     *
     * @see com.inet.report.ReportData#addSummary(com.inet.report.summary.SummaryListener)
     */
    @Override
    public void addSummary( SummaryListener summaryListener ) throws ReportException2 {
        // The value of getColumnCount() from before the run is restored afterwards, because the
        // loop moves through all rows.
        int restore_row = getColumnCount();

        selectRow( 0 );

        if( ReportHelper.isDebugEnabled() ) {
            ReportHelper.logDebug( "Start single summary run ..." );
        }
        int current_index = 0;
        final RowSource rowS = getSortInfo();
        while( rowS.next() ) {
            summaryListener.processRow( rowS.getFlag( rowS.getCurrentRow() ) );
        }
        summaryListener.finishRow( rowS.getCurrentRow() + 1 );
        summaryRun = true;
        selectRow( restore_row );
        if( ReportHelper.isDebugEnabled() ) {
            ReportHelper.logDebug( "Single summary run done." );
        }
    }

    /**
     * Run all summaries. They can be resetted later with resetSummaryFlags().
     *
     * @throws ReportException2 if a summary can not be calculated.
     */
    public void runSummaries() throws ReportException2 {
        if( summaryAggregator == null ) {
            initSummaryAggregator();
        }
        ReportDatabase rep = getEngine().getReportOptions();
        if( rep.getSummaryFieldCount() == 0 ) {
            return;
        }
        // Reading each field once fills the summary store cache, and later calls get the stored
        // results.
        for( int i = 0; i < rep.getSummaryFieldCount(); i++ ) {
            getAggregateValue( i, 0 );
        }
        summaryRun = true;
        selectRow( 0 );
    }

    /**
     * Initialize the aggregation sum store.
     *
     * @throws ReportException2 to failed resolveGroup(...)
     */
    public void initSummaryAggregator() throws ReportException2 {
        ReportDatabase rep = getEngine().getReportOptions();
        if( rep.getSummaryFieldCount() == 0 ) {
            return;
        }
        com.inet.report.formula.FormulaContext vc = getEngine().getFormulaEngine();
        summaryAggregator = new SummaryGroup( this, vc, false, getRowCount() );
        if( ReportHelper.isDebugEnabled() ) {
            ReportHelper.logDebug( "Initializing Summary Aggregator..." );
        }

        for( int i = 0; i < rep.getSummaryFieldCount(); i++ ) {
            final SummaryField sf = rep.getSummaryField( i );
            // Fields summed on the database still get a placeholder entry, so positions match the
            // summary field indexes.
            if( sf.executeOnDb ) {
                summaryAggregator.addField( null, 0, 0 );
            } else {
                summaryAggregator.addField( sf, getGroupIndex( sf.getChangeField() ),
                        getGroupIndex( sf.getResetField() ) );
            }
        }
        // summaryRun is set here already, before any result is read.
        summaryRun = true;
    }

    /**
     * Reset summary calculation.
     */
    public void resetSummaries() {
        if( summaryAggregator != null ) {
            summaryAggregator.reset();
        }
        if( getSummaryValues() != null ) {
            // Clearing the stored results makes getAggregateValue fetch them again from the
            // aggregator.
            Arrays.fill( getSummaryValues(), null );
        }
    }

    /**
     * Returns the 1-based index of the group of the given group number field.
     *
     * @param field the field
     * @return the group index, or -1 if the field is not a group number field
     * @throws ReportException2 if the group was not found
     */
    @Override
    protected int getGroupIndex( ReportField field ) throws ReportException2 {
        if( !( field instanceof GroupNumberField ) ) {
            return -1;
        }
        AreaPairRenderer g = ( (GroupNumberField)field ).getFormat();
        int group = -1;
        // The loop has no break, so a group present twice yields its last position. The index is
        // 1-based.
        for( int i = 0; i < getGroupCount(); i++ ) {
            if( getGroupAt( i ) == g ) {
                group = i + 1;
            }
        }
        // Special-type documents accept an unknown group and get -1.
        if( !getEngine().getDocument().isSpecialType() && group < 0 ) {
            Object arg = g.getField().paramString();
            throw ReportExceptions.create( ErrorCode.GroupNotFound, new Object[]{arg} );
        }
        return group;
    }

    /**
     * Returns the value for SummaryField.
     *
     * @param index index of the SummaryField
     * @param sum the index passed to the summary store
     * @return the requested value
     * @throws ReportException2 thrown on general error.
     */
    public final Object getAggregateValue( int index, int sum )
            throws ReportException2
    {
        if( summaryAggregator == null ) {
            initSummaryAggregator();
        }
        ReportDatabase rep = getEngine().getReportOptions();
        // SummaryStore is created only when needed
        if( getSummaryValues() == null ) {
            // The store array is sized to the summary field count on first use.
            setSummaryValues( new SummaryStore[rep.getSummaryFieldCount()] );
        }

        SummaryField sf = rep.getSummaryField( index );
        SummaryStore ss = getSummaryValues()[index];
        // test for possibly previously done
        if( ss == null ) {
            ss = summaryAggregator.getResult( sf );
            getSummaryValues()[index] = ss;
        }
        return ( ss != null ) ? ss.getValue( sum ) : null;
    }

    /**
     * Refreshes the group names of all nodes in the group tree.
     */
    public void writeSummariesToGroupTree() {
        if( getSummaryValues() == null ) {
            return;
        }
        try {
            for( int i = 0; i < getEngine().getGroupTree2().getLength(); i++ ) {
                GroupNode groupNode = getEngine().getGroupTree2().getNode( i );
                int rowIndex = groupNode.getRowNumber();
                // Nodes with row number -1 have no row to move to.
                if( rowIndex != -1 ) {
                    getSortInfo().setCurrentRow( rowIndex );
                    // update groupname
                    groupNode.refreshGroupName( true );
                }
            }
        } catch( Exception e ) {
            // An error only ends the refresh, and the row is always reset to 0.
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "Write Summary to GroupTreeNode failed" );
            }
        } finally {
            selectRow( 0 );
        }
    }

    protected void setSummaryInProgress( boolean b ) {
        summaryInProgress = b;
    }

    /**
     * @return true while the formula fields are evaluated.
     */
    @Override
    public boolean isSorted() {
        return summaryInProgress;
    }

    /**
     * Evaluate formula fields.
     *
     * @param reevaluateOthers if true the formula parameters are bound first
     * @throws ReportException2 //evaluateFormula(...)
     */
    public void evaluateFormulaFields( boolean reevaluateOthers )
            throws ReportException2
    {
        // Below compatibility level 9 (default 14), no formula field values are precomputed.
        if( ReportEnvironment.getIntProperty( ConfigProperty.compatibilityLevel.getKey(),
                14 ) < 9 ) {
            setSummaryInProgress( false );
            return;
        }
        setSummaryInProgress( true );
        boolean recordSelectionEnabledOld = recordSelectionEnabled;
        recordSelectionEnabled = true;
        ReportDatabase rep = getEngine().getReportOptions();
        List<ReportField> evaluateFormulaFieldsToEvaluate = new ArrayList<ReportField>();
        List<ReportField> ttt = new ArrayList<ReportField>();
        for( int i = 0; i < rep.getFormulaFieldCount(); i++ ) {
            PropertyFormula f = rep.getFormulaField( i );
            if( !f.isUsed() ) {
                continue;
            }

            SectionContainer[] parents = f.getParents();
            // Formulas without parents, or used only in the report header, are skipped.
            if( parents == null || parents.length == 0
                    || ( parents.length == 1 && parents[0] == getEngine().getReportHeaderSection() )) {
                continue;
            }
            int evalTime;
            try {
                evalTime = f.resolveEvalTime( true );
            } catch( ReportException2 ex ) {
                ReportHelper.error( ex );
                // An eval time that cannot be resolved is treated as evaluateOthers (2).
                evalTime = 2;
            }

            boolean isRecursive = false;
            if ( evalTime == 2 ) // evaluateOthers
            {
                isRecursive = f.isNotRecursive();
            }
            // Formulas with eval time 1, or with time 2 when isNotRecursive is true, are taken.
            // The second kind goes into its own list and pass.
            if( ( evalTime == 1 || isRecursive ) && f.getIdentifier() != null ) {
                String formulaText = PropertyFormula.stripComments( f );
                if( formulaText == null || formulaText.trim().length() == 0 ) {
                    continue;
                }
                f.setHolder( (Object)f );
                f.setRowValues( null );
                if( isRecursive ) {
                    ttt.add( f );
                } else {
                    evaluateFormulaFieldsToEvaluate.add( f );
                }
            }
        }
        if( ( evaluateFormulaFieldsToEvaluate.size() > 0 || ttt.size() > 0 ) && getRowCount() > 0 ) {
            if( reevaluateOthers ) {
                bindFormulaVariables( getEngine().formulaParameters.getVariables() );
            }
            // Saved variable values are restored before the passes start.
            restoreVariables();
            if( evaluateFormulaFieldsToEvaluate.size() > 0 ) {
                selectRow( 0 );
                // There is one array per formula with one slot per row, filled at the current row
                // position and then attached with setRowValues.
                Object[][] values = new Object[evaluateFormulaFieldsToEvaluate.size()][getRowCount()];
                while( getSortInfo().next() ) {
                    for( int i = 0; i < evaluateFormulaFieldsToEvaluate.size(); i++ ) {
                        Object value = getGroupValue( false, evaluateFormulaFieldsToEvaluate.get( i ) );
                        values[i][getColumnCount() - 1] = value;
                    }
                }
                for( int i = 0; i < evaluateFormulaFieldsToEvaluate.size(); i++ ) {
                    ( (PropertyFormula)evaluateFormulaFieldsToEvaluate.get( i ) ).setRowValues( values[i] );
                }
            }
            // The second list runs after the first, over all rows again.
            if( ttt.size() > 0 ) {
                selectRow( 0 );
                Object[][] values = new Object[ttt.size()][getRowCount()];
                while( getSortInfo().next() ) {
                    for( int i = 0; i < ttt.size(); i++ ) {
                        Object value = getGroupValue( false, ttt.get( i ) );
                        values[i][getColumnCount() - 1] = value;
                    }
                }
                for( int i = 0; i < ttt.size(); i++ ) {
                    ( (PropertyFormula)ttt.get( i ) ).setRowValues( values[i] );
                }
            }
        }
        setSummaryInProgress( false );
        // The old record selection flag is restored. summaryInProgress is true only during the
        // passes, which isSorted reports.
        recordSelectionEnabled = recordSelectionEnabledOld;
    }

    /**
     * Refresh each used formula field that is evaluated before reading records.
     *
     * @throws ReportException2 //evaluateFormula(...)
     */
    public void refreshFormulaFields() throws ReportException2 {
        ReportDatabase rep = getEngine().getReportOptions();
        for( int i = 0; i < rep.getFormulaFieldCount(); i++ ) {
            PropertyFormula f = rep.getFormulaField( i );
            if( !f.isUsed() ) {
                continue;
            }

            int evalTime;
            try {
                evalTime = f.resolveEvalTime( true );
            } catch( ReportException2 ex ) {
                ReportHelper.error( ex );
                evalTime = 2;
            }


            // Only eval time 0 is handled here. The cache is cleared, and the fresh value becomes
            // the holder.
            if( evalTime == 0 && f.getIdentifier() != null ) {
                String formulaText = PropertyFormula.stripComments( f );
                if( formulaText == null || formulaText.trim().length() == 0 ) {
                    continue;
                }
                f.resetCache();
                f.setHolder( getGroupValue( false, f ) );
            }
        }
    }



    /**
     * Backup variable values to a separat map.
     */
    public void saveVariables() {
        FunctionScopes scopes = getEngine().getFormulaEngine().getScopes();
        savedVariables = new HashMap<Variable, Object>();
        for( Variable var : scopes.getVariables().values() ) {
            // Only variables that were set are saved, keyed by the Variable object, across all
            // three scopes.
            if( var.wasSet() ) {
                savedVariables.put( var, var.getValue( null ) );
            }
        }
        for( Variable var : scopes.getGlobals().values() ) {
            if( var.wasSet() ) {
                savedVariables.put( var, var.getValue( null ) );
            }
        }
        for( Variable var : scopes.getSharedVariables().values() ) {
            if( var.wasSet() ) {
                savedVariables.put( var, var.getValue( null ) );
            }
        }
    }

    /**
     * Restore variable values from a separate map.
     */
    public void restoreVariables() {
        // Without a saved map, variables keep their current values.
        if( savedVariables == null || savedVariables.size() == 0 ) {
            return;
        }
        FunctionScopes scopes = getEngine().getFormulaEngine().getScopes();
        for( Variable var : scopes.getVariables().values() ) {
            if( savedVariables.containsKey( var ) ) {
                var.assignValue( savedVariables.get( var ), null );
            }
        }
        for( Variable var : scopes.getGlobals().values() ) {
            if( savedVariables.containsKey( var ) ) {
                var.assignValue( savedVariables.get( var ), null );
            }
        }
        for( Variable var : scopes.getSharedVariables().values() ) {
            if( savedVariables.containsKey( var ) ) {
                var.assignValue( savedVariables.get( var ), null );
            }
        }
    }

    /**
     * Initializes each FormulaVariableHolder of the table with the calc options of the formula engine.
     *
     * @param obv VariableTable
     * @throws ReportException2 init(...)
     */
    private void bindFormulaVariables( VariableTable obv ) throws ReportException2 {
        if( obv == null ) {
            return;
        }

        for( FormulaVariableHolder fph : obv.values() ) {
            fph.init( getEngine().getFormulaEngine().getCalcOptions() );
        }
    }

    // ///////////////////////////////////////////////////////////////////////

    @Override
    public Object getGroupValue( boolean warnLast, ReportField group ) throws ReportException2 {
        try {
            return group == null ? null : group.getValue();
        } catch( final TotalPageCountException e ) {
            throw e;
        } catch( final AccessCheckedReport e ) {
            throw e;
        } catch( final Throwable t ) {

            // With warnLast, the error aborts. Otherwise the field is marked with value type 11,
            // and the message becomes the field value so that it appears in the report.
            if( warnLast ) {
                throw ReportExceptions.wrap( t );
            }

            if( group != null ) {
                group.valueType = 11;
            }
            // last chance, no abortion in report,
            // but return the same message, always appears in report.

            ReportHelper.printStackTrace( t );
            getDataSet().setFileKey( t.getMessage() );
            return ReportExceptions.formatMessage( ErrorCode.FormulaError, getDataSet().getFileKey() );
        }
    }

    /**
     * Get the Value of field specified by a fieldname fully qualified by leading qualifies field indicators.
     *
     * @param warnLast if true an error is thrown, else the error message is returned.
     * @param name the fully qualified field name.
     * @return the value of requested field.
     * @throws ReportException2 if the field was not found or can not be evaluated and warnLast is set
     */
    public final Object getFieldValueByName( final boolean warnLast, String name ) throws ReportException2 {
        int ttypi = ReportEngine2.getFieldTypeByPrefix( name );
        // Names of the other types carry a one-character prefix, which is removed.
        if( ttypi != 14 ) {
            name = name.substring( 1 );
        }
        if( name == null ) {
            return Integer.toString( ttypi );
        }
        // Without sort info, the value of this type is read through the SQL dialect of the field's
        // table, or of the first connection.
        if( ttypi == 14 && getSortInfo() == null  ) {
            final DbField dbf = (DbField)getEngine().findFieldOfType( warnLast, ttypi, name );
            SqlDialect sd;
            if (dbf.table != null) {
                sd = dbf.table.getSource().getAwFactory();
            } else {
                sd = getEngine().getCache().getConnection( 0 ).getAwFactory();
            }
            return sd.getFieldValue( getEngine().getCache(), name );
        }
        final ReportField field = getEngine().findFieldOfType( warnLast, ttypi, name );
        if( field != null ) {
            return getGroupValue( warnLast, field );
        }
        Object[] arg = { name, ReportField.typeNameOf( ttypi ) };
        ReportException2 e = ReportExceptions.create( ErrorCode.FieldNotFound, arg );
        // Without warnLast, the error message is returned as the value.
        if( warnLast ) {
            throw e;
        } else {
            return e.getMessage();
        }
    }

    public Object getNamedValue( String name ) {
        try {
            int ttypi = ReportEngine2.getFieldTypeByPrefix( name );
            if( ttypi != 14 ) {
                name = name.substring( 1 );
            }
            if( name == null ) {
                return Integer.toString( ttypi );
            }
            if( ttypi == 14 && getSortInfo() == null  ) {
                final DbField dbf = (DbField)getEngine().findFieldOfType( false, ttypi, name );
                SqlDialect sd;
                if( dbf.table != null ) {
                    sd = dbf.table.getSource().getAwFactory();
                } else {
                    sd = getEngine().getCache().getConnection( 0 ).getAwFactory();
                }
                return sd.getFieldValue( getEngine().getCache(), name );
            }
            final ReportField field = getEngine().findFieldOfType( false, ttypi, name );
            if( field != null ) {
                return field.getValue();
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Fetch data, use cachesystem
     *
     * @param connector connector
     * @param ds the Datasource object
     * @exception ReportException2 report exception for entire job.
     */
    public void fetchData( final DatabaseTables connector, final Datasource ds ) throws ReportException2 {
        try {
            DataFactory df = ds.getDataFactory( false );
            // The data cache is bypassed when it is disabled, for the "Core" data source, and for
            // uncached data factories.
            if( !DataCacheManager.isEnabled() || "Core".equals( ds.getDataSourceName() )
                    || ( df != null && df.getClass() == UncachedDataFactory.class ) )
            {
                fetchDataDirect( connector, ds );
            } else {
                // -- prepare data fetching
                ReportDataKey dataKey = DataCacheManager.keyOf( this );
                DataSnapshot datasnapshot = null;
                // With prompt on refresh, the cached entry is dropped and the data is fetched
                // again.
                if( isPromptOnRefresh() ) {
                    DataCacheManager.remove( dataKey );
                } else {
                    datasnapshot = DataCacheManager.lookup( dataKey );
                }
                if( datasnapshot != null ) {
                    // -- copy data from snapshot
                    if( ReportHelper.isDebug() ) {
                        ReportHelper.debug( "Use cached report data" );
                    }
                    datasnapshot.store( this );
                } else {
                    long timer = System.nanoTime();
                    fetchDataDirect( connector, ds );
                    // subtract 5ms, cache only if the fetching took long enough per row
                    long elapsed = Math.max( 0, System.nanoTime() - timer - 5 * 1000000l );
                    int rowCount = rowSource != null ? rowSource.getRowCount() : 0;
                    // An empty or missing row source is never cached, which also keeps the
                    // division from running on zero rows.
                    if( rowCount <= 0 || (double)elapsed/rowCount <= 4000 ) { // 4usec
                        if( ReportHelper.isDebug() ) {
                            ReportHelper.debug( "Caching unnecessary, the data fetching time: " + (elapsed/1000000) +"ms" );
                        }
                    } else {
                        // -- store data in cache
                        if( ReportHelper.isDebug() ) {
                            ReportHelper.debug( "Store report data in data cache" );
                        }
                        DataCacheManager.store( dataKey, this );
                    }
                }
            }
            if( CoreFileConfig.isEnabled() ) {
                PropertyCacheSupport.refreshDatabaseProperties( getEngine() );
            }
        } catch( ReportException2 e ) {
            // ReportException2 passes unchanged, and other exceptions are wrapped as data fetching
            // errors.
            throw e;
        } catch( Exception e ) {
            throw ReportExceptions.wrapWith( e, ErrorCode.dataFetching );
        }
    }

    /**
     *
     * @param connector connector
     * @param ds Datasource object of a table or select command
     * @throws ReportException2 wrong parameter object
     */
    private void fetchDataDirect( final DatabaseTables connector, final Datasource ds )
            throws ReportException2
    {

        ReportEngine2<?> engine = getEngine();
        if( engine.isMainReport() ) {
            // The main report connects all tables, while any other report runs the query of its
            // own data source.
            connector.connectAll();
        } else {
            StatementHelper.runQuery( ds.getDataFactory(), engine.getDocument(),
                    ds.getDataSourceName() );
        }
        ReportEngine doc = engine.getDocument();
        if( StatementHelper.isJdbc( ds.getDataFactory() ) && ds.getTableCount() > 0 ) {
            readJdbcRows( connector, ds );
        } else if( doc != null && doc.getDataRows() != null ) {
            // the data factory has put its rows into the report
            setSortedData( doc.getDataColumns(), doc.getDataRows(), false, false, false, null );
        }
    }

    /**
     * Reads the rows of a JDBC data source: the result of its single table, or the statement built for its tables.
     * @param connector the tables of the report
     * @param ds the data source
     * @throws ReportException2 if the query fails
     */
    private void readJdbcRows( DatabaseTables connector, Datasource ds ) throws ReportException2 {
        ReportEngine2<?> engine = getEngine();
        try {
            ResultSet rs;
            if( ds.getTableCount() == 1 ) {
                rs = ds.getTable( 0 ).getResultSet();
            } else {
                engine.currentStatement = ds.getConnection().createStatement();
                rs = StatementHelper.executeQuery( engine.currentStatement, connector.getDefaultSql( false, ds ), null );
            }
            try( Statement statement = engine.currentStatement; Statement query = rs.getStatement(); ResultSet results = rs ) {
                ResultSetMetaData md = rs.getMetaData();
                String[] names = new String[md.getColumnCount()];
                for( int i = 0; i < names.length; i++ ) {
                    names[i] = md.getColumnLabel( i + 1 );
                }
                List<Object[]> rows = new ArrayList<>();
                while( rs.next() ) {
                    Object[] row = new Object[names.length];
                    for( int i = 0; i < names.length; i++ ) {
                        row[i] = rs.getObject( i + 1 );
                    }
                    rows.add( row );
                }
                setSortedData( names, rows.toArray( new Object[rows.size()][] ), false, false, false, null );
            } finally {
                engine.currentStatement = null;
            }
        } catch( SQLException e ) {
            throw ReportExceptions.wrap( e );
        }
    }

    /**
     * Get the PromptOnRefresh report property.

     * @return if true the Data will be always fetched, if false the cache will be used.
     */
    private boolean isPromptOnRefresh() {

        Properties excelprops = getDataSet().getProperties();
        // Only the property value "1" enables it. Without properties it is always on.
        if( excelprops != null ) {
            return excelprops.getProperty( "promptonrefresh", "0" ).equals( "1" );
        } else {
            return true;
        }
    }

    /**
     * @return  true if the sort must be done on the RowSource; false if no sort is needed and property
     *          'ignoreSorting' is set or SQL is forced.
     */
    public boolean needsSortOnRowSource() {
        boolean s = true;
        if( !needsSort && ( getEngine().getDataContext().isIgnoreSorting() || getEngine().getCache().isForceSql() ) ) {
            s = false;
        }
        return s;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Aggregation
    // ///////////////////////////////////////////////////////////////////////


    /**
     * Sets the data of a crosstab.
     *
     * @param names String[]: Names of fields concerning the crosstabs object
     * @param values Object[][]: Values for given fields, same length as names, values in the form [f0v0, f1v0, f2v0, f0v1,
     *        f1v1, f2v1, f0v2, ....] so that the first row is for field 0, non-existent or empty values are set to null
     * @param isCrossTab boolean; sets the force SQL flag
     * @param existsMoreGroups boolean; sets the filter data flag
     * @param stripLinks if true the crosstabs links were stripped in the calling method.
     * @param columns ElementList columns
     */
    public void setSortedData( String[] names, Object[][] values, boolean isCrossTab,
                               boolean existsMoreGroups,
                               boolean stripLinks, ElementList columns )
    {
        DatabaseTables databaseTables = getEngine().getCache();
        databaseTables.setStripLinks( stripLinks );
        databaseTables.setConnectionInfo( columns );
        databaseTables.setForceSql( isCrossTab );
        setFilterData( existsMoreGroups );
        addFieldsByName( names );
        // must set RowSource at end for calculation of fields
        setRowSource( new ArrayRowSource( values, this ) );
    }

    /**
     * Sets the query options to the fields with the given names.
     *
     * @param aValues String[]; the names of the fields
     */
    void addFieldsByName( String[] aValues ) {
        final DatabaseTables connector = getEngine().getCache();

        // A new list replaces the old query options, in the order of the given names.
        final NamedList qopts = new NamedList();
        connector.setQueryOptions( qopts );

        for( int i = 0; i < aValues.length; i++ ) {
            String name = aValues[i];
            try {
                // Names are looked up as a report field first, then a page setup short name, then
                // a chart name ignoring case. Failing all of these, a DbField carrying only the
                // name is added, so every name gets an entry.
                final ReportField field = getEngine().findField( false, name );
                if( field != null ) {
                    qopts.add( field );
                } else {
                    int pi = getEngine().getPageSetup().indexOfShortName( name );
                    if( pi >= 0 ) {
                        qopts.add( getEngine().getPageSetup().get( pi ) );
                    } else {
                        if( getEngine().charts != null ) {
                            boolean ok = false;
                            for( int j = 0; j < getEngine().charts.length; j++ ) {
                                if( name.equalsIgnoreCase( getEngine().charts[j].getName() ) ) {
                                    ok = true;
                                    qopts.add( getEngine().charts[j] );
                                    break;
                                }
                            }
                            if( ok ) {
                                continue;
                            }
                        }
                        DbField dbf = new DbField( getEngine() );
                        dbf.name = name;
                        dbf.shortName = name;
                        qopts.add( dbf );
                    }
                }
            } catch( final ReportException2 e ) {
                // A name whose lookup throws is logged and gets no entry, which shifts the
                // positions of the later names.
                ReportHelper.printStackTrace( e );
            }
        }
    }

    public void releaseDataCache()  throws ReportException2 {
        if( DataCacheManager.isEnabled() ) {
            DataCacheManager.invalidate( this );
        }
    }

    @Override
    protected void initSortedSummaries() {
        // This data source keeps no sorted summaries, so these calls always fail.
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    @Override
    protected void setSums( SummaryField[] sums ) {
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    @Override
    protected SummaryField[] getSums() {
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    /**
     * Returns the column index for given field. type is ignored.
     *
     * @param column the ReportField to search for.
     * @param quo NamedList
     * @return the index of field name in quo.
     * @throws ReportException2 if the field was not found
     */
    private static int getColumnIndex( ReportField column, NamedList quo ) throws ReportException2 {
        int index = quo.indexOfName( column );
        if( index < 0 ) {
            throw ReportExceptions.create( ErrorCode.NoColumn, column.getName() );
        }
        return index;
    }
}
