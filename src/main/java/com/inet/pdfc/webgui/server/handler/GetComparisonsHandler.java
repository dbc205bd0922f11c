/*
 * Builds the list of comparisons shown to the current user. getComparisons fetches the user's
 * comparison metadata map and profile list once, then loads each GUID's ComparePersistence through
 * the PersistenceFactory. Entries that are gone or raise AccessDeniedException are skipped. Each
 * remaining entry becomes a Comparison with names, state, publication label, preview flags, the
 * matching profile name, and size and difference counts, and the list is wrapped in Comparisons.
 * invoke casts its input and delegates.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.ComparePersistenceMetaData;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.Comparison;
import com.inet.pdfc.webgui.server.model.ComparisonLoader;
import com.inet.pdfc.webgui.server.model.Comparisons;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * {@link ServiceMethod} to return the comparative result from the server.
 *
 */
public class GetComparisonsHandler extends ServiceMethod<Void, Comparisons> {

    @Override
    public String getMethodName() {
        return "getcomparisons";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * The method returns all comparisons with information to render an GUI.
     * 
     * @param httpRequest the request
     * @param httpResponse the response
     * @param dummy not used
     */
    public Comparisons getComparisons( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Void dummy )
            throws IOException {

        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        ArrayList<Comparison> comparisons = new ArrayList<>();

        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Both lookups run once before the loop, so matching profiles for each comparison does not
        // query them again.
        Map<GUID, ComparePersistenceMetaData> loadComparePersistenceMetaData =
                PluginManager.getSingleInstance( UserPersistenceManager.class ).getComparisonsForUser( account.getID() );
        List<ProfilePersistence> allProfiles =
                PluginManager.getSingleInstance( ProfilePersistenceManager.class ).getAllProfiles( account.getID() );

        for (Entry<GUID, ComparePersistenceMetaData> entry : loadComparePersistenceMetaData.entrySet()) {
            ComparePersistence persistence = null;
            try {
                // An AccessDeniedException leaves persistence null, so the check below skips the
                // entry just like a removed comparison.
                persistence = persistenceFactory.getPersistence( entry.getKey() );
            } catch( AccessDeniedException e ) {
                // no access, ignore this dataset
            }
            if (persistence == null) {
                // removed or without access right
                continue;
            }
            // Size and difference counts come from the user's metadata entry, while names and
            // properties come from the loaded persistence.
            ComparePersistenceMetaData metaPersistence = entry.getValue();
            String leftName = persistence.getMetaData().getProperty( "first.name" );
            String rightName = persistence.getMetaData().getProperty( "second.name" );
            Properties metaData = persistence.getMetaData();

            String configFile = null;
            // "configuration.guid" links a comparison to a profile, and the profile's name is
            // shown only when it is one of the current user's profiles; otherwise configFile stays
            // null.
            String configValue = metaData.getProperty( "configuration.guid" );
            if (configValue != null && !configValue.isEmpty()) {
                try {
                    GUID profileGUID = GUID.valueOf( configValue );
                    if (allProfiles != null) {
                        for (ProfilePersistence profile : allProfiles) {
                            if (profile.getGUID().equals( profileGUID )) {
                                // The profile name is localized with the request locale.
                                configFile = profile.getName( httpRequest.getLocale() );
                                break;
                            }
                        }
                    }
                } catch( IllegalArgumentException e ) {
                    // If GUID.valueOf throws IllegalArgumentException, the error is logged and the
                    // comparison is still listed with a null configFile.
                    PDFCWebGuiServerPlugin.LOGGER.error( e );
                }
            }
            // Joins the preview results for the arguments true and false, in that order, with an
            // underscore, for example "true_false".
            String preview = persistence.hasPreviewImage( true ) + "_" + persistence.hasPreviewImage( false );
            // A new ComparisonLoader builds a Comparison for each entry only to get its
            // publication description in the request locale.
            String publishingLabel = new ComparisonLoader().createComparison( persistence ).describePublication( httpRequest.getLocale() );
            comparisons.add( new Comparison( entry.getKey(), persistence.getOwnerID(), persistence.getCompareState().getState(),
                    persistence.getPublicationMode(), publishingLabel, metaData, leftName, rightName, preview, configFile, metaPersistence.getSize(), metaPersistence.getDifferences() ) );
        }
        // An empty metadata map, or one where every entry is skipped, yields an empty Comparisons.
        return new Comparisons( comparisons );
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object input ) throws IOException {
        return getComparisons( request, response, (Void)input );
    }

}
