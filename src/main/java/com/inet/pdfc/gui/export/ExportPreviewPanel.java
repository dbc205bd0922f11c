/*
 * Keeps an export settings panel and the print preview in step with the comparison result. The
 * constructor listens to the result model and the view. When a comparison completes, it builds a
 * fresh PrintPainter, enables the OK button and refreshes the preview. When the result is cleared
 * or fails, it disables the button. Subclasses supply the options content, the page renderer, the
 * painter storage and the OK action. This class ties the content's shown and hidden events to
 * switching the view's preview, and runs an export on a worker thread behind a progress dialog.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.PreviewPanel;
import com.inet.pdfc.gui.settings.SettingsBar;
import com.inet.pdfc.gui.settings.SettingsHost;
import com.inet.pdfc.gui.settings.SettingsPanel;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.print.PrintExporter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.ui.PDFCButtonUI;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Panel what shows the {@link SettingsPanel} for the export of comparison
 * result.
 */
public abstract class ExportPreviewPanel extends SettingsPanel implements ExportPreviewHost
{

    /**
     * Created only by createButtonPanel; setEnabled uses it, so a subclass must build the button
     * panel before the model reports any change.
     */
    private JButton okButton;

    /**
     * The base application
     */
    ComparisonView exportContext;

    private JComponent settingsPanel;

    /**
     * Create the ExportBar based on the correct datamodel
     * 
     * @param settingsHost the display to show
     * @param comparisonView the parent
     */
    public ExportPreviewPanel(SettingsHost settingsHost, final ComparisonView comparisonView)
    {
        super(settingsHost);
        this.exportContext = comparisonView;
        settingsHost.getModel().addChangeListener(new ResultModel.ResultModelChangeListener()
        {
            public void modelChanged(ResultModel.ChangeInfo changeInfo)
            {
                if (changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.COMPLETED)
                {
                    // The painter setup is posted with invokeLater, so it runs on the event
                    // dispatch thread whatever thread reports completion.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Order matters: the new painter must be applied before
                            // getPrintPainter is used below, and renderer options are set on it
                            // before the refresh.
                            applyPainter(comparisonView.createPrintPainter());
                            setEnabled(true);
                            getPrintPainter().setPaintOverlap(exportContext.isOverlapActive());
                            getPageRenderer().applyOptions(getPrintPainter());
                            refreshPreview(true);
                        }
                    });
                }
                if (changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.CLEARED)
                {
                    setEnabled(false);
                    // A cleared result leaves nothing to export, so an active panel also closes
                    // the shared settings bar.
                    if (isActive())
                    {
                        Repository.get(SettingsBar.class).setOpen(false);
                    }
                }

            }


            public void errorOcurred(Throwable error, boolean fatal, BasePresenter.ERROR_SOURCE source)
            {
                setEnabled(false);
            }
        });
        comparisonView.addPropertyChangeListener("prop_overlapstate", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Before the first completed comparison there is no painter, so overlap changes
                // are ignored until then; completion reads the overlap state itself.
                if (getPrintPainter() != null)
                {
                    getPrintPainter().setPaintOverlap((Boolean)evt.getNewValue());
                    refreshPreview(true);
                }
            }
        });

    }

    /**
     * @return the content panel with the options.
     */
    protected abstract JComponent createSettingsPanel();

    /**
     * {@inheritDoc}
     */
    @Override
    public final JComponent getContent()
    {
        // Created on the first request only, so the listener is attached once however often
        // getContent is called.
        if (settingsPanel == null)
        {
            settingsPanel = createSettingsPanel();
            settingsPanel.addPropertyChangeListener("settingsPanelShown", new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // A new value equal to Long 1 means the panel was shown: the preview is
                    // refreshed and the print preview is put in the view. Any other value, while
                    // active, puts back the overlap panel in overlap mode or passes null
                    // otherwise.
                    if (Long.valueOf(1L).equals(evt.getNewValue()))
                    {
                        refreshPreview(true);
                        exportContext.showPrintPreview(exportContext.getPrintPreview());
                    } else
                        if (isActive())
                        {
                            exportContext.showPrintPreview(exportContext.isOverlapActive() ? exportContext.getOverlapPanel() : null);
                        }
                }
            });
        }
        return settingsPanel;
    }

    protected abstract void applyPainter(PrintPainter print);

    /**
     * set if the print button is enabled or not
     * 
     * @param value true=enable
     */

    protected void setEnabled(boolean value)
    {
        okButton.setEnabled(value);
    }

    /**
     * Update preview based on the settings, if there was any
     */
    public void refreshPreview(boolean fileOnly)
    {
        // Does nothing while inactive; otherwise copies the renderer options onto the preview's
        // own painter, syncs its overlap flag and recomputes the page count from the preview's
        // page size.
        if (!isActive())
        {
            return;
        }
        PreviewPanel host = exportContext.getPrintPreview();
        getPageRenderer().applyOptions(host.getPrintPainter());
        host.getPrintPainter().setPaintOverlap(exportContext.isOverlapActive());
        host.updatePageCount(host.getPageSize());
    }

    /**
     * Get the panel that handles the renderer
     * 
     * @return the renderer panel
     */
    protected abstract OptionsPanel getPageRenderer();

    /**
     * Create the button panel
     * 
     * @return the panel
     */
    protected JPanel createButtonPanel()
    {
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        okButton = new JButton(new AbstractAction("")
        {
            public void actionPerformed(ActionEvent e)
            {
                onOk();
            }
        });
        okButton.setUI(new PDFCButtonUI());
        buttons.add(okButton);
        return buttons;
    }

    /**
     * @return the okButton
     */
    protected JButton getOkButton()
    {
        return okButton;
    }

    protected abstract void onOk();

    /**
     * Create a dialog that shows the progress of the exporting.
     *
     * @param export the export process
     * 
     * @return true if all pages had been exported
     */
    protected boolean runExport(final PrintExporter export)
    {
        // The overlay alpha is read from the view at export time, so the output matches the view's
        // current overlay setting.
        getPrintPainter().setOverlapAlpha(exportContext.getOverlayAlpha());
        final PrintProgressDialog progress = new PrintProgressDialog(Repository.get(AnimatedFrame.class), export);
        // The export runs on a new thread, started before setVisible so progress can be shown
        // while it works. Any Throwable, errors included, is logged and then reported on the event
        // dispatch thread, where the progress dialog is disposed.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    export.export();
                }
                catch (final Throwable th)
                {
                    Logger.getRootLogger().error(th);
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            new ErrorDialog(progress, "Error", th.getMessage(), th, 0).setVisible(true);
                            progress.dispose();
                        }
                    });
                }
            }
        }).start();
        progress.setVisible(true);
        // The result is whatever the progress dialog recorded by the time setVisible returns.
        return progress.wasSuccessful();
    }

    @Override
    public void setActive(boolean value)
    {
        // The refresh comes after super.setActive because refreshPreview does nothing while
        // isActive() is false.
        super.setActive(value);
        if (value)
        {
            refreshPreview(true);
        }
    }
}
