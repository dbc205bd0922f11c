/*
 * Reacts to a browse button by opening a JFileChooser preset to the text field's path and
 * restricted by the parameter type, then writes the chosen absolute path back into that field.
 */
package com.inet.report.config.datasource.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Simple ActionListener to manage a file browser dialog.
 *
 */
class FileBrowseListener implements ActionListener {
    final JTextField field;
    /**
     * Type code from createFieldComponent: 5 adds a JarZipFileFilter, 8 switches to folder
     * selection, and any other code leaves the chooser unrestricted.
     */
    final int type;
    final CustomizedDataSourceDialog dialog;
    /**
     * Used only for its messages, while dialog is the chooser's parent; createFieldComponent
     * passes the same dialog for both.
     */
    final CustomizedDataSourceDialog outer;

    FileBrowseListener( CustomizedDataSourceDialog outer, JTextField field, int type, CustomizedDataSourceDialog dialog ) {
        this.outer = outer;
        this.field = field;
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed( ActionEvent evt ) {
        JFileChooser directoryChooser = new JFileChooser();
        directoryChooser.setSelectedFile( new File( field.getText() ) );
        directoryChooser.setMultiSelectionEnabled( false );
        if( 5 == type ) {
            directoryChooser.setFileFilter( new JarZipFileFilter( this ) );
        } else if( 8 == type ) {
            // select a folder
            directoryChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
            directoryChooser.setDialogTitle( outer.messages.getMsg( "dsc.selectfolder" ) );
            directoryChooser.setCurrentDirectory( new File( field.getText() ) );
        }
        // The field changes only on approval; cancelling leaves it as it was.
        if( JFileChooser.APPROVE_OPTION == directoryChooser.showOpenDialog( dialog ) ) {
            field.setText( directoryChooser.getSelectedFile().getAbsolutePath() );
        }
    }
}
