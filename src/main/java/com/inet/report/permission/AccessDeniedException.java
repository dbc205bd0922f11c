package com.inet.report.permission;

import java.net.URL;

/**
 * Thrown if an access is denied. Extends the SecurityException.
 */
public class AccessDeniedException extends SecurityException {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null unless setUrl is called. It is not part of the message.
     */
    private URL url;

    /**
     * Creates an exception that describes the required and the actual permission level.
     * 
     * @param required The required permission level.
     * @param actual The actual permission level.
     */
    public AccessDeniedException( int required, int actual )
    {
        // Both levels are rendered by PermissionUtil.describe, giving a message of the form
        // "Required level: <required>, had level: <actual>".
        super( "Required level: "
            + PermissionUtil.describe( required ) + ", had level: " + PermissionUtil.describe( actual ) );
    }

    /**
     * Constructs an exception with detail message, but with no causing exception.
     * 
     * @param msg The detail message.
     */
    public AccessDeniedException( String msg )
    {
        super( msg );
    }

    /**
     * Sets or replaces the URL of the denied resource.
     * 
     * @param url The URL of the denied resource.
     */
    public void setUrl( URL url )
    {
        this.url = url;
    }

    /**
     * Get the location of the denied resource
     * 
     * @return the location, null if not set
     */
    public URL getUrl()
    {
        return url;
    }
}
