package com.inet.pdfc.presenter;

import com.inet.config.i;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;
import com.inet.pdfc.results.ResultModel;
import com.inet.report.aw;
import com.inet.report.cm;

import inet.elements.PagedElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Presenter for the Report PDF Output. Fills in the PDF report with modifications found in the compare
 */
public class ReportPDFPresenter extends BasePresenter
{


    private static final Logger logger = Logger.getLogger( "Report PDF" );

    private File outputFolder;

    /**
     * Title of the report registry configuration
     */
    private static final String reportTitle = "PDFC Comparison Report";

    /**
     * System Property to enable report export logging to a temp file
     */
    private static final String debugProperty = "ccDebug";

    private boolean detailed;

    private boolean includeSettings;

    static
    {
        // This runs once when the class is loaded, before any instance exists.
        cm.cc( "i-net PDFC " + PDFC.getVersion( true, false ) );
    }

    private static class PageMessage
    {

        private DiffGroup.GroupType groupType;

        private int pageIndex;

        private String message;

        public PageMessage( DiffGroup.GroupType groupType, int pageIndex, String message )
        {
            this.groupType = groupType;
            this.pageIndex = pageIndex;
            this.message = message;
        }
    }

    /**
     * Placeholder value that is stored as license key in the report configuration
     */
    public static final String PDFC_LICENSE_KEY_PLACEHOLDER = "PDFC";

    /**
     * Creates an new instance of this object
     * 
     * @param detailed if true, the report will include all modifications and entire pages to show the modifications. Usually
     *            only the overview is included.
     * @param includeSettings if true, the report is told to show the comparison settings
     * @param outputFolder target directory where report is created in.
     */
    public ReportPDFPresenter( boolean detailed, boolean includeSettings, File outputFolder )
    {
        this.detailed = detailed;
        this.includeSettings = includeSettings;
        this.outputFolder = outputFolder;
    }

