/*
 * Runs a comparison for the GUI and mirrors its state in the header, compare panel, result panel
 * and main window. startComparison resets the progress display and gives a lazily fetched
 * persistence its settings, profile and a progress observer. A background thread then applies
 * passwords and starts the compare. The current future lives in one field that isRunning,
 * isCancelled and cancel read. The observer maps progress events to the display on the event
 * thread, and a successful completion calls onComparisonFinished to show the difference counts.
 */
package com.inet.pdfc.work;

import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ComparePanel2;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.HeaderPanel;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.ProgressDisplayer;
import com.inet.pdfc.gui.ResultPanel;
import com.inet.pdfc.gui.TitleBarAction;
import com.inet.pdfc.gui.WindowRegistration;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.password.PasswordStore;
import com.inet.pdfc.gui.persistence.GuiPersistenceFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.awt.Frame;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

public class CompareWorkController implements WorkController {

    /**
     * Holds a placeholder future while passwords are applied, then the comparison future; it is
     * reset to null when the comparison completes.
     */
    private CompletableFuture<?> future;

    private PasswordStore passwordChecker;

    private ComparePersistence persistence;

    private ComparePanel2 progressDisplay;

    private HeaderPanel controls;

    private ComparePanel windowManager;

    private ResultPanel resultPanel;

    /**
     * Reset to 0 on each start and set only by the observer on the first positive progress that
     * registers the window; a failed comparison shows its error bar at this value.
     */
    private float lastProgress;

    private MainWindow mainFrame;

    /**
     * Constructor
     *
     * @param progressDisplay changes the states of the progress bar / circle
     * @param controls the place where the progress bar is the part of the controls and is reset and set
     * @param windowTabs {@link ComparePanel}
     */
    public CompareWorkController(ComparePanel2 progressDisplay, HeaderPanel controls,
            ComparePanel windowTabs, MainWindow mainWindow, ResultPanel resultPanel,
            PasswordStore passwordChecker) {
        this.progressDisplay = progressDisplay;
        this.controls = controls;
        this.windowManager = windowTabs;
        this.mainFrame = mainWindow;
        this.resultPanel = resultPanel;
        this.passwordChecker = passwordChecker;
    }


