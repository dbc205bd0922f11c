package com.inet.lib.ui.progress;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

/**
 * This worker is the bridge between callable and dialog.
 */
class ProgressWorker extends SwingWorker {

    /**
     * The dialog is also the monitor shared with ProgressRunner.call.
     */
    final JDialog dialog;

    final ProgressRunner runner;

    ProgressWorker( ProgressRunner runner, JDialog dialog ) {
        this.runner = runner;
        this.dialog = dialog;
    }

    @Override
    protected Object doInBackground() throws Exception {
        Object res = runner.task.call();
        // Runs on the background thread. If call throws, the button stays enabled and result stays
        // null.
        runner.view.setButtonEnabled( false );
        runner.result = res;
        return res;
    }

    @Override
    protected void done() {
        try {
            // done runs on the dispatch thread after doInBackground ends, whether it returned or
            // threw.
            runner.collectWorkerResult();
        } finally {
            /*
             * This brace synchronizes the worker with the dialog and tries to make sure the dialog gets closed.
             */
            synchronized( dialog ) {
                // Waits while call holds the monitor outside its wait; closeDialog itself only
                // queues the hide.
                runner.closeDialog( dialog );
            }
        }
    }
}
