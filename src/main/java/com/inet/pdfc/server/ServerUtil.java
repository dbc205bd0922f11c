/*
 * Exports a stored comparison result to a caller-supplied stream in a chosen format and builds a
 * file name from the comparison's metadata. exportComparePersistence picks and configures one
 * presenter from the ExportSetting format, applies the page range to file-based presenters, then
 * runs that presenter on the loaded result with changed export settings. getFileName uses the
 * "title" meta property, or a name built from both document names, and appends the suffix when it
 * is missing.
 */
package com.inet.pdfc.server;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.presenter.DifferencesPNGPresenter;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.presenter.ReportPresenter;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.server.model.ExportSetting;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Util class
 */
@InternalApi
public class ServerUtil
{

    /**
     * Export a {@link ComparePersistence} object.
     *
     * @param p {@link ComparePersistence} with loaded result
     * @param outputStream stream where to write the data
     * @param exportSetting settings to export with
     * @param settings the compare settings
     * @throws IOException if the export can not be finished successful
     */
    public static void exportComparePersistence( final ComparePersistence p,
                                                 final OutputStream outputStream,
                                                 final ExportSetting exportSetting,
                                                 Settings settings )
                    throws IOException
    {
        // Remains null only on the default branch, which returns before the presenter is used.
        BasePresenter presentation = null;
        switch( exportSetting.getExportFormat() )
        {
            case PDF:
                // The anonymous subclass makes the PDF presenter write into the caller's stream.
                DifferencesPDFPresenter pdfPresenter = new DifferencesPDFPresenter()
                {

                    @Override
                    protected OutputStream getExportStream() throws IOException
                    {
                        return outputStream;
                    }
                };
                pdfPresenter.setPassword( exportSetting.getOwnerPass() );
                // The paper width and height from the setting define the page size; the remaining
                // four arguments are fixed at 10.
                pdfPresenter.setPagelayout( exportSetting.getPaperWidth(), exportSetting.getPaperHeight(), 10, 10, 10, 10 );
                pdfPresenter.setReplaceSystemFonts( exportSetting.isReplace() );
                presentation = pdfPresenter;
                break;
            case REPORTPDF:
                // All five report formats use the same constructor and differ only in the format
                // string; only the PDF report also gets the owner password.
                ReportPresenter reportPresenter = new ReportPresenter( exportSetting.isReportDetailed(),
                                                                       exportSetting.isReportAppendSetting(), "pdf", outputStream );
                reportPresenter.setPassword( exportSetting.getOwnerPass() );
                presentation = reportPresenter;
                break;
            case REPORTODS:
                presentation = new ReportPresenter( exportSetting.isReportDetailed(), exportSetting.isReportAppendSetting(), "ods", outputStream );
                break;
            case REPORTXLSX:
                presentation = new ReportPresenter( exportSetting.isReportDetailed(), exportSetting.isReportAppendSetting(), "xlsx", outputStream );
                break;
            case REPORTXLS:
                presentation = new ReportPresenter( exportSetting.isReportDetailed(), exportSetting.isReportAppendSetting(), "xls", outputStream );
                break;
            case REPORTRTF:
                presentation = new ReportPresenter( exportSetting.isReportDetailed(), exportSetting.isReportAppendSetting(), "rtf", outputStream );
                break;
            case PNG:
                // Also redirected to the caller's stream; the paper width and height below are
                // used as the image size.
                DifferencesPNGPresenter pngPresenter = new DifferencesPNGPresenter( null )
                {

                    @Override
                    protected OutputStream getExportStream() throws IOException
                    {
                        return outputStream;
                    }
                };
                pngPresenter.setSize( exportSetting.getPaperWidth(), exportSetting.getPaperHeight() );
                presentation = pngPresenter;
                break;
            // Formats without a branch return without writing anything and without touching
            // settings.
            default:
                return;
        }
        // Page range and painted sides are applied only to presenters that extend
        // ExportFilePresenter.
        if( presentation instanceof ExportFilePresenter )
        {
            ( (ExportFilePresenter)presentation ).setPrintRange( exportSetting.getStartPage(), exportSetting.getEndPage() );
            ( (ExportFilePresenter)presentation ).setPaintSides( exportSetting.getExportPage().getValue() );
        }
        // With no loaded result nothing is written and the method returns normally.
        if( p.getResult() != null )
        {
            // The caller's Settings object is changed in place, so the current ONLY_ON_DIFFERENCES
            // flag is saved here for the finally block.
            boolean oldValue = settings.isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES );
            try
            {
                // DIFF_LIMIT is set to -1 and the only-on-differences filter is turned off before
                // the presenter runs.
                settings.setSetting( -1, ResultModelUpdater.DIFF_LIMIT.name() );
                settings.setEnabled( false, new VisibilitySetting[]{ Settings.EXPORT.ONLY_ON_DIFFERENCES } );
                p.executeImmediatelyPresenters( settings, new BasePresenter[]{ presentation } );
            }
            finally
            {
                // Puts back the saved flag even when the presenter throws.
                settings.setEnabled( oldValue, new VisibilitySetting[]{ Settings.EXPORT.ONLY_ON_DIFFERENCES } );
            }
        }
    }

    /**
     * Create a filename for the given {@link ComparePersistence} object.
     *
     * @param p {@link ComparePersistence} with loaded result
     * @param suffix to use
     * @return the filename
     * @throws IOException if the {@link ComparePersistence} has a error
     */
    public static String getFileName( final ComparePersistence p, String suffix ) throws IOException
    {
        String title = p.getMetaProperty( "title" );
        if( title == null )
        {
            // Without a title the name joins both document names, e.g. "PDFC - a.pdf - b.pdf".
            title = "PDFC - " + p.getMetaProperty( "first.name" ) + " - "
                    + p.getMetaProperty( "second.name" );
        }
        // The check lowercases the title but not the suffix: "Report.PDF" with ".pdf" is kept as
        // it is, while "Report" becomes "Report.pdf".
        if( !title.toLowerCase().endsWith( suffix ) )
        {
            title += suffix;
        }
        // All double-quote characters are removed, e.g. 'My "draft".pdf' becomes 'My draft.pdf'.
        title = title.replace( "\"", "" );
        return title;
    }


}
