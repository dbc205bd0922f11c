/*
 * Deletes the comparisons that match a maintenance request's search query, date range, size range
 * and publication filter, and reports how many it removed. deleteComparisons builds a text search
 * on the persistence search index and adds BETWEEN conditions on the modified and size tags to its
 * AND expression. Unless published comparisons are allowed, it also adds a share-mode condition.
 * It then collects the GUIDs of the hits and hands them to removeComparisons, which removes them
 * one by one under a privileged user scope. invoke casts the untyped request and calls
 * deleteComparisons.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComparisonsDeleteHandler extends MaintenanceHandler<ComparisonsDeleteRequest, ComparisonsDeleteResponse> {

    public ComparisonsDeleteResponse deleteComparisons(final ComparisonsDeleteRequest request) throws ClientMessageException {
        long removedComparisons;
        try {
            final IndexSearchEngine index = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class).getSearchIndex();
            // The raw query goes through normalizedTagDisplayName before the command is built.
            // Every condition added below goes into the same AND expression, so a hit must match
            // the text and all ranges.
            String searchQuery = TextSearchCommandBuilder.normalizedTagDisplayName(request.getSearchQuery());
            SearchCommand command = new TextSearchCommandBuilder(index, searchQuery).build();
            AndSearchExpression expression = command.getSearchExpression();
            // Range bounds are passed as decimal strings, so a start of 1048576 becomes "1048576".
            expression.add(new SearchCondition(index.getTag("modified").getTag(),
                                               SearchTermOperator.BETWEEN,
                                               Long.toString(request.getDateRange().getStart()),
                                               Long.toString(request.getDateRange().getEnd())));

            expression.add(new SearchCondition(index.getTag("size").getTag(),
                                               SearchTermOperator.BETWEEN,
                                               Long.toString(request.getSizeRange().getStart()),
                                               Long.toString(request.getSizeRange().getEnd())));
            // When published comparisons are excluded, only share modes whose ordinal is below
            // persistent_public's ordinal match. The order of the PUBLICATION_MODE constants
            // therefore decides which modes count as published here.
            if (!request.isPublished()) {
                expression.add(new SearchCondition(index.getTag("share.mode").getTag(),
                                                   SearchTermOperator.LT, ComparePersistence.PUBLICATION_MODE.persistent_public.ordinal()));
            }
            List<SearchResultEntry> entries = index.search(command).getEntries();

            // Each hit id is cast to GUID before removal. An id of another type throws a
            // ClassCastException, which the catch below does not handle.
            ArrayList<GUID> guids = new ArrayList<>();
            for (SearchResultEntry entry : entries) {
                guids.add((GUID) entry.getId());
            }
            removedComparisons = removeComparisons(guids,
                                                    ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class));
        } catch (IOException ioe) {
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(ioe));
        }

        return new ComparisonsDeleteResponse(removedComparisons);
    }

    @Override
    public String getMethodName() {
        return "maintenance_comparisons_delete";
    }

    /**
     * Removes the GUIDs in list order and returns how many removals succeeded. An empty list
     * returns 0 without opening the privileged scope. The first failing removal ends the loop with
     * a ClientMessageException; comparisons already removed stay removed, and the partial count is
     * not returned.
     */
    public int removeComparisons(final ArrayList<GUID> guids, final PersistenceFactory persistence) throws IOException {
        int deletedComparisons = 0;
        if (guids.size() > 0) {
            // try-with-resources closes the privileged scope on every exit, including when a
            // removal throws.
            try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                for (final GUID guid : guids) {
                    try{
                        persistence.remove(guid, true);
                        ++deletedComparisons;
                    }
                    catch (Throwable th) {
                        throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(th));
                    }
                }
            }
        }
        return deletedComparisons;
    }


    @Override
    public Object invoke(final Object object) throws ClientMessageException {
       // A request object of any other type makes this cast throw a ClassCastException.
       return deleteComparisons((ComparisonsDeleteRequest) object);
    }
}
