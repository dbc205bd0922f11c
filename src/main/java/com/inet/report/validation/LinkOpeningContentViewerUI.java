/*
 * Replaces the help viewer's link handling so that activated links with http, https, mailto or ftp
 * URLs open in the system browser or mail client through java.awt.Desktop. Other schemes, other
 * event types, platforms without Desktop support and any failure fall back to the default viewer
 * behaviour.
 */
package com.inet.report.validation;

import com.inet.report.ReportHelper;

import java.awt.Desktop;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.ComponentUI;

/**
 * A JHelp content viewer UI, which supports hyperlink-Opening.
 */
public class LinkOpeningContentViewerUI extends BasicContentViewerUI {

    /**
     * Checked against the lower-cased URL protocol, so every entry must be lower case.
     */
    private final static Set<String> supportedSchemes = new HashSet<String>(){{
        add("http");
        add("https");
        add("mailto");
        add("ftp");
    }};

    /**
     * Constructs a new <code>LinkOpeningContentViewerUI</code>
     *
     * @param jc the <code>JHelpContentViewer</code> to render
     */
    public LinkOpeningContentViewerUI(JHelpContentViewer jc) {
        super(jc);
    }

    /**
     * Static factory called reflectively by Swing's UI lookup; the component must be a
     * JHelpContentViewer or the cast fails.
     */
    public static ComponentUI createUI(JComponent c) {
        return new LinkOpeningContentViewerUI((JHelpContentViewer) c);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {

        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                // Check if its url. Only open supported
                URL url = e.getURL();
                String scheme = url.getProtocol().toLowerCase();
                if (Desktop.isDesktopSupported() && supportedSchemes.contains(scheme)) {
                    if ("mailto".equals(scheme)) {
                        Desktop.getDesktop().mail(url.toURI());
                    } else {
                        Desktop.getDesktop().browse(url.toURI());
                    }
                    // Returning here skips the default handler, so the link is not also followed
                    // inside the viewer.
                    return;
                }
            } catch (Throwable ex) {
                // A null URL, a URL that is not a valid URI or a Desktop failure ends up here, and
                // the link is then handed to the default handler.
                if (ReportHelper.isDebug()) {
                    ReportHelper.debug(ex);
                }
            }
        }
        // for all other events and failures: default UI.
        super.hyperlinkUpdate(e);
    }
}
