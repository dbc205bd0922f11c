package com.inet.pdfc.handler;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Task that opens files. The first URL is set as the first file and the
 * second URL, if given, as the second file.
 */
public class OpenFilesTask implements Runnable {

    private static final Logger logger = Logger.getLogger("OSX-FileSupport");

    private final URL[] urls;

    OpenFilesTask( URL[] urls ) {
        this.urls = urls;
    }

    @Override
    public void run() {
        logger.debug("Opening: " + urls);
        try {
            // An empty array does nothing, and any URLs after the second are ignored.
            if (urls.length >= 1) {
                Repository.get(ComparePanel.class).setFromFile(new File(urls[0].toURI()));
                // the second file only if given
                if (urls.length >= 2) {
                    Repository.get(ComparePanel.class).setToFile(new File(urls[1].toURI()));
                }
            }
        } catch (URISyntaxException e) {
            // If the first URL is not a valid URI, the second is not set either. Only the error
            // dialog is shown.
            new ErrorDialog(Repository.<AnimatedFrame>get(AnimatedFrame.class), "Error", e.getLocalizedMessage(), e, 0)
                    .setVisible(true);
        }
    }
}
