/*
 * Background thread that writes one PDF report and then resets the export controls. run builds a
 * FileReportPresenter from the panel's option boxes, writes the model through it, shows a ready
 * banner and may open the file. An exception from the export is shown in an error dialog. The
 * finally block re-enables the start button, stops its spinner and sets the compare toolbar to
 * RESTART on every outcome, undoing what writeFile set.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.ResultBanner;
import com.inet.pdfc.gui.ToolbarIcon;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.ResultModel;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;

/**
 * Worker thread to export a pdf.
 */
class ExportWorker extends Thread
{
    /**
     * Target file; FileReportPresenter opens its output stream on this field.
     */
    final File outputFile;
    final ResultModel reportModel;

    final ExportFileChooser owner;

    ExportWorker( ExportFileChooser owner, File outputFile, ResultModel reportModel )
    {
        super();
        this.owner = owner;
        this.outputFile = outputFile;
        this.reportModel = reportModel;

    }

    @Override
    public void run()
    {
        try
        {
            // The large-report box becomes onlyImportant and the settings box becomes
            // showSettings; the presenter's file is null because output goes to outputFile.
            FileReportPresenter presenter = new FileReportPresenter( this,
                                                                     owner.settingsPanel.largeReportBox.isSelected(),
                                                                     owner.settingsPanel.appendSettingsBox.isSelected(),
                                                                     null );
            presenter.executeImmediately( reportModel );
            Repository.get( ResultBanner.class ).show( Messages.getMsg( "Export.Ready" ), false );
            // Uses the same key and "true" default as the panel's open-after-export box.
            if( "true".equals(Repository.get( Repository.Dc ).getProperty( "ExportOpenAfterExport", "true" )) )
            {
                try
                {
                    Desktop.getDesktop().open( outputFile );
                }
                catch( Throwable t )
                {
                    // ignore here the error logging for open of pdf files.
                }
            }
        }
        catch( Exception ex )
        {
            ErrorDialog dlg = new ErrorDialog( (Frame)Repository.get( Repository.Key.toKey( AnimatedFrame.class ) ),
                                               Messages.getMsg( "Export.ErrorTitle" ), Messages.getMsg( "Export.ErrorText" ), ex,
                                               0 );
            dlg.setVisible( true );
        }
        finally
        {
            owner.settingsPanel.startButton.setEnabled( true );
            owner.settingsPanel.startButton.setSpinning( false );
            Repository.get( ComparePanel.class ).setCommand( ToolbarIcon.RESTART );
        }
    }
}