    @Override
    public void onComparisonDone() throws Exception
    {
        ResultModel model = getModel();
        // Without a result model, no report is built and no file is created.
        if( model == null )
        {
            return;
        }

        // This runs for every comparison. The configuration is only created when missing;
        // afterwards it is only made active again when another configuration is active.
        registerReportSource();

        cm reportEngine = new cm( "pdf" );

        reportEngine.j( getClass().getResource( "/com/inet/pdfc/presenter/PDFCReport.rpt" ) );

        // generate data source with all per page data
        List<PageMessage> pageMessages = collectModifications( model );
        List<Object[]> dataList = new ArrayList<Object[]>();
        int lastPageIndex = 0;
        // the type of the page, which will be used for empty pages
        DiffGroup.GroupType typeFiller = DiffGroup.GroupType.Replaced;
        if( !pageMessages.isEmpty() )
        {
            typeFiller = pageMessages.get( 0 ).groupType;
        }
        // rows are built in page order; messages of the same page keep their order
        Collections.sort( pageMessages, new Comparator<PageMessage>()
        {
            @Override
            public int compare( PageMessage a, PageMessage b )
            {
                return Integer.valueOf( a.pageIndex ).compareTo( Integer.valueOf( b.pageIndex ) );
            }
        } );

        for( PageMessage pageMessage : pageMessages )
        {
            // Page indexes from the model are zero-based, while report page numbers are one-based.
            int pageIndex = pageMessage.pageIndex + 1;
            // empty pages where no message was found
            for( int emptyPageIndex = lastPageIndex; emptyPageIndex < pageIndex - 1; emptyPageIndex++ )
            {
                dataList.add( new Object[]{emptyPageIndex + 1, typeFiller.getLocalizedName(), typeFiller.ordinal(), null} );
            }
            lastPageIndex = pageIndex;
            dataList.add( new Object[]{pageIndex, pageMessage.groupType.getLocalizedName(), pageMessage.groupType.ordinal(), pageMessage.message} );
        }
        // add empty page data for all empty pages
        int totalPagesCount = Math.max( model.getComparisonParameters().getFirstTotalPageNumber(),
                                        model.getComparisonParameters().getSecondTotalPageNumber() );
        // Trailing filler rows run up to the larger page count of the two documents. For example,
        // with the last message on page 4 and totals of 5 and 7, rows 5, 6 and 7 are added.
        for( int emptyPageIndex = lastPageIndex; emptyPageIndex < totalPagesCount; emptyPageIndex++ )
        {
            dataList.add( new Object[]{emptyPageIndex + 1, typeFiller.getLocalizedName(), typeFiller.ordinal(), null} );
        }

        // The column order must match the order of the values in every row array built above.
        reportEngine.a( new String[]{"PageNumber", "Type", "TypeID", "Message"}, dataList.toArray( new Object[0][0] ) );
        reportEngine.setLocale( Locale.getDefault() );
        // basic information of the compare
        PdfSource firstFile = model.getComparisonParameters().getFirstFile();
        PdfSource secondFile = model.getComparisonParameters().getSecondFile();

        reportEngine.F( "DocName1", firstFile.getName() );
        reportEngine.F( "DocName2", secondFile.getName() );
        // Modification times are passed as formula expressions built by formatDateTime.
        reportEngine.F( "DocMod1", formatDateTime( firstFile.getLastModified() ) );
        reportEngine.F( "DocMod2", formatDateTime( secondFile.getLastModified() ) );
        // The size is in units of 1024 bytes as a double, so 2048 bytes becomes "2.0".
        reportEngine.F( "DocSize1", String.valueOf( ((double)firstFile.getSize()) / 1024.0 ) );
        reportEngine.F( "DocSize2", String.valueOf( ((double)secondFile.getSize()) / 1024.0 ) );
        reportEngine.F( "DocPageCount1",
                                   String.valueOf( model.getComparisonParameters().getFirstTotalPageNumber() ) );
        reportEngine.F( "DocPageCount2",
                                   String.valueOf( model.getComparisonParameters().getSecondTotalPageNumber() ) );

        // This passes a formula expression rather than a plain boolean: "CBool(true)" when the
        // report is not detailed.
        reportEngine.F( "OnlyOverview", "CBool(" + !detailed + ")" );
        reportEngine.F( "TotalDiffCountUnfiltered", String.valueOf( model.getDifferencesCount( false ) ) );

        // the filters are given as comma separated string of the localized DiffGroup.GroupType names
        StringBuilder filterBuilder = new StringBuilder();
        // Only hidden types are collected, since visible ones are skipped. Each localized name is
        // quoted and the whole list is quoted again. For example, hidden types A and B give
        // "\"A\", \"B\"" with outer quotes around it.
        for( DiffGroup.GroupType type : DiffGroup.GroupType.values() )
        {
            if( model.isTypeVisible( type ) )
            {
                continue;
            }
            if( filterBuilder.length() > 0 )
            {
                filterBuilder.append( ", " );
            }
            filterBuilder.append( "\"" + type.getLocalizedName() + "\"" );
        }
        reportEngine.F( "Filter", "\"" + filterBuilder.toString() + "\"" );
        reportEngine.F( "addCmpSettings", String.valueOf( this.includeSettings ) );


        // pass all settings of the comparison to the report
        addComparisonSettings( getModel().getComparisonParameters().getConfiguration(), reportEngine );


        reportEngine.execute();


        // Pages are numbered from 1 through pageCount and written in order. The stream is only
        // opened after execution, so a failed execution creates no output file.
        int pageCount = reportEngine.getPageCount();
        OutputStream exportStream = getExportStream();
        try
        {
            for( int i = 1; i <= pageCount; i++ )
            {
                exportStream.write( reportEngine.getPageData( i ) );
            }
        }
        finally
        {
            // The stream is closed even when writing a page fails.
            exportStream.close();
        }
    }

