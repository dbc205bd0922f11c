/*
 * Runs a PDF comparison on a SwingWorker background thread and passes its results to the handler.
 * doInBackground delegates to runComparison, which builds a comparator from the repository
 * configuration and compares the two files the handler supplies. Each emitted chunk is published,
 * and process hands the batches to the handler on the event thread. done then reports
 * cancellation, success or a failure chunk; the shared comparator field lets done cancel the
 * running comparison.
 */
package com.inet.pdfc.work;

import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PdfComparator;
import com.inet.pdfc.generator.PdfComparatorFactory;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.handler.q;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

public class InetSwingWorker extends SwingWorker {

    private q handler;

    /**
     * Stays null until runComparison starts, which is why done checks it before cancelling.
     */
    private PdfComparator comparator;

    /**
     * @param handler the handler that receives the comparison results
     */
    InetSwingWorker(q handler) {
        super();
        this.handler = handler;
    }

    /**
     * Performs the work for the different PDFs in the background
     *
     * @return null
     * @throws Exception if something bad happens while performing the work
     */
    protected Void runComparison() throws Exception {
        comparator = PdfComparatorFactory.createComparator(Repository.get(DefaultConfiguration.class));
        DataGeneratorListener listener = new DataGeneratorListener() {

            @Override
            public void addData(Chunk chunk) {
                // Chunks arriving after cancellation are dropped instead of published.
                if (!isCancelled()) {
                    publish(chunk);
                }
            }

            @Override
            public void setPageContentAccess(PageImageCache pageContentAccess) {
                handler.a(pageContentAccess);
            }
        };

        Pair files = handler.jU();
        // Without both files nothing is compared, the worker ends normally and done reports
        // success.
        if (files.get(true) != null && files.get(false) != null) {
            comparator.compare(new FilePdfSource((File)files.get(true)), new FilePdfSource((File)files.get(false)), listener);
        }
        return null;
    }

    @Override
    protected void process(List l) {
        handler.u(l);
    }

    @Override
    protected void done() {
        Throwable exception = null;
        // get rethrows the background failure, or throws on cancellation, so the outcome is
        // captured here instead of escaping done.
        try {
            get();
        } catch (Throwable th) {
            exception = th;
        }
        // Checked before the exception, because a cancelled worker also makes get throw.
        if (isCancelled()) {
            if (comparator != null) {
                comparator.cancel();
            }
            handler.jS();
        } else if (exception == null) {
            handler.jT();
        } else {
            // A failure becomes a single error chunk, delivered like ordinary results before the
            // handler's jS call.
            List<Chunk> result = new ArrayList<Chunk>();
            result.add(new com.inet.pdfc.generator.message.a(exception, BasePresenter.ERROR_SOURCE.PREPARE, true));
            handler.u(result);
            handler.jS();
        }
    }

    @Override
    protected Object doInBackground() throws Exception {
        return runComparison();
    }
}
