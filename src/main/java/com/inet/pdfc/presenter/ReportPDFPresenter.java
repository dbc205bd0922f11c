package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;

import java.io.File;

/**
 * @deprecated Please use the {@link ReportPresenter} instead.
 */
@PublicApi
@Deprecated
public class ReportPDFPresenter extends ReportPresenter
{

    /**
     * @param isDetailed <code>true</code>=detailed report
     * @param appendSettings append compare setting to the report
     * @param folder the folder where to write the report (Report.pdf)
     * @deprecated Please use the {@link ReportPresenter} instead.
     */
    @Deprecated
    public ReportPDFPresenter( boolean isDetailed, boolean appendSettings, File folder )
    {
        // Always treated as a folder. The file name is chosen when writing, from the default
        // export name and the format.
        this( isDetailed, appendSettings, folder, true );
    }

    /**
     * @param isDetailed <code>true</code>=detailed report
     * @param appendSettings append compare setting to the report
     * @param fileOrFoler the file name for the report or the folder where to write the report (Report.pdf)
     * @param isFolder <code>true</code> if fileOrFolder is a folder
     * @deprecated Please use the {@link ReportPresenter} instead.
     */
    @Deprecated
    public ReportPDFPresenter( boolean isDetailed, boolean appendSettings, File fileOrFoler, boolean isFolder )
    {
        // The format is fixed to PDF. Use ReportPresenter directly for other formats.
        this( isDetailed, appendSettings, ReportPresenter.FORMAT_PDF, fileOrFoler, isFolder );
    }

    /**
     * 
     * @param isDetailed
     *            <code>true</code>=detailed report
     * @param appendSettings
     *            append compare setting to the report
     * @param format extension
     * @param fileOrFoler
     *            the file name for the report or the folder where to write the report (Report.pdf)
     * @param isFolder
     *            <code>true</code> if fileOrFolder is a folder
     * @deprecated Please use the {@link ReportPresenter} instead.
     */
    @Deprecated
    public ReportPDFPresenter( boolean isDetailed, boolean appendSettings, String format, File fileOrFoler,
                               boolean isFolder )
    {
        // Throws IllegalStateException from ReportPresenter when no reporting plugin is available.
        super( isDetailed, appendSettings, format, fileOrFoler, isFolder );
    }

}
