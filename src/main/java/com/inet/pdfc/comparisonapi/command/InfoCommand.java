/*
 * Returns an Info element for the current user, built from the user's contingent in the user
 * persistence manager, the number of profiles for that user, and a settings object for the same
 * account.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.model.Info;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.server.data.ComparisonBaseHandler;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Get some information about the current user and settings for the frontend
 */
public class InfoCommand extends ComparisonBaseHandler {

    /**
     * Create a new instance
     */
    public InfoCommand() {
        super("info");
    }

    @Override
    public OutputElement buildOutput(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable List<String> pathElements,
            boolean contextURL) throws IOException {

        // The account ID is read once and passed to all three lookups, so they describe the same
        // user.
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        // Only the size of this list goes into the output; the profiles themselves are not
        // returned.
        List<ProfilePersistence> allProfiles = ComparisonAPIHelper.getProfilePersistenceManager().getAllProfiles(currentUserAccountID);
        return new Info(ComparisonAPIHelper.getUserPersistenceManager().getUserContingent(currentUserAccountID), allProfiles.size(),
                new UserSettingsImpl(currentUserAccountID));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey() {
        return "comparisonapi-info";
    }
}
