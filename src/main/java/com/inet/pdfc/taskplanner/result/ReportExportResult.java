/*
 * Exports a stored comparison as a report file in the format given at construction, such as text,
 * HTML, JSON or XML. The first getFileResults runs a report presenter against the result's own
 * stored settings, and the presenter writes into a temp file created in getExportStream. The file,
 * or the IOException, is cached for later calls, and release deletes the file.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.ReportPresenter;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Exportable Report Export
 */
public class ReportExportResult implements ExportResultContainer.Exportable {

    public static final List<ResultFlavor> FILE_FLAVORS = Arrays.asList( ResultFlavor.FILE );

    /**
     * Assigned by the presenter's getExportStream when the report is written, and deleted by
     * release.
     */
    private File reportFile;

    private GUID guid;

    /**
     * Caches the first failure so later calls rethrow it without running the report again.
     */
    private IOException exception;

    private boolean onlyDiffs;

    private String format;

    /**
     * @param guid the guid of the report
     * @param onlyDiffs true if only report lines with differences will be included
     * @param format for the output eg. DIFF_ONLY_TEXT (txt), HTML, JSON or XML
     */
    public ReportExportResult( GUID guid, boolean onlyDiffs, String format )
    {
        this.guid = guid;
        this.onlyDiffs = onlyDiffs;
        this.format = format;
    }

    @Override
    public String getDescription() {
        return "Report Export of GUID " + guid;
    }

    private File exportReport() throws IOException
    {
        if( reportFile != null )
        {
            return reportFile;
        }
        if( exception != null )
        {
            throw exception;
        }
        try
        {
            ComparePersistence persitence = com.inet.pdfc.taskplanner.job.ComparisonJob2.getPersistenceFactory().getPersistence( guid );
            // The format is lowercased both for the presenter and for the temp file suffix, so for
            // example "HTML" gives a file ending in ".html".
            ReportPresenter reportPresenter = new ReportPresenter( onlyDiffs, true, format.toLowerCase(), null, true ) {
                @Override
                protected OutputStream getExportStream() throws IOException
                {
                    String name = getDefaultExportName( "report" );
                    reportFile = File.createTempFile( name, "." + format.toLowerCase() );
                    return new FileOutputStream( reportFile );
                }

            };
            // Uses the settings stored with the comparison result, not overrides like the PDF and
            // PNG exports.
            persitence.executeImmediatelyPresenters( persitence.getResult().getSettings(), reportPresenter );
            return reportFile;
        }
        catch( IOException e )
        {
            exception = e;
            throw e;
        }
    }

    @Override
    public List<FileResult> getFileResults() throws Exception {
        // PdfFileResult is reused here only so the temp file is shown under a generated report
        // name with the format's extension.
        return Arrays.asList( new PdfExportResult.PdfFileResult( exportReport(), com.inet.pdfc.taskplanner.utils.ExportNames.createExportFileName( guid, "report", format.toLowerCase() ) ) );
    }

    @Override
    public void release() {
        if( reportFile != null )
        {
            reportFile.delete();
        }
    }
}
