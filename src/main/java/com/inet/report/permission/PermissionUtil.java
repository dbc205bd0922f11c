package com.inet.report.permission;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Helper methods for loading, saving and describing report permissions.
 */
public class PermissionUtil
{
    /**
     * These are single bits and combine with OR. ALL = EXECUTE | WRITE | READ = 1 | 2 | 4 = 7.
     */
    public static final int NONE = 0;

    public static final int EXECUTE = 1;

    public static final int WRITE = 2;

    public static final int READ = 4;

    public static final int ALL = 7;

    /**
     * Saves the permissions into the permission file of the directory
     */
    public static void save( URL dirUrl, ReportPermissions perms ) throws IOException
    {
        PermissionXmlHandler.save( perms, dirUrl );
    }

    /**
     * Loads the permissions from the permission file of the directory
     */
    public static ReportPermissions load( URL dirUrl ) throws IOException
    {
        InputStream in = null;
        try
        {
            // dir/report.rpt -> dir/
            in = new URL( dirUrl, PermissionXmlHandler.FILE_NAME ).openStream();
        }
        catch( Exception e )
        {
            // no permission file
        }
        // If no file could be opened, in is null here. The load then fails inside the handler and
        // yields empty permissions.
        return load( in );
    }

    /**
     * Loads the permissions from the stream
     */
    public static ReportPermissions load( InputStream in ) throws IOException
    {
        return PermissionXmlHandler.load( in );
    }

    /**
     * Describes the permission bits as text
     *
     * @param permission the bits
     * @return the describe String
     */
    public static String describe( int permission )
    {
        // Flags are listed as Write, Read, Execute, each padded with spaces. For example, 5 gives
        // " Read  Execute ". Bits above 4 are ignored, so 8 gives " None ".
        StringBuilder buffer = new StringBuilder();
        if( (permission & PermissionUtil.WRITE) == PermissionUtil.WRITE )
        {
            buffer.append( " Write " ); //$NON-NLS-1$
        }
        if( (permission & PermissionUtil.READ) == PermissionUtil.READ )
        {
            buffer.append( " Read " ); //$NON-NLS-1$
        }
        if( (permission & PermissionUtil.EXECUTE) == PermissionUtil.EXECUTE )
        {
            buffer.append( " Execute " ); //$NON-NLS-1$
        }
        if( buffer.length() == 0 )
        {
            buffer.append( " None " ); //$NON-NLS-1$
        }
        return buffer.toString();
    }
}
