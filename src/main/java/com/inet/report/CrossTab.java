package com.inet.report;

import com.inet.lib.collections.StringIntMap;
import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.cache3.AttributeMap;
import com.inet.report.error.ErrorCode;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.xml.sax.Attributes;

/**
 * A Crossstab element
 *
 */
public class CrossTab extends ReportElement implements ValueHolder, SectionContainer, CellLineFormat
{
    private final CrosstabSection section2;

    /**
     * Created during field initialization with this, before the other fields are assigned, so the
     * listener must not use the crosstab's state in its constructor.
     */
    @SuppressWarnings("null")
    @Nonnull
    private final ReportLayoutListener listener = new ReportLayoutListener( this );

    @SuppressWarnings("null")
    @Nonnull
    private CrosstabHeaders columns;

    @SuppressWarnings("null")
    @Nonnull
    private CrosstabHeaders rows;

    @SuppressWarnings("null")
    @Nonnull
    private final CellContainer cells;

    @SuppressWarnings("null")
    @Nonnull
    private final CrosstabGridOptions settings;

    // dont serialize the pending properties!
    private transient PendingProperties pendingProperties;

    @SuppressWarnings("null")
    @Nonnull
    private final ArrayList<GridLineFormat> lineStyles;

    static final int DEFAULT_WIDTH = 810;

    static final int DEFAULT_HEIGHT = 230;

    static final int HEADER_KEY = 2036;

    static final int DEFAULT_SPACING = 230;

    static final int MAX_INDENT = 100;

    static final int KEY_SHOW_GRID = 448;

    static final int KEY_SUPPRESS_COLUMN_GRAND_TOTALS = 449;

    static final int KEY_SUPPRESS_ROW_GRAND_TOTALS = 450;

    static final int KEY_SUPPRESS_GROUP_LABEL = 451;

    static final int KEY_SUPPRESS_GROUP_TOTAL = 452;

    static final int KEY_REPEAT_ROW_LABELS = 453;

    static final int KEY_SUPPRESS_EMPTY_COLUMNS = 454;

    static final int KEY_SUPPRESS_EMPTY_ROWS = 455;

    static final int KEY_MARGIN_X = 460;

    static final int KEY_MARGIN_Y = 461;

    static final int KEY_REPEAT_COLUMN_LABELS = 462;

    static final int KEY_ROW_TOTAL_ON_TOP = 465;

    static final int KEY_COLUMN_TOTAL_ON_TOP = 466;

    static final int KEY_SUMMARY_HORIZONTAL = 473;

    static final int KEY_ALLOW_VERTICAL_SPLIT = 474;

    static final int KEY_INDENT_ROW_LABEL_SIZE = 1002;

    static final int KEY_INDENT_ROW_LABEL = 2001;

    static final int KEY_INDENT_COLUMN_LABEL = 2002;

    static final int KEY_INDENT_COLUMN_LABEL_SIZE = 2003;

    static final String SHOW_GRID_NAME = "showGrid";

    static final String REPEAT_ROW_LABELS_NAME = "repeatRowLabels";

    static final String MARGIN_X_NAME = "marginX";

    static final String MARGIN_Y_NAME = "marginY";

    static final String INDENT_ROW_LABEL_NAME = "indentRowLabel";

    static final String INDENT_ROW_LABEL_SIZE_NAME = "indentRowLabelSize";

    static final String ALLOW_VERTICAL_SPLIT_NAME = "allowVerticalSplit";

    private static final AttributeMap DEFAULT_VALUES = new AttributeMap();

    static
    {
        DEFAULT_VALUES.put( KEY_SHOW_GRID, Boolean.TRUE );
        DEFAULT_VALUES.put( KEY_ALLOW_VERTICAL_SPLIT, Boolean.TRUE );
        DEFAULT_VALUES.put( KEY_REPEAT_COLUMN_LABELS, Boolean.TRUE );
    }

    /**
     * Constructor containing the engine as argument.
     * 
     * @param engine report engine;
     * @param container report container.
     */
    /*package*/CrossTab( ReportEngine2 owner, ReportContainer container )
    {
        super( 49, owner, container );

        section2 = new CrosstabSection( this );
        columns = new CrosstabHeaders( this );
        rows = new CrosstabHeaders( this );
        cells = new CellContainer( this );
        settings = new CrosstabGridOptions( this );
        lineStyles = new ArrayList<GridLineFormat>();

        // The listener is registered here but enabled only later, by the summary constructor or by
        // commitPending after XML loading. Until then, changes made while building trigger no
        // layout updates.
        addPropertyChangeListener( listener );
    }

    /**
     * Alternative constructor, which lets you specify a summary field.
     * 
     * @param engine report engine;
     * @param container report container;
     * @param x x coordinate;
     * @param y y coordinate.
     * @param summary summary field.
     *
     */
    CrossTab( ReportEngine2 owner, ReportContainer container, int x, int y, SummaryField summary )
    {
        this( owner, container );
        // Starts with one header on each axis so that there is at least one cell. The summary
        // field, if given, is shown bold in the first text element of the first cell.
        columns.addHeader( (ReportField)null );
        rows.addHeader( (ReportField)null );
        if( summary != null )
        {
            CrossTabCell cell;
            cells.attachElement( summary );
            cell = cells.getCellGroup( 0 );
            cell.getCell( 0 ).setBold( true );
        }

        setX( x );
        setY( y );

        // Enabled only after the initial headers and position are set, then headers and cells are
        // laid out once.
        listener.setEnabled( true );
        listener.relayoutHorizontal();
        listener.relayoutVertical();
    }

    /**
     * Returns the section of the cross tab.
     * @return the section
     */
    public CrosstabSection getSection2()
    {
        return section2;
    }
    
    ReportLayoutListener getListener()
    {
        return listener;
    }

    /**
     * Returns the value holder for the abstract value of column headers.
     * @return the value holder
     */
    public CrosstabHeaders getColumns()
    {
        return columns;
    }

    /**
     * Returns the value holder for the abstract value of row headers.
     * @return the value holder
     */
    public CrosstabHeaders getRows()
    {
        return rows;
    }

    /**
     * Swap rows with the columns. Keeps formate information.
     */
    public void swapAxes()
    {
        // The header containers themselves are exchanged first, so after this point "rows" refers
        // to the former column headers.
        CrosstabHeaders colHdrs = rows;
        rows = columns;
        columns = colHdrs;

        CrossTabCell cell;
        CrosstabHeader fld;
        // Each cell's own header references are swapped too, so every cell still points at the
        // same header objects it did before.
        for( int i = 0; i < cells.getGroupCount(); i++ )
        {
            cell = cells.getCellGroup( i );
            fld = cell.getPrimaryStyle();
            cell.setPrimaryStyle( cell.getSecondaryStyle() );
            cell.setSecondaryStyle( fld );
        }

        // Label sizes are read before resetLayout and before the listener rebuilds the layout,
        // then written back afterwards. This way each header keeps the width or height it had.
        // Only widths are kept for rows and only heights for columns.
        int[] rowWidth = new int[rows.size()];
        CrosstabHeader header;
        for( int i = 0; i < rowWidth.length; i++ )
        {
            header = rows.getHeader( i );
            rowWidth[i] = header.getActiveElement().getWidth();
            header.resetElement();
        }
        int[] colHeight = new int[columns.size()];
        for( int i = 0; i < colHeight.length; i++ )
        {
            header = columns.getHeader( i );
            colHeight[i] = header.getActiveElement().getHeight();
            header.resetElement();
        }

        // The text element sizes are taken from the cell at the last row and last column index, so
        // each axis needs at least one header. Every cell is later given these sizes by text
        // element index, which assumes each cell has at least as many text elements as this one.
        cell = cells.getCell( rowWidth.length - 1, colHeight.length - 1 );
        int[] cellWidth = new int[cell.getCellCount()];
        int[] cellHeight = new int[cellWidth.length];
        TextElement text;
        for( int i = 0; i < cellWidth.length; i++ )
        {
            text = cell.getCell( i );
            cellWidth[i] = text.getWidth();
            cellHeight[i] = text.getHeight();
        }

        // The rebuild must happen between capturing the sizes and restoring them, because it lays
        // headers and cells out anew.
        listener.relayoutHorizontal();
        listener.relayoutVertical();

        for( int i = 0; i < rowWidth.length; i++ )
        {
            text = rows.getHeader( i ).getFieldElement();
            // Headers without a text element have no size to restore and are skipped.
            if( text != null )
            {
                text.setWidth( rowWidth[i] );
            }
        }

        for( int i = 0; i < colHeight.length; i++ )
        {
            text = columns.getHeader( i ).getFieldElement();
            if( text != null )
            {
                text.setHeight( colHeight[i] );
            }
        }

        for( int i = 0; i < cells.getGroupCount(); i++ )
        {
            cell = cells.getCellGroup( i );
            for( int j = 0; j < cellWidth.length; j++ )
            {
                text = cell.getCell( j );
                text.setWidth( cellWidth[j] );
                text.setHeight( cellHeight[j] );
            }
        }
    }

