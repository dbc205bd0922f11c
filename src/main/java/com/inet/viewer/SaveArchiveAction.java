package com.inet.viewer;

import com.inet.viewer.messages.Messages;
import com.inet.viewer.io.ArchiveRenderData;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Export the document to the JRA archive format
 */
public class SaveArchiveAction extends ViewerAction
{
    private ViewerContainer owner;

    /**
     * @param owner the owner viewer
     * @param name of the action
     * @param imageName icon for action
     * @param position the position for the action on tool bar.
     * @param actions the actions this action is in.
     */
    public SaveArchiveAction( ViewerContainer owner, String name, String imageName, int position,
                              ViewerActions actions )
    {
        super( owner, name, imageName, position, 4, 18, actions );
        this.owner = owner;
    }

    /**
     * Show "Save as" dialog to save the document data. After the dialog the export task was started.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent evt )
    {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle( Messages.getMsg( "actions.jra_save" ) ); //$NON-NLS-1$
        // Same start path as loading, so both dialogs open where the last archive was read or
        // written.
        String oldPath = OpenArchiveAction.resolveSaveDirectory( owner );

        if( oldPath != null )
        {
            File f = new File( oldPath );
            if( f.isDirectory() )
            {
                fileChooser.setCurrentDirectory( f );
            }
            else
            {
                File p = f.getParentFile();
                fileChooser.setCurrentDirectory( p );
                // The extension is stripped so the filter can append its own: "report.jra" becomes
                // "report".
                String n = f.getName();
                int pos = n.lastIndexOf( '.' );
                if( pos != -1 )
                {
                    n = n.substring( 0, pos );
                }
                fileChooser.setSelectedFile( new File( p, n ) );
            }
        }

        ExtensionFilter datFilter = new ExtensionFilter( "jra", "java report archive (*.jra)" ); //$NON-NLS-1$
        ExtensionFilter archiveFilter = new ExtensionFilter( "jar", "java report archive with viewer (*.jar)" ); //$NON-NLS-1$
        fileChooser.removeChoosableFileFilter( fileChooser.getAcceptAllFileFilter() );
        // Read from the inherited viewer field, while the save task below uses owner's current
        // viewer.
        ExportInfo ei = ( (ReportPanel)viewer ).getPageView().getRenderData();
        ExtensionFilter selectedFileFilter = archiveFilter; // jar filter unless jra is allowed
        // An empty lines list means no restriction. Jra is preselected when allowed, otherwise
        // jar.
        if( ei.lines.size() == 0 || ei.lines.contains( "jra" ) )
        {
            fileChooser.addChoosableFileFilter( datFilter );
            selectedFileFilter = datFilter;
        }
        if( ei.lines.size() == 0 || ei.lines.contains( "jar" ) )
        {
            fileChooser.addChoosableFileFilter( archiveFilter );
        }
        fileChooser.setFileFilter( selectedFileFilter );
        fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );

        int retVal = fileChooser.showSaveDialog( (Component)owner );

        if( retVal == JFileChooser.APPROVE_OPTION )
        {
            File fc = fileChooser.getSelectedFile();
            if( fileChooser.getFileFilter() instanceof ExtensionFilter )
            {
                // The extension is appended before the existence check, so the overwrite prompt
                // sees the final name.
                fc = ( (ExtensionFilter)fileChooser.getFileFilter() ).appendExtension( fc );
            }

            if( fc.exists() )
            {
                if( JOptionPane.showConfirmDialog( (ReportViewer)owner,
                                                   Messages.formatMessageWithArg( "export.File_exists_overwrite", fc.getName() ), //$NON-NLS-1$
                                                   Messages.getMsg( "export.File_exists_Title" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION ) //$NON-NLS-1$
                {
                    return;
                }
            }

            // Stored only after the overwrite prompt was confirmed, so a declined overwrite leaves
            // the setting unchanged.
            Log2.setSetting( "paths", "savePath", fc.getParent() ); //$NON-NLS-1$
            ReportSaveTask task = new ReportSaveTask( owner.getCurrentViewer(), fc );
            task.setIndeterminate( true );
            task.start();
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The action will be enabled, if the report panel, the data and a page view are found.
     */
    @Override
    void updateEnabledState()
    {
        // Without a viewer the action is disabled.
        if( viewer == null )
        {
            setEnabled( false );
            return;
        }
        // only documents that are not loaded from an archive can be saved
        ExportInfo ei = ( (ReportPanel)viewer ).getPageView().getRenderData();
        // Enabled only when export info exists, the document was not read from an archive, flag8
        // is set and flag100 is not, and jra or jar is listed or the list is empty.
        if( ei == null )
        {
            setEnabled( false );
        }
        else
        {
            if( viewer == null || viewer.getReportDocument() instanceof ArchiveRenderData )
            {
                setEnabled( false );
            }
            else if( ei.flag8 && !ei.flag100 )
            {
                if( ei.lines.size() == 0 || ei.lines.contains( "jra" ) || ei.lines.contains( "jar" ) )
                {
                    setEnabled( true );
                }
                else
                {
                    setEnabled( false );
                }
            }
            else
            {
                setEnabled( false );
            }
        }
    }
}
