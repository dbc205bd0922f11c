package com.inet.viewer;

import com.inet.viewer.io.ArchiveFactory;

import java.io.File;
import java.io.FileInputStream;

/**
 * Task to load a <b>JRA</b> archive into the current viewer.
 */
public class ArchiveLoadTask extends Progress
{

    private ViewerContainer owner;

    private File archiveFile;

    /**
     * Create a new instance
     * 
     * @param owner The owner viewer
     * @param archiveFile the file containing a JRA archive.
     */
    public ArchiveLoadTask( ViewerContainer owner, File archiveFile )
    {
        // Starts with a total of 0.
        super( owner.getComponent(), owner.getViewerEventListener(), TYPE_PRIMARY );
        this.owner = owner;
        this.archiveFile = archiveFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // Only marks the status; run checks it when an exception occurs.
        setStatus( STATUS_CANCELED );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return "JRA load progress";
    }

    /**
     * Read the JRA archive and open it in the viewer.
     */
    public void run()
    {
        try
        {
            FileInputStream fis = new FileInputStream( archiveFile );
            ReportDocument doc = ArchiveFactory.readArchive( fis );
            fis.close();
            // STATUS_FINISHED is set only after the document was opened.
            owner.openDocument( doc, true );
            setStatus( STATUS_FINISHED );
        }
        catch( ReportException e )
        {
            // A ReportException is reported but sets neither error message nor status.
            owner.getViewerEventListener().onError( e, owner );
        }
        catch( Throwable e )
        {
            // After cancel, a failure is only logged, not reported.
            if( getStatus() == STATUS_CANCELED )
            {
                Log2.log( "JRA Load: Operation canceled by user" );
                return;
            }

            owner.getViewerEventListener().onError( e, owner );
            setErrorMessage( e.getMessage() );
            setStatus( STATUS_FAILED );
        }
        finally
        {
            // Runs on every path, including the return after cancel.
            cleanUp();
        }
    }
}
