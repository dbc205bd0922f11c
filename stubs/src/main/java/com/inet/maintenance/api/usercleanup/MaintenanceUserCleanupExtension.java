// Stand-in for the platform's interface com.inet.maintenance.api.usercleanup.MaintenanceUserCleanupExtension (the maker's platform is not served by any registry).
package com.inet.maintenance.api.usercleanup;

import java.util.List;

/**
 * Adds the data that a plugin holds for the users to the user cleanup of the maintenance.
 */
public interface MaintenanceUserCleanupExtension {

    /**
     * @return the users with their data
     */
    List<User> getAdditionalUserData();
}
