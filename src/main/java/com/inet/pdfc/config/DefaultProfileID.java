/*
 * Holds the IDs of the built-in profiles and decides whether a profile ID exists, first among the
 * profile persistences registered as extensions and then among the current user's stored profiles.
 * IDs are normalized through GUID before they are compared.
 */
package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the IDs of the default profiles and checks whether a profile ID is available.
 */
@PublicApi
public class DefaultProfileID {


    /**
     * Lowercased OS user name, resolved once at class load; any failure, including a missing
     * property, yields "unknown".
     */
    private final static String userName;

    static {
        String tempName;
        try {
            tempName = System.getProperty( "user.name" ).toLowerCase();
        } catch( Throwable e ) {
            tempName = "unknown";
        }
        userName = tempName;
    }

    /**
     * PDF/C Profile for using any text that was found.
     */
    public static final String ID_TEXT_ONLY = "textonly";

    /**
     * PDF/C Profile for using any text and its style that was found.
     */
    public static final String ID_TEXT_AND_STYLES = "textandstyles";

    /**
     * PDF/C Profile with continuous output, using a logical text stream.
     */
    public static final String ID_CONTINUOUS = "continuous";

    /**
     * PDF/C Profile for comparing pdf pages from each document.
     */
    public static final String ID_PAGED = "paged";

    /**
     * PDF/C Profile for comparing pdf pages that are identical within a page.
     */
    public static final String ID_PAGED_IDENTICAL = "pagedlocation";

    /**
     * Return the ids of profiles found by the registered profile persistences.
     * 
     * @return a list of profile ids (guid as string)
     */
    @Nonnull
    public static List<String> getAvailableProfileIDs() {
        // Each registered ProfilePersistence contributes the string form of its GUID; a new list
        // is built on every call.
        List<ProfilePersistence> availableProfiles =
                DynamicExtensionManager.getInstance().get( ProfilePersistence.class );
        List<String> availableIDs = new ArrayList<>();
        for( ProfilePersistence availableProfile : availableProfiles ) {
            availableIDs.add( availableProfile.getGUID().toString() );
        }
        return availableIDs;
    }

    /**
     * Return <code>true</code> if the given ID is a valid profile.
     * 
     * @param id the profile id (guid as string)
     * @return true if a profile is found
     */
    public static boolean isAvailable( @Nullable String id ) {
        if( id == null ) {
            return false;
        }
        // Reformatting through GUID lets an ID written in another accepted spelling match the
        // stored GUID strings.
        id = new GUID( id ).toString();
        if( getAvailableProfileIDs().contains( id ) ) {
            return true;
        }

        // Falls back to the persistence manager's profiles for the current user account; an
        // IOException there is logged and counts as not available.
        ProfilePersistenceManager persistenceManager =
                ServerPluginManager.getInstance()
                        .getSingleInstance( ProfilePersistenceManager.class );
        try {
            return persistenceManager.getUserProfile( UserManager.getInstance().getCurrentUserAccountID(), id ) != null;
        } catch( IOException e ) {
            PDFCCore.LOGGER_CORE.error( e );
            return false;
        }
    }
}
