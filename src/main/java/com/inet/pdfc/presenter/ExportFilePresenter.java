package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.results.ResultModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The base class for presenters that render differences into a file.
 *
 */
@PublicApi
@SuppressFBWarnings(value ="PATH_TRAVERSAL_IN", justification="No files are being read")
public abstract class ExportFilePresenter extends ExportPresenter {

    /**
     * -1 leaves that end of the range unlimited; the values are passed on unchanged.
     */
    private int printRangeFrom = -1;
    private int printRangeTo = -1;
    /**
     * null means not set. It holds the value from the deprecated setter until a model arrives in
     * setModel.
     */
    private Boolean onlyOnDifferences = null;

    File outputFolder;
    File outputFile;

    /**
     * Fill the {@link HasPrintRange} with the currently set print range.
     * @param printToX {@link HasPrintRange}
     */
    protected void applyPrintRange(HasPrintRange printToX) {
        printToX.setPrintRange( printRangeFrom, printRangeTo );
    }

    /**
     * Sets the range for the pages that should be printed
     * @param from the first page that should be printed, set to -1 if the print range should not be limited
     * @param to the last page that should be printed, set to -1 if the print range should not be limited
     */
    public void setPrintRange(int from, int to) {
        printRangeFrom = from;
        printRangeTo = to;
    }

    @Override
    public BasePresenter configure( IProfile configuration )
    {
        if( configuration instanceof DefaultProfile )
        {
            // If the new property is not set we do not set the old setting
            DefaultProfile dp = (DefaultProfile)configuration;
            // Acts only when EXPORT_PDF_ALWAYS is present. The flag is inverted: always true turns
            // ONLY_ON_DIFFERENCES off. Without a model the value is not kept.
            if( dp.getProperties().getProperty( PDFCProperty.EXPORT_PDF_ALWAYS.name() ) != null )
            {
                if( getModel() != null )
                {
                    getModel().getSettings().setEnabled( !configuration.getBool( PDFCProperty.EXPORT_PDF_ALWAYS ), Settings.EXPORT.ONLY_ON_DIFFERENCES );
                }
            }
        }
        return this;
    }

    /**
     * Get the stream that should be used for export.
     * @return an exportable stream
     * @throws IOException if a stream could not be created
     */
    protected OutputStream getExportStream() throws IOException {
        // Fails only if the folder is missing, mkdirs fails and it is still not a directory; a
        // folder that appears in the meantime is accepted.
        if(!outputFolder.exists() && !outputFolder.mkdirs()&& !outputFolder.isDirectory()) {
            throw new IOException("Could not create output folder '"+outputFolder.getAbsolutePath()+"'");
        }
        // The name is computed once and kept, so later calls reuse the same file, e.g. the
        // "differences" base name plus ".pdf".
        if( outputFile == null )
            outputFile = new File( outputFolder, getDefaultExportName("differences")+getExtension());

        // 1024 * 32 = 32768-byte buffer.
        return new FastBufferedOutputStream(new FileOutputStream( outputFile ), 1024 * 32);
    }

    /**
     * The file extension.
     * @return file extension.
     */
    protected abstract String getExtension();

    /**
     * Indicates that a result should only be presented if differences exist. Otherwise no file is created
     * @param exportOnlyOnDifferences if true result will only be if differences exist
     */
    @Deprecated
    public void setExportOnlyOnDifferences( boolean exportOnlyOnDifferences ) {
        // With a model the setting is written at once; otherwise it is kept until setModel.
        if (getModel() != null) {
            getModel().getSettings().setEnabled( exportOnlyOnDifferences, Settings.EXPORT.ONLY_ON_DIFFERENCES );
        } else {
            this.onlyOnDifferences = exportOnlyOnDifferences;
        }

    }

    @Override
    public void setModel( ResultModel model ) {
        super.setModel( model ); 
        // The pending value is applied again to every non-null model that is set later.
        if (this.onlyOnDifferences != null && model != null) {
            model.getSettings().setEnabled( onlyOnDifferences, Settings.EXPORT.ONLY_ON_DIFFERENCES );
        }
    }

    /**
     * The basic interface to print to certain ranges of the whole document.
     */
    public interface HasPrintRange {

        /**
         * Sets the range for the pages that should be printed
         *
         * @param printRangeFrom the first page that should be printed, or -1 for the first page
         * @param printRangeTo the last page that should be printed, or -1 for the last page
         */
        void setPrintRange( int printRangeFrom, int printRangeTo );
    }
}