    /**
     * Returns the grid options value holder.
     * @return the value holder.
     */
    public CrosstabGridOptions getSettings()
    {
        return settings;
    }

    /**
     * Returns the cells value holder.
     * @return the value holder.
     */
    public CellContainer getCells()
    {
        return cells;
    }

    /**
     * Removes the column at the specified <code>index</code>.
     * 
     * @param index of column.
     * @throws ReportException2 The method {@link #getCell(int)} provides
     *             access to cells.
     */
    @Deprecated
    public void removeColumn( int index ) throws ReportException2
    {
        columns.remove( index );
    }

    /**
     * A CrossTab cannot have a fixed width. This method does nothing.
     * 
     * @param width width.
     */

    @Override
    public void setWidth( int width )
    {
        // a CrossTab can't have a fixed width or height
    }

    /**
     * A CrossTab cannot have a fixed height. This method does nothing.
     * 
     * @param height height.
     */

    @Override
    public void setHeight( int height )
    {
        // a CrossTab can't have a fixed width or height
    }

    /**
     * Removes the row at the specified <code>index</code>.
     * 
     * @param index of row.
     * @throws ReportException2 the method {@link #getCell(int)}
     *             provides access to cells.
     */
    @Deprecated
    public void removeRow( int index ) throws ReportException2
    {
        rows.remove( index );
    }

    /**
     * Returns the row at the specified <code>index</code>.
     *
     * @param index of row.
     * @return a row element.
     */
    @Deprecated
    public CrosstabHeaderElement getRow( int index )
    {
        return (CrosstabHeaderElement)rows.getHeader( index ).getOrCreateElement();
    }

    /**
     * Returns the column at the specified <code>index</code>.
     *
     * @param index of column.
     * @return a column element.
     */
    @Deprecated
    public CrosstabSectionElement getColumn( int index )
    {
        return (CrosstabSectionElement)columns.getHeader( index ).getOrCreateElement();
    }

    /**
     * Returns the cell at the specified <code>index</code>.
     *
     * @param index of cell.
     * @return a cell element.
     */
    @Deprecated
    public GroupElement getCell( int index )
    {
        return cells.getCellGroup( index ).getBuilder();
    }

    /**
     * Returns the number of rows.
     *
     * @return number of rows.
     */
    @Deprecated
    public int getRowCount()
    {
        return rows.size();
    }

    /**
     * Returns the number of columns.
     *
     * @return number of columns.
     */
    @Deprecated
    public int getColumnCount()
    {
        return columns.size();
    }

    /**
     * Returns the number of cells.
     *
     * @return number of cells.
     */
    @Deprecated
    public int getCellCount()
    {
        return cells.getGroupCount();
    }

    /**
     * Returns the specified summary field. The range of the index is from
     * zero (0) to {@link #getSummaryFieldCount()} minus one (-1).
     *
     * @return the summary field.
     */
    @Deprecated
    public SummaryField getSummaryField( int index )
    {
        return cells.getElement( index );
    }

    /**
     * Returns the number of summary fields.
     *
     * @return the number of summary fields.
     */
    @Deprecated
    public int getSummaryFieldCount()
    {
        return cells.getElementCount();
    }

    // ----------- deprecated property mirror related methods ------------------------------

    /**
     * Set the column label margin.
     * 
     * @param margin the spacing to set
     */
    @Deprecated
    public void setColumnLabelMargin( int margin )
    {
        columns.getFirstHeader().setLabelMargin( margin );
    }

    /**
     * Get the column label margin.
     *
     * @return the spacing
     */
    @Deprecated
    public int getColumnLabelMargin()
    {
        return columns.getFirstHeader().getLabelMargin();
    }

    /**
     * The formula that determines if the grand totals for the columns will be shown.
     *
     * @param formula formula
     */
    @Deprecated
    public void setColumnGrandTotalFormula( PropertyFormula formula )
    {
        columns.getFirstHeader().setSubTotalFormula( formula );
    }

    /**
     * The formula that determines if the grand totals for the columns will be shown.
     *
     * @return formula
     */
    @Deprecated
    public PropertyFormula getColumnGrandTotalFormula()
    {
        return columns.getFirstHeader().getSubTotalFormula();
    }

    /**
     * Determines if the grid should be shown.
     *
     * @param showGrid true-shows the grid; false-do no.
     */
    @Deprecated
    public void setShowGrid( boolean showGrid )
    {
        settings.setShowGrid( showGrid );
    }

    /**
     * Check if grid should be shown.
     *
     * @return true, if will be shown.
     */
    @Deprecated
    public boolean isShowGrid()
    {
        return settings.isShowGrid();
    }

    // ------------------ column block ------------------

    /**
     * Determines if total of the values for the column will be shown.
     *
     * @param columnSuppressGrandTotals true-no total label will be shown;
     *            false -total label will be shown.
     */
    @Deprecated
    public void setColumnSuppressGrandTotals( boolean columnSuppressGrandTotals )
    {
        columns.getFirstHeader().setSuppressSubTotal( columnSuppressGrandTotals );
    }

    /**
     * Check if total of the values for the column will be shown.
     *
     * @return true, if the column label is suppressed;false, if not.
     */
    @Deprecated
    public boolean isColumnSuppressGrandTotals()
    {
        return columns.getFirstHeader().isSuppressSubTotal();
    }

    /**
     * The formula that returns the value that will be shown on the total label of the column.
     *
     * @param columnGrandTotalLabel text.
     */
    @Deprecated
    public void setColumnGrandTotalLabel( PropertyFormula columnGrandTotalLabel )
    {
        columns.getFirstHeader().setSubTotalFormula( columnGrandTotalLabel );
    }

    /**
     * The formula that returns the value that will be shown on the total label of the column.
     *
     * @return formula
     */
    @Deprecated
    public PropertyFormula getColumnGrandTotalLabel()
    {
        return columns.getFirstHeader().getSubTotalFormula();
    }

    // ------------------ Row block ------------------

    /**
     * Determines if total of the values for the row will be shown.
     *
     * @param rowSuppressGrandTotals true-no total label will be shown;
     *            false -total label will be shown.
     */
    @Deprecated
    public void setRowSuppressGrandTotals( boolean rowSuppressGrandTotals )
    {
        rows.getFirstHeader().setSuppressSubTotal( rowSuppressGrandTotals );
    }

    /**
     * Check if total of the values for the row will be shown.
     *
     * @return true, if suppressed; false, if not.
     */
    @Deprecated
    public boolean isRowSuppressGrandTotals()
    {
        return rows.getFirstHeader().isSuppressSubTotal();
    }

