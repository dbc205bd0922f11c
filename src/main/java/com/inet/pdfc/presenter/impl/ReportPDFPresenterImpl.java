package com.inet.pdfc.presenter.impl;

import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.results.ResultModel;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.report.Engine;
import com.inet.report.output.DocumentOutputStream;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Presenter that creates a report document listing the modifications between two documents
 */
public class ReportPDFPresenterImpl extends BasePresenter implements Cloneable
{
    @Override
    public String getExtensionName()
    {
        return "Presenter_Report";
    }

    /**
     * Entry for the modification
     */
    private static class ModificationEntry
    {
        /**
         * The global type of the modification
         */
        private DiffGroup.GroupType type;

        /**
         * The local page index to locate the modification
         */
        private int pageIndex;

        /**
         * The rpt message for the modification
         */
        private String message;

        /**
         * New instance of the ModificationEntry
         *
         * @param type set the type of the Modification
         * @param pageIndex set the index of the document where to find the modification
         * @param message the rpt message for the modification
         */
        public ModificationEntry( DiffGroup.GroupType type, int pageIndex, String message )
        {
            this.type = type;
            this.pageIndex = pageIndex;
            this.message = message;
        }
    }

    private boolean detailed;

    private boolean appendSettings;

    private OutputStreamProvider provider;

    private String fileFormat;

    private String password = null;

    /**
     * Runs once per class load; the factories set the creator again on each call.
     */
    static
    {
        Engine.setCreator( "i-net PDFC " + PDFC.getVersion( true, false ) );
    }

    /**
     * New instance of the ReportPDFPresenterImpl
     *
     * @param detailed Exclude or include the page differences in report
     * @param appendSettings set true to add the comparison settings to the action result
     * @param provider that should receive the created data
     * @param fileFormat set the target export format - use extension like pdf, htm, ods, xlsx, ...
     * @param pass set the password that should be used for the export - null if no password should be used
     */
    ReportPDFPresenterImpl( boolean detailed, boolean appendSettings, OutputStreamProvider provider, String fileFormat, @Nullable String pass )
    {
        this.detailed = detailed;
        this.appendSettings = appendSettings;
        this.provider = provider;
        this.fileFormat = fileFormat;
        this.password = pass;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BasePresenter spawn( boolean cloneCountOnly )
    {
        // Always a new instance with the same settings and the same provider, whatever
        // cloneCountOnly is.
        return new ReportPDFPresenterImpl( detailed, appendSettings, provider, fileFormat, password );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComparisonDone() throws Exception
    {
        ResultModel results = getModel();
        // Without a model nothing is exported, and the provider's stream is never requested.
        if( results == null )
        {
            return;
        }

        // The export is skipped only when both hold: there are no differences and the profile asks
        // to export only on differences.
        if( results.getDifferencesCount( true ) == 0 && results.getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES ) )
        {
            // exit if we should not export this document
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffsReport", results.getComparisonParameters().getFirstFile().getName(), //$NON-NLS-1$
                                     results.getComparisonParameters().getSecondFile().getName() ) );
            return;
        }

        // Null means PDF. The field itself is overwritten, so later calls see the lowercased
        // value.
        fileFormat = fileFormat != null ? fileFormat.toLowerCase() : "pdf";
        // Any format not listed falls back to PDF, so the engine always gets one of the supported
        // formats.
        switch( fileFormat )
        {
            // check for supported formats
            case "pdf":
            case "xlsx":
            case "xls":
            case "rtf":
            case "ods":
            case "htm.zip":
                break;
            case "htm":
            // report does not support multiple document in exports so we change it to have all images in the zip
            case "html":
                fileFormat = "htm.zip";
                break;
            // default format is PDF
            default:
                fileFormat = "pdf";
                break;
        }

