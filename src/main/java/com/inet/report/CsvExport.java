package com.inet.report;

import com.inet.lib.collections.CharBytesCache;
import com.inet.lib.collections.ObjectList;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.Chunk2;
import com.inet.report.font.TextChunk;
import com.inet.report.formula.ValueComparator;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Export a report to a CSV file.
 */
class CsvExport extends ReportEngine2
{

    static final long serialVersionUID = 661112938009L;

    private static final String DEFAULT_CHARSET = "Cp1252";

    private static final char SPACE_CHAR = ' ';

    private static final String SPACE_STRING = " ";

    private static final int DEFAULT_WIDTH = 80;

    private static final String NEWLINE = "\r\n";

    private byte[] lineSeparator = NEWLINE.getBytes();

    /*default*/static final int UNSET_WIDTH = -1;

    /*default*/static final String COLSWIDTH_KEY = "colswidth";

    /*default*/static final String COLUMN_SEPARATOR = ",";

    /**
     * max fixed total width is 32K
     */
    /*default*/static final int MAX_FIXED_WIDTH = 32768;

    /**
     * This array describes requested width of columns. Every element corresponds to output column.
     * <br>
     * {@link #UNSET_WIDTH} indicates that particular column is not supposed to have the fixed width.
     */
    private int[] columnWidths;

    /**
     * The renderer required for text measurement
     */
    private transient TextFieldRenderer renderer;

    /**
     * Shared between this instance and the instances created by newInstance()
     */
    private ObjectList pendingCells = null;

    private int currentLevel = 0;

    private int currentType = 0;

    private String delimiter = ",";

    private boolean quoteEnabled = true;

    private char quoteChar = '"';

    /**
     * The last measured band
     */
    private ReportContainer currentBand2;

    /**
     * The elements of the last measured band
     */
    private ReportElement[] currentElements;

    private FormatState firstCell;

    private FormatState lastCell;

    private int levelCount;

    private FormatState[] levelHeads;

    /**
     * Stores joined text element contents for the current label (see measureLabel())
     */
    private StringBuilder rowText = new StringBuilder();

    /** Handles the special chars */
    private transient CharBytesCache encoder;

    private HashMap<ReportContainer, int[]> columnIndexMap = new HashMap<ReportContainer, int[]>();

    /**
     * Create a new CSV Export
     */
    private CsvExport( ReportEngine2 reportEngine2 )
    {
        super( reportEngine2 );
    }

    /**
     * Create a new CSV Export
     * 
     * @param reportEngine The report engine
     */
    public CsvExport( final ReportEngine reportEngine )
    {
        super();
        init( reportEngine );
        pendingCells = new ObjectList();
    }

    /**
     * Create a new CSV Export
     * 
     * @param reportEngine The report engine
     * @param delimiter The default value is a comma ','
     */
    public CsvExport( final ReportEngine reportEngine, final String delimiter )
    {
        this( reportEngine );
        this.delimiter = delimiter;
    }

    /**
     * Create a new instance that shares the pending cells of this instance.
     */
    @Override
    public ReportEngine2 newInstance()
    {
        // Only the pending cells are shared; all other state starts fresh.
        CsvExport exporter2 = new CsvExport( this );
        exporter2.pendingCells = pendingCells;
        return exporter2;
    }

    /**
     * Removes the limits of the data context.
     */
    private void resetLimits()
    {
        try
        {
            // A failure is only logged, and the export goes on with the old limits.
            getDataContext().setPageWidth( Integer.MAX_VALUE );
            getDataContext().setPageHeight( Integer.MAX_VALUE );
        }
        catch( ReportException2 exc )
        {
            ReportHelper.printStackTrace( exc );
        }
    }

    /**
     * @return true because we can handle this
     */
    @Override
    protected boolean allowsOverflow()
    {
        return true;
    }

    /**
     * Sets/Updates the currentLevel attribute
     * 
     * @param band The container
     */
    private void setLevelFromBand( final ReportContainer band )
    {
        currentLevel = band.getSectionLevel();
    }

    /**
     * Inserts cells for the visible elements of each band that have no cell yet.
     */
    private void linkCells()
    {
        // Fills the gaps in each row so it holds a cell for every visible element of its band, in
        // element order. A row is a run of cells with the same band and right border. Before each
        // recorded cell, placeholder cells with a null value are inserted for visible elements
        // whose index lies between the previous cell's index and this one. At the end of a run
        // they are inserted up to the band's last element. Example: with elements 0, 1 and 2
        // visible, a row holding only element 1 gets placeholders for 0 and 2, which write empty
        // fields. This relies on indexes rising within a run; a lower index inserts nothing.
        FormatState cell = firstCell;
        FormatState prevCell = null;
        ReportContainer sectionPrev = null;
        int rightPrev = -1;
        int bottomPrev = -1;
        while( cell != null )
        {
            ReportContainer band = cell.getShading();
            int right = cell.getRightBorder();
            if( band != sectionPrev || right != rightPrev )
            {
                if( sectionPrev != null )
                {
                    prevCell = addCellsForRow( bottomPrev + 1, sectionPrev.visibleElements.length, prevCell, sectionPrev,
                        prevCell.getRightBorder(), prevCell.getLeftBorder() );
                }
                bottomPrev = -1;
            }
            addCellsForRow( bottomPrev + 1, cell.getBottomBorder(), prevCell, band, right,
                cell.getLeftBorder() );
            bottomPrev = cell.getBottomBorder();
            sectionPrev = band;
            rightPrev = right;
            prevCell = cell;
            cell = cell.getParent();
        }
        if( sectionPrev != null )
        {
            addCellsForRow( bottomPrev + 1, sectionPrev.visibleElements.length, prevCell, sectionPrev,
                prevCell.getRightBorder(), prevCell.getLeftBorder() );
        }
    }

