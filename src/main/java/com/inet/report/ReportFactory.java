package com.inet.report;

import com.inet.classloader.ClassLoaderManager;
import com.inet.lib.layout2.ColorUtils;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.config.font.FontRegistry;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.cache2.CoreDataUtils;
import com.inet.report.error.ErrorCode;
import com.inet.report.export.ReportParser;
import com.inet.report.export.ReportTag;
import com.inet.report.export.ResourceStore;
import com.inet.report.export.ZipReportFile;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.signing.SignerProvider2;
import com.inet.report.translate.ReportTranslationFactory;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.EventListener;
import java.util.Properties;
import java.util.Vector;

/**
 * Static helper methods for creating, loading and saving reports.
 */
public class ReportFactory implements Serializable
{

    /**
     * Inverse of fieldTypeMap: fieldTypeMap[13] is 6 and fieldOrderMap[6] is 13, so changing one
     * array means changing the other.
     */
    static final int[] fieldOrderMap;

    // property id of each report field, by field index
    static final int[] fieldTypeMap;

    private static final URL emptyFileUrl;
    /**
     * emptyFileUrl is assigned in finally so the final field gets exactly one value; it stays null
     * if the URL cannot be built.
     */
    static
    {
        URL result = null;
        try
        {
            result = new URL( "file://" );
        }
        catch( MalformedURLException err )
        {
            ReportHelper.printStackTrace( err );
        }
        finally
        {
            emptyFileUrl = result;
        }
        // Both arrays hold each value 0 to 26 once, so 27 entries each; ensureFieldsInitialized
        // sizes the field array from fieldTypeMap.length.
        fieldOrderMap = new int[]{ 0, 1, 2, 3, 4, 5, 13, 17, 14, 15, 6, 7, 8, 9, 10, 11, 12, 16, 18, 19, 20, 21, 22, 23, 24, 25,
                                   26 };
        fieldTypeMap = new int[]{ 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 6, 8, 9, 17, 7, 18, 19, 20, 21, 22, 23, 24, 25,
                                  26 };
    }

    private static final long serialVersionUID = -7299948145623704228L;

    // colors packed as 0xBBGGRR
    public static final int COLOR_AQUA = 16776960;

    public static final int COLOR_BLACK = 0;

    /**
     * Example of the packing: blue is 0xFF0000 in the top byte, while red (255) is 0x0000FF in the
     * low byte.
     */
    public static final int COLOR_BLUE = 16711680;

    public static final int COLOR_FUCHSIA = 16711935;

    public static final int COLOR_GRAY = 8421504;

    public static final int COLOR_GREEN = 32768;

    public static final int COLOR_LIME = 65280;

    public static final int COLOR_MAROON = 128;

    public static final int COLOR_NAVY = 8388608;

    /**
     * Not a packed RGB value; -1 lies outside the 0 to 0xFFFFFF range of the real colors.
     */
    public static final int COLOR_NONE = -1;

    public static final int COLOR_OLIVE = 32896;

    public static final int COLOR_PURPLE = 8388736;

    public static final int COLOR_RED = 255;

    public static final int COLOR_SILVER = 12632256;

    public static final int COLOR_TEAL = 8421376;

    public static final int COLOR_WHITE = 16777215;

    public static final int COLOR_YELLOW = 65535;

    public static final int COLOR_PINK = 13355263;

    public static final int COLOR_BROWN = 2763429;

    /**
     * Only static helpers; no instances.
     */
    private ReportFactory()
    {
    }

