package com.inet.report.permission;

import com.inet.b.User;
import com.inet.config.ConfigValue;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Checks access for the resources. If a resource can't be accessed an AccessCheckedReport is thrown.
 *
 */
public class PermissionChecker {

    /**
     * Replaceable through setInstance. The static check methods always delegate to the current
     * instance.
     */
    private static PermissionChecker instance = new PermissionChecker();

    private static final ConfigValue<Boolean> globalPermissionsEnabled = new ConfigValue<>( ConfigProperty.permissionEnabled );

    /**
     * A stored value that fails to parse is logged and read as null, so global permissions then
     * grant nothing.
     */
    private static final ConfigValue<ReportPermissions> globalPermissions = new ConfigValue( ConfigProperty.permission ){

        @SuppressWarnings({ "rawtypes", "unchecked" })
        protected ReportPermissions parsePermissions(@Nonnull String value) {
            try
            {
                return PermissionXmlHandler.parse(value);
            }
            catch( Exception e )
            {
                ReportHelper.error( e );
            }
            return null;
        }

        @Override
        protected Object parseValue( String jsonValue ) throws IllegalArgumentException {
            return parsePermissions(jsonValue);
        }

    };

    /**
     * Constructor
     */
    private PermissionChecker()
    {
    }

    /**
     * return the current instance of the permission checker
     *
     * @return the current instance
     */
    public static PermissionChecker getInstance()
    {
        return instance;
    }

    /**
     * Sets the instance of the permission checker
     *
     * @param instance the new instance
     */
    static void setInstance( PermissionChecker instance )
    {
        PermissionChecker.instance = instance;
    }

    /**
     * Checks basic access for the resource. If the resource can't be accessed a {@link AccessCheckedReport} is thrown.
     *
     * @param user the callers user (the user information stored in the session, this may be null)
     * @param url the resource
     * @throws AccessCheckedReport if the resource can't be accessed
     * @see #checkPermission(User, URL)
     */
    public static void checkAccess(User user, URL url) throws AccessCheckedReport {
        getInstance().checkBasicAccess( user, url );
    }

    /**
     * Checks basic access for the resource. If the resource can't be accessed a {@link AccessCheckedReport} is thrown.
     * Administrators are not checked.
     *
     * @param user the callers user (the user information stored in the session, this may be null)
     * @param url the resource
     * @throws AccessCheckedReport if the resource can't be accessed
     * @see #checkPermission(User, URL)
     */
    public void checkBasicAccess(User user, URL url) throws AccessCheckedReport {
        // A null user is treated as a non-administrator, so the URL restriction applies.
        if (user == null || !user.isAdministrator())
        {
            UrlRestriction.check( url );
        }
    }

    /**
     * Checks permission for the resource for the caller.
     * <p>
     * For "repo" URLs only the connection is checked. Otherwise the method first checks the basic access.
     * Then, if permission checking is enabled and a user is given, the user is checked to have permission to
     * the resource by the global permissions or the folder permissions.
     *
     * @param user the callers user information (may be null)
     * @param url the resource to be accessed
     * @throws AccessCheckedReport If the resource can't be accessed
     */
    public static void checkPermission(User user, URL url) throws AccessCheckedReport {
        getInstance().checkPermissionFull( user, url );
    }

    /**
     * Checks permission for the resource for the caller.
     * <p>
     * For "repo" URLs only the connection is checked. Otherwise the method first checks the basic access.
     * Then, if permission checking is enabled and a user is given, the user is checked to have permission to
     * the resource by the global permissions or the folder permissions.
     *
     * @param user the callers user information (may be null)
     * @param url the resource to be accessed
     * @throws AccessCheckedReport If the resource can't be accessed
     */
    public void checkPermissionFull(User user, URL url) throws AccessCheckedReport
    {
        // For repo URLs, connecting is the whole check. An IOException is only logged and access
        // is allowed. An AccessDeniedException from the connection becomes AccessCheckedReport.
        // Administrator, restriction and permission checks are all skipped.
        if( url != null && "repo".equals( url.getProtocol() ) )
        {
            //does the resource exist?
            try
            {
                url.openConnection().connect();
            }
            catch( IOException e )
            {
                ReportHelper.printStackTrace( e );
            }
            catch( AccessDeniedException e )
            {
                throw new AccessCheckedReport( e );
            }
            return;
        }
        // Administrators bypass the restriction and every permission check.
        if(user != null && user.isAdministrator()) {
            return;
        }
        // Goes through getInstance(), which may be a different instance than this one.
        checkAccess( user, url);
        // With permissions disabled, passing the URL restriction is enough.
        if (!globalPermissionsEnabled.get().booleanValue())
        {
            return;
        }
        // Without a user, no permission can be checked, so access is granted once the restriction
        // passed.
        if( user == null)
        {
            return;
        }
        // Stays empty if the canonical file cannot be resolved.
        String urlStringPath = "";
        String filename;

        if( url.getProtocol().equals( "file" ) ) {
            File f = new File(url.getPath());
            filename = f.getName();
            try {
                urlStringPath = f.getCanonicalFile().toURL().toString();
            } catch (IOException e) {
                ReportHelper.printStackTrace( e );
            }
        } else {
            urlStringPath = url.toString();
            filename = urlStringPath.substring( urlStringPath.lastIndexOf( '/' ) + 1 );
        }
        //filename is now the name of the selected file

        if( ReportHelper.isDebugEnabled() )
            ReportHelper.logDebug( "Checking global permissions..." );
        //checking global permissions
        ReportPermissions permissions = globalPermissions.get();
        // Global permissions match against both the file name and the full URL string.
        if( permissions != null && permissions.hasPermission( user, filename, urlStringPath, 1 ) )
        {
            if( ReportHelper.isDebugEnabled() )
                ReportHelper.logDebug( "Global Permission: Access granted for "+user.getUserName() );
            return;
        }

        if( ReportHelper.isDebugEnabled() )
            ReportHelper.logDebug( "Checking folder permissions..." );
        //checking folder permissions for access

        //null is fine here: if no permission was set for this folder, permission is denied
        ReportPermissions folderPermissions = null;
        try
        {
            // A load failure is only logged. The permissions stay null and access is then denied.
            folderPermissions = PermissionUtil.load( url );
        }
        catch (Exception e)
        {
            ReportHelper.printStackTrace( e );
        }
        // Folder permissions match on the file name only, with an empty path.
        if( folderPermissions != null && folderPermissions.hasPermission( user, filename, "", 1 ) )
        {
            //found a matching folder permission for the resource
            if( ReportHelper.isDebugEnabled() )
                ReportHelper.logDebug( "Folder Permission: Access granted for "+user.getUserName() );
            return;
        }
        else {
            //no known, matching permission
            if( ReportHelper.isDebugEnabled() )
                ReportHelper.logDebug( "Access denied!" );
            throw new AccessCheckedReport( url );
        }
    }
}
