package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class for exporting differences of a pdf as pdf
 */
@PublicApi
public class DifferencesPDFPresenter extends ExportFilePresenter {

    /**
     * Default page size and margins, passed unchanged to the factory on each export; setPagelayout
     * replaces all six at once.
     */
    private int pageWidth   = 792;
    private int pageHeight  = 1121;
    private int marginLeft  = 10;
    private int marginTop   = 10;
    private int marginRight = 10;
    private int marginBottom= 10;

    /**
     * Set once in the protected constructor, which every public constructor calls; a failed lookup
     * throws, so it is never null after construction.
     */
    private PrintToPDFFactory pdfFactory;
    /**
     * When non-null it takes precedence over outputFolder and outputFile in getExportStream.
     */
    private OutputStream customOutputStream = null;
    private String password = null;
    private boolean replaceSystemFonts = false;

    @Override
    public String getExtensionName() {
        return "Presenter_PDF";
    }


    /**
      * Create a new DifferencesPDFPresenter to write differences as pdf into a folder.
      * @param rootFolder {@link File} the target folder
      */
    public DifferencesPDFPresenter( File rootFolder )
    {
        this(rootFolder, true);
    }

    /**
     * Create a new DifferencesPDFPresenter to write differences as pdf into the given target.
     * @param target {@link File} the target depending on isFolder param
     * @param isFolder if true the given file is used as root folder, else it is used directly as target file.
     */
    public DifferencesPDFPresenter(File target, boolean isFolder) {
        this();
        if(isFolder) {
            outputFolder = target;
        } else {
            // The absolute path is used so that a bare file name still has a parent folder, which
            // getExportStream creates if it is missing.
            outputFolder = target.getAbsoluteFile().getParentFile();
            outputFile = target;
        }
    }

    /**
     * Create a new DifferencesPDFPresenter to write differences as pdf into the given target.
     * @param customStream {@link OutputStream} the stream the pdf is written to
     */
    public DifferencesPDFPresenter(OutputStream customStream) {
        this();
        customOutputStream = customStream;
    }

    /**
     * Creates a new DifferencesPDFPresenter
     */
    protected DifferencesPDFPresenter() throws IllegalStateException {
        try{
            // A RuntimeException from the lookup becomes an IllegalStateException that names the
            // required plugin.
            pdfFactory = PluginManager.getSingleInstance(PrintToPDFFactory.class);
        }catch (RuntimeException e){
            throw new IllegalStateException("Using the DifferencesPDFPresenter requires an activated 'reporting' plugin.");
        }

        setBackgroundColor(Color.white);
    }

    @Override
    public BasePresenter spawn( boolean spawnWithParent )
    {
        // super.spawn makes the copy, and these fields are copied by hand so the spawned presenter
        // keeps the same layout, folder, stream and password.
        DifferencesPDFPresenter spawned = (DifferencesPDFPresenter)super.spawn( spawnWithParent );

        spawned.outputFolder = outputFolder;
        spawned.marginBottom = marginBottom;
        spawned.marginLeft = marginLeft;
        spawned.marginRight = marginRight;
        spawned.marginTop = marginTop;
        spawned.pageHeight = pageHeight;
        spawned.pageWidth = pageWidth;
        // The spawned presenter receives the same stream object, so both write to one stream.
        spawned.customOutputStream = customOutputStream;
        spawned.password = password;

        return spawned;
    }

    /**
     * Get the stream that should be used for export.
     * Returns the custom output stream, if set.
     * @return an exportable stream
     * @throws IOException if a stream could not be created
     */
    @Override
    protected OutputStream getExportStream() throws IOException {
        return customOutputStream!=null ? customOutputStream : super.getExportStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComparisonDone( ) throws Exception {
        // Nothing is written when there are no differences and ONLY_ON_DIFFERENCES is enabled; the
        // log names both compared files.
        if(getModel().getDifferencesCount( true ) == 0 && getModel().getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES )) {
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile().getName(), getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }
        // The export stream goes to the factory below as a supplier, so the folder and file are
        // created only when that supplier is called, not here.
        PrintPainter painter = createAndSetupPrintPainter();

        // PDF Printing
        PrintToX printer = pdfFactory.createPrinter( pageWidth, pageHeight, marginLeft, marginTop, marginRight, marginBottom, painter, () -> getExportStream(), password, replaceSystemFonts );

        // Only printers that implement HasPrintRange get the page range; any other printer is
        // given no range.
        if( printer instanceof HasPrintRange )
        {
            applyPrintRange( (HasPrintRange)printer );
        }
        try
        {
            printer.export();
        }
        catch( Exception e )
        {
            // Any export failure is rethrown as errorWhilePresenting with the cause kept.
            throw PdfcException.create( PdfcErrorCode.errorWhilePresenting, e );
        }
        // outputFile is null for a custom stream, so nothing is logged in that case.
        if( outputFile != null )
        {
            LOGGER.info( Msg.getMsg( "Export.pdfTarget", outputFile.getAbsoluteFile() ) );
        }
    }

    /**
     * Set the password that will be set on each generated PDF.
     * @param password {@link String} the password
     */
    public void setPassword( String password ) {
        this.password = password;
    }

    @Override
    protected String getExtension() {
        return ".pdf";
    }

    /**
     * Decides if system fonts should be replaced with local files.
     * @param replace true to replace system fonts
     */
    public void setReplaceSystemFonts( boolean replace ) {
        // Read on each export and passed to the factory with the layout.
        this.replaceSystemFonts = replace;
    }
    /**
     * Sets the PDF page width and height and the margins. The default is A4.
     * @param pageWidth int
     * @param pageHeight int
     * @param marginLeft int
     * @param marginTop int
     * @param marginRight int
     * @param marginBottom int
     */
    public void setPagelayout( int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight, int marginBottom ) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }


}