    /**
     * Lays out the fields of the detail area in columns.
     */
    public static ReportEngine layoutColumns( ReportEngine engine, int colgap, int colheight, int getH, int colwidth, boolean bHidden,
                                              Vector vec_field ) throws ReportException2
    {
        // Changes the given engine in place and returns that same engine; the fixed label text
        // replaces both group header and footer labels.
        ReportEngine2 eg2 = engine.reportData;

        eg2.getDataContext().formatGroupsWithMultipleColumns = bHidden;
        eg2.getDataContext().setFormatWithMultipleColumns( true );
        eg2.getDataContext().mailingLabelType1 = "User-Defined Label";
        eg2.getDataContext().mailingLabelType2 = "User-Defined Label";
        eg2.getDataContext().setMailingLabelHeight( colheight );

        eg2.getDataContext().setHorizontal( colgap );
        eg2.getDataContext().setVertical( getH );
        eg2.getDataContext().setMailingLabelWidth( colwidth );

        // The first field goes into the existing section 0 of area "D", so that section must
        // already exist; every later field gets a new section.
        Area2 at = eg2.getAreaByName( "D" );

        ReportField f_prev = null;
        for( int i = 0; i < vec_field.size(); i++ )
        {
            ReportField f = (ReportField)vec_field.elementAt( i );
            // Same height for every field, truncated by integer division: colheight 600, colwidth
            // 200 and 4 fields give (600 - 100) / 4 = 125. An empty vector skips the loop, so
            // there is no division by zero.
            int y = ( colheight - ( colwidth / 2 ) ) / vec_field.size();
            if( i == 0 )
            {
                ReportContainer section = at.getSection( 0 );
                // colgap is used as the field width here.
                section.createDataField( f, 0, 0, colgap, y );

                section.setWidth( eg2.getDataContext().getPageWidth() );
            }
            else
            {
                ReportContainer section = at.addSection();
                section.setWidth( eg2.getDataContext().getPageWidth() );
                section.createDataField( f, 0, 0, colgap, y );
            }
        }
        return engine;
    }

    /**
     * @deprecated replaced by {@link #createReport(String)}
     */
    @Deprecated
    public static ReportEngine createJavaReport()
    {
        return createReport( "java" );
    }

    /**
     * Returns an instance of <code>java.awt.Font</code>.
     *
     * @param name the name of the wanted font
     * @param style the style of the wanted font
     * @param size the size of the wanted font
     * @return the font
     */
    public static final Font getFont( String name, int style, int size )
    {
        return FontRegistry.getFont( name, style, size );
    }

    /**
     * Set some default settings for header/footer, etc.
     */
    static void applyDefaultPageSetup( ReportEngine report )
    {
        // Replaces the groups and areas of the report with the default layout; any failure is
        // logged, not thrown, and can leave the report part-way set up.
        ReportEngine2 eg = report.reportData;
        try
        {
            String orientation = ReportEnvironment.config.get( ConfigProperty.defaultOrientation.getKey(),
                                                               ConfigProperty.defaultOrientation.getDefault() );
            int paperSize = Integer.parseInt( ReportEnvironment.config.get( ConfigProperty.defaultPaperSize.getKey(),
                                                                            ConfigProperty.defaultPaperSize.getDefault() ) );
            // Orientation is stored as text but must parse as an int; a missing or non-numeric
            // setting only logs a note and keeps the engine's current paper format.
            eg.getDataContext().setPaperSize( Integer.parseInt( orientation ), paperSize );
        }
        catch( Throwable ex )
        {
            ReportHelper.info( "Could not read default paper size from the Acme Printworks configuration." );
        }

        try
        {
            eg.getVariableStore().setCreated( new Date( System.currentTimeMillis() ) );

            eg.textFields = null;
            // Three groups: index 0 holds the page header and footer, index 1 the report header
            // and footer, index 2 the detail area as header only.
            eg.setGroups( new AreaPairRenderer[3] );

            AreaPairRenderer[] groups = eg.getGroups();
            groups[0] = new AreaPairRenderer( eg );
            groups[0].setAreaType( 24 );
            groups[1] = new AreaPairRenderer( eg );
            groups[1].setAreaType( 27 );
            groups[2] = new AreaPairRenderer( eg );
            groups[2].setAreaType( 33 );

            eg.pageHeaderArea = new Area2( 25, eg );
            eg.pageFooterArea = new Area2( 26, eg );
            eg.reportHeaderArea = new Area2( 28, eg );
            eg.reportFooterArea = new Area2( 29, eg );
            eg.detailArea = new Area2( 34, eg );

            groups[0].header = eg.pageHeaderArea;
            groups[0].footer = eg.pageFooterArea;

            groups[1].header = eg.reportHeaderArea;
            groups[1].footer = eg.reportFooterArea;

            groups[2].header = eg.detailArea;

            // Runs after the groups and areas exist and before sections are added, so the section
            // loop sees the new areas.
            resetReport( report );

            for( int i = 0; i < report.getAreaCount(); i++ )
            {
                Area2 area = report.getArea( i );
                if( area != null )
                {
                    ReportContainer section = area.addSection();
                    // Each section spans the printable width: paper 12000 with left margin 1000
                    // and right margin 800 gives width 10200. Its x is 0, at the left margin,
                    // where the writers place it.
                    section.x = 0;
                    section.width = eg.getDataContext().getPageWidth() - eg.getDataContext().getMarginRight()
                                    - eg.getDataContext().getMarginLeft();
                }
            }
        }
        catch( Throwable ex )
        {
            ReportHelper.printStackTrace( ex );
        }
    }