    /**
     * Fetched from the plugin manager on first use and cached; the field is assigned only on
     * success, so a failed lookup is retried on the next call, and its failures surface as
     * IllegalStateException.
     */
    private ComparePersistence getPersistence() {
        if (persistence == null) {
            try {
                PersistenceFactory persistenceFactory =
                        ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
                persistence = persistenceFactory.getPersistence(GuiPersistenceFactory.comparisonID);
            } catch (AccessDeniedException | IllegalStateException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return persistence;
    }

    /**
     * Starts a comparison.
     */
    @Override
    public void startComparison() {
        // The display and the stored progress are reset before anything starts, and the title bar
        // action stays STOP until one of the end paths sets PLAY or RESTART.
        this.lastProgress = 0;
        controls.resetProgress();
        progressDisplay.setState(TitleBarAction.STOP);
        resultPanel.hide();
        CompareRunner runner = ServerPluginManager.getInstance()
                .getSingleInstanceByName(CompareRunnerFactory.class, "pooled", true).createInstance();
        ProgressObserver observer = new ProgressObserver();
        windowManager.applySettings();
        ComparePersistence persistence = getPersistence();
        try {
            // Settings, profile and observer are set before the thread starts; an IOException from
            // these calls is shown in a dialog and the observer is removed again.
            persistence.setSettings(new DefaultSetting());
            persistence.setProfile(ProfileManager.getProfile());
            persistence.addObserver(observer);
            // placeholder future, allows cancelling while the passwords are still being checked
            this.future = new CompletableFuture<>();
            // Passwords are applied off the calling thread; a cancel in this phase only marks the
            // placeholder, which is checked once applyPasswords returns, and the compare is then
            // not started.
            new Thread(() -> {
                try {
                    passwordChecker.applyPasswords(persistence);
                    if (future.isCancelled()) {
                        persistence.removeObserver(observer);
                        progressDisplay.setState(TitleBarAction.PLAY);
                        return;
                    }
                    // From here the field refers to the real comparison future, so cancel and
                    // isRunning act on it.
                    this.future = persistence.comparePersistence(runner);
                    future.whenComplete((onFuture, which) -> {
                        // A cancelled comparison only restores the PLAY action; completion without
                        // an exception shows the results, and any other exception marks the
                        // progress as ERROR at the stored progress value.
                        if (which instanceof CancellationException) {
                            progressDisplay.setState(TitleBarAction.PLAY);
                        } else {
                            if (which == null) {
                                onComparisonFinished();
                            } else {
                                this.progressDisplay.setCurrentProgress(this.lastProgress, ProgressDisplayer.State.ERROR);
                                progressDisplay.setState(TitleBarAction.PLAY);
                            }
                            persistence.removeObserver(observer);
                        }
                        windowManager.applySettings();
                        // Clearing the field makes isRunning and isCancelled both return false
                        // from now on, even after a cancel.
                        future = null;
                    });
                } catch (QuotaExceededException | IllegalStateException | IOException e) {
                    // Failures in password application or in starting the compare end the attempt
                    // like the outer catch: error dialog, observer removed, PLAY restored.
                    ErrorDialog.showError(e, windowManager);
                    persistence.removeObserver(observer);
                    progressDisplay.setState(TitleBarAction.PLAY);
                }

            }, "Password check for " + progressDisplay.getInputFile().getName()).start();
        } catch (IOException e) {
            ErrorDialog.showError(e, windowManager);
            persistence.removeObserver(observer);
            progressDisplay.setState(TitleBarAction.PLAY);
        }
    }

    /**
     * Receives persistence events and turns ProgressState data into progress bar updates; any
     * other data is ignored.
     */
    private class ProgressObserver implements PersistenceObserver {
        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public <T> void changed(EventType<T> type, T data, boolean partial) {
            // Re-posts itself to the event dispatch thread so the Swing updates happen there; the
            // repeated call passes this check.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(() -> changed(type, data, partial));
                return;
            }
            if (data instanceof ProgressState) {
                ProgressState state = (ProgressState)data;
                float progress = state.calculateProgressValue();
                // Idle, queued, cancelled, document update and finished states switch the bar off
                // at 0; ERROR shows the computed value in error style, and every other id shows it
                // normally.
                switch (state.getId()) {
                    case IDLE:
                    case QUEUED:
                    case CANCELED:
                    case UPDATE_DOCUMENT:
                    case FINISHED:
                        progressDisplay.setCurrentProgress(0, ProgressDisplayer.State.OFF);
                        break;
                    case ERROR:
                        progressDisplay.setCurrentProgress(progress, ProgressDisplayer.State.ERROR);
                        break;
                    default:
                        progressDisplay.setCurrentProgress(progress, ProgressDisplayer.State.NORMAL);
                        int frameState = mainFrame.getExtendedState();
                        // Only the first positive progress while the frame is normal or iconified
                        // registers the window; e.g. progress 0.1 with lastProgress 0 registers
                        // and stores 0.1, and later events skip this because lastProgress is no
                        // longer 0.
                        if (lastProgress == 0 && progress > 0 && (frameState == Frame.NORMAL || frameState == Frame.ICONIFIED)) {
                            CompareWorkController.this.lastProgress = progress;
                            new WindowRegistration(mainFrame).setRegistered(true);
                        }
                }
            }

        }

    }

    /**
     * Called when the comparison has finished successfully; shows the difference counts and refreshes the view.
     */
    public void onComparisonFinished() {
        Runnable runnable = () -> {
            progressDisplay.setState(TitleBarAction.RESTART);
            try {
                // getPersistence runs first, so the field read on the next line is set.
                int lData = getPersistence().getResult().getDifferencesCount(false);
                int rData = persistence.getResult().getDifferencesCount(true);
                resultPanel.showCounts(lData, rData);
            } catch (IOException e) {
                ErrorDialog.showError(e, windowManager);
            }
            windowManager.getToolbar().showTemporarily();
            windowManager.getLeftIndicator().showForDuration();
            windowManager.getRightIndicator().showForDuration();
        };
        // The result view runs on the event thread at once when the panel is open; a maximized
        // frame first opens the panel; otherwise it waits until the window registration is
        // unregistered.
        if (mainFrame.isPanelOpen()) {
            SwingUtilities.invokeLater(runnable);
        } else {
            if ((mainFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
                mainFrame.setPanelOpen(true);
                SwingUtilities.invokeLater(runnable);
            } else {
                new WindowRegistration(mainFrame) {

                    @Override
                    protected void onUnregister() {
                        SwingUtilities.invokeLater(runnable);
                    }
                }.setRegistered(true);
            }
        }
    }

    @Override
    public boolean isRunning() {
        // The placeholder future counts too, so this is true while passwords are still being
        // applied.
        return future != null && !future.isDone();
    }

    @Override
    public boolean isCancelled() {
        return future != null && future.isCancelled();
    }

    @Override
    public void cancel() {
        // Cancels whichever future is current, the placeholder or the comparison; with no future
        // it does nothing.
        if (future != null) {
            future.cancel(true);
        }
    }
}
