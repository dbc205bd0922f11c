package com.inet.pdfc.webgui.server.events;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.server.events.data.AnnotationsPageData;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.events.data.CompareProfileData;
import com.inet.pdfc.webgui.server.events.data.ComparisonChanged;
import com.inet.pdfc.webgui.server.events.data.ComparisonFinished;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.pdfc.webgui.server.events.data.DiffGroup;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.events.data.MetaData;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffs;
import com.inet.pdfc.webgui.server.events.data.PageRangeData;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.PublishedData;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.pdfc.webgui.server.events.data.TextDataChange;
import com.inet.pdfc.webgui.server.events.data.TotalSize;
import com.inet.pdfc.webgui.server.events.data.ViewersData;
import com.inet.pdfc.webgui.server.model.ComparisonLoader;
import com.inet.pdfc.webgui.server.model.SettingUpdateResponse;
import com.inet.pdfc.webgui.server.model.VisibilityChangeResponse;
import com.inet.pdfc.webgui.server.websocket.ComparisonSocketHub;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for sending events
 */
public class ComparisonEventSender
{
    private ComparePersistence persistence;

    private WebSocketEventHandler eventHandler;

    private String pollingID;

    /**
     * Creates a new instance of {@link ComparisonEventSender}
     * @param persistence the comparison persistence
     * @param pollingID the client polling id
     */
    public ComparisonEventSender( ComparePersistence persistence, String pollingID )
    {
        this.persistence = persistence;
        this.pollingID = pollingID;
        eventHandler = WebSocketEventHandler.getInstance();
    }