    /**
     * The formula that returns the value that will be shown on the total label of the row.
     *
     * @param rowGrandTotalLabel formula
     */
    @Deprecated
    public void setRowGrandTotalLabel( PropertyFormula rowGrandTotalLabel )
    {
        rows.getFirstHeader().setSubTotalFormula( rowGrandTotalLabel );
    }

    /**
     * The formula that returns the value that will be shown on the total label of the row.
     *
     * @return formula
     */
    @Deprecated
    public PropertyFormula getRowGrandTotalLabel()
    {
        return rows.getFirstHeader().getSubTotalFormula();
    }

    /**
     * Spacing between the total label border of the column and items.
     * 
     * @param margin the spacing in twips
     */
    @Deprecated
    public void setRowLabelMargin( int margin )
    {
        rows.getFirstHeader().setLabelMargin( margin );
    }

    /**
     * Spacing between the total label border of the column and items.
     * 
     * @return the spacing in twips
     */
    @Deprecated
    public int getRowLabelMargin()
    {
        return rows.getFirstHeader().getLabelMargin();
    }

    /**
     * The formula that determines if the grand totals for the rows will be shown.
     * 
     * @param rowGrandTotalFormula the formula to set
     */
    @Deprecated
    public void setRowGrandTotalFormula( PropertyFormula rowGrandTotalFormula )
    {
        rows.getFirstHeader().setSubTotalFormula( rowGrandTotalFormula );
    }

    /**
     * The formula that determines if the grand totals for the rows will be shown.
     *
     * @return formula
     */
    @Deprecated
    public PropertyFormula getRowGrandTotalFormula()
    {
        return rows.getFirstHeader().getSubTotalFormula();
    }

    // -------------- global settings for column headers block------------------

    /**
     * Determines if the totals for the columns will be shown on the left or the right side the column values.
     *
     * @return true show the totals on the left
     * @deprecated Call this method on the cross tab columns.
     */
    @Deprecated
    public boolean isColumnTotalOnTop()
    {
        return columns.isTotalEnabled();
    }

    /**
     * Determines if the totals for the columns will be shown on the left or the right side the column values.
     *
     * @param columnTotalOnTop
     * @deprecated Call this method on the cross tab columns.
     */
    @Deprecated
    public void setColumnTotalOnTop( boolean columnTotalOnTop )
    {
        columns.setTotalEnabled( columnTotalOnTop );
    }

    /**
     * Determines if the totals for the columns will be shown depending on the formula calculation.
     * 
     * @param columnTotalFormula sets the property
     * @deprecated Call this method on the cross tab columns.
     */
    @Deprecated
    public void setColumnTotalFormula( PropertyFormula columnTotalFormula )
    {
        columns.setTotalFormula( columnTotalFormula );
    }

    /**
     * Determines if the totals for the columns will be shown depending on the formula calculation.
     *
     * @return formula
     * @deprecated Call this method on the cross tab columns.
     */
    @Deprecated
    public PropertyFormula getColumnTotalFormula()
    {
        return columns.getTotalFormula();
    }

    // -------------- global settings for rows block------------------

    /**
     * Determines if the totals for the rows will be shown.
     * 
     * @param rowTotalOnTop the rowTotalOnTop to set
     * @deprecated Call this method on the cross tab rows.
     */
    @Deprecated
    public void setRowTotalOnTop( boolean rowTotalOnTop )
    {
        rows.setTotalEnabled( rowTotalOnTop );
    }

    /**
     * Determines if the totals for the rows will be shown.
     *
     * @return the rowTotalOnTop
     * @deprecated Call this method on the cross tab rows.
     */
    @Deprecated
    public boolean isRowTotalOnTop()
    {
        return rows.isTotalEnabled();
    }

    /**
     * Determines if the totals for the rows will be shown depending on the formula calculation.
     *
     * @param formula
     * @deprecated Call this method on the cross tab rows.
     */
    @Deprecated
    public void setRowTotalFormula( PropertyFormula formula )
    {
        rows.setTotalFormula( formula );
    }

    /**
     * Determines if the totals for the rows will be shown depending on the formula calculation.
     *
     * @return formula
     * @deprecated Call this method on the cross tab rows.
     */
    @Deprecated
    public PropertyFormula getRowTotalFormula()
    {
        return rows.getTotalFormula();
    }

    /**
     * Determines if a row label will be shown on subsequent pages, if the cross tab spans multiple pages.
     *
     * @param repeatRowLabels
     */
    @Deprecated
    public void setRepeatRowLabels( boolean repeatRowLabels )
    {
        settings.setRepeatRowLabels( repeatRowLabels );
    }

    /**
     * Determines if a row label will be shown on subsequent pages, if the cross tab spans multiple pages.
     *
     * @return true, if row labels are shown.
     */
    @Deprecated
    public boolean isRepeatRowLabels()
    {
        return settings.isRepeatRowLabels();
    }

    // -------------- global settings for columns block------------------

    /**
     * The formula that determines if the columns will be shown or not. If its value is false, then the whole column
     * will be suppressed from the cross tab.
     *
     * @return true the columns will be suppressed.
     * @deprecated Call this method on the cross tab columns.
     */
    @Deprecated
    public boolean isColumnSuppressEmpty()
    {
        return columns.isSuppressEmpty();
    }

    /**
     * The formula that determines if the columns will be suppressed from the cross tab.
     *
     * @param columnSuppressEmpty the columnSuppressEmpty to set
     * @deprecated Call this method on the cross tab columns.
     */
    @Deprecated
    public void setColumnSuppressEmpty( boolean columnSuppressEmpty )
    {
        columns.setSuppressEmpty( columnSuppressEmpty );
    }

    /**
     * The formula that determines if the columns will be shown or not. If its value is false, then the whole column
     * will be suppressed from the cross tab.
     *
     * @param columnEmptyFormula the columnEmptyFormula to set
     * @deprecated Call this method on the cross tab columns.
     */
    @Deprecated
    public void setColumnEmptyFormula( PropertyFormula columnEmptyFormula )
    {
        columns.setSuppressEmptyFormula( columnEmptyFormula );
    }

    /**
     * The formula that determines if the columns will be shown or not. If its value is false, then the whole column
     * will be suppressed from the cross tab.
     *
     * @return the columnEmptyFormula
     * @deprecated Call this method on the cross tab columns.
     */
    @Deprecated
    public PropertyFormula getColumnEmptyFormula()
    {
        return columns.getSuppressEmptyFormula();
    }

    // -------------- global settings for rows block------------------

    /**
     * Check if the rows will be suppressed from the crosstab.
     *
     * @return true, the rows will be suppressed.
     * @deprecated Call this method on the cross tab rows.
     */
    @Deprecated
    public boolean isRowSuppressEmpty()
    {
        return rows.isSuppressEmpty();
    }

    /**
     * Hide the rows for the crosstab.
     *
     * @param rowSuppressEmpty the rowSuppressEmpty to set
     * @deprecated Call this method on the cross tab rows.
     */
    @Deprecated
    public void setRowSuppressEmpty( boolean rowSuppressEmpty )
    {
        rows.setSuppressEmpty( rowSuppressEmpty );
    }

    /**
     * A formula that determines if a row will be shown or not.
     *
     * @param rowEmptyFormula the rowEmptyFormula to set
     * @deprecated Call this method on the cross tab rows.
     */
    @Deprecated
    public void setRowEmptyFormula( PropertyFormula rowEmptyFormula )
    {
        rows.setSuppressEmptyFormula( rowEmptyFormula );
    }

    /**
     * The formula that determines if a rows will be shown or not.
     *
     * @return the formula
     * @deprecated Call this method on the cross tab rows.
     */
    @Deprecated
    public PropertyFormula getRowEmptyFormula()
    {
        return rows.getSuppressEmptyFormula();
    }