    /**
     * Returns the OutputStream for the Report PDF. The default implementation returns a FileOutputstream for a file name
     * from getDefaultExportName in the predefined output directory. Override this Method to determine your
     * own OutputStream for the Report.
     * 
     * @return destination of the Report PDF.
     * @throws IOException if the output folder can not be created or the file can not be opened
     */
    protected OutputStream getExportStream() throws IOException
    {
        // The exists check comes first because mkdirs returns false for a folder that already
        // exists. Without the check, an existing folder would fail here.
        if( !outputFolder.exists() && !outputFolder.mkdirs() )
        {
            throw new IOException( "Could not create output folder '" + outputFolder + "'" );
        }
        // The file name comes from getDefaultExportName("report") with ".pdf" appended. An
        // existing file of that name is overwritten.
        final File targetFile = new File( outputFolder, getDefaultExportName( "report" ) + ".pdf" );
        logger.info( Messages.getMsg( "Export.reportTarget", targetFile.getAbsoluteFile() ) );
        return new FileOutputStream( targetFile );
    }

    /**
     * Helper method to add all settings of the comparison to the PDF report
     * 
     * @param config configuration for this comparison
     * @param reportEngine the report engine used to generate the report
     */
    protected void addComparisonSettings( IConfiguration config, cm reportEngine )
        throws Exception
    {
        // In continuous mode the flags come from CONTINUOUS_FILTERS and CONTINUOUS_COMPARE_TYPES,
        // otherwise from NORMALIZERS and MODULES. Tolerances that are not read in continuous mode
        // are passed as "-1".
        boolean isContinuos = config.getBool( PDFCProperty.CONTINUOUS_COMPARE );
        reportEngine.F( "CmpConti", String.valueOf( isContinuos ) );
        if( isContinuos )
        {
            reportEngine.F( "CmpHeadFoot",
                                       String.valueOf( containsSetting( PDFCProperty.CONTINUOUS_FILTERS,
                                                                        FilterType.HEADERFOOTER, config ) ) );
        }
        else
        {
            reportEngine.F( "CmpHeadFoot",
                                       String.valueOf( containsSetting( PDFCProperty.NORMALIZERS,
                                                                        NormalizerType.HEADER_FOOTER, config ) ) );
        }
        int headerHeight = config.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        reportEngine.F( "CmpHeadFootFixedHeader", String.valueOf( headerHeight ) );
        int footerHeight = config.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
        reportEngine.F( "CmpHeadFootFixedFooter", String.valueOf( footerHeight ) );
        // This is only true in continuous mode, and only when the header or footer size is
        // negative.
        reportEngine.F( "CmpHeadFootAutoDetect",
                                   String.valueOf( (footerHeight < 0 || headerHeight < 0) && isContinuos ) );
        if( isContinuos )
        {
            reportEngine.F( "CmpMultiColumn",
                                       String.valueOf( containsSetting( PDFCProperty.CONTINUOUS_FILTERS,
                                                                        FilterType.MULTICOLUMN, config ) ) );
        }
        else
        {
            // Multi-column filtering is only read from the continuous filters. Outside continuous
            // mode it is always reported as off.
            reportEngine.F( "CmpMultiColumn", "false" );
        }
        if( isContinuos )
        {
            reportEngine.F( "CmpInvisibleElements",
                                       String.valueOf( containsSetting( PDFCProperty.CONTINUOUS_FILTERS,
                                                                        FilterType.INVISIBLEELEMENTS, config ) ) );
        }
        else
        {
            reportEngine.F( "CmpInvisibleElements",
                                       String.valueOf( containsSetting( PDFCProperty.NORMALIZERS,
                                                                        NormalizerType.INVISIBLE_ELEMENTS, config ) ) );
        }

        if( isContinuos )
        {
            reportEngine.F( "CmpText",
                                       String.valueOf( containsSetting( PDFCProperty.CONTINUOUS_COMPARE_TYPES,
                                                                        CompareType.TEXT, config ) ) );
        }
        else
        {
            reportEngine.F( "CmpText",
                                       String.valueOf( containsSetting( PDFCProperty.MODULES,
                                                                        ModuleType.MODULE_TEXT_WORDORDER, config ) ) );
        }
        reportEngine.F( "CmpTextAlignRatio",
                                   String.valueOf( config.getDouble( PDFCProperty.TEXT_ALIGN_RATIO ) ) );
        if( isContinuos )
        {
            reportEngine.F( "CmpTextLocationTolerance", "-1" );
        }
        else
        {
            reportEngine.F( "CmpTextLocationTolerance",
                                       String.valueOf( config.getInt( PDFCProperty.TOLERANCE_TEXT_LOCATION ) ) );
        }


        if( isContinuos )
        {
            reportEngine.F( "CmpLine",
                                       String.valueOf( containsSetting( PDFCProperty.CONTINUOUS_COMPARE_TYPES,
                                                                        CompareType.LINE, config ) ) );
        }
        else
        {
            reportEngine.F( "CmpLine",
                                       String.valueOf( containsSetting( PDFCProperty.MODULES,
                                                                        ModuleType.MODULE_LINES, config ) ) );
        }
        reportEngine.F( "CmpLineSizeTolerance",
                                   String.valueOf( config.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE ) ) );
        reportEngine.F( "CmpLineThicknessTolerance",
                                   String.valueOf( config.getInt( PDFCProperty.TOLERANCE_LINE_THICKNESS ) ) );

