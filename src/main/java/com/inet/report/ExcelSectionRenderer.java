/*
 * Collects the cells of an Excel export and writes them once at the end. The root renderer starts
 * ExcelLayout in initLayout, which fills the shared column grid. While sections render, every
 * renderer, subreports included, maps elements onto that grid and adds pending cells, row
 * boundaries and the widest column to the root's lists. In finishOutput the root turns each
 * pending cell's top boundary into a row index, sorts the cells, and writes either BIFF8 sheet
 * records wrapped in an OLE compound document or an xlsx workbook through POI. The grid must be
 * set before cells are added, because without it every cell lands in column 0.
 */
package com.inet.report;

import com.inet.lib.collections.IntArrayList;
import com.inet.lib.collections.ObjectList;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Export of a report to an Excel (xls or xlsx) workbook. ExcelLayout places the elements of all sections on a common column
 * grid before the data is read; while the report is rendered the cells of each section row are collected here, and at
 * the end of the document they are written as one sheet through the XlsWriter, or for xlsx through POI.
 */
class ExcelSectionRenderer extends ReportEngine2
{

    static final long serialVersionUID = 1L;

    /** Default cell format (XF) of the BIFF8 workbook. */
    private static final int DEFAULT_XF = 15;

    /** Tolerance in twips when a row boundary snaps to an existing one. */
    private static final int ROW_TOLERANCE = 3;

    /** True if the locale writes negative currency values in brackets. */
    static boolean negativeBracket;

    /** The renderers of the subreports, in the order they were created. */
    List<ReportEngine2> subreports = new ArrayList<>();

    /** True if the labels of this report are laid out side by side (multi label). */
    boolean multiLabelLayout;

    /** Index of the locale of the report in the external name list of the workbook. */
    int sheetIndex;

    /**
     * Only "xlsx" selects the POI path; any other value writes BIFF8.
     */
    private String format;

    /**
     * Points to itself for the main report and to the parent's root for a subreport, so the
     * writer, grid, row lines, cells, spans and date format ids all live on the top renderer.
     */
    private ExcelSectionRenderer root = this;

    /**
     * Transient and created on first use by getLayoutCache; only the root's copy is ever set.
     */
    private transient XlsWriter writer;

    /**
     * The x positions of the column grid. Only the reference is stored, so positions added later
     * through setCellFormat are seen by every reader.
     */
    private SortedIntList columnPositions;

    /**
     * The y boundaries of the sheet's rows, from all renderers; only the root's list is used.
     */
    private SortedIntList rowLines = new SortedIntList();

    /**
     * Column widths in Excel units; writing stops at the first -1.
     */
    private int[] columnSpans;

    /**
     * One row of column indexes per crosstab, in the same order as crosstabs.
     */
    private IntArrayList tableData;

    /**
     * Null until setCellStyles; setCellFormat only stores into a map that is set.
     */
    private Map<Object, CellIndex> cellStyles;

    private Map<Object, CellIndex> rowStyles;

    private boolean autoBreak;

    /**
     * -1 means not set, and getLayoutHeight then computes it from the page settings.
     */
    private int layoutHeight = -1;

    /**
     * While true, addElementCell drops the cells of this renderer.
     */
    private boolean hidden;

    /**
     * Added to element x positions so that a subreport's cells land in sheet coordinates.
     */
    private int leftOffset;

    private int labelColumns;

    private int labelPitch;

    /**
     * Highest col + span added so far; addPending keeps it on the root.
     */
    private int rowIndex;

    /**
     * Sum of the heights of the pages written so far, since the sheet is one long page.
     */
    private int pageTop;

    /**
     * Sheet y of the section being rendered; element y positions are added to it.
     */
    private int topOffset;

    /**
     * Two slots, both -1 until a format id is stored.
     */
    private int[] dateFormatIds = { -1, -1 };

    private ObjectList crosstabs;

    /**
     * Only the root's list is filled, by addPending.
     */
    private List<PendingCell> cells = new ArrayList<>();

    /**
     * Creates the renderer of a report.
     * @param engine the report engine
     * @param format the format name, "xls" or "xlsx"
     */
    ExcelSectionRenderer( ReportEngine engine, String format )
    {
        super();
        // The engine's state has to be taken over before format is set.
        init( engine );
        this.format = format;
    }

    /**
     * Creates the renderer of a subreport; it shares the grid and the cells of the parent.
     */
    private ExcelSectionRenderer( ExcelSectionRenderer parent )
    {
        // The parent shares its format and root, and the new renderer joins the parent's
        // subreports in creation order.
        super( parent );
        this.format = parent.format;
        this.root = parent.root;
        parent.subreports.add( this );
    }

