package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToPng;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class for exporting differences of a pdf as png
 */
@PublicApi
public class DifferencesPNGPresenter extends ExportFilePresenter {

    /**
     * Image size, used both for calculatePages and for PrintToPng.setSize.
     */
    private int height = 1000;
    private int width= 1000;
    /**
     * Set on each export before the stream is opened; getExtension reads it.
     */
    private int pageCount;


    /**
     * Create a new DifferencesPNGPresenter to write differences as png into a folder.
     * @param rootFolder {@link File} the target folder
     */
    public DifferencesPNGPresenter( File rootFolder )
    {
        this(rootFolder, true);
    }


    @Override
    public String getExtensionName() {
        return "Presenter_PNG";
    }


    /**
     * Create a new DifferencesPNGPresenter to write differences as png into the given target.
     * @param target {@link File} the target depending on isFolder param
     * @param isFolder if true the given file is used as root folder, else it is used directly as target file.
     */
    public DifferencesPNGPresenter(File target, boolean isFolder) {
        if(isFolder) {
            outputFolder = target;
        } else {
            outputFolder = target.getAbsoluteFile().getParentFile();
            outputFile = target;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComparisonDone( ) throws Exception {

        if( getModel().getDifferencesCount( true) == 0 && getModel().getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES ) )
        {
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile().getName(), getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }

        PrintPainter painter = createAndSetupPrintPainter();
        // Must run before export because getExportStream calls getExtension, which picks ".png" or
        // ".zip" from this count.
        pageCount = painter.calculatePages( width, height );

        PrintToPng printer = new PrintToPng( painter ) {

            @Override
            protected OutputStream getOutputStream() throws IOException {
                // Delegates to the presenter so that folder creation, file naming and extension
                // follow ExportFilePresenter.
                return DifferencesPNGPresenter.this.getExportStream();
            }
        };

        // Unlike the PDF presenter, the range is always applied because PrintToPng is passed
        // directly as a HasPrintRange.
        applyPrintRange(printer);

        printer.setSize( width, height );

        try
        {
            printer.export();
        }
        catch( Exception e )
        {
            throw PdfcException.create( PdfcErrorCode.errorWhilePresenting, e );
        }
        if( outputFile != null )
        {
            LOGGER.info( Msg.getMsg( "Export.pngTarget", outputFile.getAbsoluteFile() ) );
        }
    }


    /**
     * Get the export file extension.
     * If several pages are exported it will be ".zip", else ".png".
     * @return String the extension, starting with "."
     */
    @Override
    protected String getExtension() {
        // For example, 0 or 1 page gives ".png" and 3 pages give ".zip". Before any export
        // pageCount is 0, so the result is ".png".
        return pageCount<=1 ? ".png" : ".zip";
    }

    /**
     * Define the size for the png image/s.
     * @param width int
     * @param height int
     */
    public void setSize( int width, int height ) {
        this.height = height;
        this.width = width;
    }

    @Override
    public BasePresenter spawn( boolean spawnWithParent )
    {
        DifferencesPNGPresenter spawned = (DifferencesPNGPresenter)super.spawn( spawnWithParent );

        spawned.outputFolder = outputFolder;
        // pageCount is not copied; it is recomputed on each export.
        spawned.height = height;
        spawned.width = width;

        return spawned;
    }

}
