package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

/**
 * Observer to be informed about user state changes.
 */
@InternalApi
public interface UserObserver {

    /**
     * Inform about a change on contingent of the user. See {@link UserContingent} for details.
     *
     * @param contingent the changed quota. Only changed quota will be included, unchanged quota contains old values.
     */
    void contingentChanged( UserContingent contingent );

    /**
     * Inform about a changed configuration.
     *
     * @param configGuid GUID of the configuration
     */
    void configurationChanged( GUID configGuid );

    /**
     * Inform about a published configuration.
     *
     * @param configGuid GUID of the configuration
     */
    void configurationPublished( GUID configGuid );

    /**
     * Inform about a comparison that has been changed for example name, filters, grouping. Not result changes like new
     * annotations, reviews or signatures.
     *
     * @param comparePersistence changed comparison
     */
    void comparisonModified( ComparePersistence comparePersistence );

    /**
     * Inform about a comparison that has been removed.
     *
     * @param comparisonID GUID of the removed comparison
     */
    default void comparisonRemoved( GUID comparisonID ) {
        // observers that show no comparisons need not know
    }
}
