/*
 * Exports a stored comparison as PNG images, either as the entries of a zip archive or as a single
 * image file. getFileResults runs the export once, with header, footer and scale to page height
 * enabled and pages sized by computeExportSize. The presenter writes into a temp file it creates
 * itself, and that file is then opened as a zip. A cached zip or IOException makes later calls
 * return the same entries or rethrow. release closes the zip and deletes the temp file.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.DifferencesPNGPresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.fs.ZipResourceFile;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.ResourceFileResult;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Exportable PNG Export
 */
public class PngExportResult implements ExportResultContainer.Exportable {
    /**
     * Set only when the output opened as a zip; the entry results read from it, so it stays open
     * until release.
     */
    private ZipFile zipFile;

    /**
     * Assigned inside the presenter's getExportStream, so it is only set once the presenter has
     * opened its output.
     */
    private File outputFile;

    private GUID guid;

    /**
     * Caches the first export failure, so later calls fail the same way without exporting again.
     */
    private IOException exception;
    private boolean onlyPagesWithDiffs;

    /**
     *
     * @param guid the guid of the report
     * @param onlyPagesWithDiffs true if only pages with differences will be reported
     */
    public PngExportResult( GUID guid, boolean onlyPagesWithDiffs ) {
        this.guid = guid;
        this.onlyPagesWithDiffs = onlyPagesWithDiffs;
    }

    @Override
    public String getDescription() {
        return "Image Export of GUID " + guid;
    }

    /**
     * Lazy calculate the file results.
     * @return a list of results
     * @throws Exception if something went wrong
     */
    @Override
    public List<FileResult> getFileResults() throws Exception {
        if( zipFile != null )
        {
            return toFileResults( zipFile );
        }
        if( exception != null )
        {
            throw exception;
        }
        try
        {
            // A fresh temp directory per run, handed to the PNG presenter.
            File tmpPngsFolder = Files.createTempDirectory( "PDFC_Export_" ).toFile();
            ComparePersistence persitence = com.inet.pdfc.taskplanner.job.ComparisonJob2.getPersistenceFactory().getPersistence( guid );
            DifferencesPNGPresenter presenter = new DifferencesPNGPresenter( tmpPngsFolder ) {
                @Override
                protected OutputStream getExportStream() throws IOException
                {
                    String name = getDefaultExportName( "export" );
                    outputFile = File.createTempFile( name, ".zip" );
                    return new FileOutputStream( outputFile );
                }
            };
            Settings overwriteConfig = new DefaultSetting();
            overwriteConfig.setEnabled( onlyPagesWithDiffs, Settings.OPTION.ONLYPAGESWITHDIFFS );
            // Header, footer and scale to page height are always on for image export; only the
            // differences-only option comes from the caller.
            overwriteConfig.setEnabled( true, Settings.EXPORT.FOOTER, Settings.EXPORT.HEADER, Settings.EXPORT.SCALETOPAGEHEIGHT );
            Dimension pageSize = computeExportSize( persitence );
            presenter.setSize( pageSize.width, pageSize.height );
            presenter.setBackgroundColor( Color.WHITE );

            ResultModel result = persitence.getResult();
            if( result != null )
            {
                // The model's current value is saved, and the finally block puts it back even when
                // the export throws.
                boolean onlyPagesWithDiffsVisible = result.isVisible( Settings.OPTION.ONLYPAGESWITHDIFFS );
                try
                {
                    persitence.executeImmediatelyPresenters( overwriteConfig, presenter );
                }
                finally
                {
                    result.setVisible( onlyPagesWithDiffsVisible, Settings.OPTION.ONLYPAGESWITHDIFFS );
                }
            }
            try
            {
                // A ZipException here means the output is not an archive, and that case is handled
                // below.
                zipFile = new ZipFile( outputFile );
            }
            catch( ZipException e )
            {
                // not a zip archive: the output is a single image
                List<FileResult> results = new ArrayList<FileResult>();
                // The single image is returned under a generated name ending in png, instead of
                // the temp file's name.
                results.add( new LocalFileResult( outputFile, true )
                {
                    @Override
                    public String getFileName()
                    {
                        return com.inet.pdfc.taskplanner.utils.ExportNames.createExportFileName( guid, "export", "png" );
                    }

                } );
                // zipFile stays null on this path, so a later call runs the whole export again.
                return results;
            }
        }
        catch( IOException e )
        {
            exception = e;
            throw e;
        }
        return toFileResults( zipFile );
    }

    /**
     * Returns the widest and tallest page of each side, with the two widths added side by side
     * plus a 30 margin and the taller of the two heights plus 30. Example: pages of at most
     * 600x800 on one side and 500x900 on the other give 1130x930; a model with no pages gives
     * 30x30.
     */
    static Dimension computeExportSize( ComparePersistence persistence ) throws IOException {
        ResultModel result = persistence.getResult();
        Pair pageSize = new Pair( new Dimension(), new Dimension() );
        // compute the total size needed for the export
        for( boolean side : new boolean[] { true, false } )
        {
            // Each side gets its own Dimension in the Pair; the inner loop grows it to that side's
            // maximum.
            Dimension size = (Dimension)pageSize.get( side );
            for( int ii = 0; ii < result.getPageCount( side ); ii++ )
            {
                ResultPage page = result.getPage( ii, side );
                size.width = Math.max( size.width, page.getWidth() );
                size.height = Math.max( size.height, page.getHeight() );
            }
        }
        return new Dimension( ((Dimension)pageSize.get( true )).width + ((Dimension)pageSize.get( false )).width + 30,
                              Math.max( ((Dimension)pageSize.get( true )).height, ((Dimension)pageSize.get( false )).height ) + 30 );
    }

    private static List<FileResult> toFileResults( ZipFile zip ) throws IOException
    {
        ArrayList<FileResult> result = new ArrayList<>();
        // One result per zip entry, each read through the open zip file.
        zip.stream().forEach( e -> {
            result.add( new ResourceFileResult( new ZipResourceFile( zip, e ) ) );
        } );
        return result;
    }

    @Override
    public void release() {
        if( zipFile != null )
        {
            try
            {
                // A failure to close is ignored, so the temp file is still deleted.
                zipFile.close();
            }
            catch( IOException e )
            {
                // ignore
            }
            outputFile.delete();
        }
    }
}
