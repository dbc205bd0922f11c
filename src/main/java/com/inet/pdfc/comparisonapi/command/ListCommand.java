/*
 * Lists the comparisons of the current user as ComparisonGUID elements. The IDs come from the user
 * persistence manager, and only those for which the persistence factory returns a persistence are
 * kept.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.model.ComparisonGUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputElementList;
import com.inet.pdfc.comparisonapi.server.data.ComparisonBaseHandler;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * List all comparisons of the current user.
 */
public class ListCommand extends ComparisonBaseHandler {

    /**
     * Create a new instance
     */
    public ListCommand() {
        super("list");
    }

    @Override
    public OutputElement buildOutput(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable List<String> pathElements,
            boolean contextURL) throws IOException {

        OutputElementList<ComparisonGUID> resultList = new OutputElementList<>();
        PersistenceFactory factory = ComparisonAPIHelper.getPersistenceFactory();
        // The account is read through getCurrentUserAccount().getID(), so this call needs a
        // logged-in user.
        for (GUID userId: ComparisonAPIHelper.getUserPersistenceManager().getComparisonIDsForUser(UserManager.getInstance().getCurrentUserAccount().getID(), null)) {
            ComparePersistence pers = factory.getPersistence(userId);
            // An ID whose persistence comes back null is dropped, so the result can be shorter
            // than the stored ID list.
            if (pers != null) {
                resultList.add(new ComparisonGUID(userId.toString()));
            }
        }
        // A user without comparisons gets an empty list.
        return resultList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey() {
        return "comparisonapi-list";
    }
}
