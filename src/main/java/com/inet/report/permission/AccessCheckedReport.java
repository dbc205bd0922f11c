package com.inet.report.permission;

import com.inet.b.User;
import com.inet.b.a.RequestFilter;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.error.ErrorCode;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Report exception for a denied access. The error code depends on whether a user is logged in.
 */
public class AccessCheckedReport extends ReportException2
{
    /**
     * Creates the exception for a denied access.
     *
     * @param e AccessDeniedException to check the report permission
     */
    public AccessCheckedReport( @Nonnull AccessDeniedException e )
    {
        // The error code depends on the user of the current request, not on the exception.
        this( checkAccess( e ), e.getUrl() );
    }

    /**
     * Creates a report access exception. The current user is checked to select the error code.
     *
     * @param url the url of the report
     */
    public AccessCheckedReport( URL url )
    {
        this( checkAccess( null ), url );
    }

    /**
     * Creates a report access exception. The current user is checked to select the error code.
     *
     * @param message the report description
     */
    public AccessCheckedReport( String message )
    {
        this( checkAccess( null ), message );
    }

    /**
     * Creates a new exception with the given error code.
     *
     * @param err the errorcode for this exception
     * @param url the additional url for error description
     */
    public AccessCheckedReport( ErrorCode err, URL url )
    {
        // The cast selects the private constructor, so the URL becomes the formatting argument.
        this( err, (Object)url );
    }

    private AccessCheckedReport( ErrorCode err, Object url )
    {
        super( ReportExceptions.formatMessage( err, url ), err.getCode() );
    }

    /**
     * check the current user and the AccessDeniedException
     * if the current user has no name create an ErrorCode.UserNotLoggedIn
     */
    @Nonnull
    private static ErrorCode checkAccess( @Nullable AccessDeniedException e )
    {
        User user = RequestFilter.getCurrentUser();
        String name = user == null ? null : user.getName();
        // A user without a name counts as not logged in.
        if( name != null )
        {
            // Only the logged-in case is logged for debugging, and it includes the triggering
            // exception, which may be null.
            ReportHelper.debug( user + "  Current User: " + name + ", " + e );
            return ErrorCode.AccessDenied;
        }
        else
        {
            return ErrorCode.UserNotLoggedIn;
        }
    }

    /**
     * @return true if the error code is not for an illegal path.
     */
    public boolean hasValidPath()
    {
        // Only IllegalPath counts as an invalid path. AccessDenied and UserNotLoggedIn both keep
        // the path valid.
        return getErrorCode() != ErrorCode.IllegalPath.getCode();
    }
}
