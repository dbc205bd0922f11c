/*
 * Pushes named WebSocket events to the single client connection identified by pollingID, sending
 * them through the shared WebSocketEventHandler. Each send method builds a payload object and
 * passes a supplier lambda to sendEvent. Depending on the method, the persistence values are read
 * either before the call (viewers, metadata, document data) or inside the supplier (published
 * flag, total size, contingent). Methods that read the ComparePersistence first throw
 * IllegalArgumentException when it is null. Methods that only forward caller data work with a null
 * persistence. The public createDocumentData and the static collectProfiles can also be used on
 * their own to build payloads without sending them.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.events.data.CompareProfileData;
import com.inet.pdfc.webgui.server.events.data.ComparisonChanged;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.pdfc.webgui.server.events.data.DiffGroup;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.events.data.MetaData;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffs;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.PublishedData;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.pdfc.webgui.server.events.data.TotalSize;
import com.inet.pdfc.webgui.server.events.data.ViewersData;
import com.inet.pdfc.webgui.server.model.SettingUpdateResponse;
import com.inet.pdfc.webgui.server.model.VisibilityChangeResponse;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Help class to send {@link WebSocketEventData} events to the client.
 *
 */
public class CompareEventSender2 {

    /**
     * Comparison whose state is sent. It may be null, so every method that reads it checks it
     * first.
     */
    private ComparePersistence persistence;
    /**
     * Taken once from the singleton in the constructor and used by most send methods.
     */
    private WebSocketEventHandler eventHandler;


    /** PollingID of the current {@link WebsocketConnection}. */
    private String pollingID;


    /**
     * Creates an this {@link CompareEventSender2} for the specified {@link WebsocketConnection}.
     *
     * @param persistence the persistence of the side to use
     * @param pollingID The {@link WebsocketConnection} polling identifier.
     */
    public CompareEventSender2( ComparePersistence persistence, String pollingID ) {
        this.persistence = persistence;
        this.pollingID = pollingID;
        eventHandler = WebSocketEventHandler.getInstance();
    }