        // The privileged scope stays open for the whole export and is closed by
        // try-with-resources, even on failure.
        try (UserAccountScope privileged = UserAccountScope.createPrivileged())
        {
            Engine engine = new Engine( fileFormat );
            fillReport( engine, results, detailed );
            engine.setPrompt( "addCmpSettings", String.valueOf( appendSettings ) );
            // A password is only applied to PDF output; a null or empty password means no
            // password.
            if( fileFormat.equalsIgnoreCase( "pdf" ) && password != null && password.length() > 0 )
            {
                Properties properties = new Properties();
                properties.setProperty( "upass", password );
                engine.setUserProperties( properties );
            }
            OutputStream exportStream = provider.getExportStream();
            try
            {
                // For xls and rtf, the page data is written one page after another into the
                // stream. Page numbers start at 1.
                if( fileFormat.equals( "xls" ) || fileFormat.equals( "rtf" ) )
                {
                    engine.execute();
                    for( int index = 1; index <= engine.getPageCount(); index++ )
                    {
                        byte[] data = engine.getPageData( index );
                        exportStream.write( data );
                    }
                }
                else
                {
                    // All other formats are written by the engine straight into the export stream.
                    engine.setDocumentOutput( new DocumentOutputStream( exportStream, false ) );
                    engine.execute();
                    engine.getPageCount();
                }
            }
            finally
            {
                // The stream is closed here even if the engine fails, after any data has been
                // written.
                exportStream.close();
            }
        }
    }

    /**
     * Add the data to the report
     *
     * @param engine the report engine
     * @param results the results of the comparison
     * @param detailed false if only the overview should be shown, true for the complete report
     * @throws Exception any exceptions that may occur during updating the report engine
     */
    static void fillReport( Engine engine, ResultModel results, boolean detailed ) throws Exception
    {
        // The report built into the classpath is the default.
        URL report = ReportPDFPresenterImpl.class.getResource( "/com/inet/pdfc/presenter/PDFCReport.rpt" );
        PersistenceEntry reportEntry = Persistence.getInstance().resolve( "report/PDFCReport.rpt" );
        // A report stored in persistence under report/PDFCReport.rpt replaces the built-in one
        // only if it exists and is not empty. An empty file falls back to the built-in report.
        if( reportEntry.exists() && reportEntry.size() > 0 )
        {
            PDFCCore.LOGGER_PRESENTER.info( "ReportPresenter: Using external report file 'PDFCReport.rpt'" );
            report = reportEntry.toURL();
        }
        engine.setReportFile( report );

        List<ModificationEntry> modificationList = collectModifications( results );

        // Collect the data
        List<Object[]> allData = new ArrayList<>();
        // Rows are built so that every page up to the longer document's page count appears at
        // least once. Example: modifications on page indexes 0 and 2 with 4 pages give rows for
        // pages 1 (message), 2 (filler), 3 (message) and 4 (filler).
        int count = 0;
        // Filler rows use the first modification's type, or Replaced when there are no
        // modifications. The value is not updated inside the loop.
        GroupType lastMatch = GroupType.Replaced;
        if( !modificationList.isEmpty() )
        {
            lastMatch = modificationList.get( 0 ).type;
        }
        // rows are built in page order; entries of the same page keep their order
        modificationList.sort( Comparator.comparingInt( entry -> entry.pageIndex ) );
        for( ModificationEntry entry : modificationList )
        {
            // fill the pages before this modification that have no entry of their own
            int localIndex = 1 + entry.pageIndex;
            while( count < ( localIndex - 1 ) )
            {
                allData.add( new Object[] { ++count, lastMatch.getLocalizedName(), lastMatch.ordinal(), null } );
            }
            // Several modifications on one page each get a row with the same page number; only
            // gaps above the last page seen are filled.
            count = localIndex;
            allData.add( new Object[] { localIndex, entry.type.getLocalizedName(), entry.type.ordinal(), entry.message } );
        }
        // Remaining pages up to the longer document's page count get filler rows without a
        // message.
        int totalPageCount = Math.max( results.getComparisonParameters().getFirstPageCount(), results.getComparisonParameters().getSecondPageCount() );
        while( count < totalPageCount )
        {
            allData.add( new Object[] { ++count, lastMatch.getLocalizedName(), lastMatch.ordinal(), null } );
        }
        // The rows are positional, so each Object[] must keep the order PageNumber, Type, TypeID,
        // Message.
        engine.setData( new String[] { "PageNumber", "Type", "TypeID", "Message" }, allData.toArray( new Object[0][0] ) );
        // Now fill the page data and page count

        engine.setLocale( ClientLocale.getThreadLocale() );

        PdfSource docOld = results.getComparisonParameters().getFirstFile();
        PdfSource docNew = results.getComparisonParameters().getSecondFile();

        engine.setPrompt( "DocName1", docOld.getName() );
        engine.setPrompt( "DocName2", docNew.getName() );
        // The last-modified value is converted to a Date, so the prompt receives a date rather
        // than a string.
        engine.getPromptField( "DocMod1" ).assignValue( new Date( docOld.getLastModified() ) );
        engine.getPromptField( "DocMod2" ).assignValue( new Date( docNew.getLastModified() ) );
        // The size is given in kilobytes as a decimal string. Example: 2048 bytes gives "2.0".
        engine.setPrompt( "DocSize1", String.valueOf( docOld.getSize() / 1024.0 ) );
        engine.setPrompt( "DocSize2", String.valueOf( docNew.getSize() / 1024.0 ) );
        engine.setPrompt( "DocPageCount1", String.valueOf( results.getComparisonParameters().getFirstPageCount() ) );
        engine.setPrompt( "DocPageCount2", String.valueOf( results.getComparisonParameters().getSecondPageCount() ) );
        // The overview-only prompt is the inverse of the detailed flag.
        engine.setPrompt( "OnlyOverview", Boolean.toString( !detailed ) );
        engine.setPrompt( "TotalDiffCountUnfiltered", String.valueOf( results.getDifferencesCount( false ) ) );

        // Collects the localized names of visible-group types that are hidden in the results. They
        // are joined with ", " and wrapped in double quotes, or left as an empty string when none
        // are hidden.
        StringBuilder filterList = new StringBuilder();
        for( GroupType type : GroupType.valuesVisible() )
        {
            if( !results.isVisible( type ) )
            {
                if( filterList.length() > 0 )
                {
                    filterList.append( ", " );
                }
                filterList.append( type.getLocalizedName() );
            }
        }
        engine.setPrompt( "Filter", filterList.length() > 0 ? ( "\"" + filterList.toString() + "\"" ) : "" );

        // The comparison settings come from the profile stored in the comparison parameters, not
        // from the result settings.
        applyComparisonPrompts( results.getComparisonParameters().getProfile(), engine );
    }

    /**
     * reads the prompts for the comparison
     *
     * @param profile profile with settings to read
     * @param engine engine with prompts
     * @throws Exception any exceptions that may occur during updating the report engine
     */
    static void applyComparisonPrompts( IProfile profile, Engine engine ) throws Exception
    {
        // Only the value CONTINUOUS, in any case, turns on continuous mode. Any other value,
        // including null, leaves it off.
        final boolean iscontinuous = "CONTINUOUS".equalsIgnoreCase( profile.getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        // set the mode for the PDFC Report
        engine.setPrompt( "CmpConti", String.valueOf( iscontinuous ) );

        // Header Footer filter data
        engine.setPrompt( "CmpHeadFoot", String.valueOf( isListedInProperty( PDFCProperty.FILTERS, "HEADERFOOTER", profile ) ) );
        int headerSize = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        engine.setPrompt( "CmpHeadFootFixedHeader", String.valueOf( headerSize ) );
        int footerSize = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
        engine.setPrompt( "CmpHeadFootFixedFooter", String.valueOf( footerSize ) );
        // Auto-detection is reported only in continuous mode, and only when the fixed header or
        // the fixed footer size is negative.
        engine.setPrompt( "CmpHeadFootAutoDetect", String.valueOf( ( footerSize < 0 || headerSize < 0 ) && iscontinuous ) );

        // Multicolumn filter data
        engine.setPrompt( "CmpMultiColumn", String.valueOf( isListedInProperty( PDFCProperty.FILTERS, "MULTICOLUMN", profile ) ) );

        // Invisible elements filter data
        engine.setPrompt( "CmpInvisibleElements", String.valueOf( isListedInProperty( PDFCProperty.FILTERS, "INVISIBLEELEMENTS", profile ) ) );

        // Text comparison
        engine.setPrompt( "CmpText", String.valueOf( isListedInProperty( PDFCProperty.COMPARE_TYPES, CompareType.TEXT, profile ) ) );
        engine.setPrompt( "CmpTextAlignRatio", String.valueOf( profile.getDouble( PDFCProperty.TEXT_ALIGN_RATIO ) ) );
        // in continuous mode the tolerance is reported as -1
        if( iscontinuous )
        {
            engine.setPrompt( "CmpTextLocationTolerance", "-1" );
        }
        else
        {
            engine.setPrompt( "CmpTextLocationTolerance", String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_TEXT_LOCATION ) ) );
        }

        // Line comparison
        engine.setPrompt( "CmpLine", String.valueOf( isListedInProperty( PDFCProperty.COMPARE_TYPES, CompareType.LINE, profile ) ) );
        engine.setPrompt( "CmpLineSizeTolerance", String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE ) ) );
        engine.setPrompt( "CmpLineThicknessTolerance", String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_LINE_THICKNESS ) ) );
        // in continuous mode the tolerance is reported as -1
        if( iscontinuous )
        {
            engine.setPrompt( "CmpLinePositionTolerance", "-1" );
        }
        else
        {
            engine.setPrompt( "CmpLinePositionTolerance", String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_LINE_POSITION ) ) );
        }

        // Image comparison
        engine.setPrompt( "CmpImage", String.valueOf( isListedInProperty( PDFCProperty.COMPARE_TYPES, CompareType.IMAGE, profile ) ) );
        engine.setPrompt( "CmpImagePixelTolerance", String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE ) ) );
        engine.setPrompt( "CmpImageSizeTolerance", String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_SIZE ) ) );
        // in continuous mode the tolerance is reported as -1
        if( iscontinuous )
        {
            engine.setPrompt( "CmpImageDistanceTolerance", "-1" );
        }
        else
        {
            engine.setPrompt( "CmpImageDistanceTolerance", String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_IMAGE_DISTANCE ) ) );
        }
    }

    /**
     * Collects and convert the {@link Modification} enlisted in the {@link ResultModel} in a {@link ModificationEntry}
     * List
     *
     * @param results the results of the comparison, where the list of modifications is saved
     * @return the list of ModificationEntry
     */
    static List<ModificationEntry> collectModifications( ResultModel results )
    {
        List<ModificationEntry> modifications = new ArrayList<>();
        for( DiffGroup group : results.getDifferences( true ) )
        {
            List<Modification> groupModifications = group.getModifications();
            // Groups without a modification list add no entries.
            if( groupModifications == null )
            {
                continue;
            }
            for( Modification modification : groupModifications )
            {
                // Invisible modifications are left out of the report entirely.
                if( !modification.isVisible() )
                {
                    continue;
                }
                List<PagedElement> affectedRight = modification.getAffectedElements( true );
                List<PagedElement> affectedLeft = modification.getAffectedElements( false );
                // The page is taken from the first affected element on the right side, falling
                // back to the left. A modification with no affected elements is placed on page
                // index 0.
                int pageIndex = 0;
                if( affectedRight.size() > 0 )
                {
                    pageIndex = affectedRight.get( 0 ).getPageIndex();
                }
                else if( affectedLeft.size() > 0 )
                {
                    pageIndex = affectedLeft.get( 0 ).getPageIndex();
                }
                // Every modification of a group is reported with the group's type.
                modifications.add( new ModificationEntry( group.getType(), pageIndex, modification.getMessage() ) );
            }
        }
        return modifications;
    }

    /**
     * Check if this "value" was localized in the "searched" properties in the form of tokens separated by commas (","
     * or ";")
     *
     * @param property the property to check
     * @param value the value to be evaluated
     * @param profile the comparison profile that must contain the "property"
     *
     * @return true if the property contains this "value" or false if the property is not set also if the "value" is not
     *         set or is null
     */
    private static boolean isListedInProperty( PDFCProperty<?> property, Object value, IProfile profile )
    {
        // A null property or value is never listed.
        if( property == null || value == null )
        {
            return false;
        }
        String propertyStringValue = profile.getString( property );
        if( propertyStringValue == null || propertyStringValue.length() == 0 )
        {
            return false;
        }
        String checkValue = value.toString();
        // Tokens are split on commas or semicolons, with surrounding whitespace removed. Example:
        // "TEXT; LINE,IMAGE" gives TEXT, LINE and IMAGE. Matching against value.toString() is
        // exact and case-sensitive.
        String[] splittedValue = propertyStringValue.split( "\\s*[,;]\\s*" );
        for( String cpValue : splittedValue )
        {
            if( cpValue.trim().equals( checkValue ) )
            {
                return true;
            }
        }
        return false;
    }
}
