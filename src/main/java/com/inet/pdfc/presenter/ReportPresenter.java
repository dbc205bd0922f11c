package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.results.ResultModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Create a report of a comparison in a format such as PDF, RTF, ODS, XLS or XLSX, written to a file or a stream.<br>
 * <br>
 */
@PublicApi
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No files are being read")
public class ReportPresenter extends BasePresenter
{
    /** Extension identifier for a PDF report. */
    public static final String FORMAT_PDF = "pdf";

    /** Extension identifier for a rich text document. */
    public static final String FORMAT_RTF = "rtf";

    /** Extension identifier for a ODS document. */
    public static final String FORMAT_ODS = "ods";

    /** Extension identifier for a MS XLS document. */
    public static final String FORMAT_XLS = "xls";

    /** Extension identifier for a MS XLSX document. */
    public static final String FORMAT_XLSX = "xlsx";

    /**
     * Created lazily by the reporting plugin's factory. Almost every presenter callback is
     * forwarded to it.
     */
    private BasePresenter delegate;

    private boolean detailed;

    private boolean appendSettings;

    private File folder;

    private File targetFile;

    private OutputStream targetStream = null;

    private String exportFormat;

    private String password = null;

    /**
     * Set by format or password changes so the next getDelegate() builds a new delegate.
     */
    private boolean delegateOutdated = false;

