/*
 * Runs the load-settings flow. It opens a single-selection file chooser limited to XML files and
 * preselects a file based on the panel's last used file. If the user approves, it stores the
 * chosen file back into the panel and has the panel load it.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.PdfFileChooser;
import com.inet.pdfc.i18n.Messages;

import java.io.File;

import javax.swing.JFileChooser;

class LoadConfigAction implements Runnable {

  final SettingsPanel2 panel;

  LoadConfigAction( SettingsPanel2 panel ) {
    this.panel = panel;
  }

  @Override
  public void run() {
    PdfFileChooser chooser = new PdfFileChooser( panel.lastFile );
    chooser.setDialogTitle( Messages.getMsg( "FileChooser.Title.xml" ) );
    chooser.setMultiSelectionEnabled( false );
    // When no file has been used yet, or the last file is the .pdfc directory, propose config.xml
    // inside that directory, or in the working directory if there is none. For example, .pdfc
    // becomes .pdfc/config.xml.
    if (panel.lastFile == null || ".pdfc".equals( panel.lastFile.getName() )) {
      chooser.setSelectedFile( panel.lastFile != null ? new File( panel.lastFile, "config.xml" )
              : new File( "config.xml" ) );
    } else {
      chooser.setSelectedFile( panel.lastFile );
    }
    chooser.setFileFilter( new XmlFileFilter( this ) );
    int res = chooser.showOpenDialog( Repository.get( AnimatedFrame.class ) );
    if (res == JFileChooser.APPROVE_OPTION) {
      // The file is remembered before loading, so the next load or save dialog starts from it even
      // if loading fails.
      panel.lastFile = chooser.getSelectedFile();
      panel.loadConfig( panel.lastFile );
    }
  }
}
