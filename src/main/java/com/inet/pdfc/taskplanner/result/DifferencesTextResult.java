package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link Result} that will return all differences of the report
 */
public class DifferencesTextResult implements FileResult, TextResult {

    /**
     * The {@link ResultFlavor}s if this result is only used as text
     */
    public static final List<ResultFlavor> TEXT_FLAVORS = Arrays.asList( ResultFlavor.TEXT );

    /**
     * The {@link ResultFlavor}s if this result is only used as file
     */
    public static final List<ResultFlavor> FILE_FLAVORS = Arrays.asList( ResultFlavor.FILE );

    /**
     * Modes of content for a {@link DifferencesTextResult}
     */
    public static enum ContentMode
    {
        /**
         * only as {@link TextResult}
         */
        text,

        /**
         * only as {@link FileResult}
         */
        file,

        /**
         * as both {@link TextResult} and {@link FileResult}
         */
        textAndFile;
    }

    private GUID guid;

    private IOException exception;

    private String text;

    private ContentMode mode;

    /**
     * @param guid of the compare report
     * @param mode to define which type of content is returned
     */
    public DifferencesTextResult( GUID guid, ContentMode mode )
    {
        this.guid = guid;
        this.mode = mode;
    }

    @Override
    public List<ResultFlavor> getFlavors()
    {
        // file and text return shared fixed-size lists. textAndFile builds a new list with FILE
        // before TEXT.
        switch( mode )
        {
            case file:
                return FILE_FLAVORS;
            case text:
                return TEXT_FLAVORS;
            default:
                List<ResultFlavor> flavors = new ArrayList<>();
                flavors.addAll( FILE_FLAVORS );
                flavors.addAll( TEXT_FLAVORS );
                return flavors;
        }
    }

    @Override
    public InputStream getTextContent() throws IOException
    {
        // Every call returns a new stream over the same cached text.
        return new ByteArrayInputStream( getText().getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public String getFileContentType() throws Exception
    {
        return "text/plain";
    }

    @Override
    public long getFileSize() throws Exception
    {
        // Counts UTF-8 bytes, not characters, so it matches the content stream; for example "ä"
        // counts as 2.
        return getText().getBytes( StandardCharsets.UTF_8 ).length;
    }

    @Override
    public String getFileName()
    {
        return com.inet.pdfc.taskplanner.utils.ExportNames.createExportFileName( guid, "text", "txt" );
    }

    @Override
    public InputStream getFileContent() throws Exception
    {
        // The file content is the same bytes as the text content.
        return getTextContent();
    }

    /**
     * @return the report text
     * @throws IOException if something went wrong during the creation of the text report
     */
    public String getText() throws IOException
    {
        if( text != null )
        {
            return text;
        }
        if( exception != null )
        {
            throw exception;
        }
        try
        {
            ComparePersistence persitence = com.inet.pdfc.taskplanner.job.ComparisonJob2.getPersistenceFactory().getPersistence( guid );
            ConsolePresenter presenter = new ConsolePresenter();
            StringWriter writer = new StringWriter();
            // The console presenter writes into the StringWriter instead of a console, so the
            // report ends up in memory.
            presenter.setLogWriter( new PrintWriter( writer ) );
            persitence.executeImmediatelyPresenters( persitence.getResult().getSettings(), presenter );
            // The text is read only after onFinish, so it holds the presenter's complete output.
            presenter.onFinish();
            text = writer.toString();
        }
        catch( IOException e )
        {
            exception = e;
            throw e;
        }
        return text;
    }

    @Override
    public String getTextContentType() throws Exception
    {
        return "text/plain";
    }

    @Override
    public void cleanup() throws IOException
    {
        // The stored comparison is removed only when its metadata has no "title". Titled reports
        // are kept, and nothing happens when no persistence exists.
        ComparePersistence persitence = com.inet.pdfc.taskplanner.job.ComparisonJob2.getPersistenceFactory().getPersistence( guid );
        if( persitence != null && persitence.getMetaData().getProperty( "title" ) == null )
        {
            com.inet.pdfc.taskplanner.job.ComparisonJob2.getPersistenceFactory().remove( guid, true );
        }
    }

}