    private OutputStreamProvider streamProvider;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "Presenter_Report";
    }

    /**
     * A stream returned by an overridden getExportStream wins. Otherwise a file in the folder is
     * opened.
     */
    private final class ReportStreamProvider implements OutputStreamProvider
    {
        @Override
        public OutputStream getExportStream() throws IOException
        {
            OutputStream outStream = ReportPresenter.this.getExportStream();
            if( outStream != null )
            {
                return outStream;
            }
            // isDirectory covers concurrent creation. Unlike the JSON presenter, failure here is
            // thrown.
            if( !folder.exists() && !folder.mkdirs() && !folder.isDirectory() )
            {
                throw new IOException( "Could not create output folder '" + folder.getAbsolutePath() + "'" );
            }
            // The default name is computed once and cached. spawn then passes it on, so spawned
            // presenters write to this same file.
            if( targetFile == null )
            {
                targetFile = new File( folder, getDefaultExportName( detailed ? "Detailed_Report" : "Report" ) + "."
                    + exportFormat );
            }
            // Each call opens a new, truncating file stream with a 32 KiB buffer.
            return new FastBufferedOutputStream( new FileOutputStream( targetFile ), 32768 );
        }

    }

    /**
     * Create a report.
     *
     * @param isDetailed <code>true</code>=detailed report
     * @param appendSettings append compare setting to the report
     * @param format to create.
     * @param fileOrFolder the file name for the report or the folder where to write the report (Report.pdf)
     * @param isFolder Flag set if fileOrFolder is a folder or not. Otherwise it has to be a file.
     */
    public ReportPresenter( boolean isDetailed, boolean appendSettings, String format, File fileOrFolder,
                            boolean isFolder )
    {
        this.detailed = isDetailed;
        this.appendSettings = appendSettings;
        this.exportFormat = format;
        if( isFolder )
        {
            folder = fileOrFolder;
        }
        else
        {
            folder = fileOrFolder.getAbsoluteFile().getParentFile();
            targetFile = fileOrFolder;
        }
        streamProvider = new ReportStreamProvider();

        try
        {
            // The created presenter is discarded. This call only makes construction fail early
            // when the reporting plugin is missing. password is still null here.
            PluginManager.getSingleInstance( ReportPDFPresenterFactory.class ).createPresenter( isDetailed,
                                                                                                appendSettings,
                                                                                                streamProvider,
                                                                                                exportFormat,
                                                                                                password );

        }
        catch( RuntimeException e )
        {
            PDFCCore.LOGGER_PRESENTER.debug( e );
            throw new IllegalStateException( "Using the ReportPresenter requires an activated 'reporting' plugin.", e );
        }

    }

    /**
     * Creates a new instance, which will write the report to the provide stream without closing it.
     *
     * @param isDetailed output a detailed report if set to true
     * @param appendSettings append a list with all comparison options of the report
     * @param format the format of the report, see e.g. {@link #FORMAT_PDF} or {@link #FORMAT_XLS}
     * @param target the stream where to write the report
     */
    public ReportPresenter( boolean isDetailed, boolean appendSettings, String format, OutputStream target )
    {
        this.detailed = isDetailed;
        this.appendSettings = appendSettings;
        this.exportFormat = format;
        this.targetStream = target;

        // Reads the field on each call, so the stream passed to the constructor is always
        // returned.
        streamProvider = () -> targetStream;
        try
        {
            PluginManager.getSingleInstance( ReportPDFPresenterFactory.class ).createPresenter( isDetailed,
                                                                                                appendSettings,
                                                                                                streamProvider,
                                                                                                exportFormat,
                                                                                                password );
        }
        catch( RuntimeException e )
        {
            PDFCCore.LOGGER_PRESENTER.debug( e );
            throw new IllegalStateException( "Using the ReportPDFPresenter requires an activated 'reporting' plugin." );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComparisonDone() throws Exception
    {
        // The target is logged only for file output.
        getDelegate().onComparisonDone();
        if( targetFile != null )
        {
            LOGGER.info( Msg.getMsg( "Export.reportTarget", targetFile.getAbsoluteFile() ) );
        }
    }

    @Override
    public void executeImmediately( ResultModel model ) throws Exception
    {
        getDelegate().executeImmediately( model );
    }

    @Override
    protected ResultModel getModel()
    {
        // The model lives in the delegate, not in this presenter.
        return getDelegate().getModel();
    }

    @Override
    public void detachFromModel()
    {
        getDelegate().detachFromModel();
    }

    @Override
    public void onClear() throws Exception
    {
        getDelegate().onClear();
    }

    @Override
    public void onDataUpdate() throws Exception
    {
        getDelegate().onDataUpdate();
    }

    @Override
    public void onError( ExceptionData error, boolean interrupted, ERROR_SOURCE source )
    {
        getDelegate().onError( error, interrupted, source );
    }

    @Override
    public void onFilterChange() throws Exception
    {
        getDelegate().onFilterChange();
    }

    @Override
    public void onFinish()
    {
        getDelegate().onFinish();
    }

    @Override
    public void onInit() throws Exception
    {
        getDelegate().onInit();
    }

    @Override
    public void onProgressUpdate( float progress )
    {
        getDelegate().onProgressUpdate( progress );
    }

    @Override
    public void setModel( ResultModel model )
    {
        getDelegate().setModel( model );
    }

    @Override
    public BasePresenter spawn( boolean seperateThread )
    {
        ReportPresenter targetPresenter;
        // Stream presenters share the same stream. File presenters reuse the cached target file,
        // or else the folder.
        if( targetStream == null )
        {
            targetPresenter = new ReportPresenter( detailed, appendSettings, exportFormat,
                                                   targetFile == null ? folder : targetFile, targetFile == null );
        }
        else
        {
            targetPresenter = new ReportPresenter( detailed, appendSettings, exportFormat, targetStream );
        }
        // The password must be copied. Its delegate is built on first use anyway.
        targetPresenter.setPassword( password );
        return targetPresenter;
    }

    /**
     * Provides the OutputStream for this report, by default the stream given to
     * {@link ReportPresenter#ReportPresenter(boolean, boolean, String, OutputStream)}.
     *
     * @return OutputStream where to write the report. May be null, in which case the report is written to a file in
     *         the target folder.
     * @throws IOException on an IO error
     */
    protected OutputStream getExportStream() throws IOException
    {
        return targetStream;
    }

    /**
     * Sets the extension for the report. The format must be supported by the current PluginManager.
     *
     * @param format the export format for this report, for example use {@link #FORMAT_PDF} or {@link #FORMAT_XLS} to
     *            generate a PDF report or an Excel report
     * @see #ReportPresenter(boolean, boolean, String, File, boolean)
     */
    public void setExportFormat( String format )
    {
        // A null-safe comparison, so an unchanged format keeps the current delegate.
        if( format == null ? exportFormat == null : format.equals( exportFormat ) )
        {
            return;
        }
        exportFormat = format;
        delegateOutdated = true;
    }

    /**
     * Set the password for the report output, if any, the report generator must support the password feature.
     *
     * @param password to used or null, if no password
     * @see #ReportPresenter(boolean, boolean, String, File, boolean)
     */
    public void setPassword( String password )
    {
        this.password = password;
        // Always marks the delegate outdated, even for the same password.
        delegateOutdated = true;
    }

    private BasePresenter getDelegate()
    {
        // A rebuilt delegate does not carry over the model or state given to the previous one. Set
        // format and password before setModel or onInit.
        if( delegate == null || delegateOutdated )
        {
            delegateOutdated = false;
            try
            {
                // Each rebuild gets its own ReportStreamProvider. The streamProvider field is not
                // used here.
                delegate = PluginManager.getSingleInstance( ReportPDFPresenterFactory.class ).createPresenter(
                                                                                                               detailed,
                                                                                                               appendSettings,
                                                                                                               new ReportStreamProvider(),
                                                                                                               exportFormat,
                                                                                                               password );
            }
            catch( RuntimeException e )
            {
                PDFCCore.LOGGER_PRESENTER.debug( e );
                throw new IllegalStateException(
                    "Using the ReportPDFPresenter requires an activated 'reporting' plugin." );
            }
        }
        return delegate;
    }

}
