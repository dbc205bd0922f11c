// Stand-in for the platform's class com.inet.permissions.AnonymousLoginProcessor (the maker's platform is not served by any registry).
package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * The sign-in of users without credentials, such as the guest.
 */
public class AnonymousLoginProcessor {

    /**
     * @param name the name of the account, for example "guest"
     * @return the account of that display name, created if there is none
     */
    @Nullable
    protected UserAccount getOrCreateUserAccount( String name ) {
        UserManager users = UserManager.getInstance();
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            for( GUID id : users.getAllUserAccountIDs() ) {
                UserAccount account = users.getUserAccount( id );
                if( account != null && account.getDisplayName().equalsIgnoreCase( name ) ) {
                    return account;
                }
            }
            return users.createUserAccount( name );
        }
    }
}
