/*
 * Adds the storage used by comparisons, grouped by owner, to the user cleanup data. Each owner
 * GUID from ComparisonsUtils is resolved through the recovery-enabled UserManager into a User
 * entry that carries the ID, display name, last modified time and total comparison size. An
 * IOException while reading the comparisons becomes a ClientMessageException with a user-friendly
 * message.
 */
package com.inet.pdfc.plugins.maintenance.server.usercleanup;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.usercleanup.MaintenanceUserCleanupExtension;
import com.inet.maintenance.api.usercleanup.User;
import com.inet.pdfc.plugin.persistence.ComparePersistence.ComparePersistenceMetaData;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Adds comparison data to the user cleanup results
 */
public class ComparisonUserCleanup implements MaintenanceUserCleanupExtension {

    /* (non-Javadoc)
     * @see com.inet.maintenance.api.usercleanup.MaintenanceUserCleanupExtension#getAdditionalUserData()
     */
    @Override
    public List<User> getAdditionalUserData() {
        Map<GUID, User> result = new HashMap<>();

        try {
            Map<GUID, ComparePersistenceMetaData> comparisonsPerOwner = ComparisonsUtils.getComparisonsPerOwner();
            for (Entry<GUID, ComparePersistenceMetaData> entry : comparisonsPerOwner.entrySet()) {
                GUID owner = entry.getKey();
                // The manager is fetched anew on each iteration.
                UserManager userManager = UserManager.getRecoveryEnabledInstance();
                UserAccount userAccount = userManager.getUserAccount(owner);
                // The size comes from the comparison metadata for this owner, not from the
                // account.
                User user = new User(userAccount.getID(), userAccount.getDisplayName(), userAccount.getLastModified(), entry.getValue().getSize());

                if (result.containsKey(owner)) {
                    result.get(owner).mergeWithUser(user);
                } else {
                    result.put(owner, user);
                }
            }
        } catch (IOException e) {
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
        }

        // The list is copied from the map's values, so its order follows HashMap iteration and is
        // not defined.
        return new ArrayList<>(result.values());
    }

}
