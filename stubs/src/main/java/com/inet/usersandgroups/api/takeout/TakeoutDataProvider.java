// Stand-in for the platform's interface com.inet.usersandgroups.api.takeout.TakeoutDataProvider (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 * Gives the data that the host stores about a user, for the take-out of the user's data.
 */
public interface TakeoutDataProvider {

    /**
     * @param user the user
     * @return the data of the user or null
     */
    List<TakeoutData> getTakeoutData( UserAccount user );

    /**
     * @return the position of the data, lower first
     */
    int getPriority();
}
