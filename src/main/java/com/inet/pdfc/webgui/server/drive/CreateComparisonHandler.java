/*
 * Implements the drive.compare service method, which creates a comparison from two drive files and
 * returns the URL of its page. createComparison resolves both documents and an optional profile
 * file. It then picks a profile GUID: imported from that file through getProfileGuid, read from
 * the user's stored view options, or taken from a profile lookup. Next it creates a new comparison
 * persistence for a session built from the current user and the polling ID, attaches both
 * documents and the profile, and starts the run on request. Two helpers watch the new session:
 * ComparisonObserver marks it disconnected once another session views the comparison, and
 * ComparisonTimeoutTask does the same ten seconds after creation.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.feature.Content;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handler for creating Comparisons
 */
public class CreateComparisonHandler extends ServiceMethod<CreateComparisonHandler.NewComparisonData, CreateComparisonResponse>
{

    /**
     * JSON-Data for create comparison
     */
    @JsonData
    public static class NewComparisonData
    {
        /**
         * The drive path to the first document
         */
        private String document1;

        /**
         * The drive path to the second document
         */
        private String document2;

        /**
         * The drive path to a profile XML file, optional.
         */
        private String profile;

        /**
         * The polling ID used for the user session of the comparison.
         */
        private String pollingID;

        /**
         * Whether the comparison should be started immediately.
         */
        private boolean startComparison;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        // The name under which clients call this service method.
        return "drive.compare";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * create a new comparison based on {@link NewComparisonData}
     * 
     * @param request the servlet request to get cookies, session, server name, ...
     * @param response the servlet response
     * @param newComparison the comparison data
     * @return the result with the new comparison URL
     * @throws IOException on I/O errors
     */
    @SuppressWarnings( {"resource", "UseSpecificCatch"} )
    public CreateComparisonResponse createComparison( HttpServletRequest request, HttpServletResponse response,
                                               NewComparisonData newComparison ) throws IOException
    {
        // Obtained through an overridable method, so a subclass can supply a different drive.
        Drive drive = getDrive();
        // Both documents are checked before anything is created, so a missing or unresolved path
        // fails with a localized message and leaves no comparison behind.
        DriveEntry entry1 = drive.resolve( newComparison.document1 );
        if( entry1 == null || !entry1.exists() )
            throw new ClientMessageException( PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "pdfc.drive.error.first" ) );
        DriveEntry entry2 = drive.resolve( newComparison.document2 );
        if( entry2 == null || !entry2.exists() )
            throw new ClientMessageException( PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "pdfc.drive.error.second" ) );

