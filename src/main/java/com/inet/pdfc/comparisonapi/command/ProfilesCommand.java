/*
 * Answers the profiles request with the profiles of the current user, each wrapped as a Profile
 * output element for the request's locale. buildOutput only reads the locale and wraps the list
 * that getProfiles builds from all profiles of the current account ID in the profile persistence
 * manager.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputElementList;
import com.inet.pdfc.comparisonapi.model.Profile;
import com.inet.pdfc.comparisonapi.server.data.ComparisonBaseHandler;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This service provides a list of profiles for the current user. <br>
 * <br>
 * <b>Profile:</b><br>
 * The elements of the list are profiles for compare configuration.
 */
public class ProfilesCommand extends ComparisonBaseHandler {

    /**
     * Create a new instance
     */
    public ProfilesCommand() {
        super("profiles");
    }

    @Override
    public OutputElement buildOutput(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable List<String> pathElements,
            boolean contextURL) throws IOException {

        // The servlet request supplies this locale from its Accept-Language header, or the server
        // default when there is none, and it is handed to each Profile element.
        Locale locale = request.getLocale();
        return new OutputElementList<>(getProfiles(locale));
    }

    private List<OutputElement> getProfiles(Locale locale) throws IOException {
        List<OutputElement> resultList = new ArrayList<OutputElement>();

        ProfilePersistenceManager profilePersistenceManager = ComparisonAPIHelper.getProfilePersistenceManager();
        GUID userAccountId = UserManager.getInstance().getCurrentUserAccountID();
        // The stream maps each ProfilePersistence to one Profile in list order; no profiles give
        // an empty output list.
        resultList.addAll(profilePersistenceManager.getAllProfiles(userAccountId).stream().map(p -> new Profile(p, locale)).collect(Collectors.toList()));

        return resultList;
    }

    @Override
    public String getHelpPageKey() {
        return "comparisonapi-profiles";
    }
}
