// Stand-in for the platform's class com.inet.drive.api.DrivePermission (the maker's platform is not served by any registry).
package com.inet.drive.api;

import com.inet.permissions.Permission;

/**
 * The permissions of the drive.
 */
public class DrivePermission {

    /** The permission to use the drive. */
    public static final Permission DRIVE_PERMISSION = Permission.valueOfExistingOrCreate( "drive" );
}
