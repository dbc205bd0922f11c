package com.inet.viewer;

import com.inet.viewer.messages.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * Action to load a java report archive (*.jra, *.jar).
 */
public class OpenArchiveAction extends ViewerAction
{

    private ViewerContainer viewer;

    /**
     * @param viewer the viewer
     * @param name the name of the action
     * @param icon the icons capation
     * @param position off the action
     * @param actions the actions this action is in.
     */
    public OpenArchiveAction( ViewerContainer viewer, String name, String icon, int position, ViewerActions actions )
    {
        super( viewer, name, icon, position, 4, 18, actions );
        this.viewer = viewer;
        // Always enabled; updateEnabledState is therefore a no-op.
        setActive( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle( Messages.getMsg( "actions.jra_load" ) ); //$NON-NLS-1$

        // The stored path may name a file rather than a directory; then the chooser opens its
        // parent.
        String oldPath = resolveSaveDirectory( viewer );
        if( oldPath != null )
        {
            File f = new File( oldPath );
            if( f.isDirectory() )
            {
                fileChooser.setCurrentDirectory( f );
            }
            else
            {
                fileChooser.setCurrentDirectory( f.getParentFile() );
            }
        }
        ExtensionFilter filter = new ExtensionFilter( new String[]{"jra", "jar"}, " java report archive (*.jra,*.jar)" ); //$NON-NLS-1$
        // Without the accept-all filter only .jra and .jar files are offered.
        fileChooser.removeChoosableFileFilter( fileChooser.getAcceptAllFileFilter() );
        fileChooser.addChoosableFileFilter( filter );
        fileChooser.setFileFilter( filter );
        fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );

        int retVal = fileChooser.showOpenDialog( (Component)viewer );

        if( retVal == JFileChooser.APPROVE_OPTION )
        {
            File fc = fileChooser.getSelectedFile();
            if( fileChooser.getFileFilter() instanceof ExtensionFilter )
            {
                // The filter may replace the chosen file, so existence is checked on the result.
                fc = ( (ExtensionFilter)fileChooser.getFileFilter() ).resolveExisting( fc );
            }

            // A file that does not exist ends the action without a message.
            if( !fc.exists() )
            {
                return;
            }
            else
            {
                // Die Auswahl wird als Vorgabe für den Speicherort gespeichert
                Log2.setSetting( "paths", "savePath", fc.getParent() ); //$NON-NLS-1$
            }
            Progress task = new ArchiveLoadTask( viewer, fc );
            // Loading shows indeterminate progress.
            task.setIndeterminate( true );
            task.start();
        }
    }

    /**
     * Finds the directory path where to save the file.
     * 
     * @param viewer the viewer
     * @return the path to the directory or the file path.
     */
    static String resolveSaveDirectory( ViewerContainer viewer )
    {
        // Fallback order: saved path, viewer name, user.home, working directory; null only when
        // the working directory cannot be resolved. The cast requires the viewer to be a
        // ReportViewer.
        String oldPath = Log2.getSetting( "paths", "savePath", null ); //$NON-NLS-1$
        if( oldPath == null )
        {
            oldPath = ( (ReportViewer)viewer ).getName2();
            if( oldPath == null )
            {
                try
                {
                    // Reading system properties can throw a SecurityException in restricted
                    // environments.
                    oldPath = System.getProperty( "user.home" ); //$NON-NLS-1$
                }
                catch( Throwable ex )
                {
                    try
                    {
                        oldPath = new File( "." ).getCanonicalPath();
                    }
                    catch( IOException e1 )
                    {
                        return null;
                    }
                }
            }
        }
        return oldPath;
    }

    /**
     * This action will be active always, so nothing to do.
     */
    @Override
    void updateEnabledState()
    {
        // nothing to do, because the action will be active always
    }
}
