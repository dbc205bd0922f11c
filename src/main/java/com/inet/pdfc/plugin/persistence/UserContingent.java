package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

/**
 * Encapsulation of a single users quota, these quota are used as limit for a single user. Also the current state will
 * be included.
 */
@InternalApi
public interface UserContingent {

    /**
     * @return ID of the user which own the contingent.
     */
    GUID getUserID();

    /**
     * If 0 is returned, the quota is disabled, and no limitations will be considered.
     *
     * @return the used quota of comparisons. This is the number of {@link ComparePersistence} a user is have.
     */
    int getUsedComparison();

    /**
     * If 0 is returned, the quota is disabled, and no limitations will be considered.
     *
     * @return the used quota of hard disc space for comparisons. This is the sum of all size of all
     *         {@link ComparePersistence} a user is have.
     */
    long getUsedHardDiskSpace();
}
