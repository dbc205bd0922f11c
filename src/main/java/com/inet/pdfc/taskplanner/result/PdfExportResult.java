package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.LocalFileResult;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Exportable PDF Export
 */
public class PdfExportResult implements ExportResultContainer.Exportable
{

    /**
     * Local file result with an explicit download name; ReportExportResult uses it too.
     */
    static class PdfFileResult extends LocalFileResult {
        private String fileName;

        public PdfFileResult( File file, String fileName )
        {
            super( file, true );
            this.fileName = fileName;
        }

        @Override
        public String getFileName()
        {
            return fileName;
        }
    }

    private File pdfFile;

    private GUID guid;

    private IOException exception;

    private boolean onlyPagesWithDiffs;

    private boolean exportOnlyOnDifferences;

    private boolean scaleToPageHeight;

    private boolean withHeaderFooter;

    private boolean withComments;

    private boolean allOutlineMarkers;

    private boolean landscape;

    private String paintSides;

    private Dimension pageSize;

    /**
     * @param guid the guid of the report
     * @param onlyPagesWithDiffs true if only pages with differences will be exported
     * @param exportOnlyOnDifferences true if only highlight annotation that displays a difference is exported, false if all annotations are exported
     * @param scaleToPageHeight true if page scaling should be done on the complete page instead of the diff
     * @param withHeaderFooter true to include header and footer at top/bottom of the page
     * @param withComments true if comments should be exported
     * @param allOutlineMarkers true if all outline marker should be included instead of only the unique
     * @param landscape true if it should be a landscape export
     * @param paintSides "left", "right" or any other for both sides (default)
     * @param pageSize the size of the pages in the PDF, or null for minimal size
     */
    public PdfExportResult( GUID guid, boolean onlyPagesWithDiffs, boolean exportOnlyOnDifferences, boolean scaleToPageHeight, boolean withHeaderFooter, boolean withComments, boolean allOutlineMarkers, boolean landscape, String paintSides, Dimension pageSize )
    {
        this.guid = guid;
        this.onlyPagesWithDiffs = onlyPagesWithDiffs;
        this.exportOnlyOnDifferences = exportOnlyOnDifferences;
        this.scaleToPageHeight = scaleToPageHeight;
        this.withHeaderFooter = withHeaderFooter;
        this.withComments = withComments;
        this.allOutlineMarkers = allOutlineMarkers;
        this.landscape = landscape;
        this.paintSides = paintSides;
        this.pageSize = pageSize;
    }

    /**
     * Runs the export at most once. The file is cached on success. An IOException is cached and
     * rethrown without trying again.
     */
    private File exportPdf() throws IOException
    {
        if( pdfFile != null )
        {
            return pdfFile;
        }
        if( exception != null )
        {
            throw exception;
        }
        try
        {
            ComparePersistence persitence = com.inet.pdfc.taskplanner.job.ComparisonJob2.getPersistenceFactory().getPersistence( guid );
            // There is no output file here; output goes through getExportStream into a temp ".pdf"
            // file.
            DifferencesPDFPresenter pdfPresenter = new DifferencesPDFPresenter( (File)null ) {
                @Override
                protected OutputStream getExportStream() throws IOException
                {
                    String name = getDefaultExportName( "export" );
                    pdfFile = File.createTempFile( name, ".pdf" );
                    return new FileOutputStream( pdfFile );
                }
            };
            Settings overwriteConfig = new DefaultSetting();
            overwriteConfig.setEnabled( onlyPagesWithDiffs, Settings.OPTION.ONLYPAGESWITHDIFFS );
            overwriteConfig.setEnabled( withHeaderFooter, Settings.EXPORT.FOOTER );
            overwriteConfig.setEnabled( withHeaderFooter, Settings.EXPORT.HEADER );
            overwriteConfig.setEnabled( withComments, Settings.EXPORT.COMMENTS );
            overwriteConfig.setEnabled( scaleToPageHeight, Settings.EXPORT.SCALETOPAGEHEIGHT );
            overwriteConfig.setEnabled( allOutlineMarkers, Settings.METAOPTION.ALLOUTLINEMARKER );
            pdfPresenter.setExportOnlyOnDifferences( exportOnlyOnDifferences );
            // sides to paint: 1 = left, 2 = right, 3 = both
            switch( paintSides )
            {
                case "left":
                    pdfPresenter.setPaintSides( (byte)1 );
                    break;
                case "right":
                    pdfPresenter.setPaintSides( (byte)2 );
                    break;
                default:
                    pdfPresenter.setPaintSides( (byte)3 );
                    break;
            }
            Dimension pageSize;
            // The minimal size is oriented first, then 10 is added for each margin. 32 is added
            // for header and footer after that. For example, 1225x872 in landscape gives 1245x892,
            // or 1245x924 with header and footer.
            if (this.pageSize == null) {
                pageSize = PngExportResult.computeExportSize( persitence );
                orient( pageSize, landscape );
                pageSize.width += 20;
                pageSize.height += 20 + (withHeaderFooter ? 32 : 0);
            } else {
                pageSize = this.pageSize;
                // orient swaps in place, so the Dimension given to the constructor is changed
                // itself.
                orient(pageSize, landscape);
            }
            // The 10 point margins on all four sides match the 20 added to each dimension above.
            pdfPresenter.setPagelayout( pageSize.width, pageSize.height, 10, 10, 10, 10 );
            ResultModel result = persitence.getResult();
            if( result != null )
            {
                // The previous page filter is restored in finally, even when the export throws.
                boolean onlyPagesWithDiffsVisible = result.isVisible( Settings.OPTION.ONLYPAGESWITHDIFFS );
                try
                {
                    persitence.executeImmediatelyPresenters( overwriteConfig, pdfPresenter );
                }
                finally
                {
                    result.setVisible( onlyPagesWithDiffsVisible, Settings.OPTION.ONLYPAGESWITHDIFFS );
                }
            }
            // pdfFile stays null when the presenter never opened the export stream.
            return pdfFile;
        }
        catch( IOException e )
        {
            exception = e;
            throw e;
        }
    }

    /**
     * Swaps width and height only when they don't match the requested orientation; a square page
     * is never swapped.
     */
    private void orient( Dimension size, boolean landscape )
    {
        if( landscape && size.width < size.height || !landscape && size.width > size.height)
        {
            int h = size.height;
            size.height = size.width;
            size.width = h;
        }
    }

    @Override
    public String getDescription() {
        return "PDF Export of GUID " + guid;
    }

    @Override
    public List<FileResult> getFileResults() throws Exception
    {
        File file = exportPdf();
        if( file != null )
        {
            return Arrays.asList( new PdfFileResult( file, com.inet.pdfc.taskplanner.utils.ExportNames.createExportFileName( guid, "export", "pdf" ) ) );
        }
        // null means no PDF was written; the container skips a null list.
        return null;
    }

    @Override
    public void release() {
        // Deletes the temp PDF; a cached exception is kept.
        if( pdfFile != null )
        {
            pdfFile.delete();
        }
    }
}