    private FormatState addCellsForRow( int bottomMin, int bottomMax, FormatState prevCell, ReportContainer band,
                                        int right, int left )
    {
        for( int i = bottomMin; i < bottomMax; i++ )
        {
            if( band.visibleElements[i] )
            {
                prevCell = appendCell( prevCell, i, band, right, left );
            }
        }
        return prevCell;
    }

    /**
     * Create a new format cell with referencing properties. The referencing is done via {@link FormatState#setParent}
     * and <code>firstCell</code> or the parent cell from <code>prevCell</code>. The <code>prevCell</code> will change
     * its parent to the new cell after the initialization.
     * 
     * @param prevCell the previous cell
     * @param bottom the border of this cell
     * @param band the shading element of this cell
     * @param right the right of this cell
     * @param left the left of this cell
     * @return the new cell
     */
    private FormatState appendCell( FormatState prevCell, int bottom, ReportContainer band, int right, int left )
    {
        // Inserts the new cell directly after prevCell, or at the head of the chain when prevCell
        // is null, keeping the chain intact.
        FormatState cell = new FormatState();
        if( prevCell == null )
        {
            if( firstCell != null )
            {
                cell.setParent( firstCell );
            }
            firstCell = cell;
        }
        else
        {
            cell.setParent( prevCell.getParent() );
            prevCell.setParent( cell );
        }
        initCell( bottom, band, right, left, cell );
        return cell;
    }

    /**
     * Initialize a cell with the borders and the shading element.
     * 
     * @param bottom the border of the cell
     * @param band the shading element for the cell
     * @param right the right border of the cell
     * @param left the cell border of the cell
     * @param cell the cell to set up data
     */
    private void initCell( int bottom, ReportContainer band, int right, int left, FormatState cell )
    {
        cell.setBottomBorder( bottom );
        cell.setShading( band );
        cell.setRightBorder( right );
        cell.setLeftBorder( left );
    }

    /**
     * Merges consecutive cells with the same left and right border into the first of them.
     */
    private void mergeDuplicateCells()
    {
        // Collapses each run of consecutive cells with equal left and right border into its first
        // cell. The first cell's text is rendered once into its attributes buffer, the others
        // append to that buffer and are unlinked. Afterwards no two neighbours share both borders.
        FormatState cell = firstCell;
        FormatState cellPrev = null;
        int leftPrev = -1;
        int rightPrev = -1;
        while( cell != null )
        {
            int left = cell.getLeftBorder();
            int right = cell.getRightBorder();
            if( left == leftPrev && right == rightPrev )
            {
                if( cellPrev.getAttributes() == null )
                {
                    ensureCellText( cellPrev );
                }
                writeCellContent( cell, cellPrev.getAttributes() );
                cellPrev.setParent( cell.getParent() );
            }
            else
            {
                cellPrev = cell;
                leftPrev = left;
                rightPrev = cell.getRightBorder();
            }
            cell = cellPrev.getParent();
        }
    }

    /**
     * Returns the level-0 head when asked for level 0, otherwise the nearest head at a lower
     * level. When none exists, an empty head with both borders 0 becomes the level-0 head, so the
     * result is never null. Example: heads [H0, null, null] and level 2 give H0.
     */
    private FormatState findLastHeader( int level )
    {
        if( level == 0 && levelHeads[level] != null )
        {
            return levelHeads[level];
        }
        while( --level >= 0 )
        {
            if( levelHeads[level] != null )
            {
                break;
            }
        }
        if( level >= 0 )
        {
            return levelHeads[level];
        }
        FormatState lastHeader = new FormatState();
        lastHeader.setLeftBorder( 0 );
        lastHeader.setRightBorder( 0 );
        levelHeads[0] = lastHeader;
        return lastHeader;
    }

