/*
 * Runs a two-file PDF comparison and writes its difference images. runComparison creates a
 * comparator from the configuration and feeds its output into a private ResultModel subclass that
 * also logs progress. It then collects per-page sizes for both documents, builds report results
 * from the differences and hands them to PageDiffImage. getResultModel returns the model of the
 * last run, so it is null until runComparison has been called.
 */
package com.inet.pdfc.runner;

import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.generator.PdfComparator;
import com.inet.pdfc.generator.PdfComparatorFactory;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ProgressData;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.normalizers.chart.ChartNormalizer;
import com.inet.pdfc.results.DiffResultBuilder;
import com.inet.pdfc.results.IPageResult;
import com.inet.pdfc.results.IReportResult;
import com.inet.pdfc.results.ReportResult;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.diffimage.IDiffImageWriter;
import com.inet.pdfc.results.diffimage.PageDiffImage;
import com.inet.pdfc.results.diffimage.PendingPageImageFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Object for comparing two pdf files
 */
@Deprecated
public class PdfCompareRunner
{
    /**
     * Listener for finished page results.
     */
    public interface PageResultListener
    {
        /**
         * A result from a page was loaded.
         * 
         * @param pageResult the resulting object
         */
        void notifyPageResultDone( IPageResult pageResult );
    }

    private final IConfiguration configuration;

    private final IDiffImageWriter diffImageWriter;

    private final File firstFile;

    private final File secondFile;

    /**
     * Created anew by each runComparison call; it receives the comparator's chunks and is then
     * read for pages and differences.
     */
    private ProgressResultModel resultModel;

    /**
     * Creates an object to compare files.
     * 
     * @param firstFile the first file
     * @param secondFile the second file
     * @param configuration the configuration
     * @param diffImageWriter the writer for the difference images
     */
    public PdfCompareRunner( File firstFile, File secondFile, IConfiguration configuration, IDiffImageWriter diffImageWriter )
    {
        this.firstFile = firstFile;
        this.secondFile = secondFile;
        this.configuration = configuration;
        this.diffImageWriter = diffImageWriter;
    }

    /**
     * Runs the comparison
     *
     * @param listener the listener, currently not used
     * @return the result
     * @throws Exception if the comparison fails
     */
    public IReportResult runComparison( PageResultListener listener ) throws Exception
    {
        final PdfComparator comparator = PdfComparatorFactory.createComparator( configuration );
        resultModel = new ProgressResultModel();
        // The license check runs after the model exists and before compare starts.
        DiffGroupImpl.checkLicense( true, ChartNormalizer.notInBackgroundTask() );
        comparator.compare( new FilePdfSource( firstFile ), new FilePdfSource( secondFile ), resultModel );
        final IReportResult reportResult;
        {
            // Keyed by zero-based page index, holding page sizes for the first (left) and second
            // (right) document respectively.
            Map sizeDiff1 = new HashMap<>();
            Map sizeDiff2 = new HashMap<>();
            // Pages missing on one side return null and are skipped, so a shorter document leaves
            // fewer entries in its map.
            for( int i = 0; i < resultModel.getMaxPageCount(); i++ )
            {
                ResultPage page = resultModel.getPage( i, true );
                if( page != null )
                {
                    sizeDiff1.put( i, page.getSize() );
                }
                page = resultModel.getPage( i, false );
                if( page != null )
                {
                    sizeDiff2.put( i, page.getSize() );
                }
            }
            // getDifferences is called with false here, while the block model elsewhere asks for
            // true.
            List results = DiffResultBuilder.compareGroups( resultModel.getDifferences( false ), sizeDiff1, sizeDiff2 );
            ReportResult result = new ReportResult( firstFile.getName(), results );
            // The PageDiffImage instance is not kept; only the ReportResult is returned.
            new PageDiffImage( result, diffImageWriter, new PendingPageImageFactory( resultModel ), configuration ); // this does the write
            reportResult = result;
        }
        return reportResult;
    }

    /**
     * Adds throttled progress logging to the model that collects the comparison output.
     */
    private class ProgressResultModel extends ResultModel
    {

        /**
         * Highest percent seen so far; used to log once per ten-percent step.
         */
        private int lastPercent = 0;

        private Logger logger2 = Logger.getLogger( "Progress" );

        /**
         * @see com.inet.pdfc.results.ResultModel#addData(com.inet.pdfc.generator.message.Chunk)
         */
        @Override
        public void addData( Chunk chunk )
        {
            // The chunk is stored by the base model first, so logging never affects the collected
            // data.
            super.addData( chunk );
            if( chunk instanceof ProgressData )
            {
                int v = (int)( (ProgressData)chunk ).getPercent();
                // Logs only when the tens digit rises, e.g. lastPercent 18 and v 23 log "20%
                // done", while a following 25 logs nothing.
                if( ( v / 10 ) > ( lastPercent / 10 ) )
                {
                    logger2.info( ( v / 10 ) * 10 + "% done" );
                }
                // Taking the maximum keeps a lower, late-arriving percentage from lowering the
                // threshold and causing repeated log lines.
                lastPercent = Math.max( lastPercent, v );
            }
        }

    }

    /**
     * @return {@link ResultModel}
     */
    public ResultModel getResultModel()
    {
        return this.resultModel;
    }
}