    // sets up a report with only a report header and a detail group
    static void resetPageSetup( ReportEngine report, ReportEngine2 dummyEG )
    {
        // Same idea as applyDefaultPageSetup but with no page header or footer group; here
        // sections are added before resetReport runs.
        try
        {
            ReportEngine2 eg = report.getReportData();

            eg.textFields = null;
            eg.setGroups( new AreaPairRenderer[2] );
            AreaPairRenderer[] groups = eg.getGroups();

            groups[0] = new AreaPairRenderer( eg );
            groups[0].setAreaType( 27 );
            groups[1] = new AreaPairRenderer( eg );
            groups[1].setAreaType( 33 );

            eg.reportHeaderArea = new Area2( 28, eg );
            eg.reportFooterArea = new Area2( 29, eg );
            eg.detailArea = new Area2( 34, eg );

            groups[0].header = eg.reportHeaderArea;
            groups[0].footer = eg.reportFooterArea;

            groups[1].header = eg.detailArea;

            for( int i = 0; i < report.getAreaCount() + 2; i++ )
            {
                Area2 area = report.getArea( i );
                if( area != null )
                    area.addSection();
            }

            resetReport( report );

            if( eg.crosstabs == null )
            {
                eg.crosstabs = new SortField[0];
            }
        }
        catch( Throwable ex )
        {
            ReportHelper.printStackTrace( ex );
        }
    }

    /**
     * init some common properties of the engine
     */
    static void resetReport( ReportEngine report ) throws Exception
    {
        // Version, base URL, field array, cache flags and names, crosstabs, modification date and
        // reference counters are all reset; the URL constructor may throw.
        report.reportData.getDataContext().setMajorVersion( ReportEngine.getMajorVersion() );
        report.reportData.baseUrl = new URL( "file://" );
        report.setFileKey( null );
        ensureFieldsInitialized( report );
        // Six flags and two names are expected by the cache; all start as false and null.
        report.reportData.getCache().setFlags( new boolean[6] );
        for( int i = 0; i < report.reportData.getCache().getFlags().length; i++ )
        {
            report.reportData.getCache().getFlags()[i] = false;
        }

        report.reportData.getCache().setNames( new String[2] );
        report.reportData.getCache().getNames()[0] = null;
        report.reportData.getCache().getNames()[1] = null;

        report.reportData.crosstabs = new SortField[0];
        report.reportData.getVariableStore().setModified( new Date( System.currentTimeMillis() ) );
        report.initReferenceCounters();
    }