    /**
     * Defines if row or column labels will be indented.
     *
     * @return true - labels are indented.
     * @deprecated Use {@link #isRowIndentLabel()} or {@link CrosstabHeaders#isIndentLabel()} for row or column
     */
    @Deprecated
    public boolean isIndented()
    {
        return rows.getIndentSize() > 0 || columns.getIndentSize() > 0;
    }

    /**
     * Defines if row or column labels will be indented.
     *
     * @param indented the indented to set
     * @deprecated Use {@link #setRowIndentLabel(boolean)} or {@link CrosstabHeaders#setIndentLabel(boolean)} for row
     *            or column
     */
    @Deprecated
    public void setIndented( boolean indented )
    {
        // true sets both row and column indent to MAX_INDENT (100), and false sets both to 0.
        // isIndented reports true if either indent is positive.
        int value = indented ? MAX_INDENT : 0;
        rows.setIndentSize( value );
        columns.setIndentSize( value );
    }

    /**
     * The value is ignored.
     *
     * @param legacy
     * @deprecated
     */
    @Deprecated
    public void setLegacyIndent( boolean legacy )
    {
        // ignored
    }

    /**
     * Indentation is always supported.
     *
     * @return true
     */
    @Deprecated
    public boolean supportsIndent()
    {
        return true;
    }

    /**
     * Determines if the crosstab can horizontally exceed physically page boundaries or not.
     *
     * @param allowVerticalSplit the allowVerticalSplit to set
     */
    @Deprecated
    public void setAllowVerticalSplit( boolean allowVerticalSplit )
    {
        settings.setAllowVerticalSplit( allowVerticalSplit );
    }

    /**
     * Determines if the crosstab can horizontally exceed physically page boundaries or not.
     *
     * @return the allowVerticalSplit
     */
    @Deprecated
    public boolean isAllowVerticalSplit()
    {
        return settings.isAllowVerticalSplit();
    }

    // -------------- column header indentation block ------------------

    /**
     * Indent the column labels relative to the row labels.
     *
     * @return true, indent.
     */
    @Deprecated
    public boolean isRowIndentLabel()
    {
        return rows.isCollapsed();
    }

    /**
     * Indent the column labels relative to the row labels.
     *
     * @param indentRowLabel the indentRowLabel to set
     */
    @Deprecated
    public void setRowIndentLabel( boolean indentRowLabel )
    {
        rows.setCollapsed( indentRowLabel );
    }

    /**
     * Size of indent of column labels relative to the row labels in twips.
     *
     * @return the indentRowLabelSize
     */
    @Deprecated
    public int getRowIndentLabelSize()
    {
        return rows.getIndentSize();
    }

    /**
     * Size of indent of column labels relative to the row labels in twips.
     *
     * @param indentRowLabelSize the indentRowLabelSize to set
     */
    @Deprecated
    public void setRowIndentLabelSize( int indentRowLabelSize )
    {
        rows.setIndentSize( indentRowLabelSize );
    }

    /**
     * Adds a column header for the given field.
     *
     * @param field the field of the column
     * @return the element of the new column header.
     */
    @Deprecated
    public CrosstabSectionElement addColumn( ReportField field )
    {
        return (CrosstabSectionElement)columns.addHeader( field ).getOrCreateElement();
    }

    /**
     * Adds a row header for the given field.
     *
     * @param field the field of the row
     * @return the element of the new row header.
     */
    @Deprecated
    public CrosstabHeaderElement addRow( ReportField field )
    {
        return (CrosstabHeaderElement)rows.addHeader( field ).getOrCreateElement();
    }

    /**
     * @return the column element.
     */
    @Deprecated
    CrosstabSectionElement getColumnTotal()
    {
        return (CrosstabSectionElement)columns.createHeader().getOrCreateElement();
    }

    /**
     * @return the row element.
     */
    @Deprecated
    CrosstabHeaderElement getRowTotal()
    {
        return (CrosstabHeaderElement)rows.createHeader().getOrCreateElement();
    }

    @Deprecated
    GroupElement getCellTotal()
    {
        return cells.appendCell().getBuilder();
    }

    /**
     * Creates a new summary field.
     *
     * @param field The field to summarize.
     * @param operation The operation that is used to summarize the summary field.
     * @return The new summary field.
     * @throws ReportException2 If the operation is not valid.
     */
    @Deprecated
    public SummaryField createSummaryField( ReportField field, int operation ) throws ReportException2
    {
        SummaryField sumfield = new SummaryField( owner );

        sumfield.setName( field.getName() );
        sumfield.setParent( field );
        sumfield.setGroupIndex( 0 );
        // The operation is checked against 0 to 20 only after the name and field have been set. A
        // null field fails earlier, at getName.
        if( operation < 0 || operation > 20 )
        {
            throw ReportExceptions.create( ErrorCode.wrongSummaryType );
        }
        sumfield.operation = operation;
        sumfield.setGroupNumberType( 1 );

        return sumfield;
    }

    /**
     * Adds a summary field.
     *
     * @param field The field to summarize.
     * @param operation The operation that is used to summarize the summary field.
     * @throws ReportException2 If the operation is not valid.
     */
    @Deprecated
    public void addSummaryField( ReportField field, int operation ) throws ReportException2
    {
        addSummaryFieldObject( createSummaryField( field, operation ) );
    }

    /**
     * Adds a summary field to the cells container.
     *
     * @param field summary field.
     *
     * @throws NullPointerException in case a <code>null</code> value
     *             is passed.
     */
    @Deprecated
    public void addSummaryFieldObject( SummaryField field ) throws NullPointerException
    {
        cells.attachElement( field );
    }

    //------------------------- cell line block ----------------------------

    /**
     * Returns copies of the line styles.
     *
     * @return line style array.
     */
    public GridLineFormat[] getLineStyles()
    {
        // The stored list is filled with defaults before copying, so even an untouched crosstab
        // returns a full set. If cloning fails, that slot of the returned array stays null.
        GridLineFormat.fillDefaults( lineStyles );
        GridLineFormat[] styles = new GridLineFormat[lineStyles.size()];
        for( int i = 0; i < styles.length; i++ )
        {
            try
            {
                styles[i] = (GridLineFormat)lineStyles.get( i ).clone();
            }
            catch( CloneNotSupportedException e )
            {
                ReportHelper.printStackTrace( e );
            }
        }
        return styles;
    }

    /**
     * Set the border style array.
     * @param lineStyles the style array
     */
    public void setLineStyles( GridLineFormat[] lineStyles )
    {
        // The list is cleared before copying. A clone failure therefore leaves it holding only the
        // entries copied so far, and the layout is then not refreshed.
        this.lineStyles.clear();
        if( lineStyles == null )
        {
            GridLineFormat.fillDefaults( this.lineStyles );
        }
        else
        {
            // At most 16 styles are taken from the array and any further entries are ignored. A
            // null array restores the defaults.
            int count = 16;
            if( lineStyles.length < 16 )
            {
                count = lineStyles.length;
            }

            for( int i = 0; i < count; i++ )
            {
                try
                {
                    this.lineStyles.add( (GridLineFormat)lineStyles[i].clone() );
                }
                catch( CloneNotSupportedException e )
                {
                    throw new IllegalArgumentException( e );
                }
            }
        }

        // Headers and cells are refreshed so the new line widths take effect.
        listener.relayoutHorizontal();
        listener.relayoutVertical();
    }

    /**
     * Appends without filling defaults or refreshing the layout.
     */
    void addLineStyle( GridLineFormat lineStyle )
    {
        lineStyles.add( lineStyle );
    }

    //------------------------- end cell line block ----------------------------

