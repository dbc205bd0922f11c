package com.inet.pdfc.presenter;

import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.print.PdfExporter;
import com.inet.pdfc.print.PrintPainter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Presenter for pdf export.
 */
public class DifferencesPDFPresenter extends ExportFilePresenter {

    private static final Logger LOG = Logger.getLogger( "PDF Export" );

    private File outputDir;

    /**
     * Default page size in pt, with 10 pt margins.
     */
    private int pageWidth = 792;

    private int pageHeight = 1121;

    private int marginLeft = 10;

    private int marginTop = 10;

    private int marginRight = 10;

    private int marginBottom = 10;

    private boolean exportOnlyOnDifferences = false;

    /**
     * Creates new instance which will write all pdf pages to the specified directory.
     * 
     * @param outputDir the output directory
     */
    public DifferencesPDFPresenter( File outputDir ) {
        this.outputDir = outputDir;
        // The PDF background defaults to white. Other exporters leave it null unless it is set.
        setBackgroundColor( Color.white );
    }

    @Override
    public void onComparisonDone() throws Exception {
        // A PDF is skipped only when the flag is set. Otherwise it is written even with no
        // differences.
        if( getModel().getDifferencesCount( true ) == 0 && exportOnlyOnDifferences ) {
            LOG.info( Messages.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile()
                    .getName(), getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }

        PrintPainter printPainter = createAndSetupPrintPainter();
        // The exporter asks for its stream through getExportStream, so the directory is only
        // created and named once the export actually writes.
        PdfExporter painter = new PdfExporter( printPainter ) {

            @Override
            protected OutputStream getOutputStream() throws IOException {
                return DifferencesPDFPresenter.this.getExportStream();
            }

        };
        // Both range values are -1 unless setPrintRange was called.
        applyPrintRange( painter );
        painter.setPagelayout( pageWidth, pageHeight, marginLeft, marginTop, marginRight, marginBottom );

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
        File outFile = new File( outputDir, getDefaultExportName( "differences" ) + ".pdf" );
        LOG.info( Messages.getMsg( "Export.pdfTarget", outFile.getAbsoluteFile() ) );
        return new FileOutputStream( outFile );
    }

    /**
     * Changes layout setting, default values are pages of 792 x 1121 and margins of 10
     * 
     * @param pageWidth the paper width in pt
     * @param pageHeight the paper height in pt
     * @param marginLeft the printable width left border in pt
     * @param marginTop the printable width top border in pt
     * @param marginRight the printable width right border in pt
     * @param marginBottom the printable width bottom border in pt
     */
    public void setPagelayout( int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight,
            int marginBottom ) {
        // Values are stored without validation.
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }

    /**
     * Specify if the exporter shall dump an empty file if no changes where detected.
     * 
     * @param export if <code>true</code>, only create PDF-File if differences were found
     */
    public void setExportOnlyOnDifferences( boolean export ) {
        this.exportOnlyOnDifferences = export;
    }

}
