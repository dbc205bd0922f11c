package com.inet.report.translate;

import com.inet.report.ReportEngine;
import com.inet.report.export.ZipReportFile;

/**
 * Use this class factory create an empty {@link ReportTranslations} and {@link #apply(ReportEngine, ReportTranslations)} to write it into a
 * report. The same factory should set a existing {@link ReportTranslations} to a report when it's loaded.
 *
 */
public class ReportTranslationFactory
{
    /**
     * Create an empty {@link ReportTranslations} to set with new properties into the report.
     * <p>
     * The return object will not associated with the report.
     * 
     * @return an empty created {@link ReportTranslations}
     */
    public static ReportTranslations createEmpty()
    {
        // A null zip gives no translations and the default options.
        return new ReportTranslations( null );
    }

    /**
     * Create a {@link ReportTranslations} from the translations stored in a report file.
     * 
     * @param zip the report file with the translations
     * @return a created {@link ReportTranslations} from the zip file
     */
    public static ReportTranslations create( ZipReportFile zip )
    {
        return new ReportTranslations( zip );
    }

    /**
     * Write a {@link ReportTranslations} into a {@link ReportEngine}.
     * 
     * @param engine the report
     * @param service the {@link ReportTranslations} with the new translations for the report, <code>null</code> does nothing
     */
    public static void apply( ReportEngine engine, ReportTranslations service )
    {
        if( service == null )
        {
            // null means there is nothing to write, and the report is left unchanged.
            return;
        }
        // Writes every stored locale file, plus the options when any are set, into the report.
        service.writeTo( engine );
    }
}