    /**
     * Removes a cell.
     *
     * @param index index of the cell to be removed.
     *
     * @throws ReportException2 due to
     *             {@link #getCell(int)}.
     */
    @Deprecated
    public void removeCell( int index ) throws ReportException2
    {
        cells.removeElement( index );
    }

    /**
     * @return List The list of formulas.
     */
    @Override
    public List<PropertyFormula> getFormulas()
    {
        // The row and column header formulas are appended to the list returned by the base class.
        List<PropertyFormula> list = super.getFormulas();
        rows.collectFormulas( list );
        columns.collectFormulas( list );
        return list;
    }

    void writeCrossTabProperties( PrintWriter writer, int indent )
    {
        String ind = ReportHelper.getIndent( indent );
        indent++;
        CrosstabHeader header;

        StringBuilder attributes = new StringBuilder();

        // An attribute is written only when its value differs from DEFAULT_VALUES, so changing a
        // default there changes which files carry the attribute.
        if( !DEFAULT_VALUES.equalsBoolean( KEY_SHOW_GRID, settings.isShowGrid() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.ShowGrid.name(),
                ReportXmlWriter.printBoolean( settings.isShowGrid() ) );
        }

        // Column grand totals are stored on the row axis total header, and row grand totals on the
        // column axis total header. commitPending reads them back with the same crossing, so the
        // writer and commitPending must be changed together.
        header = rows.getFirstHeader();
        if( !DEFAULT_VALUES.equalsBoolean( KEY_SUPPRESS_COLUMN_GRAND_TOTALS, header.isSuppressSubTotal() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.SuppressColumnGrandTotals.name(),
                ReportXmlWriter.printBoolean( header.isSuppressSubTotal() ) );
        }
        if( header.getSubTotalFormula() != null )
        {
            header.getSubTotalFormula().savePropertyFormula( attributes, indent, "suppressColumnGrandTotals" );
        }

        header = columns.getFirstHeader();
        if( !DEFAULT_VALUES.equalsBoolean( KEY_SUPPRESS_ROW_GRAND_TOTALS, header.isSuppressSubTotal() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.SuppressRowGrandTotals.name(),
                ReportXmlWriter.printBoolean( header.isSuppressSubTotal() ) );
        }
        if( header.getSubTotalFormula() != null )
        {
            header.getSubTotalFormula().savePropertyFormula( attributes, indent, "suppressRowGrandTotals" );
        }

        if( !DEFAULT_VALUES.equalsBoolean( KEY_REPEAT_ROW_LABELS, settings.isRepeatRowLabels() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.RepeatRowLabels.name(),
                ReportXmlWriter.printBoolean( settings.isRepeatRowLabels() ) );
        }
        if( !DEFAULT_VALUES.equalsBoolean( KEY_REPEAT_COLUMN_LABELS, settings.isRepeatColumnLabels() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.RepeatColumnLabels.name(),
                ReportXmlWriter.printBoolean( settings.isRepeatColumnLabels() ) );
        }

        if( !DEFAULT_VALUES.equalsBoolean( KEY_SUPPRESS_EMPTY_COLUMNS, columns.isSuppressEmpty() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.SuppressEmptyColumns.name(),
                ReportXmlWriter.printBoolean( columns.isSuppressEmpty() ) );
        }
        if( columns.getSuppressEmptyFormula() != null )
        {
            columns.getSuppressEmptyFormula().savePropertyFormula( attributes, indent, "suppressEmptyColumns" );
        }

        if( !DEFAULT_VALUES.equalsBoolean( KEY_SUPPRESS_EMPTY_ROWS, rows.isSuppressEmpty() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.SuppressEmptyRows.name(),
                ReportXmlWriter.printBoolean( rows.isSuppressEmpty() ) );
        }

        if( rows.getSuppressEmptyFormula() != null )
        {
            rows.getSuppressEmptyFormula().savePropertyFormula( attributes, indent, "suppressEmptyRows" );
        }

        // The column total position is written under the ColumnTotalOnLeft name, and
        // parseAttribute reads that name back into columns.setTotalOnTop.
        if( !DEFAULT_VALUES.equalsBoolean( KEY_COLUMN_TOTAL_ON_TOP, columns.isTotalEnabled() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.ColumnTotalOnLeft.name(),
                ReportXmlWriter.printBoolean( columns.isTotalEnabled() ) );
        }
        if( columns.getTotalFormula() != null )
        {
            columns.getTotalFormula().savePropertyFormula( attributes, indent, "columnTotalOnTop" );
        }

        if( !DEFAULT_VALUES.equalsBoolean( KEY_ROW_TOTAL_ON_TOP, rows.isTotalEnabled() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.RowTotalOnTop.name(),
                ReportXmlWriter.printBoolean( rows.isTotalEnabled() ) );
        }

        if( rows.getTotalFormula() != null )
        {
            rows.getTotalFormula().savePropertyFormula( attributes, indent, "rowTotalOnLeft" );
        }

        if( !DEFAULT_VALUES.equalsBoolean( KEY_INDENT_ROW_LABEL, rows.isCollapsed() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.IndentRowLabel.name(),
                ReportXmlWriter.printBoolean( rows.isCollapsed() ) );
        }

        if( !DEFAULT_VALUES.equalsInt( KEY_INDENT_ROW_LABEL_SIZE, rows.getIndentSize() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.IndentRowLabelSize.name(),
                ReportXmlWriter.intToString( rows.getIndentSize() ) );
        }

        if( !DEFAULT_VALUES.equalsBoolean( KEY_INDENT_COLUMN_LABEL, columns.isCollapsed() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.IndentColumnLabel.name(),
                ReportXmlWriter.printBoolean( columns.isCollapsed() ) );
        }

        if( !DEFAULT_VALUES.equalsInt( KEY_INDENT_COLUMN_LABEL_SIZE, columns.getIndentSize() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.IndentColumnLabelSize.name(),
                ReportXmlWriter.intToString( columns.getIndentSize() ) );
        }

        if( !DEFAULT_VALUES.equalsBoolean( KEY_ALLOW_VERTICAL_SPLIT, settings.isAllowVerticalSplit() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.AllowWrapHorizontalSplit.name(),
                ReportXmlWriter.printBoolean( settings.isAllowVerticalSplit() ) );
        }

        if( !DEFAULT_VALUES.equalsBoolean( KEY_SUMMARY_HORIZONTAL, settings.isSubdivided() ) )
        {
            ReportXmlWriter.appendValueElement( attributes, indent, AttributeName.SummaryHorizontal.name(),
                ReportXmlWriter.printBoolean( settings.isSubdivided() ) );
        }

        if( lineStyles.size() > 0 )
        {
            GridLineFormat.writeXml( attributes, indent, lineStyles );
        }

        // The properties element is always written, even when it has no attributes.
        writer.print( ind + '<' + ReportTag.CrossTabProperties.name() + ">\n" );
        if( attributes.length() > 0 )
        {
            writer.print( attributes );
        }

        writer.print( ind + '<' + "/" + ReportTag.CrossTabProperties.name() + ">\n" );
    }

