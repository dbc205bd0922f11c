/*
 * Observes one user and forwards each change to one client connection (pollingID) as an outgoing
 * event. Every callback creates a new ComparisonEventSender with a null persistence and sends only
 * data it builds itself. IOExceptions from sending are logged and never rethrown, so a failed send
 * does not reach the notifying code. comparisonModified assembles a full Comparison summary from
 * the persistence metadata. comparisonRemoved sends a placeholder that carries only the ID.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.ComparisonChanged;
import com.inet.pdfc.webgui.server.model.Comparison;
import com.inet.pdfc.webgui.server.model.ComparisonLoader;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Observer implementation to listen for user model changes and send them to the client
 * 
 *
 */
public class UserEventObserver implements UserObserver {

    /** user id to listen for events */
    private GUID userID;

    /** id of the client that is connected to this user */
    private String pollingID;


    /**
     * @param userID user id to listen for events
     * @param pollingID id of the client that is connected to this user
     */
    public UserEventObserver( GUID userID, String pollingID ) {
        // Both values are fixed for the observer's lifetime.
        this.userID = userID;
        this.pollingID = pollingID;
    }


    /**
     * @return the userID
     */
    public GUID getUserID() {
        // This is the only accessor; pollingID is not exposed.
        return userID;
    }


    /**
     * @param userContingent contingent changes have appeared for given user
     */
    @Override
    public void contingentChanged( UserContingent userContingent ) {
        // send data to client
        new ComparisonEventSender( null, pollingID ).sendContingent( userContingent );
    }


    /**
     * Send changed configurations to the client
     */
    private void sendConfigurationUpdate() {
        // send change to client
        try {
            // Both configurationChanged and configurationPublished resend the full configuration
            // for userID. The profileID they receive is not passed on.
            new ComparisonEventSender( null, pollingID ).sendConfiguration( userID, null );
        } catch( IOException e ) {
            // Logged and swallowed, because the observer callbacks declare no IOException.
            PDFCWebGuiServerPlugin.LOGGER.error( e );
        }

    }


    /** {@inheritDoc} */
    @Override
    public void configurationChanged( GUID profileID ) {
        // send update to the client
        sendConfigurationUpdate();
    }


    /** {@inheritDoc} */
    @Override
    public void configurationPublished( GUID profileID ) {
        // send update to the client
        sendConfigurationUpdate();
    }


    /** {@inheritDoc} */
    @Override
    public void comparisonRemoved( GUID comparisonID ) {
        // Only the ID matters for a removal. The rest of the Comparison is placeholder data:
        // finished state, no publication, empty strings and properties, and zero size and
        // differences. It is sent with the ComparisonChanged flag true, whereas comparisonModified
        // sends false.
        try {
            // send remove command to the client
            Comparison remove = new Comparison( comparisonID, null, State.FINISHED, ComparePersistence.PUBLICATION_MODE.none, "", new Properties(), "", "", "", null, 0, 0 );
            new ComparisonEventSender( null, pollingID ).sendComparisonChanged( new ComparisonChanged( remove, true ) );
        } catch( IOException e ) {
            PDFCWebGuiServerPlugin.LOGGER.error( e );
        }
    }


    /**
    * Send update to update client for given comparison
    * 
    * @param comparePersistence comparison that has any changes that makes an update to the client
    *            necessary
    */
    @SuppressWarnings( "resource" )
    @Override
    public void comparisonModified( ComparePersistence comparePersistence ) {
        // The user's profiles are loaded only to turn the stored configuration GUID into a display
        // name.
        try {
            // send update to the client watching that user
            List<ProfilePersistence> allProfiles =
                    PluginManager.getSingleInstance( ProfilePersistenceManager.class ).getAllProfiles( userID );

            // The metadata is read once and supplies the profile GUID, difference count and
            // document names below.
            Properties metaData = comparePersistence.getMetaData();
            final State state = comparePersistence.getCompareState().getState();
            final GUID id = comparePersistence.getGUID();
            final ComparePersistence.PUBLICATION_MODE publishing = comparePersistence.getPublicationMode();
            final long totalsize = comparePersistence.getTotalSize();

            // profileName stays null when the GUID is missing, empty, unparseable or matches no
            // profile.
            String profileName = null;
            // get the used configurations name
            String guidString = metaData.getProperty( "configuration.guid" );
            // An IllegalArgumentException from GUID.valueOf is caught below and leaves the name
            // null.
            if( guidString != null && !guidString.isEmpty() ) {
                try {
                    GUID profileGUID = GUID.valueOf( guidString );
                    if( allProfiles != null ) {
                        for( ProfilePersistence profile : allProfiles ) {
                            // The first matching profile wins, and its name is localized with the
                            // calling thread's client locale.
                            if( profile.getGUID().equals( profileGUID ) ) {
                                profileName = profile.getName( ClientLocale.getThreadLocale() );
                                break;
                            }
                        }
                    }
                } catch( IllegalArgumentException nfex ) {
                    // Do nothing
                }
            }

            // The count defaults to 0. A value such as "12" gives 12, while an unparseable value
            // such as "abc" leaves 0.
            long differences = 0;

            String differencesString = metaData.getProperty( "differences.count" );
            if( differencesString != null ) {
                try {
                    differences = Long.parseLong( differencesString );
                } catch( NumberFormatException nfex ) {
                    // Do nothing
                }
            }

            final String firstName = metaData.getProperty( "first.name" );
            final String secondName = metaData.getProperty( "second.name" );
            // Joins the two preview flags, left first. For example, "true_false" means only the
            // left document has a preview image.
            final String fileTitle = "" + comparePersistence.hasPreviewImage( true ) + "_"
                    + comparePersistence.hasPreviewImage( false );
            // A Comparison is built through ComparisonLoader only to obtain its localized
            // publication description.
            final String publishingLabel = new ComparisonLoader().createComparison( comparePersistence ).describePublication( ClientLocale.getThreadLocale() );
            // The owner ID comes from the persistence, unlike the placeholder in
            // comparisonRemoved, which passes null.
            final Comparison compare = new Comparison( id, comparePersistence.getOwnerID(), state, publishing, publishingLabel, metaData,
                                                       firstName,
                                                       secondName,
                                                       fileTitle, profileName, totalsize, differences );
            // The flag false marks this as an update, not a removal.
            new ComparisonEventSender( null, pollingID ).sendComparisonChanged(
                                                                              new ComparisonChanged( compare, false ) );
        } catch( IOException e ) { // on send error
            // The exception is logged and not rethrown.
            PDFCWebGuiServerPlugin.LOGGER.error( e );
        }
    }


}