    /**
     * Builds the tree of cells by their group level.
     */
    private void groupCellsByLevel()
    {
        // Turns the flat chain into a tree. A cell at a deeper level becomes a child of the
        // nearest head above it and the head of its own level. levelHeads and children are indexed
        // by the left border, which holds the group level, so every level must be below the group
        // count minus 1. Example: four groups allow levels 0 to 2.
        levelCount = getGroups().length - 1;
        levelHeads = new FormatState[levelCount];
        ObjectList[] children = new ObjectList[levelCount];
        for( int i = 0; i < levelCount; i++ )
        {
            children[i] = new ObjectList();
        }

        FormatState cell = firstCell;
        FormatState cellPrev = null;
        int leftPrev = -1;
        int rightPrev = -1;
        while( cell != null )
        {
            int left = cell.getLeftBorder();
            int right = cell.getRightBorder();
            if( left == leftPrev && right == rightPrev )
            {
                if( ReportHelper.isWarning() )
                {
                    ReportHelper.warn( "csv export : level and row coincide " + leftPrev + " : " + rightPrev );
                }
                continue;
            }
            else if( right > rightPrev )
            {
                // new top level
                if( cellPrev != null )
                {
                    // The previous cell is cut from the chain and parked in children under its
                    // level, with its child list cleared. A later cell of band type 26, 29 or 32
                    // takes the parked cells on as their continuation.
                    cellPrev.setParent( null );
                    children[cellPrev.getLeftBorder()].addElement( cellPrev );
                    cellPrev.setFont( null );
                    FormatState lastHeader = findLastHeader( left );
                    if( lastHeader != null )
                    {
                        if( lastHeader.getFont() == null )
                        {
                            lastHeader.setFont( new ObjectList() );
                        }
                        lastHeader.getFont().addElement( cell );
                    }
                    else
                    {

                        ReportHelper.info( "csv export : last header null" );
                    }
                    levelHeads[left] = cell;
                }
                else
                {
                    // new first cell
                    if( cell.getTopBorder() == 25 || cell.getTopBorder() == 28 )
                    {
                        levelHeads[0] = cell;
                    }
                    else if( cell.getTopBorder() == 26 || cell.getTopBorder() == 29 )
                    {
                        // nothing to do for these section types
                    }
                    else
                    {
                        // Any other first cell gets a wrapped root in front of it. Wrapped cells
                        // write nothing, but this one gives the tree a single level-0 head.
                        firstCell = new FormatState();
                        firstCell.setParent( cell );
                        firstCell.setLeftBorder( 0 );
                        firstCell.setWrapped( true );
                        levelHeads[0] = firstCell;
                        cell = firstCell;
                    }
                }
            }
            else if( left > leftPrev )
            {
                FormatState lastHeader = findLastHeader( left );
                if( lastHeader != null )
                {
                    if( lastHeader.getFont() == null )
                    {
                        lastHeader.setFont( new ObjectList() );
                    }
                    lastHeader.getFont().addElement( cell );
                }
                else
                {
                    if( ReportHelper.isWarning() )
                    {
                        ReportHelper.warn( "csv: last_header==null" );
                    }
                }
                levelHeads[left] = cell;
            }
            else
            {
                // Same or shallower level. A cell of these band types becomes the continuation of
                // the previous cell and of every cell parked at the previous level, and the parked
                // list is emptied. Other types are only logged.
                switch( cell.getTopBorder() )
                {
                    case 26:
                    case 29:
                    case 32:
                        if( cellPrev != null )
                        {
                            cellPrev.setParent( cell );
                        }
                        ObjectList footList = children[leftPrev];
                        if( footList != null )
                        {
                            for( int t = 0; t < footList.size(); t++ )
                            {
                                FormatState lCell = (FormatState)footList.elementAt( t );
                                if( lCell != null )
                                {
                                    lCell.setParent( cell );
                                }
                            }
                            footList.setSize( 0 );
                        }
                        break;

                    default:
                        if( ReportHelper.isInfoEnabled() )
                        {
                            ReportHelper.info( "csv : section type=" + cell.getTopBorder() );
                        }
                        break;
                }
            }
            leftPrev = left;
            rightPrev = cell.getRightBorder();
            cellPrev = cell;
            cell = cell.getParent();
        }
    }

    /**
     * @param output the result stream
     */
    private void writeCells( final OutputBuffer output )
    {
        OutputBuffer buffer = new OutputBuffer();
        writeCellTree( firstCell, buffer, output );
    }

    /**
     * Writes one output line for each path from this cell down to a leaf. Child lists are kept in
     * the cell's font slot. Writing appends to the buffer, so every child except the last gets its
     * own copy of the prefix written so far, and the last child reuses it. Example: a head writing
     * `"H",` with children writing `"A",` and `"B",` gives the lines `"H","A"` and `"H","B"`. A
     * cell without children continues along its parent link, and the line ends where that chain
     * ends.
     */
    private void writeCellTree( FormatState current, OutputBuffer tempX, OutputBuffer output )
    {
        if( current == null )
        {
            ReportHelper.info( "csv error : current cell null" );
            return;
        }
        writeCellContent( current, tempX );

        ObjectList children = current.getFont();
        if( children != null && children.size() > 0 )
        {
            for( int t = 0; t < children.size(); t++ )
            {
                OutputBuffer tempZ;
                if( t < children.size() - 1 )
                {
                    tempZ = new OutputBuffer();
                    tempX.writeTo( tempZ );
                }
                else
                {
                    tempZ = tempX;
                }
                FormatState lCell = (FormatState)children.elementAt( t );
                if( lCell == null )
                {
                    ReportHelper.info( "csv error : current cell is null" );
                }
                else
                {
                    writeCellTree( lCell, tempZ, output );
                }
            }
        }
        else
        {
            if( children != null )
            {
                ReportHelper.error( "csv export no elements found" );
            }
            if( current.getParent() != null )
            {
                writeCellTree( current.getParent(), tempX, output );
            }
            else
            {
                writeRowEnd( tempX, output );
            }
        }
    }

    private void writeRowEnd( OutputBuffer tempZ, OutputBuffer tempX )
    {
        // Copies the finished line from the first buffer into the second without its trailing
        // delimiter and ends it with the line separator.
        trimTrailingDelimiter( tempZ ).writeTo( tempX );
        tempX.write( lineSeparator );
    }

    /**
     * Appends cell content to given output buffer
     * 
     * @param cell the format cell
     * @param buffer the buffer
     */
    private void writeCellContent( FormatState cell, OutputBuffer buffer )
    {
        if( cell != null && !cell.isWrapped() )
        {
            OutputBuffer attributes = cell.getAttributes();
            if( attributes != null )
            {
                attributes.writeTo( buffer );
            }
            else
            {
                writeCell( cell, buffer );
            }
        }
    }

    /**
     * Initializes the attributes for the cell
     * 
     * @param cell the cell
     */
    private void ensureCellText( FormatState cell )
    {
        OutputBuffer out = new OutputBuffer();
        cell.setAttributes( out );
        writeCell( cell, out );
    }