    @Override
    void writeXml( PrintWriter writer, int indent )
    {
        String ind = ReportHelper.getIndent( indent );
        indent++;
        writer.print( ind + '<' + ReportTag.Element.name()//
            + ReportXmlWriter.buildAttribute( "type", getTypeName() )//
            + getPositionAttributes() + ">\n" );

        // Properties come before the section, summary fields, row headers, column headers and
        // cells.
        writeCrossTabProperties( writer, indent );
        writeCommonProperties( writer, indent, defaultProperties );
        writeBorderProperties( writer, indent, defaultProperties );
        writeHyperlinkProperties( writer, indent );

        section2.writeXml( writer, indent );

        // The summary fields wrapper is omitted when there are no fields. Their count also decides
        // how layoutCells pairs cells with headers after loading.
        int summaryFieldCount = cells.getElementCount();
        if( summaryFieldCount > 0 )
        {
            writer.print( ind + '<' + ReportTag.SummaryFields.name() + ">\n" );
            for( int i = 0; i < summaryFieldCount; i++ )
            {
                cells.getElement( i ).writeField( writer, indent );
            }
            writer.print( ind + '<' + "/" + ReportTag.SummaryFields.name() + ">\n" );
        }

        int count = rows.size();
        for( int i = 0; i < count; i++ )
        {
            rows.getHeader( i ).writeElement( writer, indent );
        }

        count = columns.size();
        for( int i = 0; i < count; i++ )
        {
            columns.getHeader( i ).writeElement( writer, indent );
        }

        count = cells.getGroupCount();
        for( int i = 0; i < count; i++ )
        {
            cells.getCellGroup( i ).writeXml( writer, indent );
        }

        writer.print( ind + '<' + "/" + ReportTag.Element.name() + ">\n" );
    }

    /**
     * Entering and leaving are passed on to rows, columns, cells and section, in that order.
     */
    @Override
    public final void enter()
    {
        super.enter();
        rows.init();
        columns.init();
        cells.bindAll();
        section2.enter();
    }

    @Override
    public final void exit()
    {
        super.exit();
        rows.resolveFields();
        columns.resolveFields();
        cells.unbindAll();
        section2.exit();
    }

    /**
     * Returns 0 whenever the grid is hidden, whatever the style. Style 0 also gives 0, and style 2
     * counts three times the width, so a width of 20 yields 60. All other styles use the width as
     * it is. The index must fall inside the list after fillDefaults.
     */
    int getLineWidth( int index )
    {
        if( !settings.isShowGrid() )
        {
            return 0;
        }

        // fillDefaults may add entries to the shared list, so the index is checked only after it
        // has run.
        GridLineFormat.fillDefaults( lineStyles );
        GridLineFormat gridLine = lineStyles.get( index );
        switch( gridLine.style )
        {
            case 0:
                return 0;
            case 2:
                return 3 * gridLine.width;
            default:
                return gridLine.width;
        }
    }

