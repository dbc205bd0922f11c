/*
 * Saves support information: a save dialog proposes InfoForSupport.txt in the user's home
 * directory, and on approval the chosen file is replaced with the version and the host's system
 * ID. IO errors are only printed.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.LicenseChecker;
import com.inet.pdfc.PDFC;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class SaveInfoAction extends AbstractAction {

    /**
     * Parent for the save dialog.
     */
    final LicenseDialog dialog;

    SaveInfoAction( LicenseDialog dialog, String name ) {
        super( name );
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        JFileChooser fileChooser = new DialogFileChooser( this );
        fileChooser.setSelectedFile( new File( System.getProperty( "user.home" ), "InfoForSupport.txt" ) );

        int retu = fileChooser.showSaveDialog( dialog );
        if( retu == JFileChooser.APPROVE_OPTION ) {
            File selFile = fileChooser.getSelectedFile();
            try {
                // An existing file is deleted first so createNewFile can succeed; if createNewFile
                // still returns false, nothing is written.
                if( selFile.exists() ) {
                    selFile.delete();
                }

                if( selFile.createNewFile() ) {
                    FileOutputStream out = null;
                    OutputStreamWriter writer;
                    out = new FileOutputStream( selFile );

                    // Without an explicit charset the writer uses the platform's default encoding.
                    writer = new OutputStreamWriter( out );
                    String key = LicenseChecker.getInstance().getHardwareKey();
                    writer.write( "Version: " + PDFC.getVersion( true, false ) );
                    writer.write( "\nSystem ID for host '" + LicenseChecker.getHostName() + "': " + key );
                    writer.close();
                }
            } catch( IOException e1 ) {
                e1.printStackTrace();
            }
        }
    }
}