    @Override
    protected ReportEngine2 newInstance()
    {
        // Every renderer created here chains to this one, so the whole subreport tree shares one
        // root.
        return new ExcelSectionRenderer( this );
    }

    // ---------------------------------------------------------------- static helpers

    /**
     * Converts a width in twips to the Excel column width unit (1/256 of the width of a digit of the default font).
     * @param twips the width in twips
     * @return the column width
     */
    static int toExcelWidth( int twips )
    {
        // A digit of Arial 10 is 7 pixels wide, a pixel is 15 twips.
        return Math.max( 0, (int)( (long)twips * 256 / 105 ) );
    }

    /**
     * Returns whether a string holds characters that need the 16 bit encoding of BIFF8.
     * @param s the string
     * @return true if a character is above 0xFF
     */
    static boolean hasWideChars( String s )
    {
        // An empty string has no wide characters and gives false.
        for( int i = 0; i < s.length(); i++ )
        {
            if( s.charAt( i ) > 0xFF )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a color carries an alpha value.
     * @param color the ARGB color
     * @return true if the alpha byte is set
     */
    static boolean hasVisibleAlpha( int color )
    {
        // Any nonzero top byte counts, so 0x80FF0000 gives true and 0x00FF0000 gives false.
        return ( color & 0xFF000000 ) != 0;
    }

    // ---------------------------------------------------------------- grid, set by ExcelLayout

    /**
     * Sets the list of the x positions of the column grid; ExcelLayout fills it.
     * @param positions the grid positions
     */
    void setRowHeights( SortedIntList positions )
    {
        columnPositions = positions;
    }

    /**
     * Sets the computed grid information.
     * @param spans the column widths in Excel units, -1 for unused columns
     * @param tables per crosstab its column indexes, or null
     * @param distance the column distance
     * @param last the last position
     */
    void setPageParams( int[] spans, IntArrayList tables, int distance, int last )
    {
        columnSpans = spans;
        tableData = tables;
    }

    /**
     * Sets the list of all crosstabs of the report, shared by every renderer that holds one.
     * @param tables the crosstabs in layout order
     */
    void setCellList( ObjectList tables )
    {
        crosstabs = tables;
    }

    /**
     * Registers an edge of an element or section inside a label or column group on the grid.
     * @param key the element or section
     * @param x the position of the edge
     * @param left true for the left edge, false for the right
     * @param parent the group
     * @param width the width of the group
     */
    void setCellFormat( Object key, int x, boolean left, CellIndex parent, int width )
    {
        // leftOffset moves a subreport's edge into sheet coordinates before the group offsets are
        // applied.
        CellIndex index = new CellIndex( leftOffset + x );
        // Linking the group makes positions apply the offsets of the group and of every group
        // around it.
        index.parent = parent;
        // Each copy of the edge is added exactly (tolerance 0). For example, x 100 in a group with
        // offsets {0, 3000} adds 100 and 3100.
        for( int p : index.positions() )
        {
            columnPositions.addWithTolerance( p, 0 );
        }
        // Left edges go to cellStyles and right edges to rowStyles.
        Map<Object, CellIndex> map = left ? cellStyles : rowStyles;
        if( map != null )
        {
            map.put( key, index );
        }
    }

    /**
     * Sets the table of the left edges of the elements in label groups.
     * @param styles the table
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    void setCellStyles( Hashtable<ReportElement, CellIndex> styles )
    {
        cellStyles = (Map)styles;
    }

    /**
     * Sets the table of the right edges of the elements in label groups.
     * @param styles the table
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    void setRowStyles( Hashtable<ReportElement, CellIndex> styles )
    {
        rowStyles = (Map)styles;
    }

    /**
     * Sets whether the sheet breaks rows automatically (the report holds a crosstab).
     * @param autoBreak true to break
     */
    void setAutoBreak( boolean autoBreak )
    {
        this.autoBreak = autoBreak;
    }

    /**
     * Returns the width that is available for the layout of this report.
     * @return the width, the page width if not set
     */
    int getLayoutHeight()
    {
        // When not set, the width is the page width minus the side margins, for example 12240 -
        // 1440 - 1440 = 9360 twips.
        if( layoutHeight < 0 )
        {
            ReportSettings settings = getDataContext();
            return settings.getPageWidth() - settings.getMarginLeft() - settings.getMarginRight();
        }
        return layoutHeight;
    }

    /**
     * Sets the width that is available for the layout of this report.
     * @param width the width
     */
    void setLayoutHeight( int width )
    {
        layoutHeight = width;
    }

    /**
     * Returns whether every element takes only one cell.
     * @return true for multi label reports
     */
    boolean isSingleCellOnly()
    {
        return multiLabelLayout;
    }

    /**
     * Marks this subreport as hidden.
     * @param hidden true if hidden
     */
    void setHidden2( boolean hidden )
    {
        this.hidden = hidden;
    }

    /**
     * @return true if this subreport is hidden
     */
    boolean isHidden2()
    {
        return hidden;
    }

    /**
     * Sets the x position of this subreport in its parent.
     * @param x the position
     */
    void setLeftOffset( int x )
    {
        leftOffset = x;
    }

    /**
     * Returns whether a section of this report is laid out in label columns.
     * @param section the section
     * @return true for a detail section with a label width
     */
    boolean hasColumnLayout( ReportContainer section )
    {
        // True only with a label width above 0, a detail area that has sections, and the section
        // being one of them.
        return getDataContext().getMailingLabelWidth() > 0 && detailArea != null && detailArea.sections.length > 0
            && java.util.Arrays.asList( detailArea.sections ).contains( section );
    }

    /**
     * @return the number of label columns
     */
    int getPageIndex2()
    {
        return labelColumns;
    }

    /**
     * @param columns the number of label columns
     */
    void setPageIndex2( int columns )
    {
        labelColumns = columns;
    }

    /**
     * @return the distance of two label columns
     */
    int getPageCount2()
    {
        return labelPitch;
    }

    /**
     * @param pitch the distance of two label columns
     */
    void setPageCount( int pitch )
    {
        labelPitch = pitch;
    }

    // ---------------------------------------------------------------- crosstab grid, used by XlsGridExporter

    /**
     * Returns the column indexes of the crosstab that is rendered: its first column, its row label columns and its
     * bounds.
     * @return the column map or null if the crosstab was not measured
     */
    int[] getCurrentRowIndices()
    {
        // The crosstab's place in the shared list picks its row in the root's table data; -1 means
        // the current element is not listed.
        int i = crosstabs == null ? -1 : crosstabs.indexOf( getCurrentElement() );
        IntArrayList tables = root.tableData;
        // A crosstab that has no measured row gives null, and callers then use crosstab columns as
        // they are (see rowHeight).
        if( i < 0 || tables == null || i >= tables.size() )
        {
            return null;
        }
        return tables.getRow( i );
    }

    /**
     * Maps a column of a crosstab to the column of the sheet.
     * @param index the column of the crosstab
     * @param map the column map of the crosstab or null
     * @return the column of the sheet
     */
    int rowHeight( int index, int[] map )
    {
        // Without a map the crosstab column is used as the sheet column.
        if( map == null || map.length == 0 )
        {
            return index;
        }
        if( index < map.length )
        {
            return map[index];
        }
        // Columns beyond the map continue one by one after the last mapped column. For example,
        // map {2, 5, 6} sends index 3 to 7 and index 4 to 8.
        return map[map.length - 1] + index - map.length + 1;
    }

    /**
     * @return the last used column of the sheet
     */
    int getRowIndex()
    {
        return rowIndex;
    }

    /**
     * @param index the last used column of the sheet
     */
    void setRowIndex( int index )
    {
        rowIndex = index;
    }

    /**
     * @return the y position of the current section on the sheet
     */
    int getTopOffset()
    {
        return topOffset;
    }

    /**
     * Adds a row boundary to the row grid of the sheet.
     * @param y the y position on the sheet
     * @param tolerance the distance within which an existing boundary is used
     * @return the boundary
     */
    GridLine createRowBoundary( int y, int tolerance )
    {
        // Always adds to the root's row lines. The boundary holds the y that addWithTolerance
        // returns, so positions within the tolerance share one row.
        return new GridLine( root.rowLines.addWithTolerance( y, tolerance ) );
    }

    /**
     * Adds the cell of a label (text element with paragraphs).
     */
    void addTextBlock( int col, int span, TextElement2 element, int background, Adornment2 format, int y, int height,
                       boolean fill, GridLine top, GridLine bottom )
    {
        // Only the column, span, label text and boundaries are kept; the row is resolved in
        // finishOutput.
        addPending( col, span, getLabelText( element ), top, bottom );
    }

    /**
     * Adds the cell of a field.
     */
    void addTextCell( int col, int span, int rows, TextElement element, int background, Adornment2 format, int y,
                      int height, boolean fill, GridLine top, GridLine bottom )
    {
        // The field's raw value is kept where possible, so the sheet gets a typed cell.
        addPending( col, span, getFieldValue( element ), top, bottom );
    }

    /**
     * Adds an empty cell.
     */
    void addCell( int col, int span, int row, int rows, int background, Adornment2 format, int y, int height,
                  GridLine top, GridLine bottom )
    {
        // The null value becomes an empty formatted cell in xls; the xlsx path skips it.
        addPending( col, span, null, top, bottom );
    }

    // ---------------------------------------------------------------- used by XlsWriter and FormatRecord

    /**
     * @return the name of the sheet: the title of the report or "Sheet"
     */
    String getSheetName()
    {
        String title = getDocument() == null ? null : getDocument().getReportTitle();
        // A missing document, a null title and an empty title all give "Sheet".
        return title == null || title.isEmpty() ? "Sheet" : title;
    }

    /**
     * @return the widths of the columns, -1 for unused columns
     */
    int[] getSpanList()
    {
        return root.columnSpans;
    }

    /**
     * Returns the palette index of a border line color, shifted into the second 7 bit field if asked.
     * @param color the color
     * @param second true for the second field
     * @return the packed index
     */
    int getLineWidth( int color, boolean second )
    {
        // The palette index is cut to 7 bits; with second it moves up 7 bits (index 10 gives
        // 1280), so two colors can be ORed into one field.
        int index = getLayoutCache().getColorIndex( color, true ) & 0x7F;
        return second ? index << 7 : index;
    }

    /**
     * Writes the internal references of the workbook to its sheets: a SUPBOOK record for the own workbook and an
     * EXTERNSHEET record with one entry per sheet (the sheets are the pages of the page store).
     * @param stream the workbook globals
     */
    void writeSheetOffsets( OutputBuffer stream )
    {
        // At least one sheet is referenced, even when the page store is empty.
        int sheets = Math.max( 1, getPageStore().getPageCount() );
        // SUPBOOK, 4 bytes long: the sheet count and the marker for the own workbook.
        writeShort( stream, 0x01AE );
        writeShort( stream, 4 );
        writeShort( stream, sheets );
        writeShort( stream, 0x0401 );
        // EXTERNSHEET, 2 bytes for the count plus 6 per sheet; for example, 3 sheets give 20.
        writeShort( stream, 0x0017 );
        writeShort( stream, 2 + 6 * sheets );
        writeShort( stream, sheets );
        for( int i = 0; i < sheets; i++ )
        {
            // Each entry points at SUPBOOK 0 with the same first and last sheet, so there is one
            // entry per sheet.
            writeShort( stream, 0 );
            writeShort( stream, i );
            writeShort( stream, i );
        }
    }

    private static void writeShort( OutputBuffer out, int v )
    {
        // Little-endian, low byte first: 0x01AE is written as AE 01. Bits above 16 are dropped.
        out.write( v & 0xFF );
        out.write( ( v >> 8 ) & 0xFF );
    }

    /**
     * @return the workbook writer, shared with the subreports
     */
    XlsWriter getLayoutCache()
    {
        // Created on the root only, for BIFF8, and shared by all subreports.
        if( root.writer == null )
        {
            root.writer = new XlsWriter( root, XlsWriter.BIFF8_VERSION );
        }
        return root.writer;
    }

    /**
     * @return the cache of the date and date time format ids
     */
    int[] getColumnWidths()
    {
        return root.dateFormatIds;
    }

    /**
     * @return the currency symbol of the locale
     */
    String getDefaultCurrency()
    {
        // Uses the locale of the report, not the default locale of the JVM.
        return DecimalFormatSymbols.getInstance( locale ).getCurrencySymbol();
    }

    /**
     * @return the fraction digits of the currency of the locale
     */
    int getBorderWidth()
    {
        try
        {
            // Currency.getInstance throws IllegalArgumentException for a locale without a
            // supported country, and the catch then falls back to 2 digits.
            return Currency.getInstance( locale ).getDefaultFractionDigits();
        }
        catch( IllegalArgumentException e )
        {
            return 2;
        }
    }

    /**
     * @return the currency position of the locale: 0 leading, 2 trailing
     */
    int getMarginTop()
    {
        DecimalFormat df = currencyFormat();
        // The currency symbol in the positive prefix means it leads, anything else counts as
        // trailing; for example, "$1.00" gives 0.
        return df.getPositivePrefix().contains( df.getDecimalFormatSymbols().getCurrencySymbol() ) ? 0 : 2;
    }

    /**
     * @return the negative type of currencies in the locale: 1 leading minus, 2 trailing minus, 3 brackets
     */
    int getMarginLeft()
    {
        DecimalFormat df = currencyFormat();
        // Side effect: sets the static flag that all renderers share, before the type is chosen.
        negativeBracket = df.getNegativePrefix().startsWith( "(" );
        if( negativeBracket )
        {
            return 3;
        }
        // Without brackets, a trailing minus gives 2, and any other form gives 1.
        return df.getNegativeSuffix().endsWith( "-" ) ? 2 : 1;
    }

    private DecimalFormat currencyFormat()
    {
        NumberFormat nf = NumberFormat.getCurrencyInstance( locale );
        // NumberFormat may return another subclass; the fallback pattern then uses the default
        // locale's symbols.
        return nf instanceof DecimalFormat ? (DecimalFormat)nf : new DecimalFormat( "\u00A4#,##0.00" );
    }

    // ---------------------------------------------------------------- render hooks

    @Override
    protected void initLayout() throws ReportException2
    {
        // Only the root lays out, because the grid is shared; subreports inherit it through root.
        if( isRootReport() )
        {
            // All subreport renderers must exist before the grid is laid out.
            new ExcelLayout( this ).layoutAndExport();
        }
    }

    @Override
    protected void markRowStart( SectionContainer section )
    {
        super.markRowStart( section );
        // The sheet y of the section is the page's start on the sheet plus the section's position
        // on the page.
        topOffset = pageTop + getYPosition();
    }

    @Override
    protected int measureNativeField( TextElement element, int width ) throws ReportException2
    {
        // Returns the element's own bottom, so text length never changes the height of a section
        // in this export.
        addElementCell( element, getFieldValue( element ) );
        return element.y + element.getHeight();
    }

    @Override
    protected int measureLabel( TextElement2 element, int width ) throws ReportException2
    {
        // Like fields, a label adds one cell and keeps its designed height.
        addElementCell( element, getLabelText( element ) );
        return element.y + element.getHeight();
    }

    @Override
    protected void writePage( boolean last ) throws ReportException2
    {
        // The sheet is one long page: the next page continues below this one.
        pageTop += getYPosition();
    }

    @Override
    protected void writePending( TotalPageCountException pending, int maxPage ) throws ReportException2
    {
        // the element goes back to the rows of the section it was laid out in
        if( pending.getUserData() instanceof Integer )
        {
            // The user data is the topOffset that the failed evaluation saved, so the element is
            // rendered again into its old rows.
            topOffset = ( (Integer)pending.getUserData() ).intValue();
        }
        pending.write( maxPage );
    }

    @Override
    protected void finishOutput( boolean last )
    {
        // Subreports write nothing; their cells are already in the root's list.
        if( !isRootReport() )
        {
            return;
        }
        if( "xlsx".equals( format ) )
        {
            // The xlsx path returns before any BIFF record is written.
            setPageBuffer( 1, buildXlsx() );
            return;
        }
        XlsWriter xls = getLayoutCache();
        OutputBuffer sheet = new OutputBuffer();
        // The BOF of the worksheet comes before all other sheet records.
        xls.writeBof( sheet, XlsWriter.TYPE_SHEET );
        // WSBOOL: automatic page breaks shown when the report holds a crosstab
        writeShort( sheet, 0x0081 );
        writeShort( sheet, 2 );
        // The flags differ only in the bit that autoBreak sets.
        writeShort( sheet, autoBreak ? 0x04C1 : 0x04C0 );
        // COLINFO: the widths of the grid columns
        for( int i = 0; columnSpans != null && i < columnSpans.length && columnSpans[i] >= 0; i++ )
        {
            writeShort( sheet, 0x007D );
            writeShort( sheet, 12 );
            // First and last column are both i, so each column gets its own record.
            writeShort( sheet, i );
            writeShort( sheet, i );
            // The width is capped at 0xFFFF to fit in the 16-bit field.
            writeShort( sheet, Math.min( columnSpans[i], 0xFFFF ) );
            writeShort( sheet, DEFAULT_XF );
            writeShort( sheet, 0 );
            writeShort( sheet, 0 );
        }
        List<ExcelCell> written = new ArrayList<>();
        for( PendingCell pending : cells )
        {
            // Rows can only be resolved now, when every row boundary is known; cells without a row
            // or with a negative column are dropped.
            ExcelCell cell = pending.toCell( rowLines );
            if( cell != null )
            {
                written.add( cell );
            }
        }
        // List.sort is stable, so among cells with the same row and column the one added last
        // stays last.
        written.sort( ( a, b ) -> a.row != b.row ? Integer.compare( a.row, b.row ) : Integer.compare( a.col, b.col ) );
        for( int i = 0; i < written.size(); i++ )
        {
            ExcelCell cell = written.get( i );
            // An element rendered again (values known later) replaces its earlier cell.
            ExcelCell next = i + 1 < written.size() ? written.get( i + 1 ) : null;
            // Only the last cell of each row and column pair is written, which is the one from the
            // latest rendering.
            if( next == null || next.row != cell.row || next.col != cell.col )
            {
                cell.writeTo( sheet );
            }
        }
        // WINDOW2: the sheet is selected and shown with grid lines, headers and zero values
        writeShort( sheet, 0x023E );
        writeShort( sheet, 18 );
        // The option flags, followed by eight shorts that fill the 18-byte length.
        writeShort( sheet, 0x06B6 );
        for( int i = 0; i < 8; i++ )
        {
            writeShort( sheet, i == 2 ? 64 : 0 );
        }
        // EOF closes the worksheet.
        xls.writeEof( sheet );
        // The sheet has to be in the page store before buildStream runs, because the writer puts
        // the workbook globals in front of the stored sheets.
        setPageBuffer( 1, sheet );
        // The writer adds the workbook globals in front of the sheets of the page store; the file is the workbook
        // stream in an OLE compound document.
        DirectoryEntry root = new DirectoryEntry( "Root Entry", 5, null );
        // This local root shadows the field root. Its child is index 1, the Workbook stream added
        // right after it, so the order of the entries matters.
        root.child = 1;
        ObjectList entries = new ObjectList();
        entries.addElement( root );
        entries.addElement( new DirectoryEntry( "Workbook", OleDocumentBuilder.ENTRY_TYPE_STREAM, xls.buildStream() ) );
        // Page 1 is replaced by the whole compound document.
        setPageBuffer( 1, new OleDocumentBuilder( 0, entries ).getDocument() );
    }

    /**
     * Writes the cells as the one sheet of an Office Open XML workbook (xlsx): the values with their types and the
     * widths of the grid columns.
     */
    private OutputBuffer buildXlsx()
    {
        // Try-with-resources closes the workbook even when writing fails.
        try( XSSFWorkbook book = new XSSFWorkbook() )
        {
            Sheet sheet = book.createSheet();
            for( int i = 0; columnSpans != null && i < columnSpans.length && columnSpans[i] >= 0; i++ )
            {
                // POI's width limit is 255 characters, which is 65280 units.
                sheet.setColumnWidth( i, Math.min( columnSpans[i], 255 * 256 ) );
            }
            CellStyle dateStyle = book.createCellStyle();
            // All date cells share one style with the m/d/yy format.
            dateStyle.setDataFormat( book.createDataFormat().getFormat( "m/d/yy" ) );
            for( PendingCell pending : cells )
            {
                // A null value or a boundary that is no longer in rowLines skips the cell, so
                // empty cells are absent from xlsx.
                int r = rowLines.indexOf( pending.top.getY() );
                if( r < 0 || pending.col < 0 || pending.value == null )
                {
                    continue;
                }
                // A row already created by an earlier cell is reused.
                Row row = sheet.getRow( r ) != null ? sheet.getRow( r ) : sheet.createRow( r );
                // an element rendered again (values known later) replaces its earlier cell
                Cell cell = row.createCell( pending.col );
                if( pending.value instanceof Number )
                {
                    cell.setCellValue( ( (Number)pending.value ).doubleValue() );
                }
                else if( pending.value instanceof Boolean )
                {
                    cell.setCellValue( ( (Boolean)pending.value ).booleanValue() );
                }
                else if( pending.value instanceof java.util.Date )
                {
                    cell.setCellValue( (java.util.Date)pending.value );
                    cell.setCellStyle( dateStyle );
                }
                else
                {
                    // Any other value is written as its toString text.
                    cell.setCellValue( pending.value.toString() );
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write( out );
            OutputBuffer buffer = new OutputBuffer();
            // The POI output is copied into an OutputBuffer, so both paths hand the same type to
            // setPageBuffer.
            buffer.write( out.toByteArray() );
            return buffer;
        }
        catch( IOException e )
        {
            // The IOException is rethrown unchecked, because finishOutput declares no exception.
            throw new UncheckedIOException( e );
        }
    }

    // ---------------------------------------------------------------- cells

    /**
     * Adds the cell of an element at the grid columns ExcelLayout gave it.
     */
    private void addElementCell( ReportElement element, Object value )
    {
        if( hidden )
        {
            return;
        }
        // The columns are those of the grid positions of the element's edges.
        SortedIntList grid = root.columnPositions;
        // Sheet coordinates: a subreport's elements are moved by its leftOffset.
        int x = leftOffset + element.x;
        // Without a grid every cell lands in column 0; a negative index from floorIndex is clamped
        // to 0.
        int col = grid == null ? 0 : Math.max( 0, grid.floorIndex( x ) );
        // x + width - 1 is the element's last twip, not the first one after it, so the right edge
        // is measured inside the element.
        int span = grid == null ? 0 : Math.max( 0, grid.floorIndex( x + element.getWidth() - 1 ) - col );
        int y = topOffset + element.y;
        // Boundaries within 3 twips snap together, so elements at y 1000 and 1002 share one row.
        GridLine top = createRowBoundary( y, ROW_TOLERANCE );
        GridLine bottom = createRowBoundary( y + element.getHeight(), ROW_TOLERANCE );
        addPending( col, span, value, top, bottom );
    }

    private void addPending( int col, int span, Object value, GridLine top, GridLine bottom )
    {
        // Always added to the root's list, whichever renderer calls.
        root.cells.add( new PendingCell( col, span, value, top, bottom ) );
        // Tracks the widest column reached; for example, col 4 with span 2 raises the value to 6.
        if( col + span > root.rowIndex )
        {
            root.rowIndex = col + span;
        }
    }

    /**
     * Returns the text of a label: the parts of each paragraph joined, the paragraphs separated by a line break.
     */
    private String getLabelText( TextElement2 label )
    {
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < label.paragraphs.length; i++ )
        {
            if( i > 0 )
            {
                // Paragraphs after the first start on a new line in the cell.
                text.append( '\n' );
            }
            for( ReportElement part : label.paragraphs[i].parts )
            {
                // Only parts of type 60 are evaluated from the data cursor; the other parts
                // contribute their text.
                if( part.type == 60 )
                {
                    try
                    {
                        Object obj = getDataCursor().getGroupValue( false, part.getSection() );
                        text.append( ( (ElementCopy)part ).formatValue( this, obj ) );
                    }
                    catch( TotalPageCountException exc )
                    {
                        // the label is rendered again once the count of the pages is known
                        exc.setElement( label );
                        // Remembers the label and its sheet y, so writePending can place the label
                        // again; until then this part is missing from the text.
                        exc.setUserData( Integer.valueOf( topOffset ) );
                    }
                    catch( ReportException2 exc )
                    {
                        // An evaluation error puts its message into the text instead of failing
                        // the export.
                        text.append( exc.getMessage() );
                    }
                }
                else if( part.text != null )
                {
                    // Parts without text add nothing.
                    text.append( part.text );
                }
            }
        }
        return text.toString();
    }

    /**
     * Returns the value of a field: numbers, dates and booleans as they are, everything else as formatted text.
     */
    private Object getFieldValue( TextElement element )
    {
        try
        {
            Object value = getDataCursor().getGroupValue( false, element.getSection() );
            // Raw types stay as they are, so the sheet gets typed number, date and boolean cells;
            // other objects are formatted as text.
            if( value == null || value instanceof Number || value instanceof java.util.Date || value instanceof Boolean
                || value instanceof String )
            {
                return value;
            }
            return element.formatValue( this, value );
        }
        catch( TotalPageCountException exc )
        {
            // the element is rendered again once the count of the pages is known
            exc.setElement( element );
            // The element and its sheet y are kept for the second rendering, and the cell stays
            // empty until then.
            exc.setUserData( Integer.valueOf( topOffset ) );
            return null;
        }
        catch( ReportException2 exc )
        {
            // An evaluation error becomes the cell's text.
            return exc.getMessage();
        }
    }

    /**
     * A cell collected while rendering; its row is known only when all row boundaries are collected.
     */
    private static class PendingCell
    {
        private final int col;

        private final int span;

        private final Object value;

        private final GridLine top;

        private final GridLine bottom;

        PendingCell( int col, int span, Object value, GridLine top, GridLine bottom )
        {
            this.col = col;
            this.span = span;
            this.value = value;
            this.top = top;
            this.bottom = bottom;
        }

        ExcelCell toCell( SortedIntList rows )
        {
            // The row is the index of the top boundary in the final row list; a boundary that
            // isn't in it, or a negative column, yields no cell.
            int row = rows.indexOf( top.getY() );
            if( row < 0 || col < 0 )
            {
                return null;
            }
            // Every cell starts with the default cell format.
            int[] xf = { DEFAULT_XF };
            ExcelCell cell;
            if( value == null )
            {
                // A null value becomes an empty cell; its position is set below.
                cell = new ExcelCell( DEFAULT_XF );
            }
            else if( value instanceof Number )
            {
                // Each kind of value passes its own type code and value to the ExcelCell
                // constructor.
                cell = new ExcelCell( row, col, xf, 6, value );
            }
            else if( value instanceof Boolean )
            {
                cell = new ExcelCell( row, col, xf, 8, value );
            }
            else if( value instanceof java.util.Date )
            {
                // a java.sql.Date has no time of day to read: the cell takes it as a plain date and time
                cell = new ExcelCell( row, col, xf, 15, new java.util.Date( ( (java.util.Date)value ).getTime() ) );
            }
            else
            {
                cell = new ExcelCell( row, col, xf, 11, value.toString() );
            }
            // Row, column and merge span are set for every cell, including the empty one.
            cell.setRow( row );
            cell.col = col;
            cell.mergeSpan = span;
            return cell;
        }
    }

    /**
     * The index of a grid column of an element inside label or column groups: its position plus the offsets of the
     * groups around it.
     */
    static class CellIndex
    {
        private final int position;

        private int[] offsets;

        private CellIndex parent;

        private int index = -1;

        /**
         * @param position the position relative to the group
         */
        CellIndex( int position )
        {
            this.position = position;
        }

        /**
         * Adds the offsets of the columns of a group.
         * @param offsets the offsets
         * @param replace true to replace the offsets, false to combine them with the present ones
         */
        void addDimension( int[] offsets, boolean replace )
        {
            if( replace || this.offsets == null )
            {
                // The array is cloned, so later changes by the caller don't reach these offsets.
                this.offsets = offsets.clone();
                return;
            }
            // Two dimensions combine as all sums: {0, 100} with {0, 10} gives {0, 10, 100, 110}.
            int[] combined = new int[this.offsets.length * offsets.length];
            int k = 0;
            for( int a : this.offsets )
            {
                for( int b : offsets )
                {
                    combined[k++] = a + b;
                }
            }
            this.offsets = combined;
        }

        /**
         * @return every position of the element: its position moved by each offset of the groups around it
         */
        int[] positions()
        {
            // Starts with the own offsets, then those of each enclosing group. For example,
            // position 50 with offsets {0, 100} and a parent with {0, 1000} gives 50, 150, 1050
            // and 1150.
            int[] result = { position };
            for( CellIndex group = this; group != null; group = group.parent )
            {
                if( group.offsets == null )
                {
                    continue;
                }
                int[] next = new int[result.length * group.offsets.length];
                int k = 0;
                for( int r : result )
                {
                    for( int o : group.offsets )
                    {
                        next[k++] = r + o;
                    }
                }
                result = next;
            }
            return result;
        }

        /**
         * Finds the column of the first position in the grid.
         * @param grid the grid positions
         */
        void resolve( SortedIntList grid )
        {
            // Only the first position is looked up; indexOf gives the column that the first copy
            // of the edge has in the grid.
            index = grid.indexOf( positions()[0] );
        }

        /**
         * @return the column found by resolve, -1 if none
         */
        int getIndex()
        {
            return index;
        }
    }

    /**
     * A row boundary of the sheet.
     */
    static class GridLine
    {
        private final int y;

        private boolean first;

        private boolean last;

        GridLine( int y )
        {
            this.y = y;
        }

        /**
         * @return the y position on the sheet
         */
        int getY()
        {
            return y;
        }

        /**
         * Marks the boundary as the top of a table.
         */
        void mark()
        {
            first = true;
        }

        /**
         * Marks the boundary as the bottom of a table.
         */
        void flag()
        {
            last = true;
        }
    }

    /**
     * The columns that every printed page of the sheet repeats. The report holds no setting for repeated columns,
     * so there are none.
     * @param all unused
     * @return null: no columns are repeated
     */
    PrintSettings getColumnLayout( boolean all )
    {
        // Callers have to expect null here.
        return null;
    }
}
