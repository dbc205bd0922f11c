/*
 * Builds the cell grid and header labels of a crosstab from grouped, summarized report data. The
 * constructor hands the superclass the row header groups first and then the column header groups,
 * plus one summary field per cell value. build replaces those summaries with temporary copies, one
 * total copy and one copy per group for each value, then sorts and computes them. buildResult then
 * arranges the groups into a row tree and a column tree and fills one cell for each pair of
 * leaves. The engine's data cursor is borrowed during build, and its row and record selection flag
 * are written back afterwards.
 */
package com.inet.report.crosstab;

import com.inet.config.ConfigValue;
import com.inet.report.ChartUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrosstabGridOptions;
import com.inet.report.CrosstabHeaders;
import com.inet.report.AreaPairRenderer;
import com.inet.report.GroupBySummary;
import com.inet.report.GroupSummaryDataSource;
import com.inet.report.FormulaValueHelper;
import com.inet.report.ReportContext2;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.SortedReportData;
import com.inet.report.SummaryField;
import com.inet.report.TextElement;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.font2.FontWidthHelper;
import com.inet.report.crosstab.layout.CellHolder;
import com.inet.report.crosstab.layout.CrosstabElementCell;
import com.inet.report.crosstab.layout.CrosstabLayout;
import com.inet.report.crosstab.layout.GridLayoutFactory;
import com.inet.report.crosstab.layout.GridSpec;
import com.inet.report.crosstab.layout.TableSettings;
import com.inet.report.graphics.Adornment;
import com.inet.report.render.session.RenderSessionContext;
import com.inet.report.rows.GroupRowSource;
import com.inet.report.rows.RowSource;
import com.inet.report.summary.SummaryFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class CrosstabBuilder extends GroupSummaryDataSource
{

    /**
     * Source of the headers, value fields and per-cell sample elements; it is read again by
     * buildResult and buildCells after construction.
     */
    private final GroupingModel data;

    /**
     * The crosstab element itself, used for the row range, the field copies and the style
     * settings.
     */
    private final CrossTab report;

    /**
     * Upper bound on rows times columns, read on each buildCells call; zero or a negative value
     * turns the check off.
     */
    private static final ConfigValue<Integer> cellLimit = new ConfigValue<Integer>( ConfigProperty.crosstabCellLimit );

    public CrosstabBuilder( @Nonnull ReportEngine2 engine, @Nonnull GroupingModel data, @Nonnull CrossTab report )
    {
        // The helpers are static because they run before the superclass exists; row groups come
        // first and column groups follow, which buildResult relies on when it splits the groups at
        // getRowHeaderCount.
        super( engine, collectFields( data ), collectSummaries( data ) );
        this.data = data;
        this.report = report;
    }

    private static AreaPairRenderer[] collectFields( GroupingModel data )
    {
        // Row header templates are added before column header templates and null entries are
        // dropped, so the array can be shorter than the two counts added together.
        List<AreaPairRenderer> groups = new ArrayList<>();
        for( int i = 0; i < data.getRowHeaderCount(); i++ )
        {
            AreaPairRenderer group = data.getRowHeader( i );
            if( group != null )
            {
                groups.add( group );
            }
        }
        for( int i = 0; i < data.getColumnHeaderCount(); i++ )
        {
            AreaPairRenderer group = data.getColumnHeader( i );
            if( group != null )
            {
                groups.add( group );
            }
        }
        return groups.toArray( new AreaPairRenderer[groups.size()] );
    }

    private static SummaryField[] collectSummaries( GroupingModel data )
    {
        // One entry per cell value field, in the model's index order; build later replaces these
        // sums with temporary copies.
        SummaryField[] fields = new SummaryField[data.getGroupCount()];
        for( int i = 0; i < fields.length; i++ )
        {
            fields[i] = data.getField( i );
        }
        return fields;
    }

    /**
     * Computes the temporary summaries and returns the finished layout; a ReportException2 from
     * any step is wrapped as CrosstabDataFailed, and the cursor is restored even when a step
     * fails.
     */
    @Nonnull
    public CrosstabLayout build( GridSpec cpi ) throws ReportException2
    {
        ReportEngine2 engine = getEngine();
        SortedReportData cursor = engine.getDataCursor();
        // These two values are written back in the finally block, so the caller gets the cursor
        // back as it was.
        int row = cursor.getColumnCount();
        boolean selectable = cursor.isEndOfData();
        // Record selection stays off until the finally block.
        cursor.setRecordSelectionEnabled( false );
        try
        {
            // The two ints become the lower and upper bound of the range that defines the sort
            // specification.
            int[] limits = ChartUtils.computeRowRange( report );
            initSortedSummaries();
            setSortSpec( GroupRowSource.createRange( cursor.getSortInfo(), this, limits[0], limits[1] ) );
            // For value i there is one total copy named by tempFieldName(true, i, 0) with no
            // format, then one copy per group j formatted by that group; e.g. 2 values and 3
            // groups give 2 × (1 + 3) = 8 sums, ordered total, group 0, group 1, group 2 for each
            // value.
            SummaryField[] aggregations = getSums();
            List<SummaryField> sums = new ArrayList<>();
            for( int i = 0; i < aggregations.length; i++ )
            {
                SummaryField sum = aggregations[i];
                SummaryField f = ChartUtils.copyFieldWithPrefix( engine, report, sum, tempFieldName( true, i, 0 ) );
                f.setFormat( null );
                sums.add( f );
                for( int j = 0; j < getGroupCount(); j++ )
                {
                    AreaPairRenderer group = getGroupAt( j );
                    SummaryField copy = ChartUtils.copyFieldWithPrefix( engine, report, sum, tempFieldName( false, i, j ) );
                    copy.setFormat( group );
                    // For groups with sort mode 4 that carry a GroupBySummary, the first summary
                    // field of that GroupBySummary is replaced by this copy, so it refers to the
                    // temporary field.
                    if( group.getSort() == 4 && group.getGroupBySummary() != null )
                    {
                        GroupBySummary groupBySum = group.getGroupBySummary();
                        groupBySum.removeSummaryField( 0 );
                        groupBySum.addSummaryField( copy );
                    }
                    sums.add( copy );
                }
            }
            // From here on only the copies are the sums of this data source; buildCells reaches
            // the originals through data.getField and the copies through findSummaryField.
            setSums( sums.toArray( new SummaryField[sums.size()] ) );
            getSortInfo().sort(); //compute sums from DB if needed
            computeSums( getSums() );
            // When both conditions hold, the data is prepared again and every sum is computed a
            // second time.
            if( hasSortedSummaryFlag() && isReadOnly() )
            {
                getSortInfo().prepareData();
                computeSums( getSums() );
            }
            return buildResult( cpi );

        }
        catch( ReportException2 e )
        {
            // CrosstabDataFailed is raised with no extra parameters.
            Object params[] = new Object[0];
            throw ReportExceptions.wrapWith( e, ErrorCode.CrosstabDataFailed, params );
        }
        finally
        {
            cursor.selectRow( row );
            cursor.setRecordSelectionEnabled( selectable );
        }
    }

    /**
     * Names the temporary copies: total 1 gives "CrosstabTemporaryTotal 1 " and value 1 of group 2
     * gives "CrosstabTemporary 1 2 ". The trailing space matters for the prefix match in
     * findSummaryField, because "CrosstabTemporary 1 1 " is not a prefix of a name beginning
     * "CrosstabTemporary 1 12 ".
     */
    private static String tempFieldName( boolean total, int i, int j )
    {
        if( total )
        {
            return "CrosstabTemporaryTotal " + i + " ";
        }
        return "CrosstabTemporary " + i + " " + j + " ";
    }

    /**
     * The row tree covers groups 0 to rowHeaderCount-1 and the column tree the rest up to
     * getGroupCount; both trees are laid out before buildCells, which needs their leaf counts and
     * cell indexes.
     */
    @Nonnull
    private CrosstabLayout buildResult( GridSpec cpi ) throws ReportException2
    {
        GroupTree rowTree = new GroupTree( GroupTree.GroupAxis.Row );
        int rowHeaders = data.getRowHeaderCount();
        rowTree.build( this, data, 0, rowHeaders );
        rowTree.layout( data );
        GroupTree columnTree = new GroupTree( GroupTree.GroupAxis.Column );
        columnTree.build( this, data, rowHeaders, getGroupCount() );
        // Column children are sorted only when there are column groups.
        if( rowHeaders < getGroupCount() )
        {
            columnTree.sortChildren();
        }
        columnTree.layout( data );
        CellHolder[][] cells = buildCells( rowTree, columnTree );
        List rowHeads = rowTree.getLabels();
        List colHeads = columnTree.getLabels();
        int valueCount = data.getGroupCount();
        TableSettings style = buildStyle();
        // The sort info passed to the layout comes from the current render session's data source,
        // not from this builder's own getSortInfo.
        RowSource sortInfo = RenderSessionContext.current().getDataSource( (ReportContext2)null ).getSortInfo();
        return GridLayoutFactory.create( data.getOptions(), rowHeads, colHeads, cells, valueCount, style, sortInfo, cpi );
    }

    /**
     * Recomputes one value field over a set of data rows for a total cell. Each row is selected
     * with its index plus one, the field value and the optional second field value are read, and
     * SummaryFunctions applies the field's operation over all of them; entries in arguments2 stay
     * null when there is no second field.
     */
    private Object evaluateSummary( SummaryField sum, List<Integer> cellIndexes ) throws ReportException2
    {
        Object[] arguments1 = new Object[cellIndexes.size()];
        Object[] arguments2 = new Object[cellIndexes.size()];
        for( int i = 0; i < arguments1.length; i++ )
        {
            selectRow( cellIndexes.get( i ) + 1 );
            arguments1[i] = getGroupValue( true, sum.getParent2() );
            if( sum.getSecondField() != null )
            {
                arguments2[i] = getGroupValue( true, sum.getSecondField() );
            }
        }
        return SummaryFunctions.evaluateSummary( sum.getOperation(), arguments1, arguments2, 0, cellIndexes.size(),
            sum.getSummaryNth() );
    }

    /**
     * Returns the members of l1 that also occur in l2, in l1's order and keeping l1's duplicates;
     * e.g. [3, 5, 7] and [7, 3] give [3, 7]. The hash set keeps the work linear in the two sizes.
     */
    private List<Integer> intersect( List<Integer> l1, List<Integer> l2 )
    {
        List<Integer> i = new ArrayList<Integer>();
        HashSet<Integer> s = new HashSet<Integer>( l2 );
        for( Integer n : l1 )
        {
            if( s.contains( n ) )
            {
                i.add( n );
            }
        }
        return i;
    }

    /**
     * Fills one CellHolder for each pair of a row leaf and a column leaf, working on the data rows
     * found under both nodes. The first shared row becomes the current row and the stored row
     * index; with no shared rows the index is -1 and every value falls back to a default.
     */
    @Nonnull
    private CellHolder[][] buildCells( GroupTree rowTree, GroupTree columnTree ) throws ReportException2
    {
        RowSource sortInfo = getSortInfo();
        int rows = rowTree.getLeafCount();
        int columns = columnTree.getLeafCount();
        // An empty axis returns an empty array before the cell limit is checked.
        if( rows == 0 )
        {
            ReportHelper.info( "Crosstab has no rows" );
            return new CellHolder[0][];
        }
        if( columns == 0 )
        {
            ReportHelper.info( "Crosstab has no columns" );
            return new CellHolder[0][];
        }
        int limit = cellLimit.get().intValue();
        // For example, a limit of 50000 with 200 rows and 300 columns gives 60000 cells, so
        // CrosstabCellLimit is thrown with both counts.
        if( limit > 0 && rows * columns > limit )
        {
            throw ReportExceptions.create( ErrorCode.CrosstabCellLimit, rows, columns, cellLimit.get() );
        }
        CellHolder[][] result = new CellHolder[rows][columns];
        Set<Map.Entry<GroupKey, GroupNode>> rowEntries = rowTree.getEntries();
        Set<Map.Entry<GroupKey, GroupNode>> columnEntries = columnTree.getEntries();
        int maxField = data.getGroupCount();

        for( Map.Entry<GroupKey, GroupNode> rowEntry : rowEntries )
        {
            GroupKey rowKey = rowEntry.getKey();
            List<Integer> rowIndexes = rowEntry.getValue().collectRowIndexes();
            for( Map.Entry<GroupKey, GroupNode> columnEntry : columnEntries )
            {
                GroupKey colKey = columnEntry.getKey();
                List<Integer> indexes = columnEntry.getValue().collectRowIndexes();
                List<Integer> currentIndexes = intersect( rowIndexes, indexes );
                int rowIndex = currentIndexes.isEmpty() ? -1 : currentIndexes.get( 0 );
                sortInfo.setCurrentRow( rowIndex );
                CrosstabElementCell[] contents = new CrosstabElementCell[maxField];
                for( int i = 0; i < maxField; i++ )
                {
                    // This is the copy made for the last group, so a plain cell reads its value at
                    // the innermost grouping level.
                    String fieldName = tempFieldName( false, i, getGroupCount() - 1 );
                    Object value;
                    if( rowIndex == -1 )
                    {
                        value = null;
                    }
                    else if( rowKey.isTotal() || colKey.isTotal() )
                    {
                        // A total row or column spans many data rows, so the original value field
                        // is evaluated again over all shared rows instead of being read from one
                        // row.
                        value = evaluateSummary( data.getField( i ), currentIndexes );
                    }
                    else
                    {
                        // Reads the temporary copy at the current row set above.
                        value = getGroupValue( false, findSummaryField( fieldName ) );
                    }
                    // The sample element for this value in this row and column group supplies the
                    // value type for defaults and is stored in the cell.
                    TextElement sample = data.getSource( GroupTree.GroupAxis.Row ).getGroupValue( rowKey.getGroupIndex(), colKey.getGroupIndex(), i );
                    // Missing values are replaced, so a cell value is never null: value types 6
                    // and 7 become 0, type 8 becomes Boolean.FALSE, and any other type an empty
                    // string.
                    if( value == null )
                    {
                        // default value by the value type of the cell field
                        switch( sample.getSection().getValueType() )
                        {
                        case 6:
                        case 7:
                            value = 0;
                            break;
                        case 8:
                            value = Boolean.FALSE;
                            break;
                        default:
                            value = "";
                            break;
                        }
                    }
                    contents[i] = new CrosstabElementCell( value, sample, rowIndex );
                }
                // The position comes from the keys' cell indexes, not from the iteration order of
                // the entry sets.
                result[rowKey.getCellIndex()][colKey.getCellIndex()] = new CellHolder( contents );
            }
        }
        return result;
    }

    /**
     * Returns the first sum whose name starts with the given name, scanning in the order set in
     * build, and throws IllegalStateException when none matches.
     */
    private SummaryField findSummaryField( String name )
    {
        SummaryField[] aggregations = getSums();
        for( SummaryField sum : aggregations )
        {
            if( sum.getName().startsWith( name ) )
            {
                return sum;
            }
        }
        throw new IllegalStateException( "SummaryField " + name + " not found" );
    }

    /**
     * Copies display settings of the crosstab, its row and column headers and its grid options
     * into a new TableSettings; the border styles are set only when the grid is shown.
     */
    private TableSettings buildStyle()
    {
        TableSettings style = new TableSettings();
        CrossTab crosstab = report;
        style.setTooltip( ElementAttributes.getFormatPattern( crosstab ) );
        style.setHelpText( ElementAttributes.getFormatPattern( crosstab ) );
        CrosstabHeaders rows = crosstab.getRows();
        style.setVisible( rows.isCollapsed() );
        style.setIndentLevel( rows.getIndentSize() );
        style.setPrintFooters( rows.isSuppressEmpty() );
        CrosstabHeaders columns = crosstab.getColumns();
        style.setHidden( columns.isCollapsed() );
        style.setMaxDepth( columns.getIndentSize() );
        style.setPrintHeaders( columns.isSuppressEmpty() );
        CrosstabGridOptions options = crosstab.getSettings();
        style.setTransposed( options.isUniformCellSize() );
        int width = options.getRowHeight();
        int height = options.getColumnWidth();
        style.setFitToPage( width > 0 || height > 0 );
        style.setTopMargin( width );
        style.setLeftMargin( height );
        style.setKeepTogether( options.isShowLabels() );
        style.setAutoSize( options.isShowBorders() );
        style.setWrapText( options.isAutoSize() );
        style.setSorted( FontWidthHelper.hasSideLine( columns ) );
        style.setFiltered( FontWidthHelper.hasSideLine( rows ) );
        style.setEnabled( FontWidthHelper.isShadowed( rows.getFirstHeader() ) );
        style.setSelected( FontWidthHelper.isShadowed( columns.getFirstHeader() ) );
        style.setShowGrid( options.isShowGrid() );
        if( options.isShowGrid() )
        {
            style.setBorderStyles( crosstab.getLineStyles() );
        }
        // The top and left line styles and the right line visibility are resolved through
        // FormulaValueHelper with the crosstab's section; the remaining Adornment arguments are
        // plain properties or fixed numbers.
        int topLineStyle = FormulaValueHelper.getFormInteger( crosstab.getTopLineColor(), crosstab.getTopLineStyle(), crosstab.getSection() );
        int leftLineStyle = FormulaValueHelper.getFormInteger( crosstab.getBottomLineColor(), crosstab.getRotation(), crosstab.getSection() );
        boolean visible = FormulaValueHelper.getFormBoolean( crosstab.getRightLineColor(), crosstab.isRightLineVisible(), crosstab.getSection() );
        int topLineColor = crosstab.getDiagonalStyle();
        int leftLineColor = crosstab.getShadowStyle();
        int bottomLineColor = crosstab.getLeftLineStyle();
        int rightLineColor = crosstab.getFillStyle();
        int diagonalStyle = 20;
        int shadowStyle = 0;
        int leftLineWidth = 0;
        int bottomLineWidth = 0;
        style.setStyleSource( new Adornment( topLineColor, leftLineColor, bottomLineColor, rightLineColor, diagonalStyle,
            leftLineStyle, topLineStyle, visible, shadowStyle, leftLineWidth, bottomLineWidth ) );
        return style;
    }

    /**
     * Ignores forceReload2 and returns the row value at index without reloading it.
     */
    @Override
    public Object getValueAt( boolean forceReload2, int index ) throws ReportException2
    {
        return getRowValue( false, index );
    }

}