        DriveEntry configFile = null;
        // The profile path is optional; null means the profile is taken from the user's view
        // options or the fallback lookup below.
        if( newComparison.profile != null )
        {
            configFile = drive.resolve( newComparison.profile );
            if( configFile == null || !configFile.exists() )
                throw new ClientMessageException( "Profile XML not found" );
        }
        GUID profileID = null;
        if( configFile != null )
        {
            // This may import the XML as a new profile; its IllegalArgumentException for a
            // non-file entry is not caught here and reaches the caller.
            profileID = getProfileGuid( configFile );
        }
        else
        {
            UserManager manager = UserManager.getInstance();
            // The user's stored view options are JSON; a "configuration" entry in them, when
            // present, is used as the profile GUID.
            final String data = manager.getCurrentUserAccount().getValue( PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS );
            try
            {
                // A user without stored view options leaves profileID null and falls through to
                // the lookup below.
                if( data != null )
                {
                    Json json = new Json();
                    String value = json.fromJson( data, ViewOptionsData.class ).get( "configuration" );
                    if( value != null )
                        profileID = new GUID( value );
                }
            }
            catch( JsonException e )
            {
                // unable so parse JSON
                PDFCWebGuiServerPlugin.LOGGER.error( e );
            }
            // Reached when no profile file was given and the view options supplied no usable GUID,
            // including when their JSON could not be parsed.
            if( profileID == null )
            {
                ProfilePersistenceManager profileManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
                ProfilePersistence textOnlyProfile = profileManager.getProfile( manager.getCurrentUserAccountID(), new GUID( "textonly" ) );
                if( textOnlyProfile != null )
                    profileID = textOnlyProfile.getGUID();
                List<ProfilePersistence> profiles = profileManager.getAllProfiles( manager.getCurrentUserAccountID() );
                if( !profiles.isEmpty() )
                    profileID = profiles.get( 0 ).getGUID();
            }
        }
        // One shared factory creates every comparison persistence.
        PersistenceFactory persistenceManager = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        // The session ties the comparison to the current user and to the polling ID sent by the
        // client.
        UserSession session = new UserSession( UserManager.getInstance().getCurrentUserAccountID(), newComparison.pollingID );
        ComparePersistence persistence;
        try
        {
            // Each call creates a comparison under a freshly generated GUID, so repeated requests
            // never reuse an existing one.
            persistence = persistenceManager.createPersistence( GUID.generateNew(), session, null );
        }
        catch( QuotaExceededException e1 )
        {
            // The quota message is passed to the client as is; nothing is logged.
            throw new ClientMessageException( "Cannot create the comparison. " + e1.getMessage() );
        }
        catch( AccessDeniedException | IllegalArgumentException | IOException e1 )
        {
            // Other creation failures are logged, and the client gets only a user-friendly version
            // of the message.
            PDFCCore.LOGGER_CORE.error( e1 );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e1 ) );
        }

        try
        {
            // The session is registered as idle before the observer is attached, so it exists
            // before any viewer change is reported.
            persistence.notifyUserAccess( session, UserState.IDLE );
            // The observer is attached before the timer is scheduled, so a viewer who opens the
            // comparison within the ten seconds is still seen.
            persistence.addObserver( new ComparisonObserver( session, persistence ) );
            // mark the session as disconnected after 10 seconds
            DefaultTimer.getInstance().schedule( new ComparisonTimeoutTask( persistence, session ), 10000 );

            // Documents are referenced as "drive:" URLs built from the entry ID, not copied here;
            // the second argument is the only one that differs, true for document1 and false for
            // document2.
            persistence.setDocument( new URL( "drive:" + entry1.getID() ), true, true );
            persistence.setDocument( new URL( "drive:" + entry2.getID() ), false, true );
        }
        catch( QuotaExceededException | IOException e1 )
        {
            throw new ClientMessageException( "Cannot create the comparison. " + e1.getMessage() );
        }

        // With no profile found at all, the comparison keeps whatever profile the persistence has
        // by default.
        if( profileID != null )
            persistence.setProfile( profileID );

        // Without startComparison the comparison is only prepared, and the client can start it
        // later.
        if( newComparison.startComparison )
            try
            {
                // A new runner is created for each comparison that is started here.
                persistence.comparePersistence( CompareRunnerFactory.createRunner() );
            }
            catch( QuotaExceededException | IllegalStateException | IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
                throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
            }

        // Example: with context path "/pdfc" and GUID g the client gets "/pdfc/comparison/g",
        // which is handled by the comparison servlet.
        return new CreateComparisonResponse( ProxyHttpServletRequest.getContextPath( request ) + "/comparison/" + persistence.getGUID() );
    }

    /**
     * @return the drive
     */
    @Nonnull
    protected Drive getDrive()
    {
        // Returns the shared drive instance.
        return Drive.getInstance();
    }

    /**
     * Get the GUID for a config file. If the profile is not yet imported, it will do this.
     * 
     * @param entry the planed config file
     * @return the Guid of the profile
     * @throws IllegalArgumentException if the entry is not a file
     * @throws DriveIOException thrown by {@link DriveEntry#getFeature(Class)}
     * @throws IOException if reading the config file fails
     */
    public static GUID getProfileGuid( DriveEntry entry ) throws IllegalArgumentException, DriveIOException, IOException
    {
        // Entries without content, such as folders, are rejected before any reading takes place.
        if( !entry.hasFeature( Content.class ) )
            throw new IllegalArgumentException( entry.getName() + " is not a file" );

        String displayName = entry.getName();
        // The case-insensitive check strips the extension, so "Legal.XML" becomes the profile name
        // "Legal".
        if( displayName.toLowerCase().endsWith( ".xml" ) )
            displayName = displayName.substring( 0, displayName.length() - 4 );
        SourceProfile newProfile;
        // The stream is closed as soon as the profile is parsed, even if parsing fails.
        try (InputStream in = entry.getFeature( Content.class ).getInputStream();)
        {
            newProfile = new SourceProfile( in, displayName );
        }
        ProfilePersistenceManager manager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        List<ProfilePersistence> users = manager.getAllProfiles( null );
        // A user-scope profile whose properties equal those of the parsed file is reused.
        // Importing the same XML again therefore returns the existing GUID, and no duplicate
        // profile is created.
        for( ProfilePersistence persistence : users )
        {
            if( persistence.getScope() == ProfilePersistence.SCOPE.USER )
            {
                if( persistence.getProfile().getProperties().equals( newProfile.getProperties() ) )
                {
                    return persistence.getGUID();
                }
            }
        }
        // Only when no match exists is the parsed profile stored as a new profile of the current
        // user.
        ProfilePersistence persistence = manager.create( UserManager.getInstance().getCurrentUserAccountID(), newProfile );
        return persistence.getGUID();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        // The framework hands over the parsed request data, which this method casts to
        // NewComparisonData.
        return createComparison( request, response, (NewComparisonData)data );
    }

    /**
     * Observer that disconnects the own session as soon as another session views the same comparison
     */
    private static class ComparisonObserver implements PersistenceObserver
    {

        private UserSession session;

        private ComparePersistence persistence;

        /**
         * @param session the own session
         * @param persistence the persistence object
         */
        public ComparisonObserver( UserSession session, ComparePersistence persistence )
        {
            this.session = session;
            this.persistence = persistence;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isValid()
        {
            // It always reports itself as valid; it stops only by removing itself in changed.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @SuppressWarnings( "unchecked" )
        public <T> void changed( EventType<T> event, T data, boolean includeLocalChanges )
        {
            // Other event types are ignored; for VIEWERS_CHANGED the data is the current list of
            // viewer sessions.
            if( event == PersistenceObserver.EventType.VIEWERS_CHANGED )
            {
                for( UserSession viewer : (List<UserSession>)data )
                {
                    // The first viewer whose session ID differs from the own one triggers the
                    // disconnect; a list holding only the own session changes nothing.
                    if( !viewer.getSessionID().equals( session.getSessionID() ) )
                    {
                        try
                        {
                            // A failure to report the disconnect is swallowed, and the observer is
                            // still removed below.
                            persistence.notifyUserAccess( session, UserState.DISCONNECTED );
                        }
                        catch( IOException e )
                        {
                            // ignored
                        }
                        // Removing itself makes the disconnect happen at most once, and the return
                        // ends the loop over viewers.
                        persistence.removeObserver( this );
                        return;
                    }
                }
            }
        }
    }

    /**
     * Timertask to disconnect a unused comparison
     */
    private static class ComparisonTimeoutTask extends DefaultTimerTask
    {
        private ComparePersistence persistence;

        private UserSession session;

        /**
         * @param persistence the persistence object of the comparison polling
         * @param session the own session
         */
        public ComparisonTimeoutTask( ComparePersistence persistence, UserSession session )
        {
            this.persistence = persistence;
            this.session = session;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void runImpl() throws Throwable
        {
            // Runs once after the ten-second delay and marks the session disconnected, whether or
            // not a viewer has appeared by then.
            persistence.notifyUserAccess( session, UserState.DISCONNECTED );
        }
    }
}
