package com.inet.pdfc.handler;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.ConfigurationFactory;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.PositionBounds;
import com.inet.pdfc.generator.message.ProgressData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.HeaderPanel;
import com.inet.pdfc.gui.ResultBanner;
import com.inet.pdfc.gui.SettingsAwareControl;
import com.inet.pdfc.gui.ToolbarIcon;
import com.inet.pdfc.gui.ZoomListener;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.util.Pair;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This controller updates the compare panel, the comparison view and the
 * result banner while a comparison is started, running and restarted.
 */
public class ComparePanelController {

    /**
     * Resets the views and triggers a new comparison.
     *
     * @param runnableCompare
     *            interface, that is triggered, if the compare is to be engaged.
     */
    public void resetComparison( ActionListener runnableCompare ) {
        // The command is set to STOP first, so the action button stops the new run. The views are
        // cleared before the compare starts, so old results are not mixed with new ones.
        Repository.<ComparePanel>get(ComparePanel.class).setCommand(ToolbarIcon.STOP);
        Repository.<HeaderPanel>get(HeaderPanel.class).resetViewState();
        Repository.<ComparisonView>get(ComparisonView.class).getModel().clear();
        Repository.<ResultBanner>get(ResultBanner.class).hide();
        // The event carries an empty command, so the callback must not depend on it.
        runnableCompare.actionPerformed(new ActionEvent(this, 0, ""));
    }

    /**
     * Add chunks to model and watch for {@link PositionBounds} and add it also to model
     *
     * @param chunks data chunks
     */
    public void addChunks( List<Chunk> chunks ) {
        DataGeneratorListener model = Repository.<ComparisonView>get(ComparisonView.class).getModel();
        // all PositionBounds are merged and added to the model after the chunks
        PositionBounds positionData = null;
        for( Chunk chunk : chunks ) {
            if (chunk instanceof PositionBounds) {
                if (positionData == null) {
                    positionData = (PositionBounds) chunk;
                } else {
                    positionData.mergeFrom((PositionBounds) chunk);
                }
            } else {
                model.addData(chunk);
            }
            if (chunk instanceof ProgressData) {
                float percent = ((ProgressData) chunk).getPercent();
                // The same progress percent is passed to both the zoom and the overlap callbacks.
                Repository.<ZoomListener>get(ZoomListener.class).onZoomChanged(percent);
                Repository.<ZoomListener>get(ZoomListener.class).onOverlapChanged(percent);
            }
        }
        if (positionData != null) {
            model.addData(positionData);
        }
    }

    /**
     * Sets the command of the compare panel to PLAY.
     */
    public void playComparison() {
        Repository.<ComparePanel>get(ComparePanel.class).setCommand(ToolbarIcon.PLAY);
    }

    /**
     * Sets the command of the compare panel to RESTART and shows the count of
     * differences. If the frame is not expanded, this is done after it was
     * expanded or detached.
     */
    public void restartComparison() {
        // Shared by the direct path and the deferred detach path, so both end in the same state.
        final Runnable doRestartComparison = new Runnable() {

            @Override
            public void run() {
                Repository.<ComparePanel>get(ComparePanel.class).setCommand(ToolbarIcon.RESTART);
                ComparisonView cv = Repository.<ComparisonView>get(ComparisonView.class);
                int lineCount = cv.getModel().getDifferencesCount(false);
                int charCount = cv.getModel().getDifferencesCount(true);
                Repository.<ResultBanner>get(ResultBanner.class).showCounts(lineCount, charCount);
                cv.getPageOverlay().refresh();
            }
        };

        final AnimatedFrame frame = Repository.<AnimatedFrame>get(AnimatedFrame.class);
        // if not expanded
        if (!frame.isExpanded()) {
            // MAXIMIZED_BOTH combines the horizontal and vertical bits, and this test requires
            // both.
            if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
                // a maximized frame is expanded directly
                frame.setExpanded(true);
                doRestartComparison.run();
            } else {
                // A frame that is neither expanded nor maximized shows the counts only after
                // detaching. The update then runs later on the event thread, and each call
                // registers a new control.
                SettingsAwareControl control = new SettingsAwareControl() {

                    @Override
                    protected void onDetach() {
                        SwingUtilities.invokeLater(doRestartComparison);
                    }
                };
                control.setRegistered(true);
            }
        } else {
            doRestartComparison.run();
        }
    }

    /**
     * Return the selected Files and saves the selected compare types.
     * 
     * @return The selected Files.
     */
    public Pair<File> getSelectedFiles() {
        File fromFile;
        File toFile;
        ComparePanel comparePanel = Repository.<ComparePanel>get(ComparePanel.class);
        if (comparePanel.hasDirectory()) {
            // A folder selection is rejected with a dialog, and both files in the returned pair
            // are null, so callers must check them. The compare types are still saved.
            ErrorDialog ed = new ErrorDialog(
                    (Frame) Repository.get(Repository.Key.toKey(AnimatedFrame.class)) ,
                    Messages.getMsg("Error.Title.Error"), Messages.getMsg("Error.NoFolderCompare"), null, JOptionPane.OK_OPTION); //$NON-NLS-1$ //$NON-NLS-2$
            ed.setVisible(true);

            fromFile = null;
            toFile = null;
        } else {
            fromFile = comparePanel.getFromFile();
            toFile = comparePanel.getToFile();
        }
        saveCompareTypes();
        return new Pair<>(fromFile, toFile);
    }

    /**
     * Save the types that are being selected
     */
    private void saveCompareTypes() {
        IConfiguration config = ConfigurationFactory.getConfiguration();
        // Selected types are joined with ", " in the order text, line, image. With nothing
        // selected an empty string is stored.
        StringBuilder sb = new StringBuilder();
        if (Repository.get(GuiConstants.textDiffKey).isSelected()) {
            sb.append(CompareType.TEXT);
        }
        if (Repository.get(GuiConstants.lineDiffKey).isSelected()) {
            if (sb.length() > 0) {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append(CompareType.LINE);
        }
        if (Repository.get(GuiConstants.imageDiffKey).isSelected()) {
            if (sb.length() > 0) {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append(CompareType.IMAGE);
        }
        config.putObject(PDFCProperty.CONTINUOUS_COMPARE_TYPES, sb.toString());
    }

    /**
     * Set the pages cache to the comparison view model page content access.
     * 
     * @param pageCache data structure to access images of pages
     */
    public void setPageCache( PageImageCache pageCache ) {
        Repository.<ComparisonView>get(ComparisonView.class).getModel().setPageContentAccess(pageCache);
    }

}
