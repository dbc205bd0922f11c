package com.inet.pdfc.presenter;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.util.FileNameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Presenter which prints an overview over all compared documents.<br>
 * <br>
 * JSON-format: <br>
 * <p>
 * {<br>
 * &nbsp; "numberOfComparisons":2 //number of comparisons performed<br>
 * &nbsp; "numberOfDifferentDocuments":1 //number of comparisons with differences (0-NUMBER_OF_COMPARISON)<br>
 * &nbsp; "startTimestamp":1581529174070 //time in ms<br>
 * &nbsp; "endTimestamp":1581530206309 //time in ms<br>
 * &nbsp; "jobDuration":1032 //duration of the complete job in seconds<br>
 * &nbsp; "pagesFirst":1743 //total number of page for the first document over all comparisons<br>
 * &nbsp; "pagesSecond":1761 //total number of page for the second document over all comparisons<br>
 * &nbsp; "pagesTotal":2471 //sum of the larger page count of each comparison<br>
 * &nbsp; "results": [ //details for each comparison<br>
 * &nbsp; &nbsp; &nbsp; { //comparison result<br>
 * &nbsp; &nbsp; &nbsp; "firstName":"first file.pdf" //first file name<br>
 * &nbsp; &nbsp; &nbsp; "secondName":"second file.pdf" //second file name<br>
 * &nbsp; &nbsp; &nbsp; "totalDifferences":2 //number of all differences<br>
 * &nbsp; &nbsp; &nbsp; "added":0 //number of added elements<br>
 * &nbsp; &nbsp; &nbsp; "removed":1 //number of removed elements<br>
 * &nbsp; &nbsp; &nbsp; "replaced":1 //number of replaced elements<br>
 * &nbsp; &nbsp; &nbsp; "modified":0 //number of modified elements<br>
 * &nbsp; &nbsp; &nbsp; "pagesFirst":1537 //number of pages in document one<br>
 * &nbsp; &nbsp; &nbsp; "pagesSecond":1536 //number of pages in document two<br>
 * &nbsp; &nbsp; }<br>
 * } <br>
 * <p>
 */
@PublicApi
public class JsonSummaryPresenter extends BasePresenter
{

    /**
     * Set only by spawn(true). When set, results and source folders go to the parent, and this
     * instance never writes output itself.
     */
    private JsonSummaryPresenter parent;

    /**
     * Used only while parent is null. Otherwise getResult() returns the parent's instance.
     */
    private SummaryJsonResult summaryResult = new SummaryJsonResult();

    /**
     * When null, onFinish writes nothing.
     */
    private SupplierWithIOException<OutputStream> streamProvider;

    /**
     * Holds the last folder recorded for the first or second document. Later comparisons overwrite
     * it. It is used only to build the export file name.
     */
    private String firstFolder;

    private String secondFolder;

    /**
     * Create a new presenter which creates a new .json file for each compared document.
     * 
     * @param folder the folder to write the file to
     */
    public JsonSummaryPresenter( @Nonnull File folder )
    {
        this.streamProvider = new FolderStreamSupplier( folder );
    }

    /**
     * Create a new presenter which creates a new .json file for each compared document.
     * 
     * @param streamProvider provides/returns {@link OutputStream} which are used to write the result files
     */
    public JsonSummaryPresenter( @Nonnull SupplierWithIOException<OutputStream> streamProvider )
    {
        this.streamProvider = streamProvider;
    }

    @Override
    public void onComparisonDone() throws Exception
    {
        // Builds one summary entry per finished comparison. The counts come from the model's
        // differences for the first document.
        SingleJsonResult single = new SingleJsonResult();
        single.firstName = getModel().getComparisonParameters().getFirstFile().getName();
        single.secondName = getModel().getComparisonParameters().getSecondFile().getName();
        recordSourceFolder( getModel().getComparisonParameters().getFirstFile(), true );
        recordSourceFolder( getModel().getComparisonParameters().getSecondFile(), false );
        single.pagesFirst = getModel().getPageCount( true );
        single.pagesSecond = getModel().getPageCount( false );
        single.totalDifferences = getModel().getDifferencesCount( true );
        List<DiffGroup> differences = getModel().getDifferences( true );
        for( DiffGroup group : differences )
        {
            // Group types other than these three add nothing to the per-type counters.
            switch( group.getType() )
            {
                case Modified:
                    single.modified += group.getDifferencesCount();
                    break;
                case Replaced:
                    single.replaced += group.getDifferencesCount();
                    break;
                case AddedOrRemoved:
                    for( Modification modification : group.getModifications() )
                    {
                        // A modification with elements in the first document counts as removed.
                        // Any other modification counts as added, one per modification.
                        if( modification.getAffectedElements( true ).size() > 0 )
                        {
                            single.removed++;
                        }
                        else
                        {
                            single.added++;
                        }
                    }
                    break;
            }
        }
        // A spawned child adds to its parent's list, so several threads may call this at once.
        getResult().addResult( single );

        // A presenter without a parent writes its summary right after each comparison.
        if( parent == null )
        {
            onFinish();
        }
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only admin has access to taskplanner,")
    public void onFinish()
    {
        // Children never write. Only the parent's onFinish produces the output.
        if( streamProvider == null || parent != null )
        {
            return;
        }
        SummaryJsonResult finalizeResult = finalizeResult();

        // The stream is closed by try-with-resources and buffered with 32 KiB.
        try (FastBufferedOutputStream out = new FastBufferedOutputStream( streamProvider.get(), 32 * 1024 ))
        {
            synchronized( finalizeResult )
            {
                new Json().toJson( finalizeResult, out );
            }
        }
        catch( FileNotFoundException e )
        {
            // Write failures are only logged, never passed to the caller.
            PDFCCore.LOGGER_PRESENTER.error( e );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_PRESENTER.error( e );
        }
    }

    /**
     * Get the summary json result.
     * 
     * @return the summary json result with all results.
     */
    public @Nonnull String getJson()
    {
        // This also runs finalizeResult, which sets endTimestamp to the current time.
        return new Json().toJson( finalizeResult() );
    }

    /**
     * Calculate the timestamps and total values.
     */
    private @Nonnull SummaryJsonResult finalizeResult()
    {
        SummaryJsonResult sumResult = getResult();
        // endTimestamp is reset on every call. If onInit never ran, the start is set to the end,
        // giving a duration of 0.
        sumResult.endTimestamp = System.currentTimeMillis();
        if( sumResult.startTimestamp == 0 )
        {
            sumResult.startTimestamp = sumResult.endTimestamp;
        }
        // Whole seconds, truncated. For example, 1032500 ms gives 1032.
        sumResult.jobDuration = ( sumResult.endTimestamp - sumResult.startTimestamp ) / 1000;
        // summed afresh on each call: onFinish runs after each comparison and again when the job ends
        sumResult.sumPages();
        return sumResult;
    }

    /**
     * 
     * @param path a folder or file path
     * @param fallbackPath is used as a possible replacement for path if path is <code>null</code>
     * @return The last path segment e.g. "c:/temp/xyz" will result in "xyz". if the folder or file is not a directory
     *         with a '\\' or a '/' at the end"/abc/" will result in "/abc/" since the directory has a final "/"
     */
    private String lastPathSegment( String path, String fallbackPath )
    {
        // Null falls back to the other folder, and then to the current millis.
        String firstPath = path;
        if( firstPath == null )
        {
            // take other path as replacement (better than nothing)
            firstPath = fallbackPath;
        }
        if( firstPath == null )
        {
            //last resort use millis as unique folder
            firstPath = Long.toString( System.currentTimeMillis() );
        }
        firstPath = firstPath.replace( '\\', '/' );
        int index = firstPath.lastIndexOf( '/' );
        // The last segment must have at least two characters. "c:\temp\xyz" gives "xyz", but
        // "/abc/" and "/a/b" come back unchanged.
        if( index >= 0 && index < firstPath.length() - 2 )
        {
            return firstPath.substring( index + 1 );
        }
        return firstPath;
    }

    @Override
    public void onError( ExceptionData error, boolean user, ERROR_SOURCE src )
    {
        // A failed comparison still counts in numberOfComparisons. Its totalDifferences stays 0,
        // so it never counts as a different document.
        SingleJsonResult single = new SingleJsonResult();
        InfoData params = getModel().getComparisonParameters();
        if( params != null )
        {
            recordSourceFolder( params.getFirstFile(), true );
            recordSourceFolder( params.getSecondFile(), false );
            single.firstName = params.getFirstFile() != null ? params.getFirstFile().getName() : null;
            single.secondName = params.getSecondFile() != null ? params.getSecondFile().getName() : null;

        }
        single.comparisonFailed = true;

        getResult().addResult( single );
    }

    private void recordSourceFolder( PdfSource file, boolean firstFile )
    {
        // Nothing is recorded without a path, so the previous folder is kept.
        if( file == null || file.getPath() == null )
        {
            return;
        }
        String folder;
        String path = file.getPath();
        // When the path does not end with the file name, the part before the last slash is used. A
        // trailing slash or no slash records nothing.
        if( !path.endsWith( file.getName() ) )
        {
            //path must be a folder not name
            String realPath = path.replace( '\\', '/' );
            int index = realPath.lastIndexOf( '/' );
            if( index < 0 || index == realPath.length() - 1 )
            {
                return;
            }
            folder = realPath.substring( 0, index );
        }
        else
        {
            // The file name and one separator are dropped. For example, "/in/x.pdf" with name
            // "x.pdf" gives "/in".
            folder = path.substring( 0, Math.max( 0, path.length() - file.getName().length() - 1 ) );
            if( folder.length() == 0 )
            {
                return;
            }
        }
        // The folders are stored on the parent, so its output file name reflects children's
        // comparisons.
        JsonSummaryPresenter presenter = parent != null ? parent : this;
        if( firstFile )
        {
            presenter.firstFolder = folder;
        }
        else
        {
            presenter.secondFolder = folder;
        }
    }

    private SummaryJsonResult getResult()
    {
        return parent != null ? parent.summaryResult : summaryResult;
    }

    @Override
    public void onInit() throws Exception
    {
        // The first onInit fixes the start. Later comparisons, including children sharing this
        // result, keep it.
        if( getResult().startTimestamp == 0 )
        {
            getResult().startTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Make a presenter which uses the same outputStream as the current one. The produced presenter can then for
     * example be used for a background comparison.
     */
    @Override
    public BasePresenter spawn( boolean seperateThread )
    {
        // A FolderStreamSupplier stays bound to this instance. A spawned presenter using it names
        // its file from this instance's folders and comparison count.
        JsonSummaryPresenter newPresenter = new JsonSummaryPresenter( streamProvider );
        // Without a separate thread, the new presenter keeps its own result and writes its own
        // output.
        if( seperateThread )
        {
            newPresenter.parent = this;
        }
        return newPresenter;
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "Presenter_Json_Summary";
    }

    @Nonnull
    public String getExportFileName()
    {
        // Each folder falls back to the other, so one known folder names both sides.
        String folder1 = lastPathSegment( firstFolder, secondFolder );
        String folder2 = lastPathSegment( secondFolder, firstFolder );
        // The "batch_" prefix is added only after more than one comparison.
        boolean batch = getResult().numberOfComparisons > 1;
        String exportFileName = FileNameUtil.createExportFilename( ( batch ? "batch_" : "" ) + "differences", folder1,
                                                                   folder2 );
        return exportFileName + ".json";
    }

    /**
     * {@link SupplierWithIOException} which creates the folder, finds a file name and opens an {@link OutputStream}
     * to that file.
     */
    private class FolderStreamSupplier implements SupplierWithIOException<OutputStream>
    {
        private File folder;

        /**
         * Create a new instance.
         * 
         * @param folder view {@link JsonSummaryPresenter#JsonSummaryPresenter(File)}
         */
        public FolderStreamSupplier( File folder )
        {
            this.folder = folder;
        }

        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Path and file name are generated")
        @Override
        public OutputStream get() throws IOException
        {
            return openStream();
        }

        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Path and file name are generated")
        public OutputStream openStream() throws IOException
        {

            // isDirectory covers a folder created concurrently after exists() was checked. Failure
            // is only logged; FileOutputStream then throws.
            if( !folder.exists() && !folder.mkdirs() && !folder.isDirectory() )
            {
                PDFCCore.LOGGER_PRESENTER.error( "Could not create output folder '" + folder.getAbsolutePath() + "'" );
            }
            // This must match getExportFileName so the logged and returned names agree.
            String folder1 = lastPathSegment( firstFolder, secondFolder );
            String folder2 = lastPathSegment( secondFolder, firstFolder );
            boolean batch = getResult().numberOfComparisons > 1;
            String exportFileName =
                FileNameUtil.createExportFilename( ( batch ? "batch_" : "" ) + "differences", folder1, folder2 );
            File target = new File( folder, exportFileName + ".json" );
            PDFCCore.LOGGER_PRESENTER.info( "Writing JSON result to: " + target.getAbsolutePath() );
            // An existing file of the same name is overwritten. The caller closes the stream.
            return new FileOutputStream( target );
        }
    }

    @JsonData
    private static class SummaryJsonResult
    {
        /**
         * Counts are updated in addResult. Timestamps and page totals are set by finalizeResult.
         */
        private int numberOfComparisons;

        private int numberOfDifferentDocuments;

        private long startTimestamp;

        private long endTimestamp;

        private long jobDuration;

        private int pagesFirst;

        private int pagesSecond;

        private int pagesTotal;

        private List<SingleJsonResult> results = new ArrayList<>();

        /**
         * Add a single result, and increase the {@link #numberOfComparisons} accordingly.
         * 
         * @param single result to add
         */
        private synchronized void addResult( SingleJsonResult single )
        {
            // Synchronized because spawned children append to the parent's result from other
            // threads.
            results.add( single );
            numberOfComparisons++;
            if( single.totalDifferences > 0 )
            {
                numberOfDifferentDocuments++;
            }

        }

        /**
         * Sum the page counts of all results afresh, under the same lock as {@link #addResult}.
         */
        private synchronized void sumPages()
        {
            pagesFirst = pagesSecond = pagesTotal = 0;
            for( SingleJsonResult single : results )
            {
                pagesFirst += single.pagesFirst;
                pagesSecond += single.pagesSecond;
                // Only the larger page count is taken. For example, 1537 and 1536 add 1537.
                pagesTotal += Math.max( single.pagesFirst, single.pagesSecond );
            }
        }

    }

    @JsonData
    private static class SingleJsonResult
    {
        private String firstName;

        private String secondName;

        private int totalDifferences;

        private int added;

        private int removed;

        private int replaced;

        private int modified;

        private int pagesFirst;

        private int pagesSecond;

        /**
         * Set only by onError.
         */
        private boolean comparisonFailed;
    }
}
