package com.inet.pdfc.taskplanner.result;

import com.inet.pdfc.taskplanner.utils.ComparisonMessages;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * {@link ResultContainer} that allos export of certain results in form of {@link FileResult}s
 */
public class ExportResultContainer extends ResultContainer
{
    /**
     * Never null after construction; a null argument becomes an empty list.
     */
    private List<Exportable> pendingExports;

    /**
     * An exportable is a object that is responsible to run a command on the server side and provide results from this command.
     */
    public interface Exportable
    {
        /**
         * @return a list of part of the exportable, the amount of parts depends on the internal structure of the command eg. multiple PNG files
         * @throws Exception if the export failed
         */
        List<FileResult> getFileResults() throws Exception;

        /**
         * destroy this exportable and all its internal results
         */
        void release();

        /**
         * @return a human-readable description of the command behind this exportable
         */
        String getDescription();
    }

    /**
     * @param results a list of results
     * @param pendingExports a list of exportables that are loaded lazy by request
     * @param options see ResultContainer#ResultContainer(List, HashMap)
     */
    public ExportResultContainer( List<Result> results, List<Exportable> pendingExports, HashMap<String, String> options )
    {
        super( results, options );
        this.pendingExports = pendingExports != null ? pendingExports : new ArrayList<>();
    }

    @Override
    public List<ResultFlavor> getFlavors()
    {
        List<ResultFlavor> flavors = super.getFlavors();
        // FILE is always offered, because pending exports produce file results even when no plain
        // result does.
        if( !flavors.contains( ResultFlavor.FILE ) )
        {
            flavors.add( ResultFlavor.FILE );
        }
        return flavors;
    }

    @Override
    public List<Result> getResults( ResultFlavor flavor )
    {
        // Other flavors skip the pending exports entirely and start no jobs.
        if( flavor != ResultFlavor.FILE )
        {
            return super.getResults( flavor );
        }
        JobManager jm = JobManager.instance();
        // Jobs run under the caller's session when one exists, otherwise under a new one.
        final RunnableSession session = SessionLocator.exists() ? SessionLocator.getCurrent() : new BaseRunnableSession();
        List<CompletableFuture<List<FileResult>>> waiting = new ArrayList<CompletableFuture<List<FileResult>>>();
        // Every export is submitted before any is waited on, so the JobManager can run them at the
        // same time.
        for( Exportable exportable : pendingExports )
        {
            CompletableFuture<List<FileResult>> future = jm.submitJob( new Job<List<FileResult>>()
            {

                @Override
                public String name()
                {
                    return exportable.getDescription();
                }

                /**
                 * Runs the export; a failure is returned as a single failed file result.
                 * @return the exported files
                 * @throws Exception never, failures are wrapped
                 */
                public List<FileResult> exportFiles() throws Exception
                {
                    try
                    {
                        return exportable.getFileResults();
                    }
                    catch( Exception e )
                    {
                        List<FileResult> list = new ArrayList<FileResult>();
                        list.add( new FailedFileResult( e ) );
                        return list;
                    }
                }

                @Override
                public void terminate( TerminatedBy terminatedBy )
                {
                    // can't terminate
                }

                @Override
                public int estimatedMemory()
                {
                    // Fixed resource estimates that the JobManager uses for scheduling, the same
                    // for every export.
                    return 50;
                }

                @Override
                public long swapSize()
                {
                    return 0;
                }

                @Override
                public long objectHandles()
                {
                    return 10;
                }

                @Override
                public long memorySize()
                {
                    return 10;
                }

                @Override
                public RunnableSession getSession()
                {
                    return session;
                }

                @Override
                public List<FileResult> call() throws Exception
                {
                    return exportFiles();
                }

                @Override
                public String jobType()
                {
                    return ComparisonMessages.getMsg( "job.export" );
                }
            } );
            waiting.add( future );
        }

        List<Result> result = new ArrayList<Result>();
        result.addAll( super.getResults( ResultFlavor.FILE ) );

        // Results keep the order: plain file results first, then each export in pendingExports
        // order.
        for( CompletableFuture<List<FileResult>> callback : waiting )
        {
            // join blocks until that export job has finished.
            List<FileResult> file = callback.join();
            // An export may return null, for example a PDF export whose stream was never opened;
            // it adds nothing.
            if( file != null )
            {
                result.addAll( file );
            }
        }
        return result;
    }

    @Override
    public void cleanup()
    {
        super.cleanup();
        // release is called on every exportable, whether or not its export ever ran.
        pendingExports.forEach( exportable -> exportable.release() );
    }

    /**
     * Stands in for a failed export. Only the name works, and it is the exception's simple class
     * name; every other accessor rethrows the original exception.
     */
    private final class FailedFileResult implements FileResult {
        private final Exception exception;

        private FailedFileResult( Exception exception )
        {
            this.exception = exception;
        }

        @Override
        public void cleanup() throws Exception
        {
            // the internal error is part of this class, so there is no release at all
        }

        @Override
        public long getFileSize() throws Exception
        {
            throw exception;
        }

        @Override
        public String getFileName()
        {
            return exception.getClass().getSimpleName();
        }

        @Override
        public String getFileContentType() throws Exception
        {
            throw exception;
        }

        @Override
        public InputStream getFileContent() throws Exception
        {
            throw exception;
        }
    }
}
