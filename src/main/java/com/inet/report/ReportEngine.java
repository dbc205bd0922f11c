/*
 * Holds one report for execution: its definition and renderer (reportData), the properties, data,
 * prompts and subreports given to it, and the pages its run produces in the export format chosen
 * at construction. A report is loaded from a URL or bytes into a temporary engine whose definition
 * is then adopted here, or built from XML through the ElementHandler methods and the nested
 * readers, which fill reportData as the children of the Report element are parsed. Changes go
 * through checkReady, so they are allowed only in STATE_READY, while reading with autoUpdate on,
 * or from the execution thread. execute starts a daemon thread that renders into a PageStore. The
 * page accessors start that run if needed, block on pageLock until the state turns to
 * STATE_FINISHED, and then rethrow its error; stop and resetStateIfNeeded end or recycle a run.
 */
package com.inet.report;

import com.inet.report.cache3.CachedPages;
import com.inet.report.cache3.PageStore;
import com.inet.report.error.ErrorCode;
import com.inet.report.event.ReportSource;
import com.inet.report.event.ReportSourceListener;
import com.inet.report.event.ReportEventListener;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.formula.DefaultScopes;
import com.inet.report.html.render2.ExportFormat;
import com.inet.report.html.render2.HtmlPageRenderer;
import com.inet.report.imageexport.ImageExport;
import com.inet.report.input.ParameterField;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A report: its definition, the data and prompts given to it, and the pages that its execution renders
 * in the export format of the engine.
 */
