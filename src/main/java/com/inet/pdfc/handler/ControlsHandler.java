package com.inet.pdfc.handler;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.ToolbarIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handler that registers itself with the settings controls and adds the
 * listeners that start and stop the comparison from the compare panel and
 * the document list.
 */
public class ControlsHandler implements GuiConstants, ItemListener, ChangeListener {

    /**
     * Creates a new {@link ControlsHandler} and register it all the settings
     * controls.
     */
    public ControlsHandler() {
        // Listeners are attached in the constructor, so every control and panel fetched from the
        // Repository below must already be available when this handler is created.
        registerListeners();
    }

    /**
     * Inject the handler to all the settings controls. This method register
     * {@link ItemListener} and {@link ChangeListener} for all the different
     * controls in the setting section.
     */
    @SuppressWarnings("nls")
    private void registerListeners() {

        // The same handler instance listens to all three checkboxes, so itemStateChanged gets
        // events from each of them and has to tell them apart by source.
        Repository.Key[] cbs = new Repository.Key[] { textDiffKey, lineDiffKey, imageDiffKey };
        for (Repository.Key key: cbs) {
            Repository.<JCheckBox>get(key).addItemListener(this);
        }

        // The three sliders also share this handler through stateChanged.
        Repository.Key[] sliders = new Repository.Key[] { textSliderKey, imageSliderKey, lineSliderKey };
        for (Repository.Key k: sliders) {
            Repository.<JSlider>get(k).addChangeListener(this);
        }

        // the document list button
        Repository.get(docListButtonKey).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                System.out.println("ActionHandler key_doc_list_button");
            }
        });

        // Kept final because the anonymous listeners below capture it.
        final ComparePanel cp = Repository.<ComparePanel>get(ComparePanel.class);
        cp.addPropertyChangeListener("PROPERTY_SET_FOLDER_FILE", new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent pce ) {
            }

        });

        cp.getActionButton().addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e ) {
                // Only the left button acts. What it does depends on the command the panel shows
                // at that moment: PLAY and RESTART both start the worker, and STOP stops it.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    switch( cp.getCommand() ) {
                    case PLAY:
                    case RESTART:
                        Repository.get(workerKey).start();
                        break;
                    case STOP:
                        Repository.get(workerKey).stop();
                        break;
                    default:
                        break;
                    }
                }
            }
        });

        // double click on an entry of the document list should also start the compare
        Repository.get(docListKey).addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked( MouseEvent e ) {
                // A click count above one also matches triple clicks. A double click with no
                // selected entry does nothing, and it can only start the worker, never stop it.
                if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e)) {
                    Object selected = (Object)((JList<?>)e.getSource()).getSelectedValue();
                    if (selected == null)
                        return;

                    if (cp.getCommand() == ToolbarIcon.PLAY || cp.getCommand() == ToolbarIcon.RESTART) {
                        Repository.get(workerKey).start();
                    }
                }
            }
        });

    }

    @Override
    public void itemStateChanged( ItemEvent e ) {
    }

    @Override
    public void stateChanged( ChangeEvent e ) {
        Object src = e.getSource();
        if (src instanceof JSlider) {
            JSlider slider = (JSlider) src;
            // getValueIsAdjusting is true while the knob is being dragged, so this check limits
            // handling to the value left after release.
            if (!slider.getValueIsAdjusting()) {
            }
        }
    }

}