    /**
     * Send the access flag for own comparisons to the client.
     *
     * @throws IOException when the connection is not open
     */
    public void sendOwnComparisonsAccess() throws IOException {
        // Sends the own-comparisons permission result as the text "true" or "false" under the
        // event name "notfound". The check runs inside the supplier, not before sendEvent is
        // called.
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "notfound",
                                                                         Boolean.toString( SystemPermissionChecker
                                                                                 .checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) ) );
    }


    /**
     * Send the name of all currently connected viewers to the client.
     * 
     * @throws IllegalArgumentException when the persistence is not set
     * @throws IOException when the connection is not open
     */
    public void sendViewers() throws IllegalArgumentException, IOException {
        // Guard shared by all persistence-reading methods, so the failure is a clear
        // IllegalArgumentException and not a NullPointerException deeper in the call.
        if( persistence == null ) {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        List<String> viewers = persistence.getViewers();
        // The lambda captures this fresh list rather than the list from the persistence. A null
        // viewer list therefore goes out as an empty list, never as null.
        List<String> notNullViewers = new ArrayList<>();
        if( viewers != null ) {
            notNullViewers.addAll( viewers );
        }
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "viewers", new ViewersData( notNullViewers ) ) );
    }


    /**
     * Send meta data to the client.
     * 
     * @throws IllegalArgumentException when the persistence is not set
     * @throws IOException when the connection is not open
     */
    public void sendMetaData() throws IllegalArgumentException, IOException {
        if( persistence == null ) {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        // Read before sendEvent and passed to MetaData unchanged, even when it is null.
        Properties metaData = persistence.getMetaData();
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "metadata", new MetaData( metaData ) ) );
    }


    /**
     * Send the available configurations to the client.
     * 
     * @param userID id of the current logged in user
     * @throws IOException when the connection is not open
     */
    public void sendConfiguration( GUID userID ) throws IOException {
        // The profile manager is looked up outside the supplier. The permission check, locale and
        // user account are read inside it.
        ProfilePersistenceManager profileManager =
                ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        eventHandler.sendEvent( pollingID, () -> {
            try {
                // configAccess is later handed to public profiles only, as their first boolean
                // flag in collectProfiles.
                boolean configAccess = SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) );
                // The locale comes from the thread-local of the thread that runs the supplier.
                Locale locale = ClientLocale.getThreadLocale();
                UserAccount user = UserManager.getInstance().getUserAccount( userID );

                ArrayList<CompareProfile> profiles = collectProfiles( profileManager, user, configAccess, locale );
                return new WebSocketEventData( "configuration", new CompareProfileData( profiles ) );
            } catch( IOException ex ) {
                // A supplier lambda cannot declare the checked IOException thrown by
                // collectProfiles, so it is passed to ErrorCode.throwAny. The following return
                // null only ends the lambda if that call returns.
                ErrorCode.throwAny( ex );
                return null;
            }
        } );
    }


    /**
    * Send the changed comparison to the client.
    *
    * @param comparisonChangedData
    *            the comparison data
    * @throws IOException
    *             when the connection is not open
    */
    public void sendComparisonChanged( ComparisonChanged comparisonChangedData ) throws IOException {
        // The caller's payload is forwarded unchanged, so this works without a persistence.
        eventHandler.sendEvent( pollingID,
                                () -> new WebSocketEventData( "comparisonChanged", comparisonChangedData ) );

    }


    /**
     * Send the published boolean flag. Indicating whether the comparison is published or not.
     * 
     * @throws IllegalArgumentException when the persistence is not set
     */
    public void sendPublished() throws IllegalArgumentException {
        // Unlike most senders, this method declares no IOException. isPublic() is evaluated inside
        // the supplier.
        if( persistence == null ) {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "published", new PublishedData( persistence.isPublic() ) ) );
    }


    /**
     * Send the total size of the comparison. The total size is the sum of the size of the documents,
     * additional resources and result size.
     * 
     * @param totalSize The known total size of the comparison. Note, there is a {@link #persistence},
     *            if this value is <code>null</code>. The {@link #persistence} will be asked for the
     *            total size. If {@link #persistence} is also <code>null</code>, an
     *            {@link IllegalArgumentException} will be thrown.
     * @throws IllegalArgumentException when totalSize and persistence are null
     */
    public void sendTotalSize( Long totalSize ) throws IllegalArgumentException {
        // A caller-given size takes precedence, and the persistence is consulted only when the
        // size is null. For example, sendTotalSize(1024L) sends 1024 even with a null persistence,
        // while sendTotalSize(null) with a null persistence throws.
        if( totalSize != null ) {
            eventHandler.sendEvent( pollingID, () -> {
                return new WebSocketEventData( "totalsize", new TotalSize( totalSize ) );
            } );
        } else {
            if( persistence == null ) {
                throw new IllegalArgumentException( "Persistence must not be null" );
            }
            eventHandler.sendEvent( pollingID, () -> {
                return new WebSocketEventData( "totalsize", new TotalSize( persistence.getTotalSize() ) );
            } );
        }
    }


    /**
     * Send meta data about the document
     * 
     * @param left {@code true} if left side
     * @throws IOException when the document data could not be read
     */
    public void sendDocumentData( boolean left ) throws IOException {
        // The null source makes createDocumentData load the document from the persistence. The
        // data is built before sendEvent, so read failures reach the caller as IOException instead
        // of surfacing inside the supplier.
        final DocumentData data = createDocumentData( left, null );
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "documentdata", data ) );
    }


    /**
     * Create service specific {@link DocumentData} object to have those values sent to the callback
    */
    public DocumentData createDocumentData( boolean left, PdfSource source ) throws IOException, IllegalArgumentException {
        if( persistence == null ) {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        // An explicit source wins; otherwise the document for the requested side is loaded.
        PdfSource pdfSource = source != null ? source : persistence.getDocument( left );
        DocumentData ret;
        if( pdfSource != null ) {
            // Defaults used when the metadata is missing or lacks the keys: date 0 and no password
            // needed.
            long date = 0L;
            boolean needsPassword = false;
            Properties metaData = persistence.getMetaData();
            if( metaData != null ) {
                String modified = metaData.getProperty( "modified" );
                if( modified != null ) {
                    // A non-numeric "modified" value throws NumberFormatException, which
                    // propagates to the caller.
                    date = Long.parseLong( modified );
                }

                // The password flag is kept per side, so left reads first.passwordrequired and
                // right reads second.passwordrequired.
                String needsPasswordString = metaData.getProperty( left ? "first.passwordrequired" : "second.passwordrequired" );
                if( needsPasswordString != null ) {
                    needsPassword = Boolean.parseBoolean( needsPasswordString );
                }
            }
            // A stored password cancels the requirement. For example, first.passwordrequired=true
            // together with hasPassword(true) sends needsPassword false for the left side.
            if( needsPassword && persistence.hasPassword( left ) ) {
                needsPassword = false;
            }

            // Both the metadata date and the source's own last-modified value are sent, together
            // with the preview flag, name and size.
            ret = new DocumentData( left, persistence.hasPreviewImage( left ), date, pdfSource.getName(), pdfSource.getLastModified(),
                                            pdfSource.getSize(), needsPassword );
        } else {
            // With no document on that side, a placeholder is sent with no name, zero values and
            // both flags false.
            ret = new DocumentData( left, false, 0L, null, 0L, 0L, false );
        }
        return ret;
    }


    /**
     * Collects all profiles visible to the given user.
     */
    public static ArrayList<CompareProfile> collectProfiles( ProfilePersistenceManager profileManager, UserAccount user, boolean configAccess, Locale locale )
                    throws IOException {
        // Profiles keep the order returned by getAllProfiles(user); nothing is sorted or
        // deduplicated here.
        ArrayList<CompareProfile> profiles = new ArrayList<>();
        for( ProfilePersistence profilePersistence : profileManager.getAllProfiles( user ) ) {
            switch( profilePersistence.getScope() ) {
                // PUBLIC scope maps to type 1, with configAccess as the first flag and true as the
                // second.
                case PUBLIC -> profiles.add( new CompareProfile( 1,
                                                                 profilePersistence.getGUID().toString(),
                                                                 profilePersistence.getName( locale ),
                                                                 profilePersistence.getDescription( locale, true ),
                                                                 profilePersistence.getOwnerID(),
                                                                 configAccess,
                                                                 true ) );
                // USER scope maps to type 2, with flags true and false regardless of configAccess.
                case USER -> profiles.add( new CompareProfile( 2,
                                                               profilePersistence.getGUID().toString(),
                                                               profilePersistence.getName( locale ),
                                                               profilePersistence.getDescription( locale, true ),
                                                               profilePersistence.getOwnerID(),
                                                               true,
                                                               false ) );
                // Every other scope maps to type 4, with flags false and true.
                default -> profiles.add( new CompareProfile( 4,
                                                             profilePersistence.getGUID().toString(),
                                                             profilePersistence.getName( locale ),
                                                             profilePersistence.getDescription( locale, true ),
                                                             profilePersistence.getOwnerID(),
                                                             false,
                                                             true ) );
            }
        }
        return profiles;
    }


    /**
     * Get the Contingent of the user.
     * 
     * @param userContingent which to use
     */
    private Contingent createContingent( UserContingent userContingent ) {
        // Looked up on every call, so the quotas reflect the manager's current values.
        ContingentManager contingentManager =
                ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        // Used amounts come from the passed UserContingent, while the quotas come from the manager
        // keyed by that contingent's user ID. Pages have a quota but no used value.
        long hddUsedSpace = userContingent.getUsedHardDiskSpace();
        long hddQuota = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, userContingent.getUserID() );
        long comparisonsUsed = userContingent.getUsedComparison();
        long comparisonsQuota = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, userContingent.getUserID() );
        long pageQuota = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, userContingent.getUserID() );
        return new Contingent( hddUsedSpace, hddQuota, comparisonsUsed, comparisonsQuota, pageQuota );
    }


    /**
     * Send the {@link UserContingent} data to the client.
     * 
     * @param userContingent which to use
     */
    public void sendContingent( UserContingent userContingent ) {
        // createContingent runs inside the supplier, so the quota lookups happen when the supplier
        // is invoked.
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "contingent", createContingent( userContingent ) ) );
    }


    /** Sends the page data to the client. */
    public void sendPage( Page pageData ) {
        // The payload is forwarded unchanged.
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "page", pageData ) );
    }


    /** Sends the compare progress to the client. */
    public void sendProgress( Progress progress ) {
        // The payload is forwarded unchanged.
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "progress", progress ) );
    }


    /**
     * Sends an compare error to the client.
     * 
     * @param errorMessage
     *            The error message for the failed compare.
     */
    public void sendCompareError( String errorMessage ) {
        // The raw message string is the payload itself, without a wrapper object.
        eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "compareerror", errorMessage ) );
    }


    /**
     * Sends the given {@link DiffGroup differenceGroups} and the calculated {@link ScrollWindow
     * scrollWindows} to the client.
     * 
     * @param diffGroups the difference groups
     * @param scrollWindows the scroll windows
     * @param maxScrollWindowHeight the maximum scroll window height
     */
    public void sendPageDiffGroups( ArrayList<DiffGroup> diffGroups,
                                    ArrayList<ScrollWindow> scrollWindows,
                                    int maxScrollWindowHeight ) {
        // The lists are wrapped as they are, without a copy, together with the height limit.
        eventHandler.sendEvent( pollingID,
                                () -> new WebSocketEventData( "pagediffgroups",
                                                              new PageDiffs( diffGroups, scrollWindows, maxScrollWindowHeight ) ) );
    }


    /**
     * Notifies the client that a setting was updated.
     * 
     * @param settingNameToValueMap The setting name to value map with the updated settings.
     */
    public void sendSettingUpdate( Map<String, String> settingNameToValueMap ) {
        // The handler is fetched from getInstance() at call time instead of using the eventHandler
        // field.
        WebSocketEventHandler.getInstance()
                             .sendEvent( pollingID, () -> new WebSocketEventData( "settingupdate",
                                                                                  new SettingUpdateResponse( settingNameToValueMap ) ) );
    }


    /**
     * Notifies the client that the visibility of some modifications changed
     * 
     * @param visibilityChanges all visibility changes
     */
    public void sendModificationVisibility( List<PersistenceObserver.VisiblityUpdate> visibilityChanges ) {
        // Uses the same event name, "modvisupdate", that VisibilityChangeHandler registers for
        // incoming requests.
        WebSocketEventHandler.getInstance()
                             .sendEvent( pollingID, () -> new WebSocketEventData( "modvisupdate",
                                                                                  new VisibilityChangeResponse( visibilityChanges ) ) );
    }

}
