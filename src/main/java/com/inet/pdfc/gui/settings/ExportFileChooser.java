/*
 * File chooser that starts a PDF report export for the chosen file. writeFile locks the panel's
 * start button and switches the compare toolbar to STOP. It then hands the file and the current
 * ResultModel to an ExportWorker thread, which restores both when it ends.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.ToolbarIcon;
import com.inet.pdfc.gui.util.FileExportChooser;
import com.inet.pdfc.results.ResultModel;

import java.awt.Frame;
import java.io.File;

class ExportFileChooser extends FileExportChooser
{
    /**
     * ExportWorker reads the option boxes and the start button through this reference.
     */
    final ExportSettingsPanel settingsPanel;

    /**
     * Create a new {@link ExportFileChooser}.
     *
     * @param settingsPanel the parent settings panel
     * @param windowTitle the window title
     * @param parent the parent frame
     * @param ext the default extension
     */
    ExportFileChooser( ExportSettingsPanel settingsPanel, String windowTitle, Frame parent, String ext )
    {
        super( windowTitle, parent, ext );
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void writeFile( File file )
    {
        ResultModel model = Repository.get( ComparisonView.class ).getModel();
        // Button disabled and spinning until the worker's finally block resets it.
        settingsPanel.startButton.setEnabled( false );
        settingsPanel.startButton.setSpinning( true );
        Repository.get( ComparePanel.class ).setCommand( ToolbarIcon.STOP );
        ExportWorker worker = new ExportWorker( this, file, model );
        worker.start();
    }

    @Override
    public File defaultFile()
    {
        final File defaultFile = super.defaultFile();
        // Inserts the report marker: a default of PDFC_a_b.pdf becomes PDFC_Report_a_b.pdf in the
        // same directory.
        return new File( defaultFile.getParentFile(), defaultFile.getName().replace( "PDFC_", "PDFC_Report_" ) );
    }
}
