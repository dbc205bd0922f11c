/*
 * Thin front end over ReportEngine: each method forwards to an inherited call and adds at most a
 * default or a check. A program creates it with a format, loads the report, then sets data,
 * prompts, locale and output before the engine executes.
 */
package com.inet.report;

import com.inet.report.output.DocumentOutput;
import com.inet.report.output.ZipDocumentOutput;

import java.net.URL;

/**
 * The report engine as programs use it: a report file, data and prompt values in, the pages of the export
 * format out.
 */
public class Engine extends ReportEngine
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an engine for the given export format.
     * @param format the export format, for example pdf, rtf, xls, htm.zip, png
     * @throws ReportException if the engine can not be created
     */
    public Engine( String format ) throws ReportException
    {
        super( format );
    }

    /**
     * Loads the report from a URL.
     * @param url the URL of the report file
     * @throws ReportException if the report can not be loaded
     */
    public void setReportFile( URL url ) throws ReportException
    {
        // The report is loaded during this call, so load errors come from here.
        loadReport( url );
    }

    /**
     * Sets the data of the report.
     * @param columnNames the names of the columns
     * @param rows the rows, one value per column
     * @throws ReportException if the engine is not ready
     */
    public void setData( String[] columnNames, Object[][] rows ) throws ReportException
    {
        setData( columnNames, rows, false );
    }

    /**
     * Sets the value of a prompt from its text form.
     * @param name the name of the prompt
     * @param value the value as text
     * @throws ReportException if the prompt does not exist or the value is not valid
     */
    public void setPrompt( String name, String value ) throws ReportException
    {
        setParameter( name, value );
    }

    /**
     * Returns a prompt field by its name.
     * @param name the name of the prompt
     * @return the prompt field
     * @throws ReportException if the prompt does not exist
     */
    public PromptField getPromptField( String name ) throws ReportException
    {
        // A missing prompt raises an exception with code 0 instead of returning null.
        PromptField field = getDefinition( name );
        if( field == null )
        {
            throw new ReportException2( "Prompt field not found: " + name, 0 );
        }
        return field;
    }

    /**
     * Sets the locale of the report.
     * @param locale the locale
     * @throws ReportException if the locale is null
     */
    public void setLocale( java.util.Locale locale ) throws ReportException
    {
        // A null locale falls back to the JVM's default locale instead of being rejected.
        setLocale2( locale != null ? locale : java.util.Locale.getDefault() );
    }

    /**
     * Sets the output that receives the whole exported document while the engine executes. The files of an
     * htm.zip export reach it as one ZIP archive.
     * @param output the output
     */
    public void setDocumentOutput( DocumentOutput output )
    {
        // Only htm.zip is wrapped, so its many files arrive as one archive; every other format
        // gets the output as given. The format comes from the constructor, so it is already known
        // here.
        setConfig( "htm.zip".equals( getExportFormat() ) ? new ZipDocumentOutput( output ) : output );
    }
}
