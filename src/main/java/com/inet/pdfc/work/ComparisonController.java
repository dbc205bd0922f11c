package com.inet.pdfc.work;

import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.handler.ComparePanelController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingWorker;

/**
 * Controller of the comparison. Start and stop the comparison operation.
 * <p>
 * The comparison process use {@link InetSwingWorker} to run the comparison.
 */
public class ComparisonController implements WorkController {

    /**
     * This placeholder never runs. It stays PENDING, so isRunning, isCanceled and stop work before
     * the first start().
     */
    private SwingWorker<Void, Chunk> worker = new SwingWorker<Void, Chunk>() {

        /**
         * empty implementation 
         */
        protected Void compareInBackground() throws Exception {
            return null;
        }

        @Override
        protected Void doInBackground() throws Exception {
            return compareInBackground();
        }
    };
    private final ComparePanelController handler;

    /**
     * Constructor
     */
    public ComparisonController( ComparePanelController controller ) {
        this.handler = controller;
    }

    /**
     * Start the comparison
     */
    @Override
    public void start() {
        // The worker is created only in the callback, after the reset has completed.
        handler.resetComparison( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                startWorker();
            }
        } );
    }

    /**
     * Create a new worker and execute it
     */
    private void startWorker() {
        // A SwingWorker can execute only once, so every start needs a new instance.
        worker = new InetSwingWorker( handler );
        worker.execute();
    }

    @Override
    public boolean isRunning() {
        // Only STARTED counts as running. PENDING and DONE both give false.
        return worker.getState() == SwingWorker.StateValue.STARTED;
    }

    @Override
    public boolean isCanceled() {
        return worker.isCancelled();
    }

    @Override
    public void stop() {
        if( !worker.isDone() ) {
            // cancel(true) also interrupts the worker thread. InetSwingWorker.done() then cancels
            // the comparator.
            worker.cancel( true );
        }
    }
}