    /**
     * Rebuilds the cell to header links after loading. It must run after all headers and cells of
     * the element have been created.
     */
    private void layoutCells()
    {
        resetSizes( rows );
        resetSizes( columns );

        cells.syncElements();

        // A section without a positive size takes its width from the row total label and its
        // height from the column total label.
        if( section2.width <= 0 || section2.height <= 0 )
        {
            section2.width = rows.getFirstHeader().getActiveElement().getWidth();
            section2.height = columns.getFirstHeader().getActiveElement().getHeight();
        }

        if( cells.getElementCount() == 0 )
        {
            int cellCounter = 0;
            // Without summary fields, cells are paired with headers by position, last column first
            // and, within it, last row first. With 2 rows and 2 columns, cell 0 gets row 1 and
            // column 1, cell 1 gets row 0 and column 1, cell 2 gets row 1 and column 0, and cell 3
            // gets row 0 and column 0. The cell list must hold at least rows times columns
            // entries.
            for( int colHeaderIndex = columns.size() - 1; colHeaderIndex >= 0; colHeaderIndex-- )
            {
                CrosstabHeader colHeader = columns.getHeader( colHeaderIndex );
                for( int rowHeaderIndex = rows.size() - 1; rowHeaderIndex >= 0; rowHeaderIndex-- )
                {
                    CrosstabHeader rowHeader = rows.getHeader( rowHeaderIndex );
                    CrossTabCell cell = cells.getCellGroup( cellCounter++ );
                    cell.setPrimaryStyle( rowHeader );
                    cell.setSecondaryStyle( colHeader );
                }
            }
        }
        else
        {
            // With summary fields, only cells that lack a header are assigned one. A cell takes
            // the first header whose span overlaps its own, compared vertically for rows and
            // horizontally for columns. A cell that overlaps no header keeps null.
            for( int cellIndex = 0; cellIndex < cells.getGroupCount(); cellIndex++ )
            {
                CrossTabCell cell = cells.getCellGroup( cellIndex );
                if( cell.getPrimaryStyle() == null )
                {
                    for( int rowIndex = 0; rowIndex < rows.size(); rowIndex++ )
                    {
                        CrosstabHeader header = rows.getHeader( rowIndex );
                        if( intersects( cell.getY(), cell.getHeight(), header.getY(), header.getHeight() ) )
                        {
                            cell.setPrimaryStyle( header );
                            break;
                        }
                    }
                }
                if( cell.getSecondaryStyle() == null )
                {
                    for( int colIndex = 0; colIndex < columns.size(); colIndex++ )
                    {
                        CrosstabHeader header = columns.getHeader( colIndex );
                        if( intersects( cell.getX(), cell.getWidth(), header.getX(), header.getWidth() ) )
                        {
                            cell.setSecondaryStyle( header );
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * Initialize all TextElements by specifying useOptimalSize.
     */
    private void resetSizes( CrosstabHeaders c )
    {
        for( int i = 0; i < c.size(); i++ )
        {
            TextElement te = c.getHeader( i ).getFieldElement();
            if( te != null )
            {
                te.autoSized = false;
            }
        }
    }

    /*
     * Teste, ob sich zwei Intervalle schneiden.
     * Ist Intervall 2 innerhalb von Intervall 1 wird true geliefert.
     */
    private boolean intersects( int r1, int l1, int r2, int l2 )
    {
        if( ( r1 <= r2 && r2 < r1 + l1 ) || ( r2 <= r1 && r1 < r2 + l2 ) )
        {
            return true;
        }
        return false;
    }

    /**
     * The names registered here must match those passed to appendXml in writeCrossTabProperties.
     * "rowTotalOnLeft", for example, is written for the row total formula and maps to
     * KEY_ROW_TOTAL_ON_TOP.
     */
    static void registerTypeNames( StringIntMap map )
    {
        map.put( SHOW_GRID_NAME, KEY_SHOW_GRID );
        map.put( "suppressColumnGrandTotals", KEY_SUPPRESS_COLUMN_GRAND_TOTALS );
        map.put( "suppressRowGrandTotals", KEY_SUPPRESS_ROW_GRAND_TOTALS );
        map.put( "suppressGroupLabel", KEY_SUPPRESS_GROUP_LABEL );
        map.put( "suppressGroupTotal", KEY_SUPPRESS_GROUP_TOTAL );
        map.put( REPEAT_ROW_LABELS_NAME, KEY_REPEAT_ROW_LABELS );
        map.put( "suppressEmptyColumns", KEY_SUPPRESS_EMPTY_COLUMNS );
        map.put( "suppressEmptyRows", KEY_SUPPRESS_EMPTY_ROWS );
        map.put( MARGIN_X_NAME, KEY_MARGIN_X );
        map.put( MARGIN_Y_NAME, KEY_MARGIN_Y );
        map.put( "rowTotalOnLeft", KEY_ROW_TOTAL_ON_TOP );
        map.put( "columnTotalOnTop", KEY_COLUMN_TOTAL_ON_TOP );
        map.put( INDENT_ROW_LABEL_NAME, KEY_INDENT_ROW_LABEL );
        map.put( INDENT_ROW_LABEL_SIZE_NAME, KEY_INDENT_ROW_LABEL_SIZE );
        map.put( ALLOW_VERTICAL_SPLIT_NAME, KEY_ALLOW_VERTICAL_SPLIT );
    }

    /**
     * @param key property key
     * @param value The value of the property.
     */
    @Deprecated
    void applyProperty( int key, String value )
    {
        // Grand total flags go to the pending properties. Every other handled key is applied at
        // once, and unknown keys are ignored. A non-numeric size throws NumberFormatException.
        switch( key )
        {
            case KEY_ALLOW_VERTICAL_SPLIT:
                settings.setAllowVerticalSplit( Boolean.parseBoolean( value ) );
                break;
            case KEY_SUPPRESS_COLUMN_GRAND_TOTALS:
                getPendingProperties().suppressColumnGrandTotals = Boolean.parseBoolean( value );
                break;
            case KEY_SUPPRESS_ROW_GRAND_TOTALS:
                getPendingProperties().suppressRowGrandTotals = Boolean.parseBoolean( value );
                break;
            case KEY_REPEAT_ROW_LABELS:
                settings.setRepeatRowLabels( Boolean.parseBoolean( value ) );
                break;
            case KEY_SHOW_GRID:
                settings.setShowGrid( Boolean.parseBoolean( value ) );
                break;
            case KEY_COLUMN_TOTAL_ON_TOP:
                columns.setTotalEnabled( Boolean.parseBoolean( value ) );
                break;
            case KEY_ROW_TOTAL_ON_TOP:
                rows.setTotalEnabled( Boolean.parseBoolean( value ) );
                break;
            case KEY_SUPPRESS_EMPTY_COLUMNS:
                columns.setSuppressEmpty( Boolean.parseBoolean( value ) );
                break;
            case KEY_SUPPRESS_EMPTY_ROWS:
                rows.setSuppressEmpty( Boolean.parseBoolean( value ) );
                break;
            case KEY_INDENT_ROW_LABEL:
                rows.setCollapsed( Boolean.parseBoolean( value ) );
                break;
            case KEY_INDENT_ROW_LABEL_SIZE:
                rows.setIndentSize( Integer.parseInt( value ) );
                break;
            default:
                break;
        }
    }

    /**
     * Called when the Element end tag is reached. Grand total flags and label formulas can arrive
     * in any order, as attributes and as PropertyFormula children, so they are buffered and
     * applied together here. After that the headers are assigned to the cells and layout updates
     * are switched on.
     */
    void commitPending()
    {
        if( pendingProperties != null )
        {
            // The pending "column" values go to the row total header and the "row" values to the
            // column total header, matching the crossing in writeCrossTabProperties.
            CrosstabHeader h = rows.getFirstHeader();
            h.setSuppressSubTotal( pendingProperties.suppressColumnGrandTotals );
            h.setSubTotalFormula( pendingProperties.columnGrandTotalFormula );

            h = columns.getFirstHeader();
            h.setSuppressSubTotal( pendingProperties.suppressRowGrandTotals );
            h.setSubTotalFormula( pendingProperties.rowGrandTotalFormula );

            pendingProperties = null;
        }
        // Runs even when nothing was pending, because loading always ends here.
        layoutCells();
        listener.setEnabled( true );
    }

    @Override
    public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes,
                                        Map<String, Object> data ) throws XmlElementException
    {
        // Common property tags are handled by the base class. Every other tag falls through to the
        // second switch below, which dispatches on the tag name.
        if( tag != null )
        {
            switch( tag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case TextProperties:
                    return super.beginElement( tag, name, attributes, data );
                default:
            }
        }

        CrosstabHeader columnElement;
        CrosstabHeader rowElement;
        CrossTabCell cellElement;

        ElementHandler handler = null;
        switch( ReportTag.ofName( name ) )
        {
            case CrossTabProperties:
                break;
            case CrosstabSection:
                int[] bounds = ReportXmlUtil.parseBounds( attributes );
                section2.setBounds( bounds );
                handler = section2;
                break;
            case SummaryFields:
                break;
            case Element:
                String typeName = attributes.getValue( "type" );

                // An Element without a type, or with a type unknown to ElementType2, gets no
                // handler, so its content is not handled by this crosstab.
                if( typeName != null )
                {
                    ElementType2 type = ElementType2.DefaultElementType;
                    try
                    {
                        type = ElementType2.valueOf( typeName );
                    }
                    catch( IllegalArgumentException ignored )
                    {
                    }

                    bounds = ReportXmlUtil.parseBounds( attributes );
                    switch( type )
                    {
                        case CrosstabColumn:
                            columnElement = columns.createHeader();
                            columnElement.setBounds( bounds );
                            handler = columnElement;
                            break;
                        case CrosstabRow:
                            rowElement = rows.createHeader();
                            rowElement.setBounds( bounds );
                            handler = rowElement;
                            break;
                        case CrosstabCell:
                            cellElement = cells.appendCell();
                            cellElement.setBounds( bounds );
                            handler = cellElement;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case Field:
                String xmlTypeName = attributes.getValue( "type" );

                // A Field without a "type" attribute, or whose type is anything other than
                // "SummaryField", is ignored. A missing valueType becomes -1, and a non-numeric
                // one throws NumberFormatException.
                if( xmlTypeName != null )
                {
                    String typeString = attributes.getValue( "valueType" );
                    int valueType = -1;
                    if( typeString != null )
                    {
                        valueType = Integer.valueOf( typeString );
                    }

                    if( xmlTypeName.equals( "SummaryField" ) )
                    {
                        SummaryField field = new SummaryField( owner );
                        field.setValueType( valueType );
                        cells.attachElement( field );
                        handler = field;
                    }
                }
                break;
            case PropertyFormula:
                // The formula is attached while its text is "0" and emptied afterwards, so it is
                // never attached with empty text. It is returned directly instead of going through
                // the handler variable.
                PropertyFormula formula = new PropertyFormula( owner );
                formula.setFormulaType( 3 );
                formula.setName2( "0" );
                attachFormula( formula, 3, "" );
                formula.setName2( "" );
                String propertyName = attributes.getValue( "propertyType" );
                if( propertyName != null )
                {
                    // The property key decides later, in setFormulaByProperty, which setting this
                    // formula controls.
                    formula.propertyIndex = FormulaProperties.getSymbolId( propertyName );
                }
                return formula;
            case GridLineStyle:
                parseLineStyle( attributes );
                break;
            default:
                // A bad attribute value, such as a non-numeric size, is logged and skipped so that
                // the remaining attributes still load.
                try
                {
                    parseAttribute( name, attributes );
                }
                catch( Exception ex )
                {
                    ReportHelper.printStackTrace( ex );
                }
        }
        return handler;
    }

    @Override
    public void endElement( ReportTag tag, String name, Map<String, Object> data ) throws XmlElementException
    {
        // Pending values are committed and cells laid out only when the Element end tag is
        // reached.
        if( ReportTag.ofName( name ) == ReportTag.Element )
        {
            commitPending();
        }
    }

    /**
     * Matched against the XML "type" attribute through valueOf, so constant names must match the
     * stored type names exactly.
     */
    static enum ElementType2
    {
        DefaultElementType,
        CrosstabRow,
        CrosstabColumn,
        CrosstabCell;
    }

    /**
     * A line style without an id is ignored. A non-numeric id is parsed outside the try block, so
     * its NumberFormatException propagates out of beginElement.
     */
    private void parseLineStyle( Attributes attributes )
    {
        String sNumber = attributes.getValue( AbstractSection.AttributeName.Id.name().toLowerCase() );
        if( sNumber == null )
        {
            return;
        }
        int number = Integer.parseInt( sNumber );
        GridLineFormat format = new GridLineFormat();
        try
        {
            String s = attributes.getValue( AbstractSection.AttributeName.Style.name().toLowerCase() );
            // A missing or blank style becomes 1, and so does any style outside 0 to 4.
            if( s == null || s.trim().length() == 0 )
            {
                format.style = 1;
            }
            else
            {
                format.style = Integer.parseInt( s );
                if( format.style < 0 || format.style > 4 )
                {
                    format.style = 1;
                }
            }

            s = attributes.getValue( AbstractSection.AttributeName.LineWidth.name().toLowerCase() );
            // A missing width becomes 20, and a given width is raised to at least 10, so "5"
            // yields 10.
            if( s == null || s.trim().length() == 0 )
            {
                format.width = 20;
            }
            else
            {
                format.width = Math.max( Integer.parseInt( s ), 10 );
            }

            s = attributes.getValue( AbstractSection.AttributeName.Color.name().toLowerCase() );
            if( s == null || s.trim().length() == 0 )
            {
                format.color = 0;
            }
            else
            {
                format.color = Integer.parseInt( s );
            }
        }
        catch( Exception ignored )
        {
            // do nothing
        }

        // The list is padded with defaults first, so any id within the default count replaces an
        // entry. An id outside the list is dropped.
        GridLineFormat.fillDefaults( lineStyles );

        if( number < 0 || number >= lineStyles.size() )
        {
            return;
        }

        lineStyles.set( number, format );
    }

    /**
     * These constant names are written with name() and read back with valueOf, so renaming one
     * changes the file format and breaks loading of existing files.
     */
    static enum AttributeName
    {
        //--- special elements ---
        DefaultAttribute,
        //--- crosstab specific ---
        ShowGrid,
        IndentRowLabel,
        IndentRowLabelSize,
        IndentColumnLabel,
        IndentColumnLabelSize,
        AllowWrapHorizontalSplit,
        SuppressColumnGrandTotals,
        SuppressRowGrandTotals,
        SuppressEmptyColumns,
        SuppressEmptyRows,
        RepeatRowLabels,
        RepeatColumnLabels,
        RowTotalOnTop,
        ColumnTotalOnLeft,
        SuppressGroupLabel,
        SuppressSubTotal,
        //--- common ---
        BackgroundColor,
        LeftInset,
        RightInset,
        TopInset,
        BottomInset,
        PropertyFormula,
        SummaryHorizontal;
    }

    private void parseAttribute( String name, Attributes attributes ) throws ReportException2
    {
        // An attribute element without a "value" attribute is ignored. Names that AttributeName
        // does not know map to DefaultAttribute and do nothing.
        String sValue = attributes.getValue( "value" );
        if( sValue == null )
        {
            return;
        }

        AttributeName attributeName = AttributeName.DefaultAttribute;
        try
        {
            attributeName = AttributeName.valueOf( name );
        }
        catch( IllegalArgumentException ignored )
        {
        }

        switch( attributeName )
        {
            case ShowGrid:
                settings.setShowGrid( Boolean.parseBoolean( sValue ) );
                break;
            case SuppressColumnGrandTotals:
                getPendingProperties().suppressColumnGrandTotals = Boolean.parseBoolean( sValue );
                break;
            case SuppressRowGrandTotals:
                getPendingProperties().suppressRowGrandTotals = Boolean.parseBoolean( sValue );
                break;
            case RepeatRowLabels:
                settings.setRepeatRowLabels( Boolean.parseBoolean( sValue ) );
                break;
            case RepeatColumnLabels:
                settings.setRepeatColumnLabels( Boolean.parseBoolean( sValue ) );
                break;
            case SuppressEmptyColumns:
                columns.setSuppressEmpty( Boolean.parseBoolean( sValue ) );
                break;
            case SuppressEmptyRows:
                rows.setSuppressEmpty( Boolean.parseBoolean( sValue ) );
                break;
            case RowTotalOnTop:
                rows.setTotalEnabled( Boolean.parseBoolean( sValue ) );
                break;
            case ColumnTotalOnLeft:
                columns.setTotalEnabled( Boolean.parseBoolean( sValue ) );
                break;
            case IndentRowLabel:
                rows.setCollapsed( Boolean.parseBoolean( sValue ) );
                break;
            case IndentRowLabelSize:
                // Integer.parseInt throws NumberFormatException for a non-numeric size;
                // beginElement catches it.
                rows.setIndentSize( Integer.parseInt( sValue ) );
                break;
            case IndentColumnLabel:
                columns.setCollapsed( Boolean.parseBoolean( sValue ) );
                break;
            case IndentColumnLabelSize:
                columns.setIndentSize( Integer.parseInt( sValue ) );
                break;
            case AllowWrapHorizontalSplit:
                settings.setAllowVerticalSplit( Boolean.parseBoolean( sValue ) );
                break;
            case SummaryHorizontal:
                settings.setSubdivided( Boolean.parseBoolean( sValue ) );
                break;
            default:
        }
    }

    @Override
    void setFormulaByProperty( PropertyFormula formula )
    {
        // Grand total formulas are buffered until commitPending. Their property key is cleared
        // once the formula is stored in the pending properties. The other formulas are applied to
        // the header containers at once, and unknown keys go to the base class.
        switch( formula.propertyIndex )
        {
            case KEY_SUPPRESS_COLUMN_GRAND_TOTALS:
                getPendingProperties().columnGrandTotalFormula = formula;
                formula.propertyIndex = 0;

                break;
            case KEY_SUPPRESS_ROW_GRAND_TOTALS:
                getPendingProperties().rowGrandTotalFormula = formula;
                formula.propertyIndex = 0;

                break;
            case KEY_COLUMN_TOTAL_ON_TOP:
                columns.setTotalFormula( formula );
                break;
            case KEY_ROW_TOTAL_ON_TOP:
                rows.setTotalFormula( formula );
                break;
            case KEY_SUPPRESS_EMPTY_ROWS:
                rows.setSuppressEmptyFormula( formula );
                break;
            case KEY_SUPPRESS_EMPTY_COLUMNS:
                columns.setSuppressEmptyFormula( formula );
                break;
            default:
                super.setFormulaByProperty( formula );
        }
    }

    /**
     * Registers a validation that adds the listener again and attaches the listeners
     * of rows, columns and cells after the object has been read.
     * 
     * @param in Where we read from.
     * @throws IOException If something goes wrong.
     * @throws ClassNotFoundException If reconstruction of the class fails.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.registerValidation( new ObjectInputValidation()
        {
            @Override
            public void validateObject() throws InvalidObjectException
            {
                // The listener field is final and is restored by default serialization, but the
                // crosstab must register it again here as a property change listener.
                addPropertyChangeListener( listener );
                rows.attachListeners();
                columns.attachListeners();
                cells.registerListeners();
            }
        }, 0 );
        in.defaultReadObject();
    }

    private static final class PendingProperties
    {
        private PropertyFormula columnGrandTotalFormula;

        private PropertyFormula rowGrandTotalFormula;

        private boolean suppressColumnGrandTotals;

        private boolean suppressRowGrandTotals;
    }

    /**
     * Created on first use during loading and discarded by commitPending.
     */
    private CrossTab.PendingProperties getPendingProperties()
    {
        if( pendingProperties == null )
        {
            pendingProperties = new CrossTab.PendingProperties();
        }
        return pendingProperties;
    }

    @Override
    public List<? extends ReportElement2> getChildren2()
    {
        // The section comes first, then row header text, then column header text. Cell text
        // follows row by row through getCellAt, so each row and column pair must have a cell.
        List<ReportElement2> result = new ArrayList<ReportElement2>();
        result.add( getSection2() );
        for( int rh = 0; rh < rows.size(); rh++ )
        {
            TextElement rh2 = rows.getHeader( rh ).getFieldElement();
            if( rh2 != null )
                result.add( rh2 );
        }
        for( int ch = 0; ch < columns.size(); ch++ )
        {
            TextElement ch2 = columns.getHeader( ch ).getFieldElement();
            if( ch2 != null )
                result.add( ch2 );
        }
        for( int i = 0; i < rows.size(); i++ )
        {
            for( int j = 0; j < columns.size(); j++ )
            {
                CrossTabCell cell = cells.getCell( i, j );
                for( int index = 0; index < cell.getCellCount(); index++ )
                {
                    result.add( cell.getCell( index ) );
                }
            }
        }
        return result;
    }
}