    /**
     * create all field objects for the given report.
     *
     * @param report the report
     */
    static void ensureFieldsInitialized( ReportEngine report )
    {
        // Only an array of exactly 27 entries is kept; any other existing array is replaced as a
        // whole and its entries are discarded.
        if( report.reportData.areas != null && report.reportData.areas.length == fieldTypeMap.length )
            return;

        int count = fieldTypeMap.length;
        SpecialField[] areas = new SpecialField[count];
        report.reportData.areas = areas;
        for( int i = 0; i < count; i++ )
        {
            SpecialField ff = new SpecialField( report.reportData );
            areas[i] = ff;
            // valueTypeBackup keeps the index, operation the mapped id: index 13 gets operation 6
            // and so value type 6.
            ff.valueTypeBackup = i;
            ff.operation = fieldTypeMap[i];

            assignFieldType( ff );
        }
    }

    /**
     * Assign the field-type to the given field.
     *
     * @param f the report-field
     */
    static void assignFieldType( SpecialField f )
    {
        // Operation 21, and any value outside 0 to 26, matches no case, so valueType keeps
        // whatever the FormulaValue constructor set.
        switch( f.operation )
        {
            case 0:
            case 2:
            case 4:
            case 16:
                f.valueType = 9;
                break;
            case 1:
            case 3:
            case 5:
                f.valueType = 10;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 18:
            case 19:
                f.valueType = 6;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                f.valueType = 11;
                break;
        }
    }

    /**
     * Create a new report for the given export format and apply the default page setup.
     */
    public static ReportEngine createReport( String format )
    {
        // Returns null instead of throwing when creation fails, so callers must check the result.
        try
        {
            ReportEngine ee = new ReportEngine( format );
            applyDefaultPageSetup( ee );
            ee.reportData.resetProgressTracker(); // to be sure that the engine is new at this point
            return ee;
        }
        catch( Exception ex )
        {
            ReportHelper.printStackTrace( ex );
        }
        return null;
    }

    /**
     * Applies the given properties to the report.
     */
    public static void applyProperties( ReportEngine report, Properties prop, ReportPropertyConfigurer parameters,
                                        Object form ) throws ReportException2
    {
        ReportEnvironment.runReport( null, report, prop, parameters, form, true );
    }

    /** Save the report to a directory or to a file. */
    public static void saveReport( File rptFile, ReportEngine engine ) throws ReportException2
    {
        // A directory gets the directory form, anything else the single-file form; the saved flags
        // change only after a write that did not throw.
        try
        {
            if( rptFile.isDirectory() )
            {
                ResourceStore.updateFile( engine, rptFile );
            }
            else
            {
                ResourceStore.saveToFile( engine, rptFile );
            }
        }
        catch( IOException e )
        {
            throw ReportExceptions.wrap( e );
        }
        engine.getReportDefinition().setModified( new Date() );
        engine.getPageFormat().setMajorVersion( ReportEngine.getMajorVersion() );
    }

