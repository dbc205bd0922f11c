// Stand-in for the platform's class com.inet.usersandgroups.api.takeout.TakeoutData (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.takeout;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the take-out of a user's data.
 */
public class TakeoutData {

    private final String title;

    private final String description;

    private final List<TakeoutDataEntry> entries;

    /**
     * @param title the title
     * @param description the description or null
     * @param entries the entries
     */
    public TakeoutData( String title, String description, List<? extends TakeoutDataEntry> entries ) {
        this.title = title;
        this.description = description;
        this.entries = new ArrayList<>( entries );
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the entries
     */
    public List<TakeoutDataEntry> getEntries() {
        return entries;
    }
}
