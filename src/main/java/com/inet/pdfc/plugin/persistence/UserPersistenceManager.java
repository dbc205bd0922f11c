package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Additional functions for all the UserPersistence to access all data.
 */
@InternalApi
public interface UserPersistenceManager {

    /**
     * @param userID - The ID of the user to get the quota.
     * @return the quota for the given user. If no quota for that user is available, the result will be null.
     */
    UserContingent getUserContingent( GUID userID );

    /**
     * Adds a new observer for user state changes. The user does not need to exist.
     *
     * @param user the guid of the user.
     * @param valueEventListener the listener to add
     */
    void addObserver(GUID user, UserObserver valueEventListener);

    /**
     * Removes a observer for user state changes.
     *
     * @param user the guid of the user.
     * @param valueEventListener the listener to remove.
     */
    void removeObserver(GUID user, UserObserver valueEventListener);

    /**
     * @param userId user may own some comparisons
     * @return all comparisons for the given user, may be empty but not {@code null}
     */
    Map<GUID,ComparePersistence.ComparePersistenceMetaData> getComparisonsForUser(GUID userId);

    /**
     * Search for comparisons. Will use this searchExpression for search in all fields of the database,
     * including additional persisted fields like Annotations, Reviews and Signatures.<br>
     * If no results are found o the client have no access to this comparisons, a empty result will be send. The result
     * is unsorted.
     *
     * @param userId the client that search for the comparison.
     * @param searchExpression to search for.
     * @return all comparisons IDs found for the given search expression. May be empty but
     *             not {@code null}
     */
    List<GUID> getComparisonIDsForUser(GUID userId, SearchCommand searchExpression);

    /**
     * Will save the current state of all currently contained user persistence to the server.
     *
     * @return a future, telling it is done.
     */
    CompletableFuture<Void> synchronizeToPersistence();

    /**
     * Get all user IDs which have some comparisons
     * @return user ids
     */
    @Nonnull
    List<GUID> getManagedUserIDs();

}
