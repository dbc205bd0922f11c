/*
 * Renders a report definition into pages. run() first reads the rows into a sorted cursor, then
 * walks them to open and close groups. It places the sections of each area on pages, breaking
 * where they do not fit, and hands every element, line, box and subreport to overridable hooks
 * that an export format fills in. Page output collects in OutputBuffer instances and is stored per
 * page in a PageStore that a subreport shares with its parent. Positions are in twips and kept in
 * yPosition, offsetX and offsetY; a subreport renders on the same thread inside its parent's run,
 * with the offsets added up. Lines and boxes that span sections wait in an element registry until
 * their end section or the end of the page.
 */
package com.inet.report;

import com.inet.lib.collections.ObjectList;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.cache3.NamedList;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.PageStore;
import com.inet.report.error.ErrorCode;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.GraphicsRenderer;
import com.inet.report.formula.DefaultScopes;
import com.inet.report.formula.expander.FunctionIndex;
import com.inet.report.layout.element.CellGroup;
import com.inet.report.layout.element.BaseCell;
import com.inet.report.layout.element.CellPair;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.ElementState;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.ExecutionStatistics;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.SortKeyBuilder;
import com.inet.report.layout.element.StateBase;
import com.inet.report.layout.element.TableElement;
import com.inet.report.render.session.RenderSession;
import com.inet.report.render.session.RenderSessionContext;
import com.inet.report.rows.ResultSetReader;
import com.inet.report.translate.ReportTranslations;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * A report at run time: the report definition of {@link ReportBase} together with the data cursor, the
 * paging and the rendering of its sections. The export formats extend it and render the elements in the
 * hooks that the layout calls: {@link #initData()}, {@link #onPageStart()}, {@link #markRowStart(SectionContainer)},
 * {@link #beforeElement(SectionLayout, int)}, {@link #drawElement(SectionLayout, int, int)},
 * {@link #afterElement(SectionLayout, int)}, {@link #onElementDone(SectionLayout, boolean)},
 * {@link #writePage(boolean)} and {@link #finishData()}.
 *
 * @param <T> the type of the concrete renderer
 */
public abstract class ReportEngine2<T> extends ReportBase implements Runnable, ReportContext2, GraphicsRenderer
{
    private static final long serialVersionUID = 1L;

    /**
     * An empty byte array.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * The buffer that collects the output of the current page.
     */
    protected transient OutputBuffer footerElements = new OutputBuffer();

    /**
     * The buffer that collects the finished page with its header records.
     */
    protected transient OutputBuffer headerElements = new OutputBuffer();

    /**
     * The number of the page that is rendered, counted from {@link #firstPageNumber}.
     */
    protected int currentPageNumber = 1;

    /**
     * The number of the first page of this report.
     */
    protected int firstPageNumber = 1;

    /**
     * The section that is rendered.
     */
    public ReportContainer currentBand;

    /**
     * The statement of the running query.
     */
    transient Statement currentStatement;

    /**
     * Offsets of group numbers and positions when this report is a subreport of a repeated section.
     */
    int groupPositionOffset;

    int instanceNumber;

    /**
     * Appended to the group state in the links of the group tree.
     */
    String stateSuffix = "";

    /**
     * The prompt values expanded for the query and for the summaries; null until they are computed.
     */
    transient Object expandPromptValues;

    transient Object summaryPromptValues;

    /**
     * The containing report, set once by the constructor; null marks the main report, which
     * isRootReport tests for.
     */
    private final ReportEngine2<?> parentReport;

    /**
     * Receives the finished pages; a subreport takes its parent's store in the constructor and
     * again in renderSubreport, so every page of one run lands in one store.
     */
    private transient PageStore pageStore;

    /**
     * Set for each element while renderSection draws it and set back to null after the last
     * element, so a hook can tell which element its call belongs to.
     */
    private transient ReportElement currentElement;

    /**
     * Built lazily by getDataCursor; being transient it is null after deserialization, and the
     * next access builds new data.
     */
    private transient SortedReportData dataCursor;

    /**
     * Holds entries that renderPendingRange casts to TotalPageCountException, so nothing else may
     * be put into this list.
     */
    private transient ObjectList pageList;

    private transient ElementList selectedFields;

    /**
     * Read by layoutPages to call onLayoutElement once per opened group header; when null, no
     * nodes are visited and onGroupChanged is never called.
     */
    private transient GroupTree groupTree;

    /**
     * Starts filled, but being transient it is null after deserialization; getProgressTracker
     * recreates it in that case.
     */
    private transient ExecutionStatistics progressTracker = new ExecutionStatistics();

    /**
     * Null until the first registerListener; releaseListeners drops the whole list instead of
     * emptying it.
     */
    private transient ArrayList<ChartOptions> chartListeners;

    private transient FunctionIndex formulaSettings;

    /**
     * Read by getPageOfText as the total page count while initialized is true.
     */
    private int pageOffset;

    /**
     * The row that layoutPages has selected, counted from 1 and 0 before the first row;
     * getProgressRatio, isAtEnd and isAfterLast compare it with the row count.
     */
    private transient int currentRow;

    private boolean stepMode;

    /**
     * True only while renderPendingRange writes the waiting elements; getPageOfText picks its
     * total by this flag.
     */
    private boolean initialized;

    private int xPosition;

    /**
     * Vertical position in twips from the top of the page body where the next section starts;
     * startPage resets it to 0 and each rendered section adds its height.
     */
    private int yPosition;

    /**
     * Position of this report on the page; renderSubreport sets a subreport's offsets from its
     * parent's offsets plus the place of the subreport element.
     */
    private int offsetX;

    private int offsetY;

    /**
     * Volatile because run may work on another thread than the callers of isStarted, isFinished
     * and stopRendering.
     */
    private transient volatile boolean started;

    private transient volatile boolean finished;

    /**
     * Checked between rows in layoutPages and between sections in renderArea, so a stop takes
     * effect at those points and never inside a section.
     */
    private transient volatile boolean stopRequested;

    /**
     * Created lazily by getElementRegistry; holds the lines and boxes whose end lies in a later
     * section than their start.
     */
    private transient ItemList elementRegistry;

    /**
     * Creates a main report.
     */
    protected ReportEngine2()
    {
        // A main report has no parent and no function scopes.
        super( null, null );
        parentReport = null;
    }

    /**
     * Creates a main report with the given function scopes.
     * @param scopes the scopes of the formula functions or null
     */
    protected ReportEngine2( DefaultScopes scopes )
    {
        // No parent is passed on, so parentReport stays null and isRootReport returns true.
        super( null, scopes );
        parentReport = null;
    }

    /**
     * Creates a subreport of the given report.
     * @param parent the report that contains the subreport
     */
    protected ReportEngine2( ReportEngine2<?> parent )
    {
        // A subreport uses its parent's formulaParameters as scopes; a null parent gives a report
        // with neither, the same as a main report.
        super( parent, parent != null ? parent.formulaParameters : null );
        parentReport = parent;
        if( parent != null )
        {
            // Sharing document, locales and page store makes the subreport format values as its
            // parent does and write into the same pages.
            setDocument( parent.getDocument() );
            locale = parent.locale;
            dataLocale = parent.dataLocale;
            pageStore = parent.pageStore;
        }
    }

    /**
     * Binds the renderer to its engine.
     * @param engine the engine
     */
    protected void init( ReportEngine engine )
    {
        // The engine becomes the document, which getReportEngine, getEngine and getErrorHandler
        // then return.
        setDocument( engine );
    }

    /**
     * Creates a renderer of the same export format for a subreport.
     * @return the new renderer
     */
    protected abstract ReportEngine2 newInstance();

    // ---------------------------------------------------------------- report tree

    /**
     * {@inheritDoc}
     */
    @Override
    ReportBase getParentReport()
    {
        return parentReport;
    }

    /**
     * Returns the report that contains this subreport.
     * @return the parent or null for a main report
     */
    public ReportEngine2 getParentReport2()
    {
        return parentReport;
    }

    /**
     * Returns whether this is the main report.
     * @return true if it has no parent
     */
    public boolean isRootReport()
    {
        return parentReport == null;
    }

    /**
     * Returns the engine of this report.
     * @return the engine
     */
    public ReportEngine getReportEngine()
    {
        return getDocument();
    }

    /**
     * Returns the engine of this report.
     * @return the engine
     */
    public ReportEngine getEngine()
    {
        return getDocument();
    }

    /**
     * Records an error of the execution.
     * @param th the error
     */
    public void addError( Exception th )
    {
        // Besides recordError the error is kept as lastError, the same field that run sets on a
        // failure.
        recordError( th );
        lastError = th;
    }

    // ---------------------------------------------------------------- fields

    /**
     * Returns the type of a field from the prefix of its name, see the type constants of {@link ReportField}:
     * '?' prompt, '@' formula, '#' summary, '%' SQL expression, "Groupname:" group name, else a database field.
     * @param name the name of the field, with or without braces
     * @return the type or -1 for an empty name
     */
    public static int getFieldTypeByPrefix( String name )
    {
        // Null and empty names both give -1 before any character is read.
        if( name == null || name.isEmpty() )
        {
            return -1;
        }
        // Only a leading brace is removed; a closing brace stays, which is harmless because only
        // the first character and the Groupname: prefix are tested. Example: "{@Total}" becomes
        // "@Total}" and yields FORMULA_FIELD_TYPE.
        String n = name.startsWith( "{" ) ? name.substring( 1 ) : name;
        if( n.isEmpty() )
        {
            // A name that is only "{" is empty once the brace is gone and also gives -1.
            return -1;
        }
        switch( n.charAt( 0 ) )
        {
            case '?':
                return ReportField.PROMPT_VAR_FIELD_TYPE;
            case '@':
                return ReportField.FORMULA_FIELD_TYPE;
            case '#':
                return ReportField.SUMMARY_FIELD_TYPE;
            case '%':
                return ReportField.SQL_EXPR_FIELD_TYPE;
            default:
                // Any other first character means a database field, unless the name starts with
                // "Groupname:", as "{Groupname:Country}" does after its brace is removed.
                return n.startsWith( "Groupname:" ) ? ReportField.GROUP_NAME_FIELD_TYPE : ReportField.DATABASE_FIELD_TYPE;
        }
    }

    /**
     * Finds a field by its name, with or without braces and prefix.
     * @param warnMissing true to log a missing field
     * @param name the name
     * @return the field or null
     */
    public ReportField findField( boolean warnMissing, String name )
    {
        // The lookup goes through ReportDatabase.findFieldByName with this report; a missing field
        // only logs a warning on request and never throws.
        ReportField field = ReportDatabase.findFieldByName( name, this );
        if( field == null && warnMissing )
        {
            ReportHelper.warn( "Field not found: " + name );
        }
        return field;
    }

    /**
     * Finds a field of a type by its name.
     * @param warnMissing true to log a missing field
     * @param type the type, see the type constants of {@link ReportField}
     * @param name the name, with or without braces and prefix
     * @return the field or null
     */
    public ReportField findFieldOfType( boolean warnMissing, int type, String name )
    {
        // Braces are stripped first, then one prefix character is dropped for every type except
        // database fields, whose names keep a leading ?, @, # or %. Example: "{@Total}" with
        // FORMULA_FIELD_TYPE is searched as "Total".
        String n = name == null ? null : ReportDatabase.stripBraces( name );
        if( n != null && !n.isEmpty() && type != ReportField.DATABASE_FIELD_TYPE && "?@#%".indexOf( n.charAt( 0 ) ) >= 0 )
        {
            n = n.substring( 1 );
        }
        // A null name skips the search and yields null; otherwise only fields of the given type
        // are searched.
        ReportField field = n == null ? null : ReportDatabase.findFieldInCategory( n, type, -1, this );
        if( field == null && warnMissing )
        {
            ReportHelper.warn( "Field not found: " + name );
        }
        return field;
    }

    /**
     * Finds the summary field a formula summary call such as Sum({field},{group}) stands for and adds it
     * to the report when none matches yet.
     * @param warnMissing true to log a missing field
     * @param operation the summary operation, see {@link SummaryField#getOperation()}
     * @param fieldName the summarized field
     * @param secondName the second field of a correlation or null
     * @param groupName the field of the group or null for the whole report
     * @param condition the group condition or -1 for any
     * @param nth the n of Nth largest/smallest/most frequent
     * @return the summary field
     * @throws ReportException2 if the summarized field does not exist
     */
    public ReportField findSummaryField( boolean warnMissing, int operation, String fieldName, String secondName, String groupName,
                                         int condition, int nth ) throws ReportException2
    {
        // Only the summarized field is required, and without it a FieldNotFound error is thrown; a
        // missing second or group field just becomes null in the match below.
        ReportField field = findField( warnMissing, fieldName );
        if( field == null )
        {
            throw ReportExceptions.create( ErrorCode.FieldNotFound, fieldName );
        }
        ReportField second = secondName == null ? null : findField( warnMissing, secondName );
        ReportField groupField = groupName == null ? null : findField( warnMissing, groupName );
        // An existing summary matches when operation, summarized field and second field are the
        // same objects, and nth agrees for the Nth operations only. Its group must also agree:
        // none for a report-wide request, otherwise the same group field and, unless condition is
        // negative, the same print section. The first match wins.
        if( pictures != null )
        {
            for( SummaryField sum : pictures )
            {
                AreaPairRenderer group = sum.getFormat();
                if( sum.getOperation() == operation && sum.getParent2() == field && sum.getSecondField() == second
                    && ( operation < SummaryField.SUMMARY_NTH_LARGEST || sum.getSummaryNth() == nth )
                    && ( groupField == null ? group == null
                                    : group != null && group.getField() == groupField && ( condition < 0 || group.getPrintSection() == condition ) ) )
                {
                    return sum;
                }
            }
        }
        // With no match a new summary is added, named by the operation name, a space and fieldName
        // as given, and nth is stored even for operations that do not use it.
        SummaryField sum = getReportOptions().addSummaryField( field, second, operation, SummaryField.getOperationName( operation ) + " " + fieldName );
        sum.setSummaryNth( nth );
        if( groupField != null )
        {
            // The new summary is tied to the first group whose field and print section fit; when
            // no group fits, it stays report-wide.
            for( AreaPairRenderer group : getGroups() )
            {
                if( group.getField() == groupField && ( condition < 0 || group.getPrintSection() == condition ) )
                {
                    sum.setFormat( group );
                    break;
                }
            }
        }
        return sum;
    }

    /**
     * Returns the number of records of the report, for the formula function RecordCount.
     * @return the row count of the data cursor
     */
    public int getGroupIndex()
    {
        // Counts the rows of the cursor, which getDataCursor creates if it does not exist yet.
        return getDataCursor().getRowCount();
    }

    /**
     * Returns the language of the report data, for the formulas.
     * @return the language code of the data locale
     */
    public String getSourceName()
    {
        // Only the language part of dataLocale, for example "de" for a German locale, not the
        // country.
        return dataLocale.getLanguage();
    }

    /**
     * Returns the index of a field among the fields of its type.
     * @param warnMissing true to log a missing field
     * @param field the field
     * @return the index or -1
     */
    public int getFieldIndex( boolean warnMissing, ReportField field )
    {
        int index = -1;
        if( field != null )
        {
            ReportField[] fields;
            // Each field type is searched in its own array of this report, with the array names as
            // they stand. Database fields come from getPageSetup().toNewArray() when a page setup
            // exists, and an unknown type searches nothing.
            switch( field.type )
            {
                case ReportField.SPECIAL_VAR_FIELD_TYPE:
                    fields = areas;
                    break;
                case ReportField.SUMMARY_FIELD_TYPE:
                    fields = pictures;
                    break;
                case ReportField.GROUP_NAME_FIELD_TYPE:
                    fields = textFields;
                    break;
                case ReportField.FORMULA_FIELD_TYPE:
                    fields = sections;
                    break;
                case ReportField.DATABASE_FIELD_TYPE:
                    fields = getPageSetup() == null ? null : getPageSetup().toNewArray();
                    break;
                case ReportField.SORT_FIELD_TYPE:
                    fields = crosstabs;
                    break;
                case ReportField.PROMPT_VAR_FIELD_TYPE:
                    fields = getFormulaDefinitions();
                    break;
                case ReportField.SQL_EXPR_FIELD_TYPE:
                    fields = charts;
                    break;
                default:
                    fields = null;
            }
            // Fields are compared by identity, so an equal but different field object is not
            // found; on duplicates the first index wins.
            for( int i = 0; fields != null && i < fields.length; i++ )
            {
                if( fields[i] == field )
                {
                    index = i;
                    break;
                }
            }
        }
        // A null field also ends here with -1 and, when warning, logs the text "null" as its name.
        if( index < 0 && warnMissing )
        {
            ReportHelper.warn( "Field not found: " + field );
        }
        return index;
    }

    /**
     * Returns the value of a formula for the current row.
     * @param formula the formula
     * @param context the field in whose context the formula runs, or null
     * @return the value
     * @throws ReportException2 if the evaluation fails
     */
    public Object getFieldValue( PropertyFormula formula, ReportField context ) throws ReportException2
    {
        // The formula runs with the given context and null as the second argument; no value is
        // cached here.
        return formula.evaluate( context, null );
    }

    // ---------------------------------------------------------------- data

    /**
     * Returns the data of the report: the sorted, grouped and summarized rows.
     * @return the data cursor
     */
    public SortedReportData getDataCursor()
    {
        // Through the lazy creation getDataCursor never returns null; setCursor(null) makes the
        // next call build fresh data.
        if( dataCursor == null )
        {
            dataCursor = new SortedReportData( this );
        }
        return dataCursor;
    }

    /**
     * Sets the data of the report.
     * @param cursor the data or null to create new data on the next access
     */
    public void setCursor( SortedReportData cursor )
    {
        dataCursor = cursor;
    }

    /**
     * Sets the fields that the query of the report selects.
     * @param fields the fields
     */
    public void setSelectedFields( ElementList fields )
    {
        selectedFields = fields;
    }

    /**
     * Returns the fields that the query of the report selects.
     * @return the fields or null
     */
    public ElementList getSelectedFields()
    {
        return selectedFields;
    }

    /**
     * Starts the reading of the rows of a query in the background.
     * @param reader the reader of the result set
     */
    public void start( ResultSetReader reader )
    {
        // The reader runs on its own daemon thread, so start returns at once and an unfinished
        // fetch does not keep the JVM alive.
        Thread thread = new Thread( reader, "Report Data Fetcher" );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Returns whether the rendering was asked to stop, so that the reading and the sorting of the rows are cut short.
     * @return true after {@link #stopRendering()}
     */
    public boolean isUnlimited()
    {
        // Returns the stop flag itself, so it turns true as soon as stopRendering is called and
        // false again when run starts.
        return stopRequested;
    }

    /**
     * Returns the group tree of the rendered report.
     * @return the group tree or null
     */
    public GroupTree getGroupTree2()
    {
        return groupTree;
    }

    /**
     * Sets the group tree of the rendered report.
     * @param tree the group tree
     */
    public void setGroupTree( GroupTree tree )
    {
        groupTree = tree;
    }

    /**
     * Returns the index in the groups array of the first real group.
     * @return the offset
     */
    public int getGroupOffset()
    {
        // With the outermost area active, groups[0] holds it and groups[1] the report area, so the
        // groups start at 2; otherwise the report area is at 0 and the groups start at 1.
        // layoutPages finds the report area at getGroupOffset() - 1.
        return isOutermostActive() ? 2 : 1;
    }

    /**
     * Returns the time zone of date values.
     * @return the time zone
     */
    public TimeZone getTimeZone()
    {
        return TimeZone.getDefault();
    }

    /**
     * Returns whether timestamps of the database are read as dates.
     * @return true to convert
     */
    public boolean isConvertTimestampToDate()
    {
        return false;
    }

    /**
     * Returns whether strings of the database are trimmed.
     * @return true to trim
     */
    public boolean isTrimStrings()
    {
        return false;
    }

    /**
     * Returns the tracker of the execution times.
     * @return the tracker
     */
    public ExecutionStatistics getProgressTracker()
    {
        // The field is transient and thus null after deserialization; it is recreated here, so
        // callers never see null.
        if( progressTracker == null )
        {
            progressTracker = new ExecutionStatistics();
        }
        return progressTracker;
    }

    /**
     * Starts new execution statistics.
     */
    public void resetProgressTracker()
    {
        // Replaces the tracker, which drops the times measured so far.
        progressTracker = new ExecutionStatistics();
    }

    /**
     * Sets the translations of the report texts.
     * @param translations the translations
     */
    public void setTranslations( ReportTranslations translations )
    {
        // The translations are handed on to setLayoutEngine.
        setLayoutEngine( translations );
    }

    /**
     * Sets the index of the formula functions of this report and its subreports.
     * @param functions the index
     */
    public void setFormulaSettings( FunctionIndex functions )
    {
        // Kept in the field and also passed to setFunctionIndex, so both places hold the same
        // index.
        formulaSettings = functions;
        setFunctionIndex( functions );
    }

    /**
     * Registers a chart that listens to the data of the report.
     * @param chart the chart
     */
    public void registerListener( ChartOptions chart )
    {
        if( chartListeners == null )
        {
            chartListeners = new ArrayList<>();
        }
        chartListeners.add( chart );
    }

    /**
     * Removes all registered charts.
     */
    public void releaseListeners()
    {
        chartListeners = null;
    }

    // ---------------------------------------------------------------- pages and positions

    /**
     * Returns the store that receives the rendered pages.
     * @return the store
     */
    public PageStore getPageStore()
    {
        return pageStore;
    }

    /**
     * Sets the store that receives the rendered pages.
     * @param store the store
     */
    public void setPageStore( PageStore store )
    {
        pageStore = store;
    }

    /**
     * Returns the data of a page that is stored already.
     * @param page the page number, from 1
     * @return the data
     */
    protected byte[] fetchPageData( int page )
    {
        // Page numbers start at 1 and are counted from the first page of this report, as
        // writePageBuffer numbers them.
        return pageStore.getPageData( page );
    }

    /**
     * Stores the data of a page: replaces a stored page or adds the next page.
     * @param page the page number, from 1
     * @param buffer the data
     */
    protected void setPageBuffer( int page, OutputBuffer buffer )
    {
        // A page within the current count is replaced in place; any higher number passes the data
        // to setGroupTree2 instead.
        byte[] data = buffer.toByteArray();
        if( page <= pageStore.getPageCount() )
        {
            pageStore.setPageData2( data, page );
        }
        else
        {
            pageStore.setGroupTree2( data );
        }
    }

    /**
     * Stores a finished page and empties the buffer and the output of the elements for the next page.
     * @param buffer the data of the page
     * @param height the used height of the page
     */
    protected void writePageBuffer( OutputBuffer buffer, int height )
    {
        // Only the main report stores pages here; in a subreport the call does nothing and leaves
        // the buffers as they are.
        if( isMainReport() )
        {
            onPageBuffer( buffer );
            // Example: with firstPageNumber 5 and currentPageNumber 7 the page is stored as number
            // 3.
            setPageBuffer( currentPageNumber - firstPageNumber + 1, buffer );
            // Both buffers are emptied for the next page; when writePage calls this they are the
            // same object.
            buffer.reset();
            footerElements.reset();
        }
    }

    /**
     * Called with the data of a finished page before it is stored.
     * @param buffer the data of the page
     */
    protected void onPageBuffer( OutputBuffer buffer )
    {
    }

    /**
     * Returns the element that is rendered.
     * @return the element or null between the elements
     */
    public ReportElement getCurrentElement()
    {
        return currentElement;
    }

    /**
     * Sets the element that is rendered.
     * @param element the element or null
     */
    public void setCurrentElement( ReportElement element )
    {
        currentElement = element;
    }

    /**
     * Returns whether an element is rendered in this format.
     * @param properties the format of the element
     * @return true to render it
     */
    protected boolean isPrintable( FormatProperties properties )
    {
        return true;
    }

    /**
     * Returns whether this format exports the raw values instead of the formatted page.
     * @return true for a data export
     */
    public boolean isDataMode()
    {
        return false;
    }

    /**
     * Creates the object that saves the state of this format at a point of the layout, so that the output can be
     * cut back to it.
     * @return the state
     */
    protected StateBase createState()
    {
        // The default state holds nothing of the format; formats that can cut their output back
        // return their own subclass.
        return new StateBase();
    }

    /**
     * Saves the state of this format.
     * @param state the state from {@link #createState()}
     */
    protected void onStateSaved( StateBase state )
    {
    }

    /**
     * Restores the state of this format that {@link #onStateSaved(StateBase)} saved.
     * @param state the state
     */
    protected void onStateRestored( StateBase state )
    {
    }

    /**
     * Returns whether this format can cut its output back to a saved state.
     * @return true if the state can be restored
     */
    protected boolean canRestore()
    {
        // With the default false, renderArea never renders an overflowing section again on the
        // next page.
        return false;
    }

    /**
     * Returns the elements that wait for the total page count.
     * @return the list or null
     */
    public ObjectList getPageList()
    {
        return pageList;
    }

    /**
     * Sets the list of the elements that wait for the total page count.
     * @param list the list
     */
    public void setPageList( ObjectList list )
    {
        pageList = list;
    }

    /**
     * Returns whether the report has group headers and footers, the nodes of the group tree.
     * @return true if the report has groups
     */
    protected boolean needsSecondPass()
    {
        // True exactly when getGroupCount() is positive.
        return getGroupCount() > 0;
    }

    /**
     * Read by getPageOfText as the total page count while isInitialized is true.
     */
    public int getPageOffset()
    {
        return pageOffset;
    }

    public void setPageOffset( int offset )
    {
        pageOffset = offset;
    }

    /**
     * Returns the text "page of pages" of the current page.
     * @return the text
     */
    public String getPageOfText()
    {
        // in the second pass the count of all pages is known
        if( isInitialized() )
        {
            // While initialized, pageOffset stands for the total and pageWidth holds the current
            // page number that startPage stored. Example: pageWidth 3 and pageOffset 10 give "3 /
            // 10".
            return pageWidth + " / " + getPageOffset();
        }
        // Before the total is known, the stored page count serves, never below the current page:
        // pageWidth 3 with 2 stored pages gives "3 / 3". Without a store the current page is its
        // own total.
        return pageWidth + " / " + ( pageStore != null ? Math.max( pageStore.getPageCount(), pageWidth ) : pageWidth );
    }

    public boolean isStepMode()
    {
        return stepMode;
    }

    public void setStepMode( boolean stepMode )
    {
        this.stepMode = stepMode;
    }

    /**
     * Returns whether the total page count is known, so the waiting elements can be rendered.
     * @return true in the second pass
     */
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * renderPendingRange turns this on only while it writes the waiting elements and turns it off
     * in its finally block.
     */
    protected void setInitialized( boolean initialized )
    {
        this.initialized = initialized;
    }

    protected int getXPosition()
    {
        return xPosition;
    }

    /**
     * Sets the horizontal position of the section that is rendered, for sections side by side.
     * @param x the position in twips
     */
    protected void setXPosition( int x )
    {
        xPosition = x;
    }

    protected int getYPosition()
    {
        return yPosition;
    }

    /**
     * Moved by startPage, renderArea, renderSections and endPage; each section adds its real
     * height to it.
     */
    protected void setYPosition( int y )
    {
        yPosition = y;
    }

    /**
     * Returns the horizontal offset of this report on the page, in twips: the position of a subreport.
     * @return the offset
     */
    public int getOffsetX()
    {
        return offsetX;
    }

    /**
     * Sets the horizontal offset of this report on the page, in twips.
     * @param offset the offset
     */
    public void setOffsetX( int offset )
    {
        offsetX = offset;
    }

    /**
     * Returns the vertical offset of this report on the page, in twips.
     * @return the offset
     */
    public int getOffsetY()
    {
        return offsetY;
    }

    /**
     * Sets the vertical offset of this report on the page, in twips.
     * @param offset the offset
     */
    public void setOffsetY( int offset )
    {
        offsetY = offset;
    }

    /**
     * Returns the number of the page that follows the current page.
     * @return the number of the next page
     */
    public int getNextPageNumber()
    {
        return currentPageNumber + 1;
    }

    /**
     * Returns whether the text of the report runs from right to left, as the locale of the report writes it.
     * @return true for a right to left locale
     */
    public boolean isRTL()
    {
        // Uses the AWT orientation of the report locale, so for example an Arabic or Hebrew locale
        // gives true.
        return !java.awt.ComponentOrientation.getOrientation( locale ).isLeftToRight();
    }

    /**
     * Returns the page format and the settings of the report.
     * @return the settings
     */
    public ReportSettings getPageFormat()
    {
        return getDataContext();
    }

    // ---------------------------------------------------------------- fonts and graphics

    /**
     * Returns the font of the export format for the given name, style and size.
     * @param name the name of the font
     * @param style the style: {@link Font#BOLD}, {@link Font#ITALIC}
     * @param size the size in twips
     * @param text the text that the font should display
     * @return the font
     * @throws ReportException2 if the font can not be created
     */
    public BaseFont2 createField( String name, int style, int size, String text ) throws ReportException2
    {
        // The default ignores text and measures with Java fonts; formats with fonts of their own
        // override this.
        return new AwtMetricsFont( name, style, size );
    }

    /**
     * Returns the metrics of the font of a text element in pixels.
     * @param element the element
     * @return the metrics
     */
    public FontMetrics getFontMetrics( TextElement element )
    {
        // The element computes its metrics itself, with this renderer as its context.
        return element.getFontMetrics( this );
    }

    /**
     * Returns a graphics to measure and draw charts and images, or null if the format has none.
     * @return the graphics
     */
    protected Graphics2D getGraphics()
    {
        return null;
    }

    /**
     * Returns whether the format draws graphics like charts.
     * @return true by default
     */
    protected boolean supportsGraphics()
    {
        return true;
    }

    /**
     * Returns whether the format has pages.
     * @return true by default
     */
    public boolean supportsPaging()
    {
        return true;
    }

    /**
     * Returns whether the sorted data may be reused for a new layout.
     * @return false by default
     */
    public boolean allowsReflow()
    {
        return false;
    }

    /**
     * Returns whether elements may grow over the page end.
     * @return false by default
     */
    protected boolean allowsOverflow()
    {
        return false;
    }

    /**
     * Returns whether the elements are visited by the layout instead of drawn.
     * @return false by default
     */
    protected boolean usesVisitors()
    {
        return false;
    }

    /**
     * Returns whether a subreport with the given name is left out.
     * @param name the name of the subreport
     * @param font the font of the text that contains it
     * @return false by default
     */
    public boolean shouldSkipSubreport( String name, FontKey font )
    {
        return false;
    }

    /**
     * Scales an image to the size of a rectangle.
     * @param image the image
     * @param bounds the target size in twips
     * @param size the size of the image in twips
     * @return the scaled image
     */
    protected Image scaleImage( Image image, Rectangle bounds, Rectangle size )
    {
        // Twips become pixels at 15 twips per pixel, that is 1440 per inch over 96 dpi, never
        // below 1: a box 1500 twips wide gives 100 pixels.
        int w = Math.max( 1, bounds.width / 15 );
        int h = Math.max( 1, bounds.height / 15 );
        return image.getScaledInstance( w, h, Image.SCALE_SMOOTH );
    }

    /**
     * Cuts the part of an image that lies inside the visible bounds.
     * @param image the image
     * @param visible the visible part in twips
     * @param bounds the bounds of the whole image in twips
     * @return the visible part
     */
    protected Image cropImage( Image image, Rectangle visible, Rectangle bounds )
    {
        int w = image.getWidth( null );
        int h = image.getHeight( null );
        // With an unknown image size or empty bounds the image is returned uncropped, which also
        // keeps the divisions below from dividing by zero.
        if( w <= 0 || h <= 0 || bounds.width <= 0 || bounds.height <= 0 )
        {
            return image;
        }
        Rectangle part = visible.intersection( bounds );
        // Twip offsets map linearly onto pixels. Example: a 200 by 100 pixel image in bounds of
        // 2000 by 1000 twips at 0,0, visible from x 500 to 1500, gives x = 500*200/2000 = 50 and
        // cw = 1000*200/2000 = 100, so pixels 50 to 150 are kept.
        int x = ( part.x - bounds.x ) * w / bounds.width;
        int y = ( part.y - bounds.y ) * h / bounds.height;
        int cw = Math.max( 1, part.width * w / bounds.width );
        int ch = Math.max( 1, part.height * h / bounds.height );
        BufferedImage result = new BufferedImage( cw, ch, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = result.createGraphics();
        // Drawing at -x,-y moves the wanted part to the origin of the new image; everything else
        // falls outside it.
        g.drawImage( image, -x, -y, null );
        g.dispose();
        return result;
    }

    /**
     * Creates the label that stands for a subreport that is not rendered in place.
     * @param subreport the subreport element
     * @return the label
     */
    protected TextElement2 createSubreportLabel( ChartGroup subreport )
    {
        // The label takes the section and the bounds of the subreport; its text is left to the
        // caller.
        TextElement2 label = new TextElement2( this, subreport.parentContainer );
        label.x = subreport.x;
        label.y = subreport.y;
        label.width = subreport.getWidth();
        label.height = subreport.getHeight();
        return label;
    }

    /**
     * Lays out the border and background of a box and writes it; returns the bottom of the box.
     * @param x the left side
     * @param y the top side
     * @param width the width
     * @param height the height
     * @param format the border format
     * @param out the output of the page
     * @return the bottom of the box, relative to its section
     */
    protected int layoutBox( int x, int y, int width, int height, CellLineFormat format, OutputBuffer out )
    {
        // The default draws only the border through onFieldRect; the returned bottom is y plus
        // height, for example 500 for y 200 and height 300.
        onFieldRect( x, y, width, height, format );
        return y + height;
    }

    // ---------------------------------------------------------------- hooks of the formats

    /**
     * Called once before the data is read, to set up the layout.
     * @throws ReportException2 on errors
     */
    protected void initLayout() throws ReportException2
    {
    }

    /**
     * Called once before the first page.
     * @throws ReportException2 on errors
     */
    protected void initData() throws ReportException2
    {
    }

    /**
     * Called at the start of every page.
     * @throws ReportException2 on errors
     */
    protected void onPageStart() throws ReportException2
    {
    }

    /**
     * Called at the end of every page.
     * @param last true for the last page
     * @throws ReportException2 on errors
     */
    protected void writePage( boolean last ) throws ReportException2
    {
        // The default page end stores footerElements as the page through writePageBuffer; formats
        // that keep their pages elsewhere override this.
        writePageBuffer( footerElements, getYPosition() );
    }

    /**
     * Called after the last page with the total count known. The engine finishes the page store once the renderer
     * is done.
     * @param last true if the output ends here
     */
    protected void finishOutput( boolean last )
    {
    }

    /**
     * Called once after the last page.
     * @throws ReportException2 on errors
     */
    protected void finishData() throws ReportException2
    {
    }

    /**
     * Called when a section starts on the page.
     * @param section the section
     */
    protected void markRowStart( SectionContainer section )
    {
        // Other kinds of section leave currentBand on the last ReportContainer that was started.
        if( section instanceof ReportContainer )
        {
            currentBand = (ReportContainer)section;
        }
    }

    /**
     * Positions the elements of a section before they are drawn.
     * @param layout the layout of the section
     * @throws ReportException2 on errors
     */
    protected void positionElements( SectionLayout layout ) throws ReportException2
    {
    }

    /**
     * Called before the elements of a row of a section are drawn.
     * @param layout the layout of the section
     * @param row the row
     */
    protected void beforeElement( SectionLayout layout, int row )
    {
    }

    /**
     * Draws an element of a section.
     * @param layout the layout of the section
     * @param row the row
     * @param index the index of the element
     * @throws ReportException2 on errors
     */
    protected void drawElement( SectionLayout layout, int row, int index ) throws ReportException2
    {
    }

    /**
     * Called after the elements of a row of a section are drawn.
     * @param layout the layout of the section
     * @param row the row
     */
    protected void afterElement( SectionLayout layout, int row )
    {
    }

    /**
     * Called when a section is done.
     * @param layout the layout of the section
     * @param last true if it is the last part of the section
     * @throws ReportException2 on errors
     */
    protected void onElementDone( SectionLayout layout, boolean last ) throws ReportException2
    {
    }

    /**
     * Called for the free space below the detail sections of a page.
     * @param x the left side
     * @param y the top of the space
     * @param maxY the bottom of the space
     */
    protected void onDetailSpace( int x, int y, int maxY )
    {
    }

    /**
     * Called when the layout of a page is reset.
     */
    protected void onReset()
    {
    }

    /**
     * Called when a group changes.
     */
    protected void onGroupChanged()
    {
    }

    /**
     * Called for each node of the group tree.
     * @param node the node
     */
    protected void onLayoutElement( GroupNode node )
    {
    }

    /**
     * Called when an element needs a value that is known only later, like the total page count.
     * @param element the element
     * @param reference the reference that renders it later
     * @return the value or null
     * @throws ReportException2 on errors
     */
    protected Object evaluateElement( ReportElement element, TotalPageCountException reference ) throws ReportException2
    {
        return null;
    }

    /**
     * Draws the border of a field.
     * @param x the left side
     * @param y the top side
     * @param width the width
     * @param height the height
     * @param format the border format
     */
    protected void onFieldRect( int x, int y, int width, int height, CellLineFormat format )
    {
    }

    /**
     * Draws the background of a chunk.
     * @param chunk the chunk
     * @param x the left side
     * @param y the top side
     * @param width the width
     */
    public void drawBackground( Chunk2 chunk, int x, int y, int width )
    {
    }

    /**
     * Draws a line or a box.
     * @param x1 the left side
     * @param y1 the top side
     * @param x2 the right side
     * @param y2 the bottom side
     * @param line the element
     * @param deferred true if drawn after the texts
     */
    protected void drawShape( int x1, int y1, int x2, int y2, LineElement line, boolean deferred )
    {
    }

    /**
     * Draws the frame of a box element.
     * @param x1 the left side
     * @param y1 the top side
     * @param x2 the right side
     * @param y2 the bottom side
     * @param box the element
     * @param deferred true if drawn after the texts
     */
    protected void drawTextRect( int x1, int y1, int x2, int y2, AbstractSection box, boolean deferred )
    {
    }

    /**
     * Draws a java bean element.
     * @param bean the element
     */
    protected void drawCanvas( JavaBeanElement bean )
    {
    }

    /**
     * Draws a chart.
     * @param chart the chart
     * @return the bottom of the drawn chart relative to its section, 0 if the format draws none
     */
    protected int measureChart( JFreeChartElement chart )
    {
        return 0;
    }

    /**
     * Draws a text field.
     * @param element the element
     * @param width the height that is left for it on the page
     * @return the bottom of the drawn text relative to its section, 0 if the format draws none
     * @throws ReportException2 on errors
     */
    protected int measureNativeField( TextElement element, int width ) throws ReportException2
    {
        return 0;
    }

    /**
     * Draws a text element with paragraphs.
     * @param element the element
     * @param width the height that is left for it on the page
     * @return the bottom of the drawn text relative to its section, 0 if the format draws none
     * @throws ReportException2 on errors
     */
    protected int measureLabel( TextElement2 element, int width ) throws ReportException2
    {
        return 0;
    }

    /**
     * Draws a picture whose image comes from a field.
     * @param source the cell of the picture
     * @param height the height that is left for it on the page
     * @return the bottom of the picture relative to its section, 0 if the format draws none
     * @throws ReportException2 on errors
     */
    protected int measureTableRow( com.inet.report.layout.element.RowSource source, int height ) throws ReportException2
    {
        return 0;
    }

    /**
     * Draws an embedded picture.
     * @param source the cell of the picture
     * @param height the height that is left for it on the page
     * @return the bottom of the picture relative to its section, 0 if the format draws none
     * @throws ReportException2 on errors
     */
    protected int measureNoteRow( com.inet.report.layout.element.RowSource source, int height ) throws ReportException2
    {
        return 0;
    }

    /**
     * Draws a crosstab.
     * @param cell the cell of the crosstab
     * @param height the height that is left for it on the page
     * @return the bottom of the crosstab relative to its section, 0 if the format draws none
     * @throws ReportException2 on errors
     */
    protected int measureTable( com.inet.report.layout.element.DisplayCell cell, int height ) throws ReportException2
    {
        return 0;
    }

    /**
     * Renders a subreport into the page.
     * @param sub the renderer of the subreport
     * @param element the subreport element
     * @param width the width
     * @param onDemand true if rendered on demand
     * @param content the stored content or null
     * @throws ReportException2 on errors
     */
    protected void renderSubreport( ReportEngine2 sub, ChartGroup element, int width, boolean onDemand, byte[] content ) throws ReportException2
    {
        // The subreport writes into the same store, at an offset built from this report's offset,
        // the current vertical position and the element's place: offsetY 0, yPosition 3000 and
        // element.y 200 make it start at 3200. Its own position then starts at 0.
        sub.setPageStore( pageStore );
        sub.offsetX = offsetX + element.x;
        sub.offsetY = offsetY + yPosition + element.y;
        sub.yPosition = 0;
        // The subreport runs on this thread; its run catches its own errors, so they do not reach
        // this caller.
        sub.run();
        copySubreportState( sub, element );
    }

    /**
     * Takes the state of a rendered subreport.
     * @param sub the renderer of the subreport
     * @param element the subreport element
     */
    protected void copySubreportState( ReportEngine2 sub, ChartGroup element )
    {
        // The page counter only moves forward: the later of the two page numbers is kept, so pages
        // that the subreport added are counted.
        currentPageNumber = Math.max( currentPageNumber, sub.currentPageNumber );
    }

    /**
     * Restores the state of this renderer after a subreport.
     * @param sub the renderer of the subreport
     * @param element the subreport element
     */
    protected void restoreFrom( ReportEngine2 sub, ChartGroup element )
    {
        copySubreportState( sub, element );
    }

    /**
     * Renders the watermark of a page.
     * @param page the output of the page
     * @throws ReportException2 on errors
     */
    protected void renderWatermark( OutputBuffer page ) throws ReportException2
    {
    }

    /**
     * Renders the elements that waited for the pages of the given range.
     * @param maxPage the last page
     * @param minPage the first page
     * @param flush true to write the pages
     * @throws ReportException2 on errors
     */
    protected void renderPendingRange( int maxPage, int minPage, boolean flush ) throws ReportException2
    {
        // Without waiting elements nothing is marked as initialized.
        if( pageList == null )
        {
            return;
        }
        // initialized is set only for the writes, so getPageOfText returns the total from
        // pageOffset; the finally block clears it even when a write throws.
        setInitialized( true );
        try
        {
            for( int i = 0; i < pageList.size(); i++ )
            {
                // Every waiting entry gets the same last page number.
                writePending( (TotalPageCountException)pageList.elementAt( i ), maxPage );
            }
        }
        finally
        {
            setInitialized( false );
        }
    }

    /**
     * Writes an element that waited for the count of the pages.
     * @param pending the element that waited
     * @param maxPage the last page
     * @throws ReportException2 on errors
     */
    protected void writePending( TotalPageCountException pending, int maxPage ) throws ReportException2
    {
        pending.write( maxPage );
    }

    /**
     * Returns the registry of the elements that span several sections.
     * @return the registry
     */
    protected ItemList getElementRegistry()
    {
        // Created on first use, so the registry is never null for renderSectionElement and
        // renderRegistry.
        if( elementRegistry == null )
        {
            elementRegistry = new ItemList();
        }
        return elementRegistry;
    }

    /**
     * Returns the provider of the field values of the current row.
     * @return the provider
     */
    protected GroupSummaryDataSource getFieldProvider()
    {
        return getDataCursor();
    }

    /**
     * Renders an element again, with the given height, once the values it waited for are known. The
     * element is drawn at the position that was saved with it.
     * @param element the cell of the element
     * @param height the height
     * @throws ReportException2 on errors
     */
    void renderElement( com.inet.report.layout.element.BaseCell<?> element, int height ) throws ReportException2
    {
        // TextElement2 is tested first and goes to measureLabel, other TextElements to
        // measureNativeField; any other element is not drawn again, and the returned bottom is
        // dropped.
        ReportElement source = element.getCell();
        if( source instanceof TextElement2 )
        {
            measureLabel( (TextElement2)source, height );
        }
        else if( source instanceof TextElement )
        {
            measureNativeField( (TextElement)source, height );
        }
    }

    /**
     * Renders the sections of the given formulas' owners again.
     * @param formulas the formulas
     * @param from the first index
     * @throws ReportException2 on errors
     */
    void renderSection( PropertyFormula[] formulas, int from ) throws ReportException2
    {
        // Only caches are cleared: each non-null formula from index from on is reset, so its next
        // evaluation computes anew; nothing is drawn here.
        if( formulas == null )
        {
            return;
        }
        for( int i = from; i < formulas.length; i++ )
        {
            if( formulas[i] != null )
            {
                formulas[i].resetCache();
            }
        }
    }

    /**
     * Draws a chunk of a text line: the text writer of the element calls it for every chunk. The default hands it to
     * {@link #drawChunk(Chunk2, int, int, int)}.
     * @param chunk the chunk
     * @param x the left side
     * @param y the top side
     * @param alignment the alignment or the baseline mode
     */
    public void paintChunk( Chunk2 chunk, int x, int y, int alignment )
    {
        // The alignment value is passed on unchanged as the baseline mode.
        drawChunk( chunk, x, y, alignment );
    }

    /**
     * Draws a chunk of a text line. The default hands it to {@link #drawBackground(Chunk2, int, int, int)}, where the
     * formats that collect the chunks of an element take them.
     * @param chunk the chunk
     * @param x the left side
     * @param y the top side
     * @param baseLine the baseline mode
     */
    public void drawChunk( Chunk2 chunk, int x, int y, int baseLine )
    {
        // The baseline mode arrives at drawBackground as its width argument; formats that draw
        // chunks override one of these methods.
        drawBackground( chunk, x, y, baseLine );
    }

    /**
     * Called with the bounds of an element that was drawn, for the formats that mark them, for example with tool tips.
     * @param x the left side
     * @param y the top side
     * @param width the width
     * @param height the height
     * @param element the element
     */
    public void onElementRect( int x, int y, int width, int height, ReportElement element )
    {
    }

    /**
     * Called with the box of an element that was drawn into the given output.
     * @param x the left side
     * @param y the top side
     * @param width the width
     * @param height the height
     * @param element the element
     * @param out the output of the page or null
     */
    protected void onElementBox( int x, int y, int width, int height, ReportElement element, OutputBuffer out )
    {
        // The output buffer is not passed on; only the bounds and the element reach onElementRect.
        onElementRect( x, y, width, height, element );
    }

    /**
     * Called before the elements of a page are drawn.
     */
    protected void onPrepareDraw()
    {
    }

    /**
     * Marks a link area of a text: the part of an element that links to a target.
     * @param x the left side
     * @param y the top side
     * @param width the width
     * @param height the height
     * @param linkType the link, for example a URL, or null
     * @param linkTarget the target of the link or null
     */
    @Override
    public void drawText( int x, int y, int width, int height, String linkType, String linkTarget )
    {
    }

    /**
     * Returns a graphics to draw an element on, or null if the format draws no graphics.
     * @param area the element
     * @param height the height of the content
     * @return the graphics or null
     */
    @Override
    public Graphics2D createGraphics( ReportElement area, int height )
    {
        // Neither the element nor the height changes the result; every element gets the format's
        // graphics, or null.
        return getGraphics();
    }

    /**
     * Draws a part of a box or line that reaches over several sections.
     * @param element the state of the element in the registry
     * @param y the top side
     * @param x the left side
     * @param width the width
     * @param height the height
     * @param section the element
     * @throws ReportException2 on errors
     */
    protected void drawElementRegion( ElementState element, int y, int x, int width, int height, AbstractSection section ) throws ReportException2
    {
    }

    /**
     * Draws a signature field.
     * @param cell the cell of the field
     * @return the bottom of the field relative to its section, 0 if the format draws none
     * @throws ReportException2 on errors
     */
    protected int measureHeaderElement( BaseCell cell ) throws ReportException2
    {
        return 0;
    }

    /**
     * Draws a form field.
     * @param cell the cell of the field
     * @return the bottom of the field relative to its section, 0 if the format draws none
     * @throws ReportException2 on errors
     */
    protected int measureFooterElement( BaseCell cell ) throws ReportException2
    {
        return 0;
    }

    /**
     * Draws a reference element, the link that sorts the report again.
     * @param cell the cell of the element
     * @return the bottom of the element relative to its section, 0 if the format draws none
     * @throws ReportException2 on errors
     */
    protected int measureFrame( SortKeyBuilder cell ) throws ReportException2
    {
        return 0;
    }

    /**
     * Called for a subreport that is not rendered in place, for example one that is opened on demand.
     * @param sub the renderer of the subreport or null
     * @param element the subreport element
     */
    protected void onSubreportSkipped( ReportEngine2 sub, ChartGroup element )
    {
    }

    /**
     * Returns whether pictures are sized by the resolution stored in their image data instead of by the box of their
     * element. The engine sizes every picture by its box.
     * @return false
     */
    public boolean hasCustomMargins()
    {
        return false;
    }

    /**
     * Returns how the text of an element is broken into lines.
     * @param element the element
     * @return 0 to break lines between words
     */
    public int getTextFormat( TextElement element )
    {
        return 0;
    }

    // ---------------------------------------------------------------- context of formulas and formats

    /**
     * Returns the rows of the report.
     * @return the data cursor
     */
    @Override
    public GroupedDataSource getDataSource()
    {
        // The same cursor as getDataCursor, created on demand.
        return getDataCursor();
    }

    /**
     * Returns the language of the numerals, or -1 for the numerals of the locale.
     * @return the language
     */
    public int getNumeralLanguage()
    {
        return getPageIndex();
    }

    /**
     * Returns the fields of the query, in the order of the columns of its result.
     * @return the fields or null
     */
    public NamedList getResultFields()
    {
        return getCache().getQueryOptions();
    }

    /**
     * Returns the prompt fields of the report.
     * @return the prompt fields
     */
    public PromptField[] getFunctionPromptFields()
    {
        return getFormulaDefinitions();
    }

    /**
     * Adds a chart that listens to the data of the report.
     * @param chart the chart
     */
    public void addChart( ChartOptions chart )
    {
        registerListener( chart );
    }

    /**
     * Returns the words that generated field names are built from: the names of the summary operations.
     * @return the words
     */
    public NameTokenList getNameTokens()
    {
        // One name per operation, indexed by operation number from 0 to the count of
        // SummaryOperation values minus one.
        String[] tokens = new String[SummaryField.SummaryOperation.values().length];
        for( int i = 0; i < tokens.length; i++ )
        {
            tokens[i] = SummaryField.getOperationName( i );
        }
        return new NameTokenList( tokens );
    }

    /**
     * Returns the handler of the errors of the rendering: the engine, which collects their messages.
     * @return the engine
     */
    public ReportEngine getErrorHandler()
    {
        // The document serves as the handler, so errors of subreports reach the same engine as
        // those of their parent.
        return getDocument();
    }

    /**
     * Releases what the rendering of reports holds between executions. The renderers keep nothing static but a
     * graphics for measuring, so there is nothing to release.
     */
    public static void shutdown()
    {
    }

    // ---------------------------------------------------------------- execution

    /**
     * Returns whether the rendering has started.
     * @return true after the start
     */
    public boolean isStarted()
    {
        return started;
    }

    /**
     * Returns whether the rendering has finished.
     * @return true after the end
     */
    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Asks the rendering to stop after the current section.
     */
    public void stopRendering()
    {
        // The flag is passed on to every subreport, so a subreport that is running stops at its
        // next check as well.
        stopRequested = true;
        if( subReports != null )
        {
            for( ReportEngine2<?> sub : subReports )
            {
                sub.stopRendering();
            }
        }
    }

    /**
     * Renders the report into the page store: reads the data, lays out the sections of the areas on pages
     * and calls the hooks of the format.
     */
    @Override
    public void run()
    {
        // The flags are reset first, so a report can run again; started stays true afterwards.
        started = true;
        finished = false;
        stopRequested = false;
        boolean bound = false;
        RenderSession session = null;
        try
        {
            // Only a main report with no session on this thread opens one. bound remembers whether
            // this call attached it, so only this call detaches it in finally, and the runs of
            // subreports leave the parent's session alone.
            if( isMainReport() && !RenderSessionContext.exists() )
            {
                session = new RenderSession( getDocument() );
                bound = RenderSessionContext.attach( session );
            }
            getProgressTracker().markCpuStart();
            // A subreport takes its parent's creation date, so all parts of one run show the same
            // time; a main report uses the current time.
            if( getCreationDate() == null )
            {
                setCreationDate( isMainReport() ? new java.util.Date() : getParentReport2().getCreationDate() );
            }
            // The hooks run in a fixed order: initLayout before the data is read, initData after
            // it, then the page layout, then the waiting totals, finishData and finishOutput.
            initLayout();
            fetchData();
            initData();
            layoutPages();
            if( isMainReport() )
            {
                // Only the main report knows the final page count, so it alone writes the waiting
                // elements, once, with currentPageNumber as the last page.
                renderPendingRange( currentPageNumber, firstPageNumber, true );
            }
            finishData();
            if( isMainReport() )
            {
                finishOutput( true );
            }
        }
        catch( Throwable th )
        {
            // Any failure, Errors included, is recorded in lastError and errorCount and printed;
            // run itself never throws, so a caller must check these fields.
            lastError = th;
            errorCount++;
            ReportHelper.printStackTrace( th );
        }
        finally
        {
            // finished is set and the CPU time added even after a failure, so isFinished turns
            // true in every case.
            getProgressTracker().accumulateCpuTime();
            finished = true;
            if( bound )
            {
                RenderSessionContext.detach( session );
            }
        }
    }

    /**
     * Reads the rows of the report: the data set by the program or the rows of the data source, filtered
     * by the record selection and sorted by the groups and sort fields.
     */
    private void fetchData() throws ReportException2
    {
        // Rows set on the document win over the database: only without them is the first
        // connection queried, and with neither the cursor keeps what it has.
        getProgressTracker().beginDataFetching();
        GroupSummaryDataSource cursor = getDataCursor();
        DatabaseTables tables = getCache();
        if( cursor instanceof SortedReportData )
        {
            SortedReportData data = (SortedReportData)cursor;
            ReportEngine doc = getDocument();
            if( doc != null && doc.getDataRows() != null )
            {
                data.setSortedData( doc.getDataColumns(), doc.getDataRows(), false, false, false, null );
            }
            else if( tables.getConnectionCount() > 0 )
            {
                data.fetchData( tables, tables.getConnection( 0 ) );
            }
            // Sorting and the selection filter run only once there is a row source; the selection
            // formula comes from getReportHeaderSection, and an empty formula filters nothing.
            if( data.getRowSource() != null )
            {
                data.sortRows( false );
                PropertyFormula selection = getReportHeaderSection();
                if( selection != null && !selection.isEmpty() )
                {
                    data.applySelectionFilter( selection );
                }
            }
        }
        getProgressTracker().endDataFetching( isMainReport() );
    }

    /**
     * The available height of a page in twips.
     */
    private int getPageBodyHeight()
    {
        // Example: a page 15000 twips high with margins of 1000 at top and bottom leaves 13000 for
        // the page header, the body and the page footer.
        ReportSettings settings = getDataContext();
        return settings.getPageHeight() - settings.getMarginTop() - settings.getMarginBottom();
    }

    /**
     * Lays out all sections on pages: report header, for each row the group headers that change, the
     * detail and the group footers, the report footer; page header and footer on every page.
     */
    private void layoutPages() throws ReportException2
    {
        // The areas lie in fixed places: the outermost at 0 when active, the report area at
        // getGroupOffset() - 1, the group areas from getGroup and the detail area last. With fewer
        // than two areas nothing is laid out and no page is written.
        AreaPairRenderer[] groups = getGroups();
        if( groups == null || groups.length < 2 )
        {
            return;
        }
        CellPair pageArea = isOutermostActive() ? new CellPair( groups[0] ) : null;
        CellPair reportArea = new CellPair( groups[getGroupOffset() - 1] );
        int groupCount = getGroupCount();
        CellPair[] groupAreas = new CellPair[groupCount];
        for( int i = 0; i < groupCount; i++ )
        {
            groupAreas[i] = new CellPair( getGroup( i ) );
        }
        CellPair detailArea = new CellPair( groups[groups.length - 1] );

        // the report header comes first on the first page, above the page header
        setYPosition( 0 );
        // pageWidth gets the page number as in startPage; the first page is begun here directly,
        // so the report header comes before the page header.
        pageWidth = currentPageNumber;
        onPageStart();
        renderArea( reportArea.getFirst(), pageArea );
        if( pageArea != null )
        {
            renderSections( pageArea.getFirst() );
        }

        GroupSummaryDataSource cursor = getDataCursor();
        int rows = cursor.getRowCount();
        // Holds each group level's value from the previous row, to detect where the groups change.
        Object[] lastValues = new Object[groupCount];
        // the nodes of the group tree (the title has level 0) open the groups in their order
        GroupTree tree = getGroupTree2();
        int node = 0;
        int open = 0;
        // Rows count from 1; the loop leaves early once a stop is requested, and the footers of
        // the open groups and the report footer still follow.
        for( int row = 1; row <= rows && !stopRequested; row++ )
        {
            currentRow = row;
            cursor.selectRow( row );
            // changed ends as the outermost group level whose value differs from the previous row,
            // or groupCount when none does. Example with two groups and rows (A,x), (A,y), (B,y):
            // row 2 gives 1 and row 3 gives 0.
            int changed = groupCount;
            for( int g = 0; g < groupCount; g++ )
            {
                Object value = cursor.getGroupValue( false, getGroup( g ).getField() );
                if( row == 1 || !java.util.Objects.equals( value, lastValues[g] ) )
                {
                    changed = Math.min( changed, g );
                }
                // Every level is stored on every row, including those below the change.
                lastValues[g] = value;
            }
            if( row > 1 && changed < groupCount )
            {
                // Footers show the values of the previous row, so the cursor steps back one row,
                // renders the footers from the innermost level out to changed, and then returns.
                // For row 3 of the example: footer of group 1, then of group 0.
                cursor.selectRow( row - 1 );
                for( int g = groupCount - 1; g >= changed; g-- )
                {
                    renderArea( groupAreas[g].getSecond(), pageArea );
                    // Each closed footer matches one header that visited a tree node, and open
                    // counts them, so onGroupChanged never runs more often than nodes were
                    // visited.
                    if( open > 0 )
                    {
                        onGroupChanged();
                        open--;
                    }
                }
                cursor.selectRow( row );
            }
            // Headers open from the changed level inward; the first row opens every level.
            for( int g = row == 1 ? 0 : changed; g < groupCount; g++ )
            {
                // Level-0 nodes of the tree are skipped and each opened header takes the next
                // node, so the tree must list its nodes in the order in which the headers appear.
                while( tree != null && node < tree.getLength() && tree.getNode( node ).getLevel() == 0 )
                {
                    node++;
                }
                if( tree != null && node < tree.getLength() )
                {
                    onLayoutElement( tree.getNode( node++ ) );
                    open++;
                }
                renderArea( groupAreas[g].getFirst(), pageArea );
            }
            renderArea( detailArea.getFirst(), pageArea );
        }
        // After the last row all group footers close with the last row selected; with no rows no
        // group header or footer is rendered at all.
        if( rows > 0 )
        {
            cursor.selectRow( rows );
            for( int g = groupCount - 1; g >= 0; g-- )
            {
                renderArea( groupAreas[g].getSecond(), pageArea );
                if( open > 0 )
                {
                    onGroupChanged();
                    open--;
                }
            }
        }
        // The report footer follows the last group footer, and the last page is closed with last
        // set to true.
        renderArea( reportArea.getSecond(), pageArea );
        endPage( pageArea, true );
    }

    /**
     * Starts a page: the page header.
     */
    private void startPage( CellPair pageArea ) throws ReportException2
    {
        // Each new page starts at the top of the body, records its number in pageWidth and renders
        // the page header without breaks.
        setYPosition( 0 );
        pageWidth = currentPageNumber;
        onPageStart();
        if( pageArea != null )
        {
            renderSections( pageArea.getFirst() );
        }
    }

    /**
     * Ends a page: the page footer at the bottom and the page itself.
     */
    private void endPage( CellPair pageArea, boolean last ) throws ReportException2
    {
        // Lines and boxes that are still waiting are drawn down to the end of the content before
        // the footer moves the position.
        renderRegistry( null, getYPosition() );
        if( pageArea != null && pageArea.getSecond() != null )
        {
            // The page footer sits at the bottom of the body unless the content already reaches
            // past that point: body 13000, footer 1000 and y 9000 put it at 12000, while y 12500
            // leaves it at 12500.
            setYPosition( Math.max( getYPosition(), getPageBodyHeight() - getAreaHeight( pageArea.getSecond() ) ) );
            renderSections( pageArea.getSecond() );
        }
        writePage( last );
        // onReset follows writePage, so the format stores the page before its layout state is
        // reset.
        onReset();
    }

    /**
     * Returns the height of the visible sections of an area.
     */
    private int getAreaHeight( CellGroup cells )
    {
        // Only the design heights of the sections that are not suppressed count; grown heights are
        // not known here.
        int height = 0;
        Area2 area = cells.getSource();
        for( int i = 0; i < area.getSectionCount(); i++ )
        {
            ReportContainer section = area.getSection( i );
            if( !section.isSuppressed( this ) )
            {
                height += section.getHeight();
            }
        }
        return height;
    }

    /**
     * Renders the sections of an area in the flow of the pages, with a page break where a section does not fit. A
     * section that grows over the end of the page is rolled back and rendered again on the next page, where the
     * format can roll back its output.
     */
    private void renderArea( CellGroup cells, CellPair pageArea ) throws ReportException2
    {
        if( cells == null )
        {
            return;
        }
        Area2 area = cells.getSource();
        // Each section decides its break anew; a suppressed section takes no space and breaks
        // nothing.
        for( int i = 0; i < area.getSectionCount() && !stopRequested; i++ )
        {
            ReportContainer section = area.getSection( i );
            if( section.isSuppressed( this ) )
            {
                continue;
            }
            int bottom = getBodyBottom( pageArea );
            // A break is due for a new page before the section, or when its design height would
            // cross the body bottom: y 12500, height 800 and bottom 13000 need a break.
            boolean newPage = section.isNewPageBefore() || getYPosition() + section.getHeight() > bottom;
            // No break on an empty page (y 0), so a section taller than the page is still placed
            // and the loop cannot break page after page; formats without paging never break.
            if( newPage && getYPosition() > 0 && supportsPaging() )
            {
                nextPage( pageArea );
                bottom = getBodyBottom( pageArea );
            }
            SectionLayout layout = cells.getCell( i );
            // The section is rendered with the bottom of the page body; the height it returns may
            // be larger than its design height.
            int height = renderSection( layout, bottom );
            // A grown section is rendered again on the next page only when the format can restore
            // its output, and onElementDone with last true lets it drop what it drew; otherwise
            // the section stays where it is with its full height.
            if( getYPosition() + height > bottom && getYPosition() > 0 && supportsPaging() && canRestore() )
            {
                // the section grew over the end of the page: take it back and render it on the next page
                onElementDone( layout, true );
                nextPage( pageArea );
                height = renderSection( layout, getBodyBottom( pageArea ) );
            }
            // The position advances by the real height, not the design height.
            setYPosition( getYPosition() + height );
            if( section.isNewPageAfter() && supportsPaging() )
            {
                nextPage( pageArea );
            }
        }
    }

    /**
     * Returns the bottom of the space for the sections of the body of the current page: above the page footer.
     */
    private int getBodyBottom( CellPair pageArea )
    {
        // The body bottom is the body height minus the page footer's design height: 13000 with a
        // 1000 twip footer gives 12000, and without a page footer it stays 13000.
        return getPageBodyHeight() - ( pageArea != null && pageArea.getSecond() != null ? getAreaHeight( pageArea.getSecond() ) : 0 );
    }

    /**
     * Ends the current page and starts the next one.
     */
    private void nextPage( CellPair pageArea ) throws ReportException2
    {
        // The old page is closed before the counter advances, so writePage still sees the number
        // of the page it stores.
        endPage( pageArea, false );
        currentPageNumber++;
        startPage( pageArea );
    }

    /**
     * Renders the sections of an area at the current position, without page breaks.
     */
    private void renderSections( CellGroup cells ) throws ReportException2
    {
        // Page headers and footers go through here and never break a page themselves.
        if( cells == null )
        {
            return;
        }
        for( int i = 0; i < cells.cellCount(); i++ )
        {
            if( !cells.getSource().getSection( i ).isSuppressed( this ) )
            {
                // Half of Integer.MAX_VALUE as the bottom means no limit, while bottom - top -
                // element.y in renderSection stays clear of int overflow.
                setYPosition( getYPosition() + renderSection( cells.getCell( i ), Integer.MAX_VALUE / 2 ) );
            }
        }
    }

    /**
     * Renders one section at the current position: its elements through the hooks of the format, each by its type,
     * then its background. Elements whose content is larger than their box let the section grow.
     * @param layout the layout of the section
     * @param bottom the bottom of the space on the page
     * @return the height of the rendered section
     */
    private int renderSection( SectionLayout layout, int bottom ) throws ReportException2
    {
        // section.y is set to the current position, so the hooks find where on the page the
        // section stands.
        ReportContainer section = layout.getReportElement();
        int top = getYPosition();
        int designHeight = section.getHeight();
        section.y = top;
        markRowStart( section );
        positionElements( layout );
        // The hooks run in order: markRowStart, positionElements, beforeElement with the design
        // height, each element, then drawElement and afterElement with the final height.
        beforeElement( layout, designHeight );
        int height = designHeight;
        for( int e = 0; e < layout.getElementCount(); e++ )
        {
            BaseCell<? extends ReportElement> cell = layout.getElement( e );
            ReportElement element = cell.getCell();
            if( isHiddenElement( element ) )
            {
                continue;
            }
            setCurrentElement( element );
            // The space left for an element reaches from its top to the body bottom.
            int elementBottom = renderElement( cell, top, bottom - top - element.y );
            int designBottom = element.y + element.getHeight();
            // Only how far an element ends below its design bottom grows the section: design
            // height 500 and an element at y 100 with height 200 have a design bottom of 300;
            // drawn to 450, the section becomes 650. Several growing elements count by the largest
            // growth, not the sum, and the height never drops below the design height.
            if( elementBottom > designBottom )
            {
                height = Math.max( height, designHeight + elementBottom - designBottom );
            }
        }
        setCurrentElement( null );
        // Spanning lines and boxes that end in this section are drawn with the section's top
        // before drawElement runs.
        renderRegistry( section, top );
        // The section width and the final height go to drawElement as its row and index arguments.
        drawElement( layout, section.getWidth(), height );
        afterElement( layout, height );
        // The element states are reset last, after all hooks have seen the section.
        section.resetElementStates( this, layout );
        return height;
    }

    /**
     * Returns whether an element is left out: suppressed by its flag or formula, or not printed by this format.
     */
    private boolean isHiddenElement( ReportElement element )
    {
        // The format's isPrintable is asked first; otherwise FormulaValueHelper.getFormBoolean
        // decides from the element's getSortFormula, isAutoSize and getSection.
        if( element instanceof FormatProperties && !isPrintable( (FormatProperties)element ) )
        {
            return true;
        }
        return FormulaValueHelper.getFormBoolean( element.getSortFormula(), element.isAutoSize(), element.getSection() );
    }

    /**
     * Draws one element with the hook of the format for its type.
     * @param cell the cell of the element
     * @param top the top of the section on the page
     * @param space the height that is left for the element on the page
     * @return the bottom of the drawn element relative to its section, 0 if the format drew nothing
     */
    private int renderElement( BaseCell<? extends ReportElement> cell, int top, int space ) throws ReportException2
    {
        ReportElement element = cell.getCell();
        // The type number selects both the hook and the cast; types drawn without a reported
        // bottom return 0 and never grow the section, and unlisted types are skipped.
        switch( element.getType() )
        {
            case 35:
                return measureLabel( (TextElement2)element, space );
            case 36:
                return measureNativeField( (TextElement)element, space );
            case 37:
            case 38:
                renderSectionElement( (AbstractSection)element, top );
                return 0;
            case 39:
                renderSubreportElement( (ChartGroup)element );
                return 0;
            case 42:
                // For this type only a JFreeChartElement is drawn; any other element of it gives
                // 0.
                return element instanceof JFreeChartElement ? measureChart( (JFreeChartElement)element ) : 0;
            case 46:
                // For these types the cell itself is passed, not its element.
                return measureNoteRow( (RowSource)cell, space );
            case 48:
                return measureTableRow( (RowSource)cell, space );
            case 49:
                return measureTable( (DisplayCell)cell, space );
            case 68:
                drawCanvas( (JavaBeanElement)element );
                return 0;
            case 70:
                return measureHeaderElement( cell );
            case 71:
                return measureFooterElement( cell );
            case 72:
                return measureFrame( (SortKeyBuilder)cell );
            default:
                return 0;
        }
    }

    /**
     * Draws a line or box. One that ends in its own section is drawn at once; one that reaches into a later section
     * is kept in the registry until its end section is rendered, and its part on a page is drawn when the page ends.
     */
    private void renderSectionElement( AbstractSection element, int top )
    {
        // The element is drawn at once when it ends in its own section, that is when it has no end
        // reference or the end is its parent container, from the section top plus y to the top
        // plus getBottomY.
        ReportContainer end = element.getParentRef();
        if( end == null || end == element.parentContainer )
        {
            drawSectionElement( element, top + element.y, top + element.getBottomY() );
            return;
        }
        // Otherwise it is stored with its start on the page and depth -1, to be drawn later by
        // renderRegistry.
        ElementState state = getElementRegistry().findOrAdd( element );
        state.setPosition( top + element.y );
        state.setDepth( -1 );
    }

    /**
     * Draws the parts of the lines and boxes of the registry that end in the given section, or, at the end of a page,
     * the parts of all of them down to the bottom of the page.
     * @param section the section that was rendered, or null at the end of a page
     * @param top the top of the section, or the bottom of the page
     */
    private void renderRegistry( ReportContainer section, int top )
    {
        ItemList registry = getElementRegistry();
        // The walk runs backwards; the entries of the current section are removed only after it.
        for( int i = registry.size() - 1; i >= 0; i-- )
        {
            ElementState state = registry.getItem( i );
            AbstractSection element = state.getElement();
            if( section == null )
            {
                // At the end of a page each waiting element is drawn from its start down to the
                // position passed as top, and its start is reset to 0, so the rest is drawn from
                // the top of the next page.
                drawSectionElement( element, state.getPosition(), top );
                state.setPosition( 0 );
            }
            else if( element.getParentRef() == section )
            {
                // In its end section the rest is drawn to that section's top plus the element's
                // bottom, and depth records that end.
                drawSectionElement( element, state.getPosition(), top + element.getBottomY() );
                state.setDepth( top + element.getBottomY() );
            }
        }
        // Only a call for a section removes entries; at the end of a page they stay for the next
        // page.
        if( section != null )
        {
            for( java.util.Iterator<ElementState> it = registry.iteratorFor( section ); it.hasNext(); )
            {
                it.next();
                it.remove();
            }
        }
    }

    /**
     * Draws a line or a box between two positions of the page.
     */
    private void drawSectionElement( AbstractSection element, int y1, int y2 )
    {
        // LineElement goes to drawShape and every other element to drawTextRect, both without
        // deferring.
        if( element instanceof LineElement )
        {
            drawShape( element.x, y1, element.getRightX(), y2, (LineElement)element, false );
        }
        else
        {
            drawTextRect( element.x, y1, element.getRightX(), y2, element, false );
        }
    }

    /**
     * Renders a subreport element: the subreport in place, or the hook for a subreport that is opened on demand.
     */
    private void renderSubreportElement( ChartGroup element ) throws ReportException2
    {
        ReportEngine2<?> sub = element.subreport;
        // Without a renderer, or when the element is hidden, only onSubreportSkipped is called,
        // possibly with a null renderer.
        if( sub == null || element.isHidden2() )
        {
            onSubreportSkipped( sub, element );
            return;
        }
        // In-place rendering uses the element's width, with on-demand off and no stored content.
        renderSubreport( sub, element, element.getWidth(), false, null );
    }

    /**
     * Returns the statistics of the execution; see {@link ExecutionStatistics}.
     * @return the ratio of the rendered rows, from 0 to 1
     */
    public double getProgressRatio()
    {
        int rows = dataCursor == null ? 0 : dataCursor.getRowCount();
        // Example: currentRow 25 of 100 rows gives 0.25; a finished run always gives 1, no cursor
        // or no rows gives 0, and the result is capped at 1.
        return finished ? 1 : rows == 0 ? 0 : Math.min( 1, currentRow / (double)rows );
    }

    /**
     * Returns whether the data cursor stands on the last row.
     * @return true on the last row
     */
    public boolean isAtEnd()
    {
        // With no rows and currentRow 0 this is true, since 0 is not below 0.
        return currentRow >= getDataCursor().getRowCount();
    }

    /**
     * Returns whether the data cursor stands behind the last row.
     * @return true behind the last row
     */
    public boolean isAfterLast()
    {
        return currentRow > getDataCursor().getRowCount();
    }

    /**
     * One shared 1 by 1 image graphics supplies font metrics without a screen; being static, it is
     * shared by all renderers and threads.
     */
    private static final Graphics2D GRAPHICS = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB ).createGraphics();

    /**
     * A font whose metrics come from the fonts of Java, in twips.
     */
    private static final class AwtMetricsFont extends BaseFont2
    {
        /**
         * Anti-aliased context with fractional metrics and no transform, so string bounds come out
         * in points.
         */
        private static final FontRenderContext FRC = new FontRenderContext( null, true, true );

        private final Font font;

        private final FontMetrics metrics;

        AwtMetricsFont( String name, int style, int size )
        {
            super( name, style, size );
            // Size arrives in twips and 20 twips make a point, so 200 twips give a 10 point font;
            // style & 3 keeps only the BOLD and ITALIC bits.
            font = new Font( name, style & 3, 1 ).deriveFont( size / 20f );
            metrics = GRAPHICS.getFontMetrics( font );
        }

        @Override
        public int measureComplex( String text )
        {
            // Widths go back to twips: a string 50.3 points wide gives 1006 twips.
            return (int)Math.round( font.getStringBounds( text, FRC ).getWidth() * 20 );
        }

        @Override
        public int charWidth( char ch )
        {
            // A single character is measured alone, so any kerning with its neighbours is not
            // included.
            return (int)Math.round( font.getStringBounds( String.valueOf( ch ), FRC ).getWidth() * 20 );
        }

        @Override
        public int getAscent()
        {
            // FontMetrics gives whole points at the font's size, so ascent, descent and leading
            // are rounded before they are scaled by 20: an ascent of 9 becomes 180 twips.
            return metrics.getAscent() * 20;
        }

        @Override
        public int getDescent()
        {
            return metrics.getDescent() * 20;
        }

        @Override
        public int getLeading()
        {
            return metrics.getLeading() * 20;
        }
    }
}