    /**
     * Send not found event
     * @throws IOException if the socket could not be written to
     */
    public void sendNotFound() throws IOException
    {
        // The payload is the string "true" or "false", telling the client whether the user holds
        // the permission for own comparisons.
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "notfound",
                                           Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
        } );
    }

    /**
     * Send the viewers
     * @throws IOException if the socket could not be written to
     * @throws IllegalArgumentException if {@link #persistence} is null
     */
    public void sendViewers() throws IllegalArgumentException, IOException
    {
        if( persistence == null )
        {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        List allowedViewers = persistence.getViewers();
        // The viewers are copied into a new list, so a null result from the persistence is sent as
        // an empty list instead of null.
        List viewers = new ArrayList<>();
        if( allowedViewers != null )
        {
            viewers.addAll( allowedViewers );
        }
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "viewers", new ViewersData( viewers ) );
        } );
    }

    /**
     * Send the meta data for this comparison
     * @throws IOException if the socket could not be written to
     * @throws IllegalArgumentException if {@link #persistence} is null
     */
    public void sendMetadata() throws IllegalArgumentException, IOException
    {
        if( persistence == null )
        {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        // The meta data is built before the event is handed over, so errors while reading it
        // surface in this method and not inside the supplier.
        Properties props = InitialDataSender.buildMetaData( persistence );
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "metadata", new MetaData( props ) );
        } );
    }

    /**
     * Send the page range
     * @throws IOException if the socket could not be written to
     * @throws IllegalArgumentException if {@link #persistence} is null
     */
    public void sendPageRange() throws IllegalArgumentException, IOException
    {
        if( persistence == null )
        {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "pagerange", new PageRangeData( persistence ) );
        } );
    }

    /**
     * Send the configuration data
     * @param currentProfileID the currently selected profile
     * @param accountID the account id
     * @throws IOException if the socket could not be written to
     */
    public void sendConfiguration( @Nonnull GUID accountID, @Nullable GUID currentProfileID ) throws IOException
    {
        // The manager is resolved once here; the profiles themselves are loaded only when the
        // supplier is run.
        ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        eventHandler.sendEvent( pollingID, () -> {
            try
            {
                // Profiles can be saved only with the configuration permission; the permission
                // check and the thread locale are read when the supplier runs, not when this
                // method is called.
                ArrayList<CompareProfile> loadedProfiles = loadProfiles( profilePersistenceManager, accountID,
                                                                         SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) ),
                                                                         ClientLocale.getThreadLocale() );
                return new WebSocketEventData( "configuration", new CompareProfileData( loadedProfiles, currentProfileID != null
                                ? currentProfileID.toString()
                                : null ) );
            }
            catch( IOException e )
            {
                // The supplier cannot declare the checked IOException, so it is passed to
                // ErrorCode.throwAny; null is returned only if control comes back from that call.
                ErrorCode.throwAny( e );
                return null;
            }
        } );
    }

    /**
     * Send comparison changed event
     * @param comparisonChanged the change data
     * @throws IOException if the socket could not be written to
     */
    public void sendComparisonChanged( ComparisonChanged comparisonChanged ) throws IOException
    {
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "comparisonChanged", comparisonChanged );
        } );
        // Only a comparison that still exists is registered with this client's session after the
        // event is queued; a removed comparison is not registered.
        if( !comparisonChanged.isRemoved() )
        {
            ComparisonSocketHub.getInstance().getClientSession( pollingID ).registerComparison( comparisonChanged.getComparison().getID() );
        }
    }

    /**
     * Sends the published event
     * @throws IllegalArgumentException if {@link #persistence} is null
     */
    public void sendPublished() throws IllegalArgumentException
    {
        if( persistence == null )
        {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        eventHandler.sendEvent( pollingID, () -> {
            // The publication mode and the comparison are read from the persistence, and the
            // comparison is built with the thread locale, both when the supplier runs.
            return new WebSocketEventData( "published",
                                           new PublishedData( persistence.getPublicationMode(),
                                                              new ComparisonLoader().createComparison( persistence )
                                                                              .describePublication( ClientLocale.getThreadLocale() ) ) );
        } );
    }

    /**
     * Sends the total size event
     * @param size the size of the comparisons. If this is null, the value of {@link #persistence} is used
     * @throws IllegalArgumentException if {@link #persistence} is null
     */
    public void sendTotalSize( Long size ) throws IllegalArgumentException
    {
        // An explicit size takes precedence; the persistence is required only when no size is
        // given.
        if( size != null )
        {
            eventHandler.sendEvent( pollingID, () -> {
                return new WebSocketEventData( "totalsize", new TotalSize( size ) );
            } );
        }
        else
        {
            if( persistence == null )
            {
                throw new IllegalArgumentException( "Persistence must not be null" );
            }
            eventHandler.sendEvent( pollingID, () -> {
                // The total size is read from the persistence when the supplier runs, not when
                // this method is called.
                return new WebSocketEventData( "totalsize", new TotalSize( persistence.getTotalSize() ) );
            } );
        }
    }

    /**
     * Sends the document data
     * @param first true for the first document, false for the second
     * @throws IOException if the socket could not be written to
     * @throws IllegalArgumentException if {@link #persistence} is null
     */
    public void sendDocumentData( boolean first ) throws IOException
    {
        if( persistence == null )
        {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        DocumentData documentData = createDocumentData( first, persistence );
        // Null means there is neither a readable source nor a stored name for this document; in
        // that case no event is sent.
        if( documentData != null )
        {
            eventHandler.sendEvent( pollingID, () -> {
                return new WebSocketEventData( "documentdata", documentData );
            } );
        }
    }

    /**
     * @param first true for the first document, false for the second
     * @param persistence the compare persistence
     * @return the {@link DocumentData} for the given document
     * @throws IOException if document could not be opened or created
     */
    public static @Nonnull DocumentData createDocumentData( boolean first, @Nonnull ComparePersistence persistence )
                    throws IOException, IllegalArgumentException
    {
        // These defaults are sent for every value that is missing from both the source and the
        // meta data.
        long modified = 0;
        long previewModified = 0;
        boolean passwordRequired = false;
        long lastModified = 0;
        String name = "";
        long size = 0;
        long id = 0;

        PdfSource pdfSource = null;
        // Any failure to open the document, including errors, is ignored; the values are then
        // taken from the stored meta properties.
        try
        {
            pdfSource = persistence.getDocument( first );
        }
        catch( Throwable e )
        {
            // no pdf source. use meta data later
        }
        // The "modified" property is shared by both documents; a value that is not a valid long
        // throws a NumberFormatException out of this method.
        String modifiedString = persistence.getMetaProperty( "modified" );
        if( modifiedString != null )
        {
            modified = Long.parseLong( modifiedString );
        }
        modifiedString = persistence.getMetaProperty( first ? "_first.preview.modified" : "_second.preview.modified" );
        if( modifiedString != null )
        {
            previewModified = Long.parseLong( modifiedString );
        }
        modifiedString = persistence.getMetaProperty( first ? "first.passwordrequired" : "second.passwordrequired" );
        if( modifiedString != null )
        {
            passwordRequired = Boolean.parseBoolean( modifiedString );
        }
        // A document that asks for a password is not reported as needing one when a password is
        // already stored for it.
        if( passwordRequired && persistence.hasPassword( first ) )
        {
            passwordRequired = false;
        }
        // Without a source, the name from the meta data is required; without it, this method
        // returns null.
        if( pdfSource == null )
        {
            String fileName = persistence.getMetaProperty( first ? "first.name" : "second.name" );
            if( fileName == null )
            {
                return null;
            }
            name = fileName;
            String modString = persistence.getMetaProperty( first ? "first.lastmodified" : "second.lastmodified" );
            if( modString != null )
            {
                lastModified = Long.parseLong( modString );
                // The id defaults to the last modified time, so a document without a stored id is
                // identified by its timestamp.
                id = lastModified;
            }
            String sizeString = persistence.getMetaProperty( first ? "first.size" : "second.size" );
            if( sizeString != null )
            {
                size = Long.parseLong( sizeString );
            }
        }
        else
        {
            name = pdfSource.getName();
            lastModified = pdfSource.getLastModified();
            size = pdfSource.getSize();
            id = lastModified;
        }

        // A stored id overrides the default; for example, lastModified 1700000000000 with first.id
        // "42" gives id 42, and without first.id it gives id 1700000000000.
        String idString = persistence.getMetaProperty( first ? "first.id" : "second.id" );
        if( idString != null )
        {
            id = Long.parseLong( idString );
        }

        boolean hasPreview = persistence.hasPreviewImage( first );
        return new DocumentData( first, hasPreview, modified, name, lastModified, previewModified, size, passwordRequired, id );
    }

    /**
     * @param profilePersistenceManager the persistence manager
     * @param guid the user guid
     * @param canSaveProfiles true if the user has the configuration permission
     * @param locale the locale for the profile data
     * @return the loaded profile data
     * @throws IOException if the profiles could not be loaded
     */
    public static ArrayList<CompareProfile> loadProfiles( ProfilePersistenceManager profilePersistenceManager, GUID guid, boolean canSaveProfiles,
                                                          Locale locale ) throws IOException
    {
        ArrayList<CompareProfile> profiles = new ArrayList<>();
        // The cast through a raw List is unchecked; an element that is not a ProfilePersistence
        // fails with a ClassCastException inside the loop.
        List<ProfilePersistence> allProfiles = (List<ProfilePersistence>)(List)profilePersistenceManager.getAllProfiles( guid );
        for( ProfilePersistence pp : allProfiles )
        {
            CompareProfile data = CompareProfile.convert( pp, canSaveProfiles, locale );
            profiles.add( data );
        }
        return profiles;
    }

    /**
     * Used values come from the given contingent, while the limits for disk space, comparisons and
     * pages are looked up per user in the ContingentManager.
     */
    private Contingent createContingent( UserContingent q )
    {
        ContingentManager contingentManager = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        long hardDisk = q.getUsedHardDiskSpace();
        long maxHardDisk = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, q.getUserID() );
        long usedComp = q.getUsedComparison();
        long maxComp = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, q.getUserID() );
        long maxPages = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, q.getUserID() );
        return new Contingent( hardDisk, maxHardDisk, usedComp, maxComp, maxPages );
    }

    /**
     * Sends the data for the contingent
     * @param q the current quotas for a user
     */
    public void sendContingent( UserContingent q )
    {
        eventHandler.sendEvent( pollingID, () -> {
            // The contingent is built inside the supplier, so the quota lookups happen only when
            // the event data is produced.
            return new WebSocketEventData( "contingent", createContingent( q ) );
        } );
    }

    /**
     * Sends the page data
     * @param page the page data
     */
    public void sendPage( Page page )
    {
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "page", page );
        } );
    }

    /**
     * Sends an event with data about text compare
     * @param textData the data
     */
    public void sendTextInfo( TextDataChange textData )
    {
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "textinfo", textData );
        } );
    }

    /**
     * Sends the comparison finished event to the client
     * @param comparisonFinished the data to send
     */
    public void sendComparisonFinished( ComparisonFinished comparisonFinished )
    {
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "comparisonfinished", comparisonFinished );
        } );
    }

    /**
     * Sends information about the current compare progress to the client
     * @param progress the progress info
     */
    public void sendProgress( Progress progress )
    {
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "progress", progress );
        } );
    }

    /**
     * Send an error when comparing
     * @param message the message
     */
    public void sendCompareError( String message )
    {
        eventHandler.sendEvent( pollingID, () -> {
            return new WebSocketEventData( "compareerror", message );
        } );
    }

    /**
     * Sends the result data
     * @param diffGroups the group configurations
     * @param pages the page data
     * @param sortedPageModels the result model
     * @param isDirty the dirty flag
     */
    public void sendPageDiffGroups( ArrayList<DiffGroup> diffGroups, ArrayList<ScrollWindow> pages,
                                    @Nonnull ResultModel sortedPageModels, boolean isDirty )
    {
        eventHandler.sendEvent( pollingID,
                                () -> new WebSocketEventData( "pagediffgroups",
                                                              new PageDiffs( diffGroups, pages, sortedPageModels, isDirty ) ) );
    }

    /**
     * Send setting update
     * @param settings the settings that have been updated
     */
    public void sendSettingUpdate( Map<String, String> settings )
    {
        WebSocketEventHandler.getInstance()
                             .sendEvent( pollingID, () -> new WebSocketEventData( "settingupdate", new SettingUpdateResponse( settings ) ) );
    }

    /**
     * Send modification visibility update
     * @param updateList the elements to update
     */
    public void sendVisibilityUpdate( List<PersistenceObserver.VisiblityUpdate> updateList )
    {
        WebSocketEventHandler.getInstance()
                             .sendEvent( pollingID,
                                         () -> new WebSocketEventData( "modvisupdate",
                                                                       new VisibilityChangeResponse( updateList ) ) );
    }

    /**
     * Publish the current page annotations to the frontend
     */
    public void sendPageAnnotations( int pageIndex, boolean left, @Nonnull final ResultModel personality )
    {
        // No event is sent for a page that does not exist in the result model.
        ResultPage page = personality.getPage( pageIndex, left );
        if( page == null )
        {
            return;
        }

        var highlights = page.getHighlights();
        final AnnotationsPageData pageData;
        // When the page has no highlights of its own, the annotation highlight data of the model
        // is used as a fallback.
        if( highlights == null )
        {
            HighlightData annotationData = personality.getHighlightData( "ANNOTATION" );
            if( annotationData == null )
            {
                return;
            }
            var pageHighlights = annotationData.getPageHighlights( pageIndex, left );
            // The fallback is sent only if at least one highlight of this page has a render cache
            // key; with no highlights, or none with a key, nothing is sent.
            if( pageHighlights == null
                            || pageHighlights.stream().filter( highlight -> highlight.getRenderCacheKey() != null ).findAny().isEmpty() )
            {
                return;
            }
            pageData = new AnnotationsPageData( pageIndex, left, true );
        }
        else
        {
            pageData = new AnnotationsPageData( pageIndex, left, highlights );
        }
        // Empty annotation data is not sent to the client.
        if( !pageData.hasData() )
        {
            return;
        }
        WebSocketEventHandler.getInstance().sendEvent( pollingID, () -> new WebSocketEventData( "pageannotations", pageData ) );
    }

    /**
     * Sends an event with the given name and data.
     * 
     * @param event the event name
     * @param data the data
     */
    public void sendEventData( String event, @Nonnull Object data )
    {
        WebSocketEventHandler.getInstance().sendEvent( pollingID, () -> new WebSocketEventData( event, data ) );
    }
}
