package com.inet.pdfc.presenter;

import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.print.PngExporter;
import com.inet.pdfc.print.PrintPainter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Presenter for png export.
 */
public class DifferencesPNGPresenter extends ExportFilePresenter {

    private static final Logger LOG = Logger.getLogger( "PNG Export" );

    private File outputDir;

    /**
     * Default image size is 1000x1000.
     */
    private int imageHeight = 1000;

    private int imageWidth = 1000;

    /**
     * Creates new instance which will write the png image to the specified directory.
     * 
     * @param outputDir the output directory
     */
    public DifferencesPNGPresenter( File outputDir ) {
        this.outputDir = outputDir;
    }

    @Override
    public void onComparisonDone() throws Exception {
        // Unlike the PDF export, this one always skips when there are no differences.
        if( getModel().getDifferencesCount( true ) == 0 ) {
            LOG.info( Messages.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile()
                    .getName(), getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }

        PrintPainter printPainter = createAndSetupPrintPainter();
        // Output goes through getExportStream, which creates the directory when needed.
        PngExporter painter = new PngExporter( printPainter ) {

            @Override
            protected OutputStream getOutputStream() throws IOException {
                return DifferencesPNGPresenter.this.getExportStream();
            }

        };
        applyPrintRange( painter );
        // Width comes first here, while the fields are declared height first.
        painter.setSize( imageWidth, imageHeight );

        painter.export();
    }

    /**
     * Returns the export stream
     * 
     * @return the export stream
     * @throws IOException if the stream could not be created
     */
    protected OutputStream getExportStream() throws IOException {
        // mkdirs returns false for an existing directory, so existence is checked first.
        if( !outputDir.exists() && !outputDir.mkdirs() ) {
            throw new IOException( "Could not create output folder '" + outputDir + "'" );
        }

        File outFile = new File( outputDir, getDefaultExportName( "differences" ) + ".png" );
        LOG.info( Messages.getMsg( "Export.pngTarget", outFile.getAbsoluteFile() ) );
        return new FileOutputStream( outFile );
    }

    /**
     * Set the size for png image.
     * 
     * @param pageWidth the image width
     * @param pageHeight the image height
     */
    public void setSize( int pageWidth, int pageHeight ) {
        this.imageHeight = pageHeight;
        this.imageWidth = pageWidth;
    }
}
