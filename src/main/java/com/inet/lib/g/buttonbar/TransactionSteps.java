/*
 * Runs the pages of a WizardController as one transaction for a modal dialog. commit first asks
 * getStatus(true) for the first page that reports a status. An error status (type 1) is published
 * as a "STATUS" event and stops the commit; otherwise an empty status is published, and each page
 * is committed and then cleaned up in order. canRollback rolls back and cleans up the pages, logs
 * any throwable and always returns true; canApply calls apply on every page.
 */
package com.inet.lib.g.buttonbar;

import com.inet.lib.core.ResourceManager;

/**
 * This list of steps allow handling of modal dialogs.
 *
 */
public class TransactionSteps
    extends WizardController
{

    protected TransactionSteps()
    {
        super();
    }

    public TransactionSteps( Page[] elements )
    {
        super( elements );
    }

    @Override
    public boolean canRollback()
    {
        try
        {
            // A throwable from one page ends the loop, so the pages after it are neither rolled
            // back nor cleaned up; the message and each stack frame are logged on separate lines.
            for( int i = 0; i < getPageCount(); i++ )
            {
                Page step = getPage( i );
                step.rollback();
                step.cleanUp();
            }
        }
        catch( Throwable e )
        {
            ResourceManager.getInstance().getLogHandler().error(
                e.getClass().getSimpleName() + " on rollback :" + e.getMessage() );
            StackTraceElement[] stackTrace = e.getStackTrace();
            for( StackTraceElement el : stackTrace )
            {
                ResourceManager.getInstance().getLogHandler().error( el.toString() );
            }
        }
        // true is returned whether or not a page failed.
        return true;
    }

    @Override
    public Status getStatus( boolean finish )
    {
        for( int i = 0; i < getPageCount(); i++ )
        {
            Page step = getPage( i );
            // The first page with a non-null status wins and becomes the selected page; for
            // example, if page 1 of three returns a warning, page 2 is never asked.
            Status s = step.getStatus( finish );
            if( s != null )
            {
                // Attaching the page lets a status display take the user back to the page that
                // reported the status.
                s.setPage( step );
                selectPage( step );
                return s;
            }
        }
        return null;
    }

    @Override
    public String getHelpText()
    {
        Page page = getSelectedPage();
        if( page != null )
        {
            return page.getHelpText();
        }
        return null;
    }

    @Override
    public boolean commit()
    {
        Status status = getStatus( true );
        // type 1 marks an error status
        if( status != null && status.getType() == 1 )
        {
            fireEvent( "STATUS", status );
            return false;
        }

        // Publishing the empty status clears a message left from an earlier failed attempt.
        fireEvent( "STATUS", Status.EMPTY );

        for( int i = 0; i < getPageCount(); i++ )
        {
            Page step = getPage( i );
            step.commit();
            step.cleanUp();
        }

        return true;
    }

    @Override
    public boolean canApply()
    {
        for( int i = 0; i < getPageCount(); i++ )
        {
            Page step = getPage( i );
            // Unlike commit and rollback, apply is not followed by cleanUp.
            step.apply();
        }
        return true;
    }
}
