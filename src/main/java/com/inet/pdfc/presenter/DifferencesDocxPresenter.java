package com.inet.pdfc.presenter;

import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.impl.PrintToDocxFactoryImpl;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates the DocX version of the generated differences report.
 */
public class DifferencesDocxPresenter extends ExportFilePresenter {

    /**
     * Default page size and margins handed to the printer factory; setPagelayout replaces all six
     * values together.
     */
    private int pageWidth = 792;

    private int pageHeight = 1121;

    private int marginLeft = 10;

    private int marginTop = 10;

    private int marginRight = 10;

    private int marginBottom = 10;

    private PrintToPDFFactory pdfFactory;

    private OutputStream customStream = null;

    private String password = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName() {
        return "Presenter_DocX";
    }

    /**
     * Create a new instance
     * 
     * @param rootFolder the target folder of the exports
     */
    public DifferencesDocxPresenter( File rootFolder )
    {
        this( rootFolder, true );
    }

    /**
     * Create a new instance
     * 
     * @param target the target folder for the exports or a concrete file if {@code isFolder == false}
     * @param isFolder defines whether {@code target} is a folder or a concrete file
     */
    public DifferencesDocxPresenter( File target, boolean isFolder )
    {
        this();
        if( isFolder )
        {
            outputFolder = target;
        }
        else
        {
            // The parent is taken from the absolute path, so a bare file name such as
            // "report.docx" still yields the working folder instead of a null parent.
            outputFolder = target.getAbsoluteFile().getParentFile();
            outputFile = target;
        }
    }

    /**
     * Create a new instance
     * 
     * @param customStream is used for the rendered file instead of a file stream
     */
    public DifferencesDocxPresenter( OutputStream customStream )
    {
        this();
        this.customStream = customStream;
    }

    /**
     * Create a new instance
     * 
     * @throws IllegalStateException if the reporting plugin is not activated
     */
    protected DifferencesDocxPresenter() throws IllegalStateException
    {
        super();
        try
        {
            // Creating the factory throws a RuntimeException when the reporting plugin is not
            // active; that is turned into an IllegalStateException with a readable message.
            pdfFactory = new PrintToDocxFactoryImpl();
        }
        catch( RuntimeException e )
        {
            throw new IllegalStateException( "Using the DifferencesDocxPresenter requires an activated 'reporting' plugin." );
        }
        setBackgroundColor( Color.white );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BasePresenter spawn( boolean spawnWithParent )
    {
        // The spawned presenter gets this instance's layout, password and stream, so a custom
        // stream is shared and both write into it.
        DifferencesDocxPresenter p = (DifferencesDocxPresenter)super.spawn( spawnWithParent );
        p.outputFolder = outputFolder;

        p.marginBottom = marginBottom;
        p.marginLeft = marginLeft;
        p.marginRight = marginRight;
        p.marginTop = marginTop;
        p.pageHeight = pageHeight;
        p.pageWidth = pageWidth;
        p.customStream = customStream;
        p.password = password;
        return p;
    }

    @Override
    protected OutputStream getExportStream() throws IOException
    {
        // A stream given to the constructor always wins over the file stream of the base class.
        return customStream != null ? customStream : super.getExportStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComparisonDone() throws Exception
    {
        // No file is written when both conditions hold: zero differences and the
        // only-on-differences export setting enabled.
        if( getModel().getDifferencesCount( true ) == 0 && getModel().getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES ) )
        {
            // do not create a file when there are no differences and the export is only enabled on differences
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffs",
                                     getModel().getComparisonParameters().getFirstFile().getName(),
                                     getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }
        PrintPainter printPainter = createAndSetupPrintPainter();
        // The stream is handed over as a supplier, so it is only obtained when the exporter asks
        // for it; nothing is opened before this point, including on the early return above.
        PrintToX exporter = pdfFactory.createPrinter( pageWidth, pageHeight, marginLeft, marginTop, marginRight, marginBottom, printPainter,
                                                     () -> getExportStream(), password, false );
        // A print range is only applied when the created exporter supports it.
        if( exporter instanceof HasPrintRange )
        {
            applyPrintRange( (HasPrintRange)exporter );
        }

        try
        {
            exporter.export();
        }
        catch( Exception e )
        {
            // Any failure during export is rethrown as errorWhilePresenting, keeping the cause.
            throw PdfcException.create( PdfcErrorCode.errorWhilePresenting, e );
        }

        // The target is only logged for a concrete file; folder and stream exports log nothing
        // here.
        if( outputFile != null )
        {
            LOGGER.info( Msg.getMsg( "Export.pdfTarget", outputFile.getAbsoluteFile() ) );
        }
    }

    /**
     * Set the passwort for the resulting docx document
     * 
     * @param password the passwort
     */
    public void setPassword( String password )
    {
        this.password = password;
    }

    @Override
    protected String getExtension()
    {
        return ".docx";
    }

    /**
     * Set the layout for each page
     * 
     * @param pageWidth the pagewidth
     * @param pageHeight the pageheight
     * @param marginLeft the left margin
     * @param marginTop the top margin
     * @param marginRight the right margin
     * @param marginBottom the bottom margin
     */
    public void setPagelayout( int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight, int marginBottom )
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }
}
