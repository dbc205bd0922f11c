// Stand-in for the platform's class com.inet.drive.api.Drive, the file storage of the web interface (the maker's
// platform is not served by any registry). The host has no file storage: this drive holds no entries.
package com.inet.drive.api;

/**
 * The file storage of the users.
 */
public class Drive {

    private static final Drive INSTANCE = new Drive();

    /**
     * @return the drive
     */
    public static Drive getInstance() {
        return INSTANCE;
    }

    /**
     * @param path the path or ID of an entry
     * @return the entry, null if there is none; this drive holds no entries
     */
    public DriveEntry resolve( String path ) {
        return null;
    }
}