    /**
     * Save the report as directory in the file system.
     */
    public static void saveReportToFile( File target, ReportEngine engine ) throws ReportException2
    {
        try
        {
            ResourceStore.updateFile( engine, target );
        }
        catch( FileNotFoundException e )
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own error code.
            throw ReportExceptions.wrapWith( e, ErrorCode.AccessDeniedOrFileNotExists, target.getName() );
        }
        catch( IOException e )
        {
            throw ReportExceptions.wrap( e );
        }
        engine.getReportDefinition().setModified( new Date() );
        engine.getPageFormat().setMajorVersion( ReportEngine.getMajorVersion() );
    }

    /**
     * Save the report into the given stream.
     */
    public static void saveReportToStream( OutputStream out, ReportEngine engine ) throws ReportException2, IOException
    {
        // The saved flags are set only if writing to the stream did not throw.
        ResourceStore.saveToStream( engine, out, engine.getReportUrl() );
        engine.getReportDefinition().setModified( new Date() );
        engine.getPageFormat().setMajorVersion( ReportEngine.getMajorVersion() );
    }

    /**
     * This is the standard helper method to create instances of <code>ReportEngine</code> by loading a report.
     *
     * @param reportDirectory a report file or a local directory containing a report
     * @return the loaded report
     * @throws ReportException2 error loading the file as report.
     * @see #loadFromStream
     */
    public static ReportEngine openReport( File reportDirectory ) throws ReportException2
    {
        return loadReport( reportDirectory, null, null, null );
    }

    /**
     * @deprecated this method should not be used.
     */
    @Deprecated
    public static ReportEngine openReportLegacy( File reportDirectory ) throws IOException, ReportException2
    {
        return loadFromFile( reportDirectory, null, null );
    }

    /**
     * Creates a report for the given export format and loads it from a directory.
     *
     * @param path where to find the report
     * @param format the named format for exports
     * @return the loaded report
     * @throws IOException IO issues
     * @throws ReportException2 loading issues
     */
    private static ReportEngine loadFromFile( File path, Properties props, String format ) throws IOException, ReportException2,
                                                                                          IllegalArgumentException
    {
        ReportEngine result = createReport( format );
        loadDirectory( result, path, props );
        return result;
    }

    /**
     * Load a report from directory.
     *
     * @param result the engine that will get the parsed data
     * @param dir the file from which the report should be loaded.
     * @param props optional set properties
     * @throws IOException IO issues
     * @throws ReportException2 loading issues
     * @throws IllegalArgumentException if parameter 'dir' is no directory
     */
    static void loadDirectory( ReportEngine result, File dir, Properties props ) throws IOException, ReportException2,
                                                                                 IllegalArgumentException
    {
        // Loads into an existing engine; metadata and default properties are applied before
        // parsing, so parsed content overrides them.
        if( dir == null || !dir.isDirectory() )
        {
            throw new IllegalArgumentException( "parameter 'dir' is null or not a directory file" );
        }
        byte[] readed = null;
        ZipReportFile reader = null;
        try
        {
            reader = new ZipReportFile( dir );
        }
        catch( FileNotFoundException ex )
        {
            throw ReportExceptions.wrapWith( ex, ErrorCode.FileNotFound, dir, ex.getMessage() );
        }

        reader.fillMetadata( result.getReportDefinition() );
        result.setDefaultProperties( reader.getMetaProperties() );

        ReportParser parser = ReportParser.create();
        // Element handlers read the ZIP reader from the parser parameters under this key.
        parser.getParams().put( "KEY_RF_READER", reader );
        result.setAutoUpdate( true );
        // Auto-update is on only while parsing; finally turns it off even when parsing throws.
        try
        {
            parser.parseReport( result, ReportTag.Report, reader.getContent() );
        }
        finally
        {
            result.setAutoUpdate( false );
        }

        byte[] imgData = reader.getThumbnail();

        if( imgData != null )
        {
            result.getReportDefinition().setThumbnailData( imgData );
        }

        // The report URL is set only after a successful parse; properties, if given, are applied
        // last.
        result.setReportUrl( dir.toURI().toURL() );
        result.reportData.setTranslations( ReportTranslationFactory.create( reader ) );
        GenericBreakPointProvider.initialize( result );
        if( props != null )
        {
            ReportEnvironment.runReport( null, result, props, null, null, true );
        }
    }

    /**
     * A directory loads through loadFromFile, any other path by URL; only a null path, or one
     * whose URL cannot be built, reaches the XML reader.
     */
    private static ReportEngine loadReport( File path, BufferedReader reader, Properties props, String format ) throws ReportException2
    {
        if( path != null )
        {
            try
            {
                if( path.isDirectory() )
                {
                    return loadFromFile( path, props, format );
                }
            }
            catch( IOException e )
            {
                throw ReportExceptions.wrap( e );
            }
            try
            {
                URL reportUrl = path.toURL();
                ReportEngine rd = new ReportEngine( format );
                rd.loadReport( reportUrl );
                if( props != null )
                {
                    ReportEnvironment.runReport( null, rd, props, null, null, true );
                }
                else
                {
                    // Without properties, reference counters are set up here only when the state
                    // is 0.
                    if( rd.getState() == 0 )
                    {
                        rd.initReferenceCounters();
                    }
                }
                return rd;
            }
            catch( MalformedURLException e )
            {
                ReportHelper.printStackTrace( e );
            }
        }
        return ReportXmlReader.parseReport( path, reader, props, format );
    }

    /**
     * Create an report engine with given format. The format can be null. In this case the engine will use the default value of this release.
     *
     * @param format export-format for the engine
     * @return the created report instance
     */
    public static ReportEngine loadFromStream( URL reportName, InputStream input, String format, Properties initProps ) throws ReportException2,
                                                                                                                         IOException
    {
        if( reportName == null ) // fix for calls without a report url
        {
            // With no URL given, the shared empty file URL is used, which is null if the static
            // initializer failed to build it.
            reportName = emptyFileUrl;
        }
        if( input == null )
            throw new IllegalArgumentException( "InputStream is null" );
        // The ZIP check and the later reads go through this one buffered wrapper, not the raw
        // stream.
        BufferedInputStream bstream = new BufferedInputStream( input );
        ReportEngine engine;

        if( IoUtils.hasZipMagic( bstream ) )
        {// ZIP format
            ZipReportFile reader = new ZipReportFile( bstream );
            String mimetype = reader.getMimeType();
            // null is rejected before startsWith; otherwise the stored type passes when it equals
            // the expected string or is a leading part of it.
            if( mimetype == null || !"application/crystalclear.report".startsWith( mimetype ) )
            {
                throw ReportExceptions.create( ErrorCode.InvalidMimeType, mimetype );
            }

            engine = new ReportEngine( format );
            // Only the ZIP path applies the default page setup first, so parsed content overrides
            // those defaults.
            applyDefaultPageSetup( engine );
            engine.setReportUrl( reportName );

            reader.fillMetadata( engine.getReportDefinition() );
            engine.setDefaultProperties( reader.getMetaProperties() );

            ReportParser parser = ReportParser.create();
            parser.getParams().put( "KEY_RF_READER", reader );
            engine.setAutoUpdate( true );
            try
            {
                parser.parseReport( engine, ReportTag.Report, reader.getContent() );
            }
            finally
            {
                engine.setAutoUpdate( false );
            }

            byte[] imgData = reader.getThumbnail();

            if( imgData != null )
            {
                engine.getReportDefinition().setThumbnailData( imgData );
            }
            engine.reportData.setTranslations( ReportTranslationFactory.create( reader ) );
            // State and reference counters are set after parsing and translations, so the counters
            // cover the loaded content.
            engine.setState( 0 );
            engine.initReferenceCounters();
            if( reader.hasCoreDataEntries() )
            {
                CoreDataUtils.applyUserProperties( engine, reader, reportName );
            }
        }
        else
        {
            byte[] readed = IoUtils.readBytes( bstream );
            engine = new ReportEngine( format );
            engine.setReportUrl( reportName );
            engine.loadReportBytes( reportName, readed, false );
        }

        // Properties apply to both ZIP and plain content, before breakpoints are set up and
        // progress is reset.
        if( initProps != null )
        {
            ReportEnvironment.runReport( null, engine, initProps, null, null, true );
        }

        GenericBreakPointProvider.initialize( engine );
        engine.reportData.resetProgressTracker();
        return engine;
    }

    /**
     * Create an report engine with a forced new export format. The format can be null. In this case the engine will use the default value of this
     * release.
     */
    public static ReportEngine openReportWithFormat( File reportDirectory, String format ) throws ReportException2
    {
        return loadReport( reportDirectory, null, null, format );
    }

    /**
     * Create an report engine by configuration properties.
     */
    public static ReportEngine openReportFromProperties( Properties props ) throws ReportException2
    {
        // props must not be null; a missing "export_fmt" gives a null format, which the engine
        // replaces with its default.
        return loadReport( null, null, props, props.getProperty( "export_fmt" ) );
    }

    public static String localize( String value )
    {
        return ReportHelper.unwrapString( value );
    }

    /**
     * An interface the handles the dialog showing the question. The implementation will define by the context of usage.
     */
    public interface UserPrompt
    {

        /**
         * This is the yes-answer.
         */
        public final static int YES = 2;

        /**
         * This is the no-answer.
         */
        public final static int NO = 1;

        /**
         * This is the cancel-answer.
         */
        public final static int CANCEL = 0;

        /**
         * Display a dialog with a question. The options are 'Yes','No' and 'Cancel'.
         *
         * @return the answer. UserPrompt#YES, UserPrompt#NO or UserPrompt#CANCEL
         */
        public int askYesNoCancel( String message );
    }

    /**
     * This class is the info-blob for a change-event.
     *
     * @see ReportFactory.ChangeListener2
     */
    public static class ChangeEvent2
    {

        ReportField field;

        int type;

        ReportEngine report;

        public static final int ADD = 0;

        public static final int DELETE = 1;

        public static final int UPDATE = 2;

        public static final int ALL = 3;

        /**
         * Creating a new event.
         *
         * @param report the report of the event.
         * @param field the report field of the event.
         * @param type the type of change (add, delete, update)
         */
        ChangeEvent2( ReportEngine report, ReportField field, int type )
        {
            this.report = report;
            this.type = type;
            this.field = field;
        }

        /**
         * Indexed by the ADD, DELETE, UPDATE and ALL values 0 to 3, so the order must match those
         * constants.
         */
        private static final String[] TYPE_NAMES = { "ADD", "DEL", "UPD", "ALL" };

        /**
         * Get the report that fired the event.
         *
         * @return the report
         */
        public ReportEngine getReport()
        {
            return report;
        }

        /**
         * Get the field this event is fired for.
         */
        public ReportField getField()
        {
            return field;
        }

        /**
         * Get the type of event
         *
         * @return the type
         */
        public int getType()
        {
            return type;
        }

        /**
         * Get a parameters as string this event is fired for.
         */
        public String paramString()
        {
            // A type outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
            return getClass().getName() + "[" + getField() + "," + TYPE_NAMES[getType()] + "]";
        }
    }

    /**
     * This is the base-class of all listener.
     */
    public interface ChangeListener2 extends EventListener
    {

        /**
         * Method to be called when a change event in the report occurs.
         */
        public void onChange( ChangeEvent2 event );
    }

    /**
     * A interface for listener that will be called when a report element is requested.
     */
    public interface ReportRequestListener
    {

        /**
         * Method to be called when a report element was requested.
         */
        public void onRequest( ReportElement element );
    }

    /**
     * Convert an integer-color to a java.awt.Color
     *
     * @param color The color as integer.
     * @return The awt-color.
     */
    public static Color toColor( int color )
    {
        return ColorUtils.fromPacked( color );
    }

    /**
     * Convert java.awt.Color to a packed integer-color
     *
     * @param color The awt-color.
     * @return The color as integer.
     */
    public static int colorToInt( Color color )
    {
        return ColorUtils.toPackedColor( color );
    }

    public static java.lang.ClassLoader getClassLoader()
    {
        return ClassLoaderManager.getClassLoader();
    }

    //---- Signer stuff

    private static SignerProvider2 context;

    /**
     * One static provider shared by all reports; a new call replaces it, and null is accepted.
     */
    public static void setContext( SignerProvider2 context )
    {
        ReportFactory.context = context;
    }

    public static SignerProvider2 getContext()
    {
        return context;
    }
}