    /**
     * Stores given text in a format cell marked to be output to the column referenced by of the element
     * 
     * @param element the element (containing column tag with column index!)
     * @param value the text
     */
    private void addCellText( ReportElement element, String value )
    {
        // Cells are appended to a chain linked through setParent, in the order values are
        // measured. The left border holds the group level, the right border the data cursor's
        // column count, the bottom border the element index and the top border the band type.
        // Marking the element visible is what linkCells and collectBandIndexes later read. An
        // element without a column tag (index -1) or with an index outside the band only logs a
        // warning.
        int idx = element.userData != null ? ( (ColumnTag)element.userData ).getIndex() : -1;
        if( idx >= 0 && idx < currentElements.length )
        {
            currentBand2.visibleElements[idx] = true;

            FormatState cell = new FormatState();
            cell.setValue( value );
            cell.setBottomBorder( idx );
            cell.setLeftBorder( currentLevel );
            cell.setRightBorder( getDataCursor().getColumnCount() );
            cell.setShading( currentBand2 );
            cell.setTopBorder( currentType );

            if( lastCell == null )
            {
                firstCell = cell;
            }
            else
            {
                lastCell.setParent( cell );
            }
            lastCell = cell;
        }
        else
        {
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( "csv invalid index: " + idx );
            }
        }
    }

    /**
     * Check that given buffer ends with a delimiter, if that's the case move the length by the delimiter
     * 
     * @param out the buffer
     * @return the given buffer
     */
    private OutputBuffer trimTrailingDelimiter( OutputBuffer out )
    {
        // Each cell writes its delimiter after itself, so a finished line ends with one, and this
        // removes it. Example: `"a","b",` (8 bytes) with "," is cut to length 7. Bytes are
        // compared with the delimiter's chars one to one. In fixed-width mode no delimiter is
        // written, so nothing is trimmed. A null buffer yields a new empty one.
        if( out == null )
        {
            return new OutputBuffer();
        }
        if( out.size() == 0 )
        {
            return out;
        }
        if( columnWidths == null )
        {
            byte[] buf = out.getBuffer();
            if( delimiter != null )
            {
                int pos = out.size() - delimiter.length();
                for( int t = 0; t < delimiter.length(); t++ )
                {
                    if( buf[pos + t] != delimiter.charAt( t ) )
                    {
                        return out;
                    }
                }
                out.setLength( pos );
            }
        }
        return out;
    }

    /**
     * Nothing to do.
     * 
     * @param flush true if unflushed data in temporary buffers should be onto the output stream
     */
    @Override
    protected void writePage( final boolean flush )
    { // do nothing
    }

    @Override
    protected void initLayout() throws ReportException2
    {
        setInitialized( true );
        setPageOffset( 1 );
        resetLimits();
        /* only the instance with id 0 evaluates the properties */
        if( id != 0 )
        {
            // The other instances also skip the encoder and the element tagging; they never write
            // output in finishData and record no band in beforeElement.
            return;
        }
        try
        {
            Properties properties = getDocument().getProperties();
            if( properties != null )
            {
                String del = properties.getProperty( "delimiter" ); //$NON-NLS-1$
                if( del != null )
                {
                    // an empty delimiter is replaced by a space
                    if( del.length() != 0 )
                    {
                        setDelimiter( del );
                    }
                    else
                    {
                        setDelimiter( SPACE_STRING );
                    }
                }

                // Only the first character is used; an empty value turns quoting off entirely.
                String strQuote = properties.getProperty( "quotechar" );
                if( strQuote != null )
                {
                    if( strQuote.length() != 0 )
                    {
                        setQuoteChar( strQuote.charAt( 0 ) );
                    }
                    else
                    {
                        quoteEnabled = false;
                    }
                }

                // String.getBytes uses the platform default charset here, not the export encoding.
                String props = getDocument().getProperties().getProperty( "line.separator", NEWLINE );
                lineSeparator = props.getBytes();

                String colswidth = properties.getProperty( COLSWIDTH_KEY );
                if( colswidth != null )
                {
                    // Example: "10, ,5,x" gives [10, UNSET, 5, UNSET]. String.split drops trailing
                    // empty entries, so "10,," gives a single column.
                    String[] widthList = colswidth.split( COLUMN_SEPARATOR );
                    int columns = widthList.length;
                    columnWidths = new int[columns];
                    for( int col = 0; col < columns; col++ )
                    {
                        String chars = widthList[col].trim();
                        if( chars.length() == 0 )
                        {
                            // empty string: width undefined
                            columnWidths[col] = UNSET_WIDTH;
                        }
                        else
                        {
                            try
                            {
                                columnWidths[col] = Integer.parseInt( chars );
                                if( columnWidths[col] < 0 && ReportHelper.isError() )
                                {
                                    ReportHelper.error( "csv export: fixed column width can not be negative: "
                                        + columnWidths[col] );
                                    // set to unset width
                                    columnWidths[col] = UNSET_WIDTH;
                                }
                            }
                            catch( NumberFormatException nfe )
                            {
                                if( ReportHelper.isError() )
                                {
                                    ReportHelper.error( "csv export: fixed column width can not be determined from "
                                        + chars + " : " + nfe.getMessage() );
                                }
                                // set to unset width
                                columnWidths[col] = UNSET_WIDTH;
                            }
                        }
                    }
                }

            }
            else
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "user properties are not set" );
                }
            }
        }
        catch( Throwable t )
        {
            ReportHelper.warn( "csv export properties could not be set:" );
            ReportHelper.printStackTrace( t );
        }

        // This runs outside the try above, so an oversized total aborts the layout.
        if( columnWidths != null )
        {
            checkTotalWidth( columnWidths );
        }
        initEncoder();
        computeColumnWidths();
    }

    /**
     * Init data from modules
     */
    @Override
    protected void initData() throws ReportException2
    {
        renderer = TextFieldRenderer.create( this );
    }

    /**
     * Output the stored data
     */
    @Override
    protected void finishData() throws ReportException2
    {
        if( id != 0 )
        {
            return;
        }
        // The order matters. linkCells inserts placeholders first so they also receive widths.
        // Widths are applied while cells still hold their values, before mergeDuplicateCells
        // renders them into buffers that no longer follow value changes. Grouping then works on
        // the merged rows.
        linkCells();
        if( columnWidths != null )
        {
            List<Integer> indexes = collectWidthIndexes();
            applyColumnWidths( applyFixedWidths( indexes ) );
        }
        mergeDuplicateCells();
        groupCellsByLevel();

        OutputBuffer writer = new OutputBuffer();

        writeCells( writer );
        /* an empty export consists of a single line separator */
        if( writer.size() == 0 )
        {
            writer.write( lineSeparator );
        }
        // write streams to the PageBuffer
        writePageBuffer( writer, 0 );
    }

    /**
     * Draw a subreport; nothing to do here
     */
    @Override
    protected void renderSubreport( final ReportEngine2 subExporter, final ChartGroup subGroupHead, final int type,
                                    final boolean aktuell, final byte[] aktuellBook )
    {
        //
    }

    /**
     * Draw an element
     */
    @Override
    protected void drawElement( final SectionLayout layout, final int y, final int height )
    {
        // nothing
    }

    @Override
    protected void afterElement( final SectionLayout layout, final int y )
    {
    }

    /**
     * Remembers the band of the element and its level, elements and type
     */
    @Override
    protected void beforeElement( final SectionLayout layout, final int y )
    {
        ReportContainer container = layout.getReportElement();
        // The base class is called before the id check so every instance keeps its bookkeeping;
        // only instance 0 records the band, level, elements and type for later cells.
        super.beforeElement( layout, y );
        if( id != 0 )
        {
            return;
        }
        setLevelFromBand( container );
        currentBand2 = container;
        currentElements = container.getElements();
        currentType = container.type;
    }

    @Override
    protected int measureTableRow( final RowSource row, final int y )
    {
        return 0;
    }

    @Override
    protected void drawTextRect( final int x, final int y, final int width, final int height,
                                 final AbstractSection area, final boolean marked )
    {
        // nothing
    }

    /**
     * Stores the text of a text element as a cell
     */
    @Override
    protected int measureNativeField( final TextElement element, final int y ) throws ReportException2
    {
        // The renderer hands its text chunks to drawBackground, which files them under
        // getCurrentElement(), so the current element must be set before layout.
        if( element.getInterpretation() != 0 )
        {
            setCurrentElement( element );
            renderer.computeHeight( element, this, true );
            renderer.writeText( element );
            return element.y + element.getHeight();
        }
        Object value = null;
        String text;
        try
        {
            ReportField field = element.getSection();
            if( !element.measured )
            {
                value = getDataCursor().getGroupValue( false, field );
                if( value == null )
                {
                    text = null;
                }
                else if( value instanceof String )
                {
                    text = (String)value;
                }
                else
                {
                    text = element.formatValue( this, value );
                }
            }
            else
            {
                text = element.text;
            }
            // For fields of type 12 the duplicate check below compares the formatted text instead
            // of the converted value.
            if( field != null && field.type == 12 )
            {
                value = text;
            }
        }
        catch( Throwable t )
        {
            ReportHelper.printStackTrace( t );
            // A failed evaluation still yields a cell: the exception message becomes the text and
            // is added to the document's error messages, with a null message giving "null".
            text = String.valueOf( t.getMessage() );
            getDocument().addErrorMessage( text );
        }
        // skip a value equal to the previous one
        if( ElementAttributes.isSuppressed( element ) )
        {
            // The session's comparator is preferred. A suppressed value adds no cell and returns
            // 0.
            if( getFormulaEngine() != null )
            {
                if( 0 == getFormulaEngine().getSymbolTable().compare( element.previousValue, value ) )
                {
                    return 0;
                }
            }
            else if( 0 == ValueComparator.compareValues( element.previousValue, value ) )
            {
                return 0;
            }
        }
        // This follows the condition measureBand uses for tagging; only tagged elements carry a
        // column index for addCellText.
        if( !element.isAutoSize() || element.getSortFormula() != null )
        {
            addCellText( element, text );
        }
        return element.y + element.getHeight();
    }

    /**
     * Joins the texts of the label and stores them as a cell
     */
    @Override
    protected int measureLabel( final TextElement2 label, final int y )
    {
        // Parts of one paragraph are concatenated directly, and paragraphs are separated by one
        // space. Blank parts add nothing, but their paragraph still adds its separating space.
        // Example: paragraphs ["Total", ":"] and ["42"] give "Total: 42".
        boolean newWord = true;
        boolean newLine;
        Paragraph[] paragraphList;
        paragraphList = label.paragraphs;

        for( int i = 0; i < paragraphList.length; i++ )
        {
            Paragraph paragraph = paragraphList[i];
            String textString = null;
            newLine = true;
            ReportElement[] elements = paragraph.parts;
            for( int j = 0; j < elements.length; j++ )
            {
                Object object = elements[j];
                switch( ( (ReportElement)object ).type )
                {
                    case 59:
                        textString = ( (ReportElement)object ).text;
                        break;

                    case 60:
                        try
                        {
                            Object obj = getDataCursor().getGroupValue( false, ( (ReportElement)object ).getSection() );
                            textString = ( (ElementCopy)object ).formatValue( this, obj );
                        }
                        catch( ReportException2 exc )
                        {
                            textString = exc.getMessage();
                        }
                        break;

                    default:
                        textString = "Error";
                        break;
                }

                if( newLine )
                {
                    if( newWord )
                    {
                        newWord = false;
                    }
                    else
                    {
                        rowText.append( SPACE_CHAR );
                    }

                    newLine = false;
                }

                if( textString == null || textString.trim().length() == 0 )
                {
                    continue;
                }

                rowText.append( textString );

            }
        }

        // Without text no cell is added, and the label reports only its top. rowText is shared and
        // cleared after each use.
        if( rowText.length() == 0 )
        {
            return label.y;
        }
        addCellText( label, rowText.toString() );
        rowText.setLength( 0 );
        return label.y + label.getHeight();
    }

    @Override
    protected void drawShape( final int x, final int y, final int width, final int height, final LineElement lineElement,
                              final boolean horizontallyAligned )
    {
    }

    @Override
    protected int measureNoteRow( final RowSource row, final int y )
    {
        return 0;
    }

    @Override
    protected int measureChart( final JFreeChartElement object )
    {
        return 0;
    }

    /**
     * Escape special chars from given text
     * 
     * @param out the buffer
     * @param text the text
     */
    private void writeEscaped( OutputBuffer out, String text )
    {
        if( text == null )
        {
            return;
        }
        // Each of "\r\n", "\n" and a lone "\r" becomes one space. A "\r" is held back until the
        // next character decides how it is written, and one at the very end of the text is
        // dropped. A held "\r" followed by another "\r" writes a space and stays held, so "\r\ra"
        // gives two spaces before the "a". A double quote, and a quote character set in its place
        // when quoting, is written twice, characters with code zero are skipped, and everything
        // else goes through the encoder, which may emit several bytes per char.
        boolean cr = false;
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            switch( ch )
            {
                case '\n':
                    if( cr )
                    {
                        cr = false;
                    }
                    out.write( SPACE_CHAR );
                    break;
                case '\r':
                    if( !cr )
                    {
                        // wait for more characters
                        cr = true;
                        continue;
                    }
                    // CR before next CR is a newline
                    out.write( SPACE_CHAR );
                    break;
                case '\"':
                    if( cr )
                    {
                        out.write( SPACE_CHAR );
                        cr = false;
                    }
                    // write "
                    out.write( '"' );
                    // no break because the quote has to be written in this case too
                default:
                    if( cr )
                    {
                        out.write( SPACE_CHAR );
                        cr = false;
                    }
                    if( quoteEnabled && columnWidths == null && ch == quoteChar && ch != '"' )
                    {
                        out.write( quoteChar );
                    }
                    if( ch > 0 )
                    {
                        byte[] bytes = encoder.encode( ch );
                        out.write( bytes );
                    }
            }
        }
    }

    /**
     * Write text from given format cell into the output buffer
     * 
     * @param cell the format cell
     * @param out the buffer
     */
    private void writeCell( FormatState cell, OutputBuffer out )
    {
        // A null value writes no quotes and so gives an empty field. Quotes and delimiters are
        // written only without fixed widths; fixed-width cells are written as their padded text
        // alone. Example with the defaults: a"b is written as `"a""b",`.
        if( cell.getValue() != null )
        {
            if( quoteEnabled && columnWidths == null )
            {
                out.write( quoteChar );
            }
            writeEscaped( out, cell.getValue() );
            if( quoteEnabled && columnWidths == null )
            {
                out.write( quoteChar );
            }
        }
        if( columnWidths == null && delimiter != null )
        {
            out.writeString( delimiter );
        }
    }

    private void initEncoder()
    {
        // Falls back from the "encoding" property to file.encoding and then to Cp1252. Only if
        // that also fails is an IllegalArgumentException thrown. The log names the requested code
        // page even after a fallback. Runs once per instance.
        if( encoder != null )
        {
            return;
        }
        Properties properties = getDocument().getProperties();
        String systemCP = System.getProperty( "file.encoding" );
        String codePage = systemCP;
        if( properties != null )
        {
            codePage = properties.getProperty( "encoding", systemCP );
        }
        try
        {
            encoder = new CharBytesCache( codePage );
        }
        catch( UnsupportedEncodingException e )
        {
            ReportHelper.error( "csv export: code page is not supported: " + codePage );
            try
            {
                // try to use the system default encoding
                encoder = new CharBytesCache( systemCP );
            }
            catch( UnsupportedEncodingException ex )
            {
                ReportHelper.error( "csv export: code page is not supported: " + systemCP );
                try
                {
                    encoder = new CharBytesCache( "Cp1252" );
                }
                catch( UnsupportedEncodingException ex2 )
                {
                    throw new IllegalArgumentException( "default code page " + DEFAULT_CHARSET + " id not supported" );
                }
            }
        }
        if( ReportHelper.isInfoEnabled() )
        {
            ReportHelper.info( "csv export: code page = " + codePage );
        }
    }

    /**
     * The export state; holds the saved length of the footer elements.
     */
    /*default*/static class CsvExportState extends StateBase
    {

        static final long serialVersionUID = 10000133322l;

        private int savedLength;
    }

    @Override
    protected StateBase createState()
    {
        return new CsvExportState();
    }

    @Override
    protected void onStateSaved( final StateBase state )
    {
        ( (CsvExportState)state ).savedLength = footerElements.size();
    }

    @Override
    protected void onStateRestored( final StateBase state )
    {
        CsvExportState csvState = (CsvExportState)state;
        // Footer elements can only be cut back to the saved length; if fewer remain, they cannot
        // be restored.
        if( csvState.savedLength > footerElements.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        footerElements.setLength( csvState.savedLength );
    }

    @Override
    protected boolean canRestore()
    {
        return false;
    }

    /**
     * compute the width of each column
     */
    private void computeColumnWidths()
    {
        // Headers are visited from group 0 upwards and footers from the second-to-last group down
        // to 0. Groups 0 and 1 are always visited, and so is the last group's header; the others
        // only with a field and the respective area. The local id hides the field and passes 0.
        int pos = 0;
        int id = 0;
        for( int g = 0; g < getGroups().length; g++ )
        {
            if( g > 1 && g < getGroups().length - 1
                && ( getGroups()[g].getField() == null || getGroups()[g].header == null ) )
            {
                continue;
            }
            pos = measureGroup( g, getGroups()[g].header, id, pos );
        }
        for( int g = getGroups().length - 2; g >= 0; g-- )
        {
            if( g > 1 && ( getGroups()[g].getField() == null || getGroups()[g].footer == null ) )
            {
                continue;
            }
            pos = measureGroup( g, getGroups()[g].footer, id, pos );
        }
    }

    private int measureGroup( int g, Area2 area, int id, int pos )
    {
        if( !area.isSuppressed( this ) || area.getSortFormula() != null )
        {
            for( int i = 0; i < area.sections.length; i++ )
            {
                ReportContainer band = area.sections[i];
                if( !band.isAutoSize() || band.getSortFormula() != null )
                {
                    pos += measureBand( g, band, id, pos );
                }
            }
        }
        return pos;
    }

    /**
     * Tags the elements of one band with their column and value type
     * 
     * @return the height of the band
     */
    private int measureBand( int g, ReportContainer band, int id, int pos )
    {
        // Resets the band's visible flags. With fixed widths, each band registers an index map
        // filled with UNSET. Each qualifying element of type 35 or 36 gets a ColumnTag with its
        // position and value type; other element types get no tag, so addCellText later ignores
        // them.
        band.setWidth( DEFAULT_WIDTH );
        ReportElement[] elements = band.getElements();
        if( elements.length > 0 )
        {
            band.visibleElements = new boolean[elements.length];
            if( columnWidths != null )
            {
                int[] indexes = new int[elements.length];
                for( int i = 0; i < indexes.length; i++ )
                {
                    indexes[i] = UNSET_WIDTH;
                }
                columnIndexMap.put( band, indexes );
            }
        }

        for( int e = 0; e < elements.length; e++ )
        {
            ReportElement element = elements[e];
            if( !element.isAutoSize() || element.getSortFormula() != null )
            {
                // Other field value types are kept as they are. A value of -1 is logged and kept,
                // and toCsvWidth maps it to the default width 8.
                int elementType = 11;
                switch( element.type )
                {
                    case 35:
                        break;

                    case 36:
                        TextElement textElem = (TextElement)element;
                        ReportField field = textElem.getSection();
                        if( field != null )
                        {
                            elementType = field.getValueType();
                            if( elementType != 6 && elementType != 7 )
                            {
                                if( elementType == -1 )
                                {
                                    ReportHelper
                                        .error( "csv export: can not determine cvalue type: string will be taken" );
                                }
                                break;
                            }
                            int format = textElem.getSystemDefaultNumberType();
                            if( format == 6 )
                            {
                                elementType = 7;
                                break;
                            }
                            if( format == 2 )
                            {
                                if( textElem.getCurrencySymbolType() != 0 )
                                {
                                    elementType = 7;
                                }
                                break;
                            }
                            elementType = 6;
                        }
                        break;

                    default:
                        continue;
                }

                element.userData = new ColumnTag( e, elementType );
            }
        }
        return band.getHeight();
    }

    /**
     * Is this exporter for e.g. databases?
     * 
     * @return whether it is for formated or raw data
     */
    @Override
    public boolean isDataMode()
    {
        return false;
    }

    /**
     * Every element is rendered into the document.
     * 
     * @param properties the properties of the format information
     * @return always true
     */
    @Override
    protected boolean isPrintable( final FormatProperties properties )
    {
        return true;
    }

    @Override
    protected int measureTable( final DisplayCell table, final int y )
    {
        return 0;
    }

    /**
     * Nothing to do here
     * 
     * @param buffer
     */
    @Override
    protected void onPageBuffer( final OutputBuffer buffer )
    {
    }

    @Override
    protected void renderWatermark( final OutputBuffer buffer )
    {
        // Do nothing
    }

    /**
     * @param s the delimiter
     */
    private void setDelimiter( final String s )
    {
        delimiter = s;
    }

    /**
     * Sets the quote char
     * 
     * @param c the char
     */
    private void setQuoteChar( final char c )
    {
        quoteChar = c;
    }

    @Override
    public void drawBackground( Chunk2 part, int x, int y, int checksum )
    {
        // Only chunks of type 1 become cells, filed under the element set in measureText.
        switch( part.getChunkType() )
        {
            case 1:
                TextChunk textPart = (TextChunk)part;
                addCellText( getCurrentElement(), textPart.getText() );
                break;
            default:
                // nothing
        }
    }

    /**
     * Gives every visible element an output column ordinal and collects the default width of its
     * value type, one entry per ordinal. The order is the headers of groups 1 then 0, then group
     * headers from 2 on, then footers from the second-to-last group down to 0. The final check
     * requires exactly one width per ordinal.
     */
    private List<Integer> collectWidthIndexes()
    {
        List<Integer> result = new ArrayList<Integer>();
        int index = -1;
        // traverse down the report header part
        for( int g = 1; g >= 0; g-- )
        {
            index = collectGroupIndexes( g, getGroups()[g].header, index, result );
        }
        // traverse down the group header parts
        for( int g = 2; g < getGroups().length; g++ )
        {
            if( g < getGroups().length - 1
                && ( getGroups()[g].getField() == null || getGroups()[g].header == null ) )
            {
                continue;
            }
            index = collectGroupIndexes( g, getGroups()[g].header, index, result );
        }
        // traverse up the group footer parts
        for( int g = getGroups().length - 2; g >= 0; g-- )
        {
            if( g > 1 && ( getGroups()[g].getField() == null || getGroups()[g].footer == null ) )
            {
                continue;
            }
            index = collectGroupIndexes( g, getGroups()[g].footer, index, result );
        }
        if( result.size() != index + 1 )
        {
            throw new RuntimeException( "invalid number of element found" );
        }
        return result;
    }

    /**
     * Converts given index array and column widths to an array
     * 
     * @param elementMapping the index array (as returned by {@link #collectWidthIndexes()})
     * @return the final alignments
     */
    private int[] applyFixedWidths( List<Integer> elementMapping )
    {
        // Type-derived widths are overridden by configured ones where those are set. Configured
        // widths past the last column are ignored, and columns past the configured list keep their
        // defaults. Example: defaults [8, 10, 11] with colswidth "5,,20,7" give [5, 10, 20].
        int[] alignments = new int[elementMapping.size()];
        for( int i = 0; i < alignments.length; i++ )
        {
            alignments[i] = elementMapping.get( i ).intValue();
        }

        int min = Math.min( alignments.length, columnWidths.length );
        for( int i = 0; i < min; i++ )
        {
            if( columnWidths[i] != UNSET_WIDTH )
            {
                alignments[i] = columnWidths[i];
            }
        }
        return alignments;
    }

    @Override
    protected boolean usesVisitors()
    {
        return false;
    }

    /**
     * @param g index of group
     * @param area area to process
     * @param index the last used column index
     * @param elementMapping the widths of the columns
     * @return index
     */
    private int collectGroupIndexes( int g, Area2 area, int index, List<Integer> elementMapping )
    {
        if( !area.isAutoSize() || area.getSortFormula() != null )
        {
            for( int i = 0; i < area.sections.length; i++ )
            {
                ReportContainer band = area.sections[i];
                if( !band.isAutoSize() || band.getSortFormula() != null )
                {
                    index = collectBandIndexes( g, band, index, elementMapping );
                }
            }
        }
        return index;
    }

    private int collectBandIndexes( int g, ReportContainer band, int index, List<Integer> elementMapping )
    {
        ReportElement[] elements = band.getElements();
        if( elements.length == 0 )
        {
            return index;
        }
        // collect mapping from column index to ordinal of actually shown field
        if( band.visibleElements == null )
        {
            ReportHelper.error( "csv export: visible elements not defined" );
        }
        boolean hasVisibleElement = false;
        for( int i = 0; i < band.visibleElements.length; i++ )
        {
            if( band.visibleElements[i] )
            {
                hasVisibleElement = true;
                break;
            }
        }
        // Bands without any visible element take no columns.
        if( !hasVisibleElement )
        {
            return index;
        }

        int[] alignmentPerField = columnIndexMap.get( band );
        if( alignmentPerField == null )
        {
            return index;
        }

        // Maps each visible element to the next free ordinal. Example: index 1 and flags [true,
        // false, true] give the map [2, UNSET, 3] and return 3.
        int visibles = 0;
        for( int i = 0; i < band.visibleElements.length; i++ )
        {
            if( band.visibleElements[i] )
            {
                visibles++;
                alignmentPerField[i] = index + visibles;
                elementMapping.add(
                    Integer.valueOf( toCsvWidth( ( (ColumnTag)elements[i].userData ).getValueType() ) ) );
            }
        }
        index += visibles;
        return index;
    }

    /**
     * Applies the (fixed) widths of columns to all cells.
     * 
     * @param alignments from {@link #applyFixedWidths(List)}
     */
    private void applyColumnWidths( int[] alignments )
    {
        if( alignments == null )
        {
            return;
        }
        // The band's index map is looked up again only when the band changes between neighbouring
        // cells. A null value becomes width spaces, and other values are fitted with fitToLength.
        // An ordinal past the end of the widths list falls back to toCsvWidth(11), which is 8.
        FormatState cell = firstCell;
        int[] mapping = null;
        ReportContainer shadingCached = null;
        while( cell != null )
        {
            if( cell.getShading() != shadingCached )
            {
                shadingCached = cell.getShading();
                mapping = columnIndexMap.get( shadingCached );
            }

            int width;
            int field = mapping[cell.getBottomBorder()];
            if( field < alignments.length )
            {
                width = alignments[field];
            }
            else
            {
                ReportHelper.error( "csv export: invalid index: " + field + ">=" + alignments.length );
                width = toCsvWidth( 11 );
            }

            // fit cell length to column width
            if( cell.getValue() == null )
            {
                // fill an empty string
                char[] value = new char[width];
                for( int i = 0; i < value.length; i++ )
                {
                    value[i] = SPACE_CHAR;
                }
                cell.setValue( new String( value ) );
            }
            else
            {
                cell.fitToLength( width );
            }
            cell = cell.getParent();
        }
    }

    /**
     * Converted datatype is used to compute width of characters in output buffer
     * 
     * @param type the datatype
     * @return the corresponding width
     */
    static int toCsvWidth( int type )
    {
        int result;
        switch( type )
        {
            case 6:
                result = 10;
                break;
            case 7:
                result = 11;
                break;
            case 8:
                result = 6;
                break;
            case 9:
                result = 11;
                break;
            case 10:
                result = 9;
                break;
            case 15:
                result = 21;
                break;
            default:
                result = 8;
        }
        return result;
    }

    /**
     * Checks total width of column widths and throws exception if greater than {@link #MAX_FIXED_WIDTH}
     * 
     * @param colWidths array of column widths
     * @throws IllegalArgumentException if total width is greater then {@link #MAX_FIXED_WIDTH}
     */
    static void checkTotalWidth( int[] colWidths ) throws IllegalArgumentException
    {
        // check that column widths are not greater than MAX_FIXED_WIDTH
        int totalWidth = 0;
        // UNSET entries do not count, and a total of exactly 32768 passes. Example: [20000, -1,
        // 12769] sums to 32769 and throws.
        for( int col = 0; col < colWidths.length; col++ )
        {
            if( colWidths[col] != UNSET_WIDTH )
            {
                totalWidth += colWidths[col];
            }
        }
        if( totalWidth > MAX_FIXED_WIDTH )
        {
            throw new IllegalArgumentException( "The total width of fixed-width columns is greater then 32K: "
                + totalWidth + " characters" );
        }
    }

    private class ColumnTag
    {

        private int columnIndex;

        private int valueType;

        /**
         * @param columnIndex the index of the element in its band
         * @param valueType the value type
         */
        private ColumnTag( int columnIndex, int valueType )
        {
            this.columnIndex = columnIndex;
            this.valueType = valueType;
        }

        /**
         * @return the column index
         */
        private int getIndex()
        {
            return columnIndex;
        }

        /**
         * @return the valueType
         */
        private int getValueType()
        {
            return valueType;
        }

    }
}