        if( isContinuos )
        {
            reportEngine.F( "CmpLinePositionTolerance", "-1" );
        }
        else
        {
            reportEngine.F( "CmpLinePositionTolerance",
                                       String.valueOf( config.getInt( PDFCProperty.TOLERANCE_LINE_POSITION ) ) );
        }

        if( isContinuos )
        {
            reportEngine.F( "CmpImage",
                                       String.valueOf( containsSetting( PDFCProperty.CONTINUOUS_COMPARE_TYPES,
                                                                        CompareType.IMAGE, config ) ) );
        }
        else
        {
            reportEngine.F( "CmpImage",
                                       String.valueOf( containsSetting( PDFCProperty.MODULES,
                                                                        ModuleType.MODULE_IMAGE, config ) ) );
        }
        reportEngine.F( "CmpImagePixelTolerance",
                                   String.valueOf( config.getDouble( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE ) ) );
        reportEngine.F( "CmpImageSizeTolerance",
                                   String.valueOf( config.getDouble( PDFCProperty.TOLERANCE_IMAGE_SIZE ) ) );
        if( isContinuos )
        {
            reportEngine.F( "CmpImageDistanceTolerance", "-1" );
        }
        else
        {
            reportEngine.F( "CmpImageDistanceTolerance",
                                       String.valueOf( config.getInt( PDFCProperty.TOLERANCE_IMAGE_DISTANCE ) ) );
        }

    }


    /**
     * Returns a page message for every modification of the given model, in the order of the differences.
     * 
     * @param model result model
     * @return list of the page messages of all modifications
     */
    List<PageMessage> collectModifications( ResultModel model )
    {
        ArrayList<PageMessage> pageMessages = new ArrayList<PageMessage>();
        for( DiffGroup diffGroup : model.getDifferences( true ) )
        {
            List<Modification> modifications = diffGroup.getModifications();
            // Groups without a modification list add no rows.
            if( modifications == null )
            {
                continue;
            }
            for( Modification mod : modifications )
            {
                List<PagedElement> elements1 = mod.getAffectedElements( true );
                List<PagedElement> elements2 = mod.getAffectedElements( false );
                // the first page that was found, which is used for this message
                int pageIndex = 0;
                if( elements1.size() > 0 )
                {
                    pageIndex = elements1.get( 0 ).getPageIndex();
                }
                else if( elements2.size() > 0 )
                {
                    pageIndex = elements2.get( 0 ).getPageIndex();
                }
                // Messages keep the order of the differences, which is not necessarily page order.
                pageMessages.add( new PageMessage( diffGroup.getType(), pageIndex, mod.getMessage() ) );
            }
        }
        return pageMessages;
    }

    /**
     * special report options
     */
    private final static class ReportOptions extends aw
    {

        @Override
        public boolean kc()
        {
            return false;
        }
    }

    /**
     * Registers the current settings to the Report Configuration if they are not already applied.
     */
    private void registerReportSource()
    {

        i configHub = i.aV();

        com.inet.f.e config = configHub.c( 4, reportTitle );
        // The ccDebug property is only read while creating the configuration. Changing it later
        // has no effect as long as the configuration exists.
        if( config == null )
        {
            config = configHub.a( 4, reportTitle );

            // Only the exact lowercase string "true" enables the debug log.
            if( "true".equals( System.getProperty( debugProperty ) ) )
            {
                try
                {
                    File file = File.createTempFile( "pdfcExport", ".log" );
                    config.put( com.inet.report.config.d.b.e.a_2.cup.getKey(), file.getAbsolutePath() );
                    config.put( com.inet.report.config.d.b.e.a_2.cun.getKey(), String.valueOf( 4 ) );
                }
                catch( IOException e )
                {
                    // If the temp file cannot be created, the configuration is still set up, but
                    // neither of the two debug entries is set.
                    e.printStackTrace();
                }
            }
            else
            {
                config.put( com.inet.report.config.d.b.e.a_2.cun.getKey(), String.valueOf( 1 ) );
            }
            // The placeholder is stored in place of a real license key.
            config.put( com.inet.report.config.d.b.e.a_2.ctE.getKey(), PDFC_LICENSE_KEY_PLACEHOLDER );

            ReportOptions options = new ReportOptions();
            com.inet.report.config.datasource.a_2 dataSourceConfig = com.inet.report.config.datasource.c.w( "PDFC", 4 );
            dataSourceConfig.eP( options.getClass().getName() );
            dataSourceConfig.iy( 4 );

        }
        if( configHub.aY() != config )
        {
            // set the new/modified configuration as active
            configHub.d( config );
        }
    }

    /**
     * Converts an UNIX time (long in ms) to an DateTimeWithTimeZoneOffset as String
     * 
     * @param time the UNIX time in milliseconds
     * @return the formula expression for the given time
     */
    private String formatDateTime( long time )
    {

        String timezoneStr = TimeZone.getDefault().getID();
        // The value counts days with fractional time of day, starting at 25569.0 for time 0, and
        // is then shifted from GMT into the default time zone ID. For example, 43,200,000 ms gives
        // 25569.5 and 86,400,000 ms gives 25570.0.
        double excelDouble = 25569.0d + (((double)time / 1000d) / 86400d);
        return "DateTimeWithTimeZoneOffset( DateTime( " + excelDouble + " ), 'GMT' ,'" + timezoneStr + "' )";
    }

    /**
     * Checks if the comma or semicolon separated value of the given property contains the given setting.
     * 
     * @param pdfcProperty name of the configuration property
     * @param propertyValue the setting to search for, compared by its string representation
     * @param pdfcConfing the comparison configuration instance
     * @return true if the setting was set otherwise false
     */
    private boolean containsSetting( PDFCProperty pdfcProperty, Object propertyValue, IConfiguration pdfcConfing )
    {
        // A null property counts as not set, just like an empty or missing value.
        if( pdfcProperty == null )
        {
            return false;
        }
        String comaString = pdfcConfing.getString( pdfcProperty );
        if( comaString == null || comaString.length() == 0 )
        {
            return false;
        }
        String strValue = propertyValue.toString();
        // Entries may be separated by commas or semicolons with any surrounding whitespace. For
        // example, "TEXT; LINE ,IMAGE" yields TEXT, LINE and IMAGE. The match is exact and
        // case-sensitive against toString().
        String[] split = comaString.split( "\\s*[,;]\\s*" );
        for( String string : split )
        {
            if( string.trim().equals( strValue ) )
            {
                return true;
            }
        }
        return false;
    }

}
