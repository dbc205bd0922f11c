/*
 * Briefly highlights one component by adding it to the GlassPane of its root pane and hiding that
 * pane again after two seconds. activate runs later on the event thread and reuses a GlassPane
 * already installed on the root pane, or installs a new one, so highlighters in the same window
 * share one overlay. The 2000 ms timer acts only once because actionPerformed stops it after its
 * first tick.
 */
package com.inet.lib.search;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Highlight any swing component, so that the users can see it
 */
public class GlassPaneHighlighter implements Activatable, ActionListener {

    private JComponent component;
    private Timer timer = new Timer(2000, this);

    /**
     * constructor
     *
     * @param component which represents a resultpath in the framework
     */
    public GlassPaneHighlighter(JComponent component) {
        this.component = component;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void activate() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JRootPane rootPane = SwingUtilities.getRootPane(component);
                if (rootPane != null) {
                    GlassPane glassPane;
                    Component c = rootPane.getGlassPane();
                    if (c instanceof GlassPane) {
                        glassPane = (GlassPane)c;
                    } else {
                        glassPane = new GlassPane();
                        rootPane.setGlassPane(glassPane);
                    }
                    try {
                        JComponent clipViewport = null;
                        Container cn = component;
                        // The walk goes to the top of the parent chain without breaking, so the
                        // outermost JViewport ancestor wins. With none, the clip stays null and
                        // nothing is clipped.
                        while (cn != null) {
                            if (cn instanceof JViewport) {
                                clipViewport = (JViewport)cn;
                            }
                            cn = cn.getParent();
                        }
                        glassPane.setClipComponent(clipViewport);
                    } catch (ClassCastException e) {
                        // we don't need to clip the area
                    }
                    glassPane.addComponent(component);
                    // Making the pane visible resets its animation step and starts its timer.
                    glassPane.setVisible(true);
                }
                // The timer is started even when no root pane was found; its tick then looks the
                // root pane up again.
                timer.start();
            }
        });
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final JRootPane rootPane = SwingUtilities.getRootPane(component);
        if (rootPane != null) {
            final Component glassPane = rootPane.getGlassPane();
            if (glassPane != null) {
                // When this is a GlassPane, hiding it also clears its component list, which
                // removes highlights added by other highlighters in the same window.
                glassPane.setVisible(false);
            }
        }
        timer.stop();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getLabel() {
        return null;
    }

}