public class ReportEngine implements ReportEngine3, ElementHandler, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Joined with MINOR_VERSION by getVersion, so together these two constants give "26.10".
     */
    private static final int MAJOR_VERSION = 26;

    private static final int MINOR_VERSION = 10;

    /**
     * State of an engine that is not executed.
     */
    public static final int STATE_READY = 0;

    /**
     * State of an engine whose execution runs.
     */
    public static final int STATE_RUNNING = 1;

    /**
     * State of an engine whose execution is finished.
     */
    public static final int STATE_FINISHED = 2;

    /**
     * Static, so one value serves every engine in the JVM; it is not synchronized and stays null
     * until setCreator is called.
     */
    private static String creator;

    /**
     * The report definition and renderer of the export format.
     */
    public ReportEngine2<?> reportData;

    /**
     * Notified when rendered pages become available or the execution ends.
     */
    final Object pageLock = new Object[0];

    /**
     * Query files of the report and its subreports, by report id.
     */
    HashMap<Integer, URL> queryFiles;

    /**
     * The store that receives the rendered pages.
     */
    transient PageStore renderer;

    /**
     * Counters of the logged warnings and infos of this engine.
     */
    int sequenceNo;

    int subreportCount;

    /**
     * The warnings of the last execution.
     */
    @SuppressWarnings( "rawtypes" )
    ArrayList warnings;

    /**
     * Fixed at construction. On the String path it is lower-cased with Locale.ROOT, or "java" for
     * null or empty; from an ExportFormat it is taken as given. It picks the renderer, the format
     * of the loader, and the HTML and data-format branches.
     */
    private final String format;

    /**
     * Set only by addSubreport; null marks a main report, which is what isSubreport and
     * findSubreportLink test.
     */
    private ReportEngine parentEngine;

    /**
     * Set by setReportUrl, which loadReportBytes also calls after a load; toString shows it.
     */
    private URL reportUrl;

    private String reportPath;

    /**
     * Null until loadProperties or setIntOption first needs it; getProperties then lays it over
     * defaultProperties.
     */
    private Properties properties;

    /**
     * Never null: setDefaultProperties swaps null for an empty set, and adopt replaces it with the
     * set of the loaded engine unless properties are kept.
     */
    private Properties defaultProperties = new Properties();

    /**
     * Final and the top layer of getProperties; setUserProperties clears and refills this object
     * instead of replacing it.
     */
    private final Properties userProperties = new Properties();

    /**
     * Changed under pageLock by execute, by the execution thread and by stop; checkReady refuses
     * changes in any state but STATE_READY.
     */
    private int state = STATE_READY;

    /**
     * True while a report is read, which lets checkReady accept changes in any state.
     */
    private boolean autoUpdate;

    private boolean finalized;

    private String fileKey;

    private String recordSelection;

    private String groupSelection;

    /**
     * Kept for callers of getDpi; it is 96 until setDpi changes it.
     */
    private int dpi = 96;

    /**
     * Both stay null until setData, which keeps the given arrays by reference, so later changes to
     * them show through getDataColumns and getDataRows.
     */
    private String[] dataColumns;

    private Object[][] dataRows;

    /**
     * Null means getSignDate answers with the current time on each call.
     */
    private Date signDate;

    /**
     * Transient, so a deserialized engine has none; it is set before the thread starts, so
     * checkReady and stop can recognise calls made on that thread.
     */
    private transient Thread executionThread;

    /**
     * Written by the execution thread; waitForPages rethrows it to every caller once the run is
     * finished.
     */
    private transient Throwable executionError;

    /**
     * Both listener lists are transient and created on first add, so they are null after
     * deserialization until a listener is added again.
     */
    private transient ArrayList<ReportSourceListener> engineListeners;

    private transient ArrayList<ReportEventListener> renderListeners;

    /**
     * Filled only through addSubreport, which also sets the parentEngine of each entry; adopt
     * clears it and refills it from a loaded engine.
     */
    private final ArrayList<ReportEngine> subreports = new ArrayList<>();

    /**
     * Collects every error message of this engine; its methods are synchronized because the
     * execution thread adds errors while other callers read them.
     */
    private final Status status = new Status();

    /**
     * The errors of the executions of an engine and its subreports.
     */
    public static class Status implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Guarded by the Status monitor and never handed out directly.
         */
        private final ArrayList<ErrorInfo> errors = new ArrayList<>();

        /**
         * Adds an error.
         * @param info the error
         */
        public synchronized void addError( ErrorInfo info )
        {
            errors.add( info );
        }

        /**
         * Returns the errors added so far.
         * @return the errors
         */
        public synchronized List<ErrorInfo> getErrors()
        {
            // A copy, so callers can iterate over it while the execution thread keeps adding
            // errors.
            return new ArrayList<>( errors );
        }
    }

    /**
     * Creates an engine for the default format "java".
     */
    public ReportEngine()
    {
        // Delegates with null, which the String constructor maps to "java".
        this( null );
    }

    /**
     * Creates an engine that renders with the configuration of an export format and the formula scopes of another
     * engine, so that several reports are rendered into one document.
     * @param config the configuration of the export format
     * @param scopes the formula scopes to share
     */
    public ReportEngine( ExportFormat config, DefaultScopes scopes )
    {
        // config must not be null. The format is taken as the configuration reports it, without
        // the lower-casing and the "java" default of the String constructor.
        this.format = config.getFormat();
        HtmlPageRenderer html = new HtmlPageRenderer( config, scopes );
        // The renderer is bound to this engine before it becomes reportData, as createRenderer
        // also does for the HTML formats.
        html.setDocument( this );
        reportData = html;
    }

    /**
     * Creates an engine for the given export format, for example pdf, rtf, xls, htm, txt, csv, png.
     * @param format the export format; null for the default format "java"
     */
    public ReportEngine( String format )
    {
        // Locale.ROOT makes the lower-casing independent of the default locale, so "PDF" becomes
        // "pdf" on every system and matches the switch in createRenderer.
        this.format = format == null || format.isEmpty() ? "java" : format.toLowerCase( Locale.ROOT );
        reportData = createRenderer( this.format );
    }

    /**
     * Creates the renderer of an export format.
     */
    private ReportEngine2<?> createRenderer( String fmt )
    {
        // Formats are matched after lower-casing. Every format not listed, for example "pdf" or
        // "rtf", falls through to the HTML page renderer, which gets that format name.
        switch( fmt )
        {
            case "java":
                return new ReportRendererJava2( this );
            case "png":
            case "gif":
            case "jpg":
            case "jpeg":
            case "bmp":
                return new ImageExport( this, fmt );
            case "csv":
                return new CsvExport( this );
            case "data":
                return new CsvExport2( this );
            case "xml":
                return new XmlReportWriter( this );
            case "svg":
                return new SvgRenderer( this );
            case "xls":
            case "xlsx":
                return new ExcelSectionRenderer( this, fmt );
            default:
                HtmlPageRenderer html = new HtmlPageRenderer( fmt );
                html.setDocument( this );
                return html;
        }
    }

    // ---------------------------------------------------------------- static

    /**
     * Returns the version of the engine.
     * @return the version
     */
    public static String getVersion()
    {
        return MAJOR_VERSION + "." + MINOR_VERSION;
    }

    /**
     * Returns the major version of the engine and of the report files it writes.
     * @return the major version
     */
    public static int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    /**
     * Returns the minor version of the engine and of the report files it writes.
     * @return the minor version
     */
    public static int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    /**
     * Returns the creator that is written into the meta data of exported documents.
     * @return the creator or null
     */
    public static String getCreator()
    {
        return creator;
    }

    /**
     * Sets the creator that is written into the meta data of exported documents.
     * @param name the creator
     */
    public static void setCreator( String name )
    {
        creator = name;
    }

    /**
     * Returns the prompts of a report and its subreports for a prompt request.
     * @param report the report
     * @return the prompts
     */
    public static ParameterField[] buildReportFields( ReportEngine2<?> report )
    {
        // Prompts are read by index from the ReportDatabase of the report; a null report gives an
        // empty array.
        List<ParameterField> list = new ArrayList<>();
        if( report != null )
        {
            ReportDatabase fields = report.getReportOptions();
            for( int i = 0; i < fields.getPromptFieldCount(); i++ )
            {
                // A prompt whose conversion throws a ReportException is logged through
                // ReportHelper.debug and left out, so the remaining prompts still come back.
                try
                {
                    PromptField prompt = fields.getPromptField( i );
                    ParameterField field = new ParameterField();
                    field.setName( prompt.getName() );
                    field.setPrompt( prompt.getPromptText() );
                    field.setValueType( prompt.getValueType() );
                    field.setValue( prompt.getValueAsString() );
                    field.setEditable( prompt.isEditable() );
                    list.add( field );
                }
                catch( ReportException e )
                {
                    ReportHelper.debug( e );
                }
            }
        }
        return list.toArray( new ParameterField[list.size()] );
    }

    // ---------------------------------------------------------------- report definition

    /**
     * Returns the internal report definition and renderer.
     * @return the report data
     */
    public ReportEngine2<?> getReportData()
    {
        return reportData;
    }

    /**
     * Returns the export format of the engine.
     * @return the format
     */
    public String getExportFormat()
    {
        return format;
    }

    /**
     * Returns the meta data of the report: title, author, thumbnail.
     * @return the meta data
     */
    public DocumentInfo getReportDefinition()
    {
        // getReportDefinition, getPageFormat, getSettings, getFields, getDataSources and
        // getRecordSelectionField only forward to accessors of reportData, so after a load they
        // reach the adopted definition.
        return reportData.getVariableStore();
    }

    /**
     * Returns the page format and report settings.
     * @return the settings
     */
    public ReportSettings getPageFormat()
    {
        // Returns the same object as getSettings.
        return reportData.getDataContext();
    }

    /**
     * Returns the report settings.
     * @return the settings
     */
    public ReportSettings getSettings()
    {
        return reportData.getDataContext();
    }

    /**
     * Returns the fields of the report.
     * @return the fields
     */
    public ReportDatabase getFields()
    {
        return reportData.getReportOptions();
    }

    /**
     * Returns the data sources and tables of the report.
     * @return the data sources
     */
    public DatabaseTables getDataSources()
    {
        return reportData.getCache();
    }

    /**
     * Returns the record selection formula field.
     * @return the formula or null
     */
    public PropertyFormula getRecordSelectionField()
    {
        return reportData.getReportHeaderSection();
    }

    /**
     * Sets the record selection formula.
     * @param formula the formula text
     * @throws ReportException2 if the formula can not be set
     */
    public void setRecordSelection( String formula ) throws ReportException2
    {
        // Refused once the engine runs or has finished, unless the call comes from the execution
        // thread or happens during reading.
        checkReady();
        // The text is kept apart because getRecordSelection reports only what was set here; a
        // formula read from a report file does not fill this field.
        recordSelection = formula;
        // A new formula object replaces the previous one in the slot behind
        // setReportHeaderSection, the same slot that readSelectionFormula fills while reading a
        // file.
        PropertyFormula f = new PropertyFormula( reportData );
        f.setName2( formula );
        reportData.setReportHeaderSection( f );
    }

    /**
     * Returns the record selection formula that is set by property.
     * @return the formula text or null
     */
    public String getRecordSelection()
    {
        return recordSelection;
    }

    /**
     * Sets the group selection formula.
     * @param formula the formula text
     * @throws ReportException2 if the formula can not be set
     */
    public void setGroupSelection( String formula ) throws ReportException2
    {
        checkReady();
        groupSelection = formula;
        // Same steps as setRecordSelection, but with the slot behind setReportFooterSection, which
        // readSelectionFormula uses for GroupSelection.
        PropertyFormula f = new PropertyFormula( reportData );
        f.setName2( formula );
        reportData.setReportFooterSection( f );
    }

    /**
     * Returns the group selection formula that is set by property.
     * @return the formula text or null
     */
    public String getGroupSelection()
    {
        return groupSelection;
    }

    /**
     * Returns the count of areas: report header, page header, detail, report footer, page footer and a
     * header and footer for each group.
     * @return the count
     */
    public int getAreaCount()
    {
        // Five fixed areas plus a header and a footer per group: with 2 groups this gives 9,
        // matching the indexes 0 to 8 of getArea.
        return 5 + 2 * reportData.getGroupCount();
    }

    /**
     * Returns an area by its index: 0 report header, 1 page header, 2 detail, 3 report footer, 4 page
     * footer, 5 + 2 * i header and 6 + 2 * i footer of group i.
     * @param index the index
     * @return the area or null if the report has no such area
     * @throws ReportException2 if the index is negative
     */
    public Area2 getArea( int index ) throws ReportException2
    {
        switch( index )
        {
            case 0:
                return reportData.reportHeaderArea;
            case 1:
                return reportData.pageHeaderArea;
            case 2:
                return reportData.detailArea;
            case 3:
                return reportData.reportFooterArea;
            case 4:
                return reportData.pageFooterArea;
            default:
                // Negative indexes are the only ones refused with an exception; indexes past the
                // last group give null.
                if( index < 0 )
                {
                    throw new ReportException2( "Area index out of range: " + index, 0 );
                }
                // Two indexes map to one group. Index 7 gives group (7-5)/2 = 1 with remainder 0,
                // its header; index 8 gives the footer of group 1; with 2 groups, index 9 gives
                // group 2 and thus null.
                int group = ( index - 5 ) / 2;
                if( group >= reportData.getGroupCount() )
                {
                    return null;
                }
                AreaPairRenderer pair = reportData.getGroup( group );
                return ( index - 5 ) % 2 == 0 ? pair.header : pair.footer;
        }
    }

    /**
     * Returns the group with the given number, counted from 1.
     * @param number the number of the group
     * @return the group
     */
    public AreaPairRenderer getAreaPair( int number )
    {
        // Converts the 1-based number to the 0-based index of getGroup, so number 1 is
        // getGroup(0).
        return reportData.getGroup( number - 1 );
    }

    /**
     * Creates a new group over the given field and inserts it as innermost group.
     * @param field the group field
     * @return the group
     * @throws ReportException2 if the engine is not ready
     */
    public AreaPairRenderer createArea( ReportField field ) throws ReportException2
    {
        // checkReady comes first, so the group list never changes under a running execution.
        checkReady();
        AreaPairRenderer group = addGroup( new AreaPairRenderer( field, reportData ) );
        reportData.clearReportElements();
        return group;
    }

    /**
     * Inserts a group with an empty header and footer section as innermost group.
     * @param group the group
     * @return the group
     */
    private AreaPairRenderer addGroup( AreaPairRenderer group )
    {
        // old must hold at least one entry, the detail pair: with an empty array the copy length
        // old.length - 1 is negative and arraycopy throws. Example: old of length 3 (two groups
        // and the detail pair) gives a new array of length 4, with old[0] and old[1] copied, the
        // new group at 2 and the detail pair at 3.
        AreaPairRenderer[] old = reportData.getGroups();
        AreaPairRenderer[] groups = new AreaPairRenderer[old.length + 1];
        // the detail pair stays the last entry
        System.arraycopy( old, 0, groups, 0, old.length - 1 );
        groups[old.length - 1] = group;
        groups[old.length] = old[old.length - 1];
        // The new header and footer are built with the codes 31 and 32, and each gets one empty
        // section before the new list is installed.
        group.header = new Area2( 31, reportData );
        group.footer = new Area2( 32, reportData );
        group.header.addSection();
        group.footer.addSection();
        reportData.setGroups( groups );
        // the group name field tells the summaries of the group when it changes
        reportData.getReportOptions().addGroupNameField( group );
        return group;
    }

    /**
     * Returns the count of groups.
     * @return the count
     */
    public int getGroupCount()
    {
        return reportData.getGroupCount();
    }

    /**
     * Returns the count of subreports.
     * @return the count
     */
    public int getSubreportCount()
    {
        return subreports.size();
    }

    /**
     * Returns a subreport.
     * @param index the index
     * @return the engine of the subreport
     */
    public ReportEngine getSubreport( int index )
    {
        // Indexes follow the order of addSubreport; an index out of range throws
        // IndexOutOfBoundsException from the list.
        return subreports.get( index );
    }

    /**
     * Adds the engine of a subreport.
     * @param sub the engine of the subreport
     */
    void addSubreport( ReportEngine sub )
    {
        // parentEngine is set before the add, so the subreport answers isSubreport with true as
        // soon as it is listed.
        sub.parentEngine = this;
        subreports.add( sub );
    }

    /**
     * Returns the engine of the main report of a subreport.
     * @return the engine of the main report or null for a main report
     */
    public ReportEngine getParentEngine()
    {
        return parentEngine;
    }

    /**
     * Returns whether this engine is a subreport.
     * @return true for a subreport
     */
    public boolean isSubreport()
    {
        return parentEngine != null;
    }

    /**
     * Returns the id of the report: 0 for the main report.
     * @return the id
     */
    public int getReportId()
    {
        // Read from reportData, so the id changes when adopt installs a loaded definition.
        return reportData.id;
    }

    /**
     * Returns the subreport element that shows this report in the main report.
     * @return the element or null for a main report
     */
    public ChartGroup findSubreportLink()
    {
        // A main report has no parent and thus no element that shows it.
        if( parentEngine == null )
        {
            return null;
        }
        // Searches every element of every container of the parent; each container must be a
        // ReportContainer or the cast throws. A match needs the very same reportData object, not
        // an equal one, and the first match wins.
        for( SectionContainer container : parentEngine.reportData.getReportElements() )
        {
            for( ReportElement element : ( (ReportContainer)container ).getElements() )
            {
                if( element instanceof ChartGroup && ( (ChartGroup)element ).subreport == reportData )
                {
                    return (ChartGroup)element;
                }
            }
        }
        return null;
    }

    /**
     * Opens the subreports whose names are given, so they are rendered on demand.
     * @param names names separated by commas
     * @throws ReportException2 if a subreport does not exist
     */
    public void openSubreport( String names ) throws ReportException2
    {
        // Example: "Orders, 3," checks "Orders" and then "3" against the title and against the id
        // written as text of every subreport, and skips the empty entry after the last comma; the
        // first unknown name throws RptNotFound.
        for( String name : names.split( "," ) )
        {
            name = name.trim();
            boolean found = false;
            for( ReportEngine sub : subreports )
            {
                if( name.equals( sub.getReportTitle() ) || name.equals( String.valueOf( sub.getReportId() ) ) )
                {
                    found = true;
                }
            }
            // Empty entries never throw, so a trailing comma or an empty string passes.
            if( !found && !name.isEmpty() )
            {
                throw ReportExceptions.create( ErrorCode.RptNotFound, name );
            }
        }
    }

    /**
     * Returns whether the nodes of the outermost groups in the group tree carry no link to their pages. The engine
     * links the nodes of all groups.
     * @return false
     */
    public boolean isTopGroupLinkDisabled()
    {
        return false;
    }

    /**
     * Returns whether the report is of a special type without repeated group keys, like a data export.
     * @return true for the data formats
     */
    public boolean isSpecialType()
    {
        // Only the formats "data", "csv" and "xml" count; these are also the ones that pick
        // CsvExport2, CsvExport and XmlReportWriter in createRenderer.
        return "data".equals( format ) || "csv".equals( format ) || "xml".equals( format );
    }

    // ---------------------------------------------------------------- loading

    /**
     * Returns the URL of the report file.
     * @return the URL or null
     */
    public URL getReportUrl()
    {
        return reportUrl;
    }

    /**
     * Sets the URL of the report file; the listeners are told of the new source.
     * @param url the URL
     */
    public void setReportUrl( URL url )
    {
        this.reportUrl = url;
        // A null URL leaves the base URL of reportData as it was, but it is still stored and still
        // reported to the listeners.
        if( url != null )
        {
            reportData.baseUrl = url;
        }
        if( engineListeners != null )
        {
            ReportSource source = new ReportSource( this, url, System.currentTimeMillis() );
            // Listeners are called on a copy of the list, so a listener that adds another listener
            // while being told does not break the loop.
            for( ReportSourceListener listener : new ArrayList<>( engineListeners ) )
            {
                listener.handleSource( source );
            }
        }
    }

    /**
     * Sets the path of the report file and loads the report.
     * @param path file path or URL of the report
     * @throws ReportException2 if the report can not be loaded
     */
    public void setReportPath( String path ) throws ReportException2
    {
        // The path is kept even when it can not be resolved and the method then throws
        // RptNotFound.
        this.reportPath = path;
        URL url = ReportHelper.getURL( path );
        if( url == null )
        {
            throw ReportExceptions.create( ErrorCode.RptNotFound, path );
        }
        loadReport( url );
    }

    /**
     * Returns the path of the report file as it was set.
     * @return the path or null
     */
    public String getReportPath()
    {
        return reportPath;
    }

    /**
     * Loads the report from a URL: a ZIP file or an XML file.
     * @param url the URL of the report
     * @throws ReportException2 if the report can not be loaded
     */
    public void loadReport( URL url ) throws ReportException2
    {
        byte[] data;
        // The whole file is read into memory and the stream is closed by try-with-resources before
        // parsing; a read failure is reported as RptNotFound for the URL.
        try( InputStream in = url.openStream() )
        {
            data = in.readAllBytes();
        }
        catch( IOException e )
        {
            throw ReportExceptions.wrapWith( e, ErrorCode.RptNotFound, url );
        }
        // false: the properties stored in the loaded file replace defaultProperties.
        loadReportBytes( url, data, false );
    }

    /**
     * Loads the report from its file content. The definition read replaces the definition of this engine.
     * @param url the URL of the report
     * @param data the content of the report file
     * @param keepProperties true to keep the properties set before
     * @throws ReportException2 if the content is no report
     */
    public void loadReportBytes( URL url, byte[] data, boolean keepProperties ) throws ReportException2
    {
        ReportEngine loaded;
        // The content decides the reader, not the URL: a detectFileType result of 1 goes to the
        // ReportFactory stream loader, 2 is decoded as UTF-8 text for the XML reader, and anything
        // else is InvalidRpt. Both readers build a separate engine of the format of this engine.
        switch( ReportHelper.detectFileType( data ) )
        {
            case 1:
                try
                {
                    loaded = ReportFactory.loadFromStream( url, new ByteArrayInputStream( data ), format, null );
                }
                catch( IOException e )
                {
                    throw ReportExceptions.wrap( e );
                }
                break;
            case 2:
                BufferedReader reader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( data ), StandardCharsets.UTF_8 ) );
                loaded = ReportXmlReader.parseReport( null, reader, null, format );
                break;
            default:
                throw ReportExceptions.create( ErrorCode.InvalidRpt, url );
        }
        // adopt must come before setReportUrl: setReportUrl writes the base URL into reportData,
        // which would otherwise be the definition that adopt discards, and the listeners would be
        // told before the new definition is in place.
        adopt( loaded, keepProperties );
        setReportUrl( url );
    }

    /**
     * Takes the report definition of another engine of the same format.
     */
    private void adopt( ReportEngine loaded, boolean keepProperties )
    {
        // The definition is taken over, not rebuilt, and setDocument binds it to this engine
        // instead of the temporary loaded one.
        reportData = loaded.reportData;
        reportData.setDocument( this );
        queryFiles = loaded.queryFiles;
        // Only defaultProperties depend on keepProperties; properties and userProperties set on
        // this engine are kept in both cases.
        if( !keepProperties )
        {
            defaultProperties = loaded.defaultProperties;
        }
        subreports.clear();
        // Subreports are re-added through addSubreport so that their parentEngine points at this
        // engine and not at the temporary one.
        for( ReportEngine sub : loaded.subreports )
        {
            addSubreport( sub );
        }
        // Any earlier run is forgotten, so the new definition can be changed and executed;
        // renderer is left as it was.
        state = STATE_READY;
    }

    /**
     * Sets the properties that were stored with the report.
     * @param props the properties
     */
    public void setDefaultProperties( Properties props )
    {
        defaultProperties = props != null ? props : new Properties();
    }

    /**
     * Returns the properties that were stored with the report.
     * @return the properties
     */
    public Properties getDefaultProperties()
    {
        return defaultProperties;
    }

    /**
     * Returns the properties of the execution: the stored properties overlaid by the loaded and the user
     * properties.
     * @return the properties
     */
    public Properties getProperties()
    {
        // Layers in rising priority: defaultProperties, then properties, then userProperties.
        // Example: locale=en stored, locale=de loaded and locale=fr from the user gives fr. The
        // result is a new object, so changing it has no effect on the engine.
        Properties result = new Properties();
        result.putAll( defaultProperties );
        if( properties != null )
        {
            result.putAll( properties );
        }
        result.putAll( userProperties );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadProperties( Properties props ) throws ReportException2
    {
        // Checked before anything is merged, so a refused call changes nothing.
        checkReady();
        if( properties == null )
        {
            properties = new Properties();
        }
        // Entries are merged into the earlier ones; a null argument still leaves an empty
        // properties object behind.
        if( props != null )
        {
            properties.putAll( props );
            String locale = props.getProperty( "locale" );
            if( locale != null && !locale.isEmpty() )
            {
                // Underscores become hyphens for forLanguageTag, so "de_DE" is read as the tag
                // "de-DE"; an empty locale value leaves the locale alone.
                setLocale2( Locale.forLanguageTag( locale.replace( '_', '-' ) ) );
            }
        }
    }

    /**
     * Sets user properties of the export, for example the passwords of a PDF export (upass, opass).
     * @param props the properties
     */
    public void setUserProperties( Properties props )
    {
        // Replaces all earlier user properties; null just empties them.
        userProperties.clear();
        if( props != null )
        {
            userProperties.putAll( props );
        }
    }

    /**
     * Registers the query file of a report.
     * @param url the URL of the query file
     * @param reportId the id of the report
     */
    public void setQueryFile( URL url, int reportId )
    {
        // The map is created on first use; a second file for the same report id replaces the
        // first.
        if( queryFiles == null )
        {
            queryFiles = new HashMap<>();
        }
        queryFiles.put( Integer.valueOf( reportId ), url );
    }

    /**
     * Adds a resource that the report uses.
     * @param url the URL of the resource
     * @param type the type of the resource
     */
    public void addResource( URL url, int type )
    {
        // Only type 0 is handled, registered as the query file for the id of this report; every
        // other type is ignored.
        if( type == 0 )
        {
            setQueryFile( url, reportData.id );
        }
    }

    /**
     * Switches the update of references while the report is read.
     * @param update true while reading
     */
    public void setAutoUpdate( boolean update )
    {
        autoUpdate = update;
    }

    /**
     * Returns whether references are updated while the report is read.
     * @return true while reading
     */
    public boolean isAutoUpdate()
    {
        return autoUpdate;
    }

    /**
     * Marks the report as completely read.
     * @param value true when read
     */
    public void setFinalized( boolean value )
    {
        finalized = value;
    }

    /**
     * Returns whether the report is completely read.
     * @return true when read
     */
    public boolean isFinalized()
    {
        return finalized;
    }

    /**
     * Sets up the reference counters of the fields, so that unused fields are known.
     */
    public void initReferenceCounters()
    {
        // Each container of reportData is run through exit and then enter, in this order.
        for( SectionContainer container : reportData.getReportElements() )
        {
            container.exit();
            container.enter();
        }
    }

    /**
     * Sets the state back to ready if a finished execution exists, so the engine can run again.
     */
    public void resetStateIfNeeded()
    {
        // Only a finished engine is reset; a running one keeps its state. renderer is dropped so
        // that the next execute starts with a new CachedPages, which also discards a store given
        // by setConfig.
        if( state == STATE_FINISHED )
        {
            state = STATE_READY;
            renderer = null;
        }
    }

    /**
     * Returns the state: {@link #STATE_READY}, {@link #STATE_RUNNING} or {@link #STATE_FINISHED}.
     * @return the state
     */
    public int getState()
    {
        return state;
    }

    /**
     * Sets the state.
     * @param state the state
     */
    public void setState( int state )
    {
        // Stored as given, with no range check, and no thread waiting in waitForPages is woken by
        // it.
        this.state = state;
    }

    /**
     * Checks that the report may be changed: it does not execute and is not executed. The execution itself reads
     * the definitions of the report through the same methods.
     * @throws ReportException2 if the engine is executing or executed
     */
    public void checkReady() throws ReportException2
    {
        // Three cases pass: STATE_READY, reading with autoUpdate on, or a call from the execution
        // thread itself, whose rendering reaches these same setters. After a finished run every
        // other caller is refused until resetStateIfNeeded or a load sets STATE_READY again.
        if( state != STATE_READY && !autoUpdate && Thread.currentThread() != executionThread )
        {
            throw new ReportException2( "The report engine is executing or executed and can not be changed.", 0 );
        }
    }

    // ---------------------------------------------------------------- data and prompts

    /**
     * Sets the data of the report from arrays: one name per column and one array per row.
     * @param columnNames the names of the columns
     * @param rows the rows
     * @param isCached true if the data comes from a cache
     * @throws ReportException2 if the engine is not ready
     */
    public void setData( String[] columnNames, Object[][] rows, boolean isCached ) throws ReportException2
    {
        // Data marked as cached may be installed in any state; other data is subject to
        // checkReady.
        if( !isCached )
        {
            checkReady();
        }
        dataColumns = columnNames;
        dataRows = rows;
    }

    /**
     * Sets the data of the report from a result set: its columns by name and all its rows. The result set is closed.
     * @param rs the rows
     * @throws ReportException2 if the engine is not ready or the result set can not be read
     */
    public void setDataFromResultSet( ResultSet rs ) throws ReportException2
    {
        // try-with-resources closes the result set on success and on failure, so callers must not
        // use it afterwards.
        try( ResultSet results = rs )
        {
            // JDBC counts columns from 1, hence i + 1 for both the names and the values.
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for( int i = 0; i < names.length; i++ )
            {
                names[i] = meta.getColumnName( i + 1 );
            }
            // All rows are read into memory before setData; an empty result gives a zero-length
            // rows array, not null.
            List<Object[]> rows = new ArrayList<>();
            while( rs.next() )
            {
                Object[] row = new Object[names.length];
                for( int i = 0; i < names.length; i++ )
                {
                    row[i] = rs.getObject( i + 1 );
                }
                rows.add( row );
            }
            // checkReady runs only here, after every row has been read, so a refused call has
            // still consumed the result set.
            setData( names, rows.toArray( new Object[rows.size()][] ), false );
        }
        catch( SQLException e )
        {
            throw ReportExceptions.wrap( e );
        }
    }

    /**
     * Returns the names of the columns of the data set by {@link #setData(String[], Object[][], boolean)}.
     * @return the names or null
     */
    public String[] getDataColumns()
    {
        return dataColumns;
    }

    /**
     * Returns the rows of the data set by {@link #setData(String[], Object[][], boolean)}.
     * @return the rows or null if the report reads its data sources
     */
    public Object[][] getDataRows()
    {
        return dataRows;
    }

    /**
     * Returns a prompt field of the report by its name.
     * @param name the name, with or without the leading '?'
     * @return the prompt field or null
     */
    @Override
    public PromptField getDefinition( String name ) throws ReportException2
    {
        // One leading '?' is dropped, so "?Region" and "region" find the same prompt.
        if( name != null && name.startsWith( "?" ) )
        {
            name = name.substring( 1 );
        }
        ReportDatabase fields = getFields();
        // Names are compared without case and the first prompt in index order wins; a null name
        // never matches and gives null.
        for( int i = 0; i < fields.getPromptFieldCount(); i++ )
        {
            PromptField prompt = fields.getPromptField( i );
            if( prompt.getName().equalsIgnoreCase( name ) )
            {
                return prompt;
            }
        }
        return null;
    }

    /**
     * Sets the value of a prompt from its text form.
     * @param prompt the prompt
     * @param value the value as text
     * @throws ReportException2 if the text is no valid value of the prompt
     */
    public void applyPromptValue( PromptField prompt, String value ) throws ReportException2
    {
        // The text is converted by the value type of the prompt before assignValue, so a value
        // that does not parse is refused before the prompt changes.
        prompt.assignValue( parsePromptText( value, prompt.getValueType() ) );
    }

    /**
     * Converts the text form of a prompt value to the value type of the prompt: 6 number, 7 currency,
     * 8 boolean, 9 date, 10 time, 15 date time (ISO forms), any other type keeps the text.
     */
    private static Object parsePromptText( String value, int valueType ) throws ReportException2
    {
        // A null text stays null for every type.
        if( value == null )
        {
            return null;
        }
        try
        {
            switch( valueType )
            {
                case 6:
                case 7:
                    // Types 6 and 7 both give a Double: " 12.5 " becomes 12.5 after trimming.
                    return Double.valueOf( value.trim() );
                case 8:
                    // Boolean.valueOf never fails: "TRUE" gives true, and every other text, "yes"
                    // included, gives false.
                    return Boolean.valueOf( value.trim() );
                case 9:
                    // Dates must be written as yyyy-mm-dd and times as hh:mm:ss.
                    return java.sql.Date.valueOf( value.trim() );
                case 10:
                    return java.sql.Time.valueOf( value.trim() );
                case 15:
                    // The ISO separator 'T' becomes the space that Timestamp.valueOf expects, so
                    // both "yyyy-mm-ddThh:mm:ss" and "yyyy-mm-dd hh:mm:ss" are accepted.
                    return java.sql.Timestamp.valueOf( value.trim().replace( 'T', ' ' ) );
                default:
                    return value;
            }
        }
        catch( IllegalArgumentException e )
        {
            // NumberFormatException is an IllegalArgumentException, so bad numbers, dates and
            // times all end up as InvalidDataType with the offending text.
            throw ReportExceptions.create( ErrorCode.InvalidDataType, value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParameter( String name, String value ) throws ReportException2
    {
        // An unknown name is an error here, while getDefinition only returns null for it.
        PromptField prompt = getDefinition( name );
        if( prompt == null )
        {
            throw ReportExceptions.create( ErrorCode.NameNotFound, name );
        }
        applyPromptValue( prompt, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIntParameter( String name, int value ) throws ReportException2
    {
        PromptField prompt = getDefinition( name );
        if( prompt == null )
        {
            throw ReportExceptions.create( ErrorCode.NameNotFound, name );
        }
        // The Integer is assigned as it is, without the type conversion of applyPromptValue.
        prompt.assignValue( Integer.valueOf( value ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIntOption( String name, int value ) throws ReportException2
    {
        // Unlike loadProperties this does not call checkReady; the number is stored as decimal
        // text in properties, where getProperties shows it.
        if( properties == null )
        {
            properties = new Properties();
        }
        properties.setProperty( name, String.valueOf( value ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale2( Locale locale ) throws ReportException2
    {
        // A null locale is refused before anything changes.
        if( locale == null )
        {
            throw new IllegalArgumentException( "locale is null" );
        }
        // The display locale and the data locale get the same value, and the call recurses, so
        // every subreport below this engine gets it too.
        reportData.locale = locale;
        reportData.dataLocale = locale;
        for( ReportEngine sub : subreports )
        {
            sub.setLocale2( locale );
        }
    }

    /**
     * Returns the locale of the report.
     * @return the locale
     */
    public Locale getLocale()
    {
        return reportData.locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDpi( int dpi )
    {
        this.dpi = dpi;
    }

    /**
     * Returns the resolution for images of the report.
     * @return the dots per inch
     */
    public int getDpi()
    {
        return dpi;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle( String title )
    {
        // setTitle and setReportTitle both write the title of the DocumentInfo returned by
        // getReportDefinition.
        getReportDefinition().setReportTitle( title );
    }

    /**
     * Sets the title of the report.
     * @param title the title
     */
    public void setReportTitle( String title )
    {
        getReportDefinition().setReportTitle( title );
    }

    /**
     * Returns the title of the report.
     * @return the title or null
     */
    public String getReportTitle()
    {
        return getReportDefinition().getReportTitle();
    }

    /**
     * Sets the date that a signature of the export carries.
     * @param date the date
     */
    public void setSignDate( Date date )
    {
        signDate = date;
    }

    /**
     * Returns the date that a signature of the export carries: the set date or now.
     * @return the date
     */
    public Date getSignDate()
    {
        // Without a set date a new Date is made on each call, so two calls may return different
        // times.
        return signDate != null ? signDate : new Date();
    }

    /**
     * Sets the message of the last error of the data source, or null.
     * @param key the message
     */
    public void setFileKey( String key )
    {
        fileKey = key;
    }

    /**
     * Returns the message of the last error of the data source.
     * @return the message or null
     */
    public String getFileKey()
    {
        return fileKey;
    }

    /**
     * Adds a listener that is told when the report source changes.
     * @param listener the listener
     */
    public void addEngineListener( ReportSourceListener listener )
    {
        if( engineListeners == null )
        {
            engineListeners = new ArrayList<>();
        }
        engineListeners.add( listener );
    }

    /**
     * Adds a listener that is told of rendering events.
     * @param listener the listener
     */
    public void addRenderListener( ReportEventListener listener )
    {
        if( renderListeners == null )
        {
            renderListeners = new ArrayList<>();
        }
        renderListeners.add( listener );
    }

    /**
     * Returns the listeners of rendering events.
     * @return the listeners or null
     */
    public ArrayList<ReportEventListener> getRenderListeners()
    {
        // The live list, not a copy; it is null while no listener has been added.
        return renderListeners;
    }

    /**
     * Returns the errors of the executions.
     * @return the status
     */
    public Status getStatus2()
    {
        return status;
    }

    /**
     * Records an error message of the rendering.
     * @param message the message
     */
    public void addErrorMessage( String message )
    {
        // The error carries the id of reportData, so it names the report it came from.
        status.addError( new ErrorInfo( null, reportData.id, message ) );
    }

    /**
     * Records an error message of the rendering, as the error handler of the renderers.
     * @param message the message
     */
    public void addError( String message )
    {
        addErrorMessage( message );
    }

    // ---------------------------------------------------------------- execution

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConfig( PageStore store )
    {
        // Takes effect on the next execute, which creates a CachedPages only when no store was
        // given; resetStateIfNeeded drops it again.
        renderer = store;
    }

    /**
     * {@inheritDoc} The pages are rendered in a thread of their own; the methods that return pages wait
     * for them.
     */
    @Override
    public void execute() throws ReportException2
    {
        // the engine's environment (configuration, plug-ins for sorting and data) starts with the first run
        ReportEnvironment.initialize();
        // state is tested and set under pageLock, so of two concurrent calls only one starts a
        // thread; the other, like any call outside STATE_READY, returns silently.
        synchronized( pageLock )
        {
            if( state != STATE_READY )
            {
                return;
            }
            state = STATE_RUNNING;
            // The error of a previous run is cleared so that waitForPages does not rethrow it for
            // this run.
            executionError = null;
            if( renderer == null )
            {
                renderer = new CachedPages();
            }
            // The store is handed to reportData before the thread exists, so rendering always has
            // a target.
            reportData.setPageStore( renderer );
        }
        // The definition is captured in a local, so the running thread keeps rendering the same
        // object even if adopt later replaces reportData.
        final ReportEngine2<?> report = reportData;
        Thread thread = new Thread( () -> {
            try
            {
                report.run();
                // the group tree goes to the page store last; a cached store counts the report finished with it.
                // The HTML export has its group tree (the files 0.json and its script) in its last page.
                GroupTree tree = report.getGroupTree2();
                PageStore store = report.getPageStore();
                // For formats starting with "htm" that produced pages, the data of the last page
                // is appended once more as the final entry; otherwise the final entry is the bytes
                // of the group tree, or an empty array when there is no tree.
                boolean html = format.startsWith( "htm" ) && store.getPageCount() > 0;
                store.addPage2( html ? store.getPageData( store.getPageCount() ) : tree != null ? tree.toBytes() : new byte[0] );
                // finishPages comes after the final entry, so the store closes with it.
                report.getPageStore().finishPages();
                Throwable error = report.lastError;
                // An error recorded by the report only fails the run when no page came out; with
                // at least one page the pages win and the error is not rethrown.
                if( error != null && report.getPageStore().getPageCount() == 0 )
                {
                    executionError = error;
                }
            }
            catch( Throwable th )
            {
                // Any throwable, errors included, is kept for waitForPages and printed, so a
                // failed run still reaches the finally block.
                executionError = th;
                ReportHelper.printStackTrace( th );
            }
            finally
            {
                // The state change and notifyAll happen under pageLock in every case, so threads
                // in waitForPages wake even after a failure.
                synchronized( pageLock )
                {
                    state = STATE_FINISHED;
                    pageLock.notifyAll();
                }
            }
        }, "Report Execution" );
        // A daemon thread, so an unfinished rendering does not keep the JVM alive.
        thread.setDaemon( true );
        // Stored before start, so checkReady already recognises the thread from its first step.
        executionThread = thread;
        thread.start();
    }

    /**
     * Waits until the execution is finished and throws its error.
     */
    private void waitForPages() throws ReportException2
    {
        // Page accessors start the execution lazily: an engine still in STATE_READY is executed
        // first.
        if( state == STATE_READY )
        {
            execute();
        }
        synchronized( pageLock )
        {
            // The loop re-checks the state after each wake-up and at least every 1000 ms, so
            // spurious wake-ups do no harm and the state is seen even without a notification.
            while( state == STATE_RUNNING )
            {
                try
                {
                    pageLock.wait( 1000 );
                }
                catch( InterruptedException e )
                {
                    // The interrupt flag is restored before the exception, so callers further up
                    // still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw ReportExceptions.create( ErrorCode.Interrupted );
                }
            }
        }
        // The error of a failed run is thrown again on every later call, until a new run clears
        // it.
        if( executionError != null )
        {
            throw ReportExceptions.wrap( executionError );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() throws ReportException2
    {
        waitForPages();
        // The count comes from renderer, the store that execute prepared for this run.
        return renderer.getPageCount();
    }

    /**
     * Returns the index of the last page, the count of pages.
     * @return the index of the last page
     * @throws ReportException2 if the execution fails
     */
    public int getLastPageIndex() throws ReportException2
    {
        // Pages are numbered from 1, so the last index equals the count.
        return getPageCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int page ) throws ReportException2
    {
        waitForPages();
        // Pages are counted from 1: with 3 pages, page 0 or 4 throws PageOutOfRange with the page
        // asked for and the count, here "4" and "3".
        if( page < 1 || page > renderer.getPageCount() )
        {
            throw ReportExceptions.create( ErrorCode.PageOutOfRange, String.valueOf( page ), String.valueOf( renderer.getPageCount() ) );
        }
        return renderer.getPageData( page );
    }

    /**
     * Returns the group tree of the rendered report.
     * @return the group tree data
     * @throws ReportException2 if the execution fails
     */
    public byte[] getGroupTree() throws ReportException2
    {
        waitForPages();
        // Read from the page store only after the run is finished.
        return renderer.getGroupTree();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricSource getLayout()
    {
        return reportData.getProgressTracker();
    }

    /**
     * Stops the execution and releases the rendered pages.
     */
    public void stop()
    {
        // The thread is read once, so the check and the wait below refer to the same thread.
        Thread thread = executionThread;
        // Rendering is asked to stop before the wait, so the wait ends once the execution thread
        // notices.
        reportData.stopRendering();
        // A call from the execution thread itself does not wait for its own thread and goes
        // straight on to releasing the store.
        if( thread != null && thread != Thread.currentThread() )
        {
            ReportHelper.waitForThread( thread );
        }
        if( renderer != null )
        {
            renderer.stop();
        }
        synchronized( pageLock )
        {
            // Only a running state moves to STATE_FINISHED, and a ready engine stays ready;
            // notifyAll wakes waiters in either case.
            if( state == STATE_RUNNING )
            {
                state = STATE_FINISHED;
            }
            pageLock.notifyAll();
        }
    }

    // ---------------------------------------------------------------- reading the XML of a report file

    /**
     * Handles the children of the Report element of a report file: the data sources and their tables, the joins, the
     * lists of the fields, the record and group selection formulas, the report properties and the area pairs with
     * their areas and sections. Groups of the file are numbered in the order they appear.
     */
    @Override
    public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> params )
    {
        // Each child of the Report element gets the handler returned here; tags not listed get
        // null.
        switch( ReportTag.ofName( name ) )
        {
            case ReportProperties:
                return reportData.getDataContext();
            case AreaPair:
                // A missing type attribute gives -1, which leads to a plain AreaSelector.
                String type = attributes.getValue( "type" );
                int areaType = type == null ? -1 : ReportXmlWriter.lookupCode( type );
                // Area pairs with code 30 are numbered through the counter "AreaPairGroupCount" in
                // params, which lives for one parse: the first such pair gets 1, the next 2.
                if( areaType == 30 )
                {
                    Integer count = (Integer)params.get( "AreaPairGroupCount" );
                    int id = count == null ? 1 : count.intValue() + 1;
                    params.put( "AreaPairGroupCount", Integer.valueOf( id ) );
                    // Example: reading into a report whose getGroupCount is 0, the first pair gets
                    // id 1 > 0 and creates a group, and the second gets id 2 > 1 and creates
                    // another; groups that already exist are reused by number.
                    if( id > reportData.getGroupCount() )
                    {
                        // the groups of the file are created in their order; their properties set the field
                        addGroup( new AreaPairRenderer( reportData ) );
                    }
                    return new AreaSelector( areaType, reportData, id );
                }
                return new AreaSelector( areaType, reportData );
            case Datasource:
                return new DatasourceReader();
            case Database:
                return new DatabaseReader();
            case FormulaFields:
            case PromptFields:
            case SQLFields:
            case SummaryFields:
            case SortFields:
                return new FieldListReader();
            case Field:
                // A Field directly below Report carries a selection formula, and its type
                // attribute picks which one.
                return readSelectionFormula( attributes.getValue( "type" ) );
            case Warning:
                return new WarningReader();
            default:
                return null;
        }
    }

    /**
     * Creates the record or group selection formula of a Field element of the Report element.
     * @param type the type attribute: RecordSelection or GroupSelection
     * @return the formula, or null for another type
     */
    private ElementHandler readSelectionFormula( String type )
    {
        // The formula object is made before the type is known and discarded for other types.
        PropertyFormula formula = new PropertyFormula( reportData );
        if( "RecordSelection".equals( type ) )
        {
            formula.setFormulaType( PropertyFormula.FORMULA_TYPE_RECORD_SELECTION );
            // Same slot as setRecordSelection; the formula is returned as the handler so that its
            // own content is read into it.
            reportData.setReportHeaderSection( formula );
            return formula;
        }
        if( "GroupSelection".equals( type ) )
        {
            formula.setFormulaType( PropertyFormula.FORMULA_TYPE_GROUP_SELECTION );
            reportData.setReportFooterSection( formula );
            return formula;
        }
        return null;
    }

    /**
     * The base of the readers of the children of the Report element: they take no text and capture no DOM.
     */
    private abstract static class ChildReader implements ElementHandler
    {
        /**
         * Subclasses override only beginElement, and WarningReader also handleText.
         */
        @Override
        public void handleText( String text, Map<String, Object> params )
        {
            // no text
        }

        @Override
        public void endElement( ReportTag tag, String name, Map<String, Object> params )
        {
            // nothing to finish
        }

        @Override
        public boolean isDomCapture()
        {
            return false;
        }

        @Override
        public void handleNode( Node node, Map<String, Object> params )
        {
            // no DOM capture
        }
    }

    /**
     * Reads a Datasource element: a data source of the report with the name of its configuration and its tables.
     */
    private final class DatasourceReader extends ChildReader
    {
        private final Datasource datasource;

        DatasourceReader()
        {
            // Each Datasource element adds a new data source with empty connection parameters; its
            // children fill in the configuration name and the tables.
            Datasource created = null;
            try
            {
                created = reportData.getCache().setConnectionParams( "", "", "", "", "", null );
            }
            catch( ReportException2 e )
            {
                // When creation fails the error is printed and datasource stays null, so every
                // child of this element is ignored.
                ReportHelper.printStackTrace( e );
            }
            datasource = created;
        }

        @Override
        public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> params )
        {
            if( datasource == null )
            {
                return null;
            }
            switch( ReportTag.ofName( name ) )
            {
                case DataSourceConfiguration:
                    String configName = attributes.getValue( "name" );
                    // An empty or missing name keeps the data source as created.
                    if( configName != null && configName.length() > 0 )
                    {
                        datasource.setDataSourceName( configName );
                    }
                    return null;
                case Tablesource:
                    String alias = attributes.getValue( "alias" );
                    String identifier = attributes.getValue( "databaseIdentifier" );
                    // The databaseIdentifier attribute names the table and falls back to the alias
                    // when missing; the table returned reads its own children.
                    return datasource.getOrAddTable( identifier != null ? identifier : alias, alias );
                default:
                    return null;
            }
        }
    }

    /**
     * Reads the Database element: the joins between the tables.
     */
    private final class DatabaseReader extends ChildReader
    {
        @Override
        public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> params )
        {
            // Only Join children are read; anything else is skipped.
            if( ReportTag.ofName( name ) != ReportTag.Join )
            {
                return null;
            }
            // The join type comes from the type attribute through DatabaseTables.codeToJoinType;
            // from and to are passed as written in the file.
            Join join = new Join( reportData, DatabaseTables.codeToJoinType( attributes.getValue( "type" ) ), attributes.getValue( "from" ),
                                  attributes.getValue( "to" ) );
            // The join is added to the joins of the cache before its children are read, so it is
            // kept even if they are empty.
            reportData.getCache().getJoins().add( join );
            return join;
        }
    }

    /**
     * Reads a list of fields: each Field element becomes a field of its type in the report, which reads its own
     * children.
     */
    private final class FieldListReader extends ChildReader
    {
        @Override
        public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> params )
        {
            if( ReportTag.ofName( name ) != ReportTag.Field )
            {
                return null;
            }
            // valueType, when present, must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException.
            String valueType = attributes.getValue( "valueType" );
            int fieldType = ReportXmlWriter.lookupCode( attributes.getValue( "type" ) );
            ReportField field;
            switch( fieldType )
            {
                // Each kind of field is appended to its own array of reportData through
                // ReportDatabase.appendField and a cast to the type of that array.
                case ReportField.PROMPT_VAR_FIELD_TYPE:
                    PromptField prompt = new PromptField( reportData );
                    if( valueType != null )
                    {
                        prompt.setValueType( Integer.parseInt( valueType ) );
                    }
                    // Prompt fields return early because their value type is set through
                    // setValueType rather than through the valueType field below.
                    reportData.setFormulaDefinitions( (PromptField[])ReportDatabase.appendField( reportData.getFormulaDefinitions(), prompt ) );
                    return prompt;
                case ReportField.FORMULA_FIELD_TYPE:
                    field = new PropertyFormula( reportData );
                    reportData.sections = (PropertyFormula[])ReportDatabase.appendField( reportData.sections, field );
                    break;
                case ReportField.SQL_EXPR_FIELD_TYPE:
                    field = new SqlField( reportData );
                    reportData.charts = (SqlField[])ReportDatabase.appendField( reportData.charts, field );
                    break;
                case ReportField.SUMMARY_FIELD_TYPE:
                    field = new SummaryField( reportData );
                    reportData.pictures = (SummaryField[])ReportDatabase.appendField( reportData.pictures, field );
                    break;
                case ReportField.SORT_FIELD_TYPE:
                    field = new SortField( reportData );
                    reportData.crosstabs = (SortField[])ReportDatabase.appendField( reportData.crosstabs, field );
                    break;
                // A field of an unknown type is not added and its content gets no handler.
                default:
                    return null;
            }
            if( valueType != null )
            {
                // Applied after the field is in its array; the field is returned so that its own
                // children are read into it.
                field.valueType = Integer.parseInt( valueType );
            }
            return field;
        }
    }

    /**
     * Reads a Warning element: the text is logged as a warning of the report file.
     */
    private static final class WarningReader extends ChildReader
    {
        @Override
        public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> params )
        {
            // No children are read; only the text of the element counts.
            return null;
        }

        @Override
        public void handleText( String text, Map<String, Object> params )
        {
            // Logged through ReportHelper.warn; the report definition is not changed.
            ReportHelper.warn( text );
        }
    }

    /**
     * As the handler of the Report element itself, the engine ignores text, never captures DOM and
     * acts only when an element ends.
     */
    @Override
    public void handleText( String text, Map<String, Object> params )
    {
        // the Report element holds no text
    }

    @Override
    public void endElement( ReportTag tag, String name, Map<String, Object> params )
    {
        // the summaries of the file name their groups by number: link them once the groups are read
        if( ReportTag.ofName( name ) == ReportTag.Report && reportData.pictures != null )
        {
            // pictures holds the summary fields that FieldListReader appends, so when no summary
            // was read there is nothing to link and the step is skipped.
            ReportEnvironment.resolveFieldLinks( reportData );
        }
    }

    @Override
    public boolean isDomCapture()
    {
        return false;
    }

    @Override
    public void handleNode( Node node, Map<String, Object> params )
    {
        // no DOM capture
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Example: an engine for pdf without a URL gives "ReportEngine[pdf, null]".
        return "ReportEngine[" + format + ", " + reportUrl + "]";
    }

    /**
     * @return true if exports decide the visibility of sections by their hide-on-export flags instead of their
     *         suppress flags
     */
    public boolean useExportVisibility()
    {
        // False until setUseExportVisibility is called.
        return exportVisibility;
    }

    /**
     * @param exportVisibility true if exports use the hide-on-export flags of the sections
     */
    public void setUseExportVisibility( boolean exportVisibility )
    {
        this.exportVisibility = exportVisibility;
    }

    /**
     * Declared after its accessors and false by default.
     */
    private boolean exportVisibility;
}
