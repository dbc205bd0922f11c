/*
 * Lets the user pick one or two files in a chooser and places them in the ComparePanel taken from
 * the Repository. The chooser opens in the folder of the file already on the requested side, or
 * else at a remembered start path. Its approve button is enabled only while one or two files are
 * selected. After approval, the remembered path is written to the GUI config file, then the first
 * file goes to the requested side and the second, if any, to the other side.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.i18n.Messages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * 
 * Open a file chooser
 *
 */
public class FileOpenAction
{

    /**
     * Shows a file chooser and applies the selected files to the compare panel.
     * 
     * @param fromSide if true the from side is selected, otherwise the to side.
     */
    public void chooseFiles( boolean fromSide )
    {

        String readOnlyKey = "FileChooser.readOnly";
        // The previous global value is saved so it can be put back once the dialog closes. That
        // keeps the read-only setting limited to this chooser.
        Object readOnlyBefore = UIManager.get( readOnlyKey );
        UIManager.put( readOnlyKey, Boolean.TRUE );

        File startFile = fromSide ? Repository.get( ComparePanel.class ).getFromFile()
                : Repository.get( ComparePanel.class ).getToFile();
        // Without a current file, this falls back to the stored path, or to "." (the working
        // directory) when nothing is stored.
        File startDir = startFile != null ? startFile.getParentFile()
                : new File( Repository.get( Repository.guiPropsKey ).getProperty( "filechooser.startdir", "." ) );

        PdfFileChooser chooser = new PdfFileChooser( startDir );
        chooser.setDialogTitle( Messages.getMsg( "FileChooser.Title" ) ); //$NON-NLS-1$
        chooser.addPropertyChangeListener(new PropertyChangeListener()
                {

                    @Override
                    public void propertyChange( PropertyChangeEvent evt )
                    {
                        // These strings equal JFileChooser's single- and multi-selection change
                        // property names. For example, selecting three files disables the button
                        // and selecting one enables it.
                        if ( "SelectedFileChangedProperty".equals( evt.getPropertyName() ) || "SelectedFilesChangedProperty".equals( evt.getPropertyName() ))
                        {
                            if ( chooser.getApproveButton() != null )
                            {
                                int selectionCount = chooser.getSelectedFiles().length;
                                chooser.getApproveButton().setEnabled( selectionCount > 0 && selectionCount <= 2 );
                            }
                        }
                    }
                });

        // Blocks until the dialog closes. The frame is taken from the Repository as the parent.
        int option = chooser.showOpenDialog(Repository.get(AnimatedFrame.class));
        
        // reset readonly flag
        UIManager.put( readOnlyKey, readOnlyBefore );
        
        // On cancel or error, neither the compare panel nor the stored start path changes.
        if (option != JFileChooser.APPROVE_OPTION) {
            return;
        }

        try {
            Properties guiProps = Repository.get( Repository.guiPropsKey );
            // Stores the selected file's absolute path under the key read above. A write failure
            // is only printed, and the files are still applied.
            guiProps.setProperty( "filechooser.startdir", chooser.getSelectedFile().getAbsolutePath() );
            try ( FileOutputStream out = new FileOutputStream( Repository.get( Repository.guiConfigFileKey ) ) ) {
                guiProps.storeToXML( out, "" );
            }
        }
        catch( IOException e ) 
        {
            e.printStackTrace();
        }

        
        // apply the selected files
        File[] files = chooser.getSelectedFiles();
        // The length check guards against an empty selection array.
        if ( files.length >= 1 )
        {
            // For example, with fromSide false and files A and B selected, the to side gets A and
            // the from side gets B. Files beyond the second are ignored.
            if ( fromSide )
            {
                Repository.get( ComparePanel.class ).setFromFile(files[0]);
                if ( files.length >= 2 )
                    Repository.get( ComparePanel.class ).setToFile(files[1]);
            }
            else 
            {
                Repository.get( ComparePanel.class ).setToFile(files[0]);
                if ( files.length >= 2 )
                    Repository.get( ComparePanel.class ).setFromFile(files[1]);
            }
        }
    }
}
