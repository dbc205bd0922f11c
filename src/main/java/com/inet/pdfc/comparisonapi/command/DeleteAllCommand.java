/*
 * Deletes every stored comparison of the calling user, but only when that user is an
 * administrator; any other caller gets an AccessDeniedException before anything is read. The
 * comparison IDs of the current account are collected into a list, and that list is the output in
 * both cases. The removal step runs only when contextURL is false, so a context-URL request
 * returns what would be deleted without removing anything.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.ComparisonGUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputElementList;
import com.inet.pdfc.comparisonapi.server.data.ComparisonBaseHandler;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Remove all comparisons from the current user
 */
public class DeleteAllCommand extends ComparisonBaseHandler {

    /**
     * Create a new instance
     */
    public DeleteAllCommand() {
        super("deleteall");
    }

    @Override
    public OutputElement buildOutput(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable List<String> pathElements,
            boolean contextURL) throws IOException {
        if (!SystemPermissionChecker.isAdministrator()) {
            throw new AccessDeniedException(ComparisonAPIPlugin.MSG.getMsg("error.delelteAll.permissions"));
        }

        UserPersistenceManager persistenceManager = ComparisonAPIHelper.getUserPersistenceManager();
        PersistenceFactory factory = ComparisonAPIHelper.getPersistenceFactory();
        GUID userAccountId = UserManager.getInstance().getCurrentUserAccount().getID();
        List<GUID> userIds = persistenceManager.getComparisonIDsForUser(userAccountId, null);
        List<ComparisonGUID> outputList = new ArrayList<>();
        for (GUID userId: userIds) {
            outputList.add(new ComparisonGUID(userId.toString()));
        }

        // Each entry is turned back into a GUID from its toHTML text before removal, so the
        // returned list and the removed IDs come from the same list.
        if (!contextURL) {
            for (ComparisonGUID guid: outputList) {
                factory.remove(GUID.valueOf(guid.toHTML()), true);
            }
        }
        return new OutputElementList<>(outputList);
    }

    @Override
    public String getHelpPageKey() {
        return "comparisonapi-deleteall";
    }
}
