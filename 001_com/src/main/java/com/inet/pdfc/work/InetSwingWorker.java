package com.inet.pdfc.work;

import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PdfComparator;
import com.inet.pdfc.generator.PdfComparatorFactory;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.handler.ComparePanelController;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * This class implement the comparison operation. It use Java Swing worker to run the comparison in a thread.
 */
public class InetSwingWorker extends SwingWorker<Void, Chunk> {

    private PdfComparator comparator;
    private ComparePanelController handler;

    /**
     * InetSwingWorker Constructor
     *
     * @param controller the controller which provides the files and receives the results
     */
    InetSwingWorker( ComparePanelController controller ) {
        this.handler = controller;
    }

    /**
     * Start the execution process.
     *
     * @return null
     * @throws Exception exception occurs during the comparison process
     */
    protected Void compareInBackground() throws Exception {
        // This runs on the worker thread, not on the Swing event thread. The comparator is kept so
        // done() can cancel it.
        comparator = PdfComparatorFactory.createComparator( Repository.get( DefaultConfiguration.class ) );
        Pair current = handler.getSelectedFiles();
        DataGeneratorListener receiver = new DataGeneratorListener() {
            @Override
            public void addData( Chunk chunk ) {
                // only publish if not canceled
                if( !isCancelled() ) {
                    // publish() batches chunks, which reach process() on the event thread.
                    publish( chunk );
                }
            }

            @Override
            public void setPageContentAccess( PageImageCache pageCache ) {
                handler.setPageCache( pageCache );
            }
        };
        // If either file is missing, nothing is compared, and done() treats this as a normal
        // finish.
        if( current.get( true ) == null || current.get( false ) == null ) {
            return null;
        }
        comparator.compare( new FilePdfSource( (File)current.get( true ) ), new FilePdfSource( (File)current.get( false ) ), receiver );
        return null;
    }

    /**
     * Process event - the chunks from the operation.
     *
     * @param chunks the chunks
     */
    @Override
    protected void process( List<Chunk> chunks ) {
        handler.addChunks( chunks );
    }

    /**
     * Operation finished
     */
    @Override
    protected void done() {
        // this method is called in AWT and you can update the UI here.
        Throwable throwable = null;
        try {
            get();
        } catch( Throwable ex ) {
            throwable = ex;
        }
        // Cancellation is checked before the error. comparator is null if the worker was cancelled
        // before doInBackground ran.
        if( isCancelled() ) {
            if( comparator != null ) {
                comparator.cancel();
            }
            handler.playComparison();
        } else if( throwable == null ) {
            handler.restartComparison();
        } else {
            List<Chunk> chunklist = new ArrayList<Chunk>();
            chunklist.add( new ErrorData( throwable, BasePresenter.ERROR_SOURCE.PREPARE, true ) );
            handler.addChunks( chunklist );
            handler.playComparison();
        }
    }

    @Override
    protected Void doInBackground() throws Exception {
        return compareInBackground();
    }
}
