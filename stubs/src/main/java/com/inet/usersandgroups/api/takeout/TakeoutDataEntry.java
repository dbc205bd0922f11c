// Stand-in for the platform's interface com.inet.usersandgroups.api.takeout.TakeoutDataEntry (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.takeout;

/**
 * An entry of a section of the take-out.
 */
public interface TakeoutDataEntry {

    /**
     * @return the title
     */
    String getTitle();
}
