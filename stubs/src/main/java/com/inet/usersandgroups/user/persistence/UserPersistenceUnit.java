// Stand-in for the platform's class com.inet.usersandgroups.user.persistence.UserPersistenceUnit (the maker's platform is not served by any registry).
package com.inet.usersandgroups.user.persistence;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The stored form of a user account, written as JSON.
 */
@JsonData
public class UserPersistenceUnit {

    private UserAccountType accountType;

    private long lastModified;

    private long lastAccess;

    private boolean active;

    private HashMap<String, String> fields;

    private List<LoginSettings> loginSettings;

    private Set<String> permissions;

    /**
     * @param accountType the type of the account
     * @param lastModified the time of the last change
     * @param lastAccess the time of the last sign-in
     * @param active true if the account is active
     * @param fields the values of the fields as JSON by their key
     * @param loginSettings the logins
     * @param permissions the names of the permissions of the account
     */
    public UserPersistenceUnit( UserAccountType accountType, long lastModified, long lastAccess, boolean active, HashMap<String, String> fields,
                                List<LoginSettings> loginSettings, Set<String> permissions ) {
        this.accountType = accountType;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.active = active;
        this.fields = fields;
        this.loginSettings = loginSettings;
        this.permissions = permissions;
    }

    /**
     * @return the type of the account
     */
    public UserAccountType getAccountType() {
        return accountType;
    }
}
