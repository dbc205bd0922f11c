/*
 * ReportPDFPresenter variant that writes its report into the export worker's output file.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.presenter.ReportPDFPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class FileReportPresenter extends ReportPDFPresenter
{
    final ExportWorker exportThread;

    FileReportPresenter( ExportWorker exportThread, boolean onlyImportant, boolean showSettings, File file )
    {
        super( onlyImportant, showSettings, file );
        this.exportThread = exportThread;
    }

    @Override
    protected OutputStream getExportStream() throws IOException
    {
        // Opens a new stream on the worker's outputFile on each call; the constructor's file
        // argument plays no part here.
        return new FileOutputStream( exportThread.outputFile );
    }
}
