/*
 * Turns the stored state of one comparison into websocket events for a connected client. The
 * constructor fixes a locale from the websocket or HTTP session, and the status senders each push
 * a single event. sendInitialData builds the full InitialData package from the comparison
 * persistence, the result model and the user settings. It reads the result model in two blocks
 * synchronized on the forwarder's lock, bracketed by forwarder.startInitialData and
 * finishInitialData. Diff groups are split so that the first part rides in the "initialdata"
 * event, the rest follow as "pagediffgroups" events, and annotations are sent per page after that.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.AnnotationsPageData;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.events.data.InitialData;
import com.inet.pdfc.webgui.server.events.data.OwnerData;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffs;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.pdfc.webgui.server.events.data.TotalSize;
import com.inet.pdfc.webgui.server.model.PublishingLabelBuilder;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * Sends the events of a comparison to the client
 */
public class CompareEventSender {

  /**
   * From this persistence the data is fetched
   */
  private ComparePersistence persistence;

  /** the connection that connected to a comparison */
  private WebsocketConnection connection;

  /**
   * Resolved once in the constructor and used for the publishing label and when converting compare
   * profiles. It stays null when a session exists but holds no locale entry.
   */
  private Locale locale;

  /**
   * @param persistence the persistence this sender listen to
   * @param connection the connected RPC
   */
  public CompareEventSender( ComparePersistence persistence, WebsocketConnection connection ) {
    this.persistence = persistence;
    this.connection = connection;
    // The websocket session's user properties come first, and the HTTP session is consulted only
    // when there is no websocket session. The thread's current locale is used only when neither
    // session exists. A locale found in a session is also set as the thread locale, so later
    // ClientLocale lookups on this thread agree with it. A missing entry leaves the field null and
    // the thread locale unchanged.
    if( connection == null || connection.getSession() == null ) {
      if( connection == null || connection.getHttpSession() == null ) {
        locale = ClientLocale.getThreadLocale();
      } else {
        locale = (Locale)connection.getHttpSession().getAttribute( Locale.class.getName() );
        if( locale != null ) {
          ClientLocale.setThreadLocale( locale );
        }
      }
    } else {
      locale = (Locale)connection.getSession().getUserProperties().get( Locale.class.getName() );
      if( locale != null ) {
        ClientLocale.setThreadLocale( locale );
      }
    }
  }

  /**
   * Send a forbidden event
   * 
   * @throws IOException thrown if failed to send data
   */
  public void sendForbidden() throws IOException {
    // The payload is the string "true" or "false", telling whether the current user holds the
    // permission for own comparisons. The three senders below send the same payload and differ
    // only in the event name.
    connection.sendEvent( "forbidden", Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
  }

  /**
   * Send a not found event
   * 
   * @throws IOException thrown if failed to send data
   */
  public void sendNotFound() throws IOException {
    connection.sendEvent( "notfound", Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
  }

  /**
   * Send a no owner permission event
   * 
   * @throws IOException thrown if failed to send data
   */
  public void sendNoOwnerPermission() throws IOException {
    connection.sendEvent( "noownerpermission", Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
  }

  /**
   * Send a quota exceeded event
   * 
   * @throws IOException thrown if failed to send data
   */
  public void sendQuotaExceeded() throws IOException {
    connection.sendEvent( "quotaexceeded", Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
  }

  /**
   * Create a new {@link DocumentData} object from given {@link PdfSource}.
   * 
   * @param isFirst does it represent the first (true) or seconds (false) document
   * @param source the PdfSource to create a DocumentData object for
   * @return the created DocumentData, an empty one if no source is available
   * @throws IOException thrown if failed to fetch image
   * @throws IllegalArgumentException if the persistence is not available
   */
  public DocumentData createDocumentData( boolean isFirst, PdfSource source )
      throws IOException, IllegalArgumentException {
    // Checked first because every later step, including the fallback for a null source, reads from
    // the persistence.
    if( persistence == null ) {
      throw new IllegalArgumentException( "Persistence must not be null" );
    }

    final DocumentData documentData;
    // A passed source wins; only a null source falls back to the document stored for that side.
    PdfSource documentSource = source == null ? persistence.getDocument( isFirst ) : source;
    if( documentSource != null ) {
      long modified = 0;
      boolean hasPassword = false;
      Properties metaData = persistence.getMetaData();
      if( metaData != null ) {
        String modifiedString = metaData.getProperty( "modified" );
        if( modifiedString != null ) {
          // Long.parseLong throws NumberFormatException if the stored value is not a plain decimal
          // number; without the property, modified stays 0.
          modified = Long.parseLong( modifiedString );
        }
        String passwordProtected = metaData.getProperty( isFirst ? "first.passwordrequired" : "second.passwordrequired" );
        if( passwordProtected != null ) {
          hasPassword = Boolean.parseBoolean( passwordProtected );
        }
      }
      // The flag ends up true only when the metadata marks a password as required and the
      // persistence holds none for that side. Example: first.passwordrequired=true with
      // hasPassword(true) returning true yields false.
      if( hasPassword ) {
        if(persistence.hasPassword( isFirst )) {
          hasPassword = false;
        }
      }
      documentData = new DocumentData( isFirst, persistence.hasPreviewImage( isFirst ), modified, documentSource.getName(),
                                       documentSource.getLastModified(), documentSource.getSize(),
                                       hasPassword );
    } else {
      // Placeholder for a side without a document: no preview, zero times and size, a null name
      // and no password.
      documentData = new DocumentData( isFirst, false, 0, null, 0, 0, false );
    }
    return documentData;
  }

  /**
   * Sends the initial UI data to the client.
   * 
   * @param forwarder Creates necessary parameters of the event.
   * @throws IllegalArgumentException if the persistence is not available
   * @throws IOException if failed to fetch data
   */
  public void sendInitialData( DiffForwarder forwarder ) throws IllegalArgumentException, IOException {
    if( persistence == null ) {
      throw new IllegalArgumentException( "Persistence must not be null" );
    }
    ProfilePersistenceManager profilePM = (ProfilePersistenceManager)ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
    UserPersistenceManager userPM = (UserPersistenceManager)ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
    try {
      ViewOptionsData options = new ViewOptionsData();

      UserAccount user = UserManager.getInstance().getCurrentUserAccount();
      // This exception leaves through the finally block below, which still calls
      // forwarder.finishInitialData.
      if( user == null ) {
        throw new IllegalStateException( "A logged in user is required to send the initial data to" );
      }
      GUID userID = user.getID();
      String optionsJson = (String)user.getValue( PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS );
      // An options string that fails to parse is logged and the defaults of the new
      // ViewOptionsData are kept; a missing field also keeps those defaults.
      try {
        if( optionsJson != null ) {
          options = new Json().fromJson( optionsJson, ViewOptionsData.class );
        }
      } catch( JsonException e ) {
        PDFCWebGuiServerPlugin.LOGGER.error( e );
      }

      ComparePersistence persistence = this.persistence;
      ResultModel diffModel = persistence.getResult();
      // This is the current user's diff limit, and it is written into the result settings only
      // when this user owns the comparison.
      int diffLimit = UserLimits.getDiffLimit();
      int leftPages = 0;
      int rightPages = 0;
      List differences;
      // In this first locked block, the page counts, the diff limit update and the snapshot of the
      // differences are all taken under the forwarder lock. startInitialData is called before the
      // lock is released, so these reads and the start signal happen inside one critical section.
      synchronized( forwarder.getLock() ) {
        if( diffModel != null ) {
          leftPages = diffModel.getPageCount( true );
          rightPages = diffModel.getPageCount( false );
          if( userID.equals( persistence.getOwnerID() ) ) {
            Settings settings = diffModel.getSettings();
            Object setting = settings.getSetting( ResultModelUpdater.DIFF_LIMIT.name() );
            // The setting is updated when no limit is stored and the user limit is non-negative,
            // or when a stored number differs. Example: stored 1000 and user limit 500 gives 500;
            // nothing stored and limit -1 leaves it unchanged. A stored value that is not a Number
            // is never replaced.
            if( (setting == null && diffLimit >= 0) || setting instanceof Number && diffLimit != ((Number)setting).intValue() ) {
              settings.setSetting( diffLimit, ResultModelUpdater.DIFF_LIMIT.name() );
              // setSetting runs while holding the model's own monitor as well as the forwarder
              // lock.
              synchronized( diffModel ) {
                diffModel.setSetting( settings );
              }
            }
          }
          // Copied into a new list so the snapshot stays usable after the lock is released; its
          // size later feeds setDifferenceCount.
          differences = new ArrayList<>( ResultModelData.getDifferences( true, true, diffModel ) );
        } else {
          differences = new ArrayList<>(); // no result available, so there are no differences
        }
        forwarder.startInitialData();
      }

      PublishingLabelBuilder.PublishingLabel publishingLabel = new PublishingLabelBuilder().create( this.persistence );
      InitialData initialData = new InitialData( persistence.getGUID() );
      initialData.setViewers( persistence.getViewers() );
      Properties metaData = persistence.getMetaData();
      initialData.setMetaData( metaData );
      initialData.setPublishing( persistence.getPublicationMode() );
      initialData.setPublishingLabel( publishingLabel.getLabel( locale ) );
      GUID ownerID = persistence.getOwnerID();
      // The owner flag is true only when the logged-in user is the owner.
      initialData.setOwner( new OwnerData( ownerID, ownerID.equals( userID ) ) );

      PdfSource first = persistence.getDocument( true );
      if( first != null ) {
        initialData.setFirstDocument( createDocumentData( true, first ) );
      }
      PdfSource second = persistence.getDocument( false );
      if( second != null ) {
        initialData.setSecondDocument( createDocumentData( false, second ) );
      }

      List<Page> firstPages = new ArrayList<>();
      List<Page> secondPages = new ArrayList<>();

      final DefaultSetting settings;
      CompareState compareState = this.persistence.getCompareState();
      // The progress value is cast to int, which drops any fraction.
      initialData.setProgress( new Progress( compareState.getState(), (int)compareState.getProgress() ) );
      initialData.setTotalSize( new TotalSize( persistence.getTotalSize() ) );

      // Settings come from the result when one exists. Otherwise a copy of the owner's stored user
      // settings is used, not the viewing user's.
      if( diffModel != null ) {
        settings = (DefaultSetting)diffModel.getSettings();
      } else {
        settings = (DefaultSetting)new UserSettingsImpl( ownerID ).copy();
      }

      initialData.setSettings( SettingsControl.getRawSettings( settings ) );

      if( compareState.getError() != null ) {
        initialData.setError( compareState.getError().getMessage() );
      }

      ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffGroups;
      List<ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup>> diffGroupParts = new ArrayList<>();
      // In this second locked block, the remaining result model reads, all sends and the polling
      // registration run under the forwarder lock.
      synchronized( forwarder.getLock() ) {
        if( diffModel != null ) {
          // One Page entry is created per page and side, in page order from index 0, carrying
          // width, height and page offset.
          for( int i = 0; i < leftPages; i++ ) {
            ResultPage resultPage = diffModel.getPage( i, true );
            firstPages.add( new Page( true, i, resultPage.getWidth(), resultPage.getHeight(), resultPage.getPageOffset() ) );
          }
          for( int i = 0; i < rightPages; i++ ) {
            ResultPage resultPage = diffModel.getPage( i, false );
            secondPages.add( new Page( false, i, resultPage.getWidth(), resultPage.getHeight(), resultPage.getPageOffset() ) );
          }
          // Layout is requested only once the comparison has left the START and COMPARING states.
          boolean layout = compareState.getState() != State.COMPARING && compareState.getState() != State.START;
          List differencesWithoutApriori = differences;
          LayerManager left = DiffForwarder.createLayerManager( diffModel, 0, true, differencesWithoutApriori, layout );
          LayerManager right = DiffForwarder.createLayerManager( diffModel, 0, false, differencesWithoutApriori, layout );
          // Scroll windows need pages on both sides; if either side has none, an empty list is
          // used.
          ArrayList<ScrollWindow> scrollWindows = leftPages > 0 && rightPages > 0 //
              ? DiffForwarder.buildScrollWindows( left, diffModel, leftPages, rightPages, layout )
              : new ArrayList<>();
          diffGroups = DiffForwarder.buildDiffGroups( left, right, differencesWithoutApriori, diffModel, scrollWindows );
          BiConsumer<LayerManager, Boolean> layoutCall;
          // Reports each side's total scroll height to the forwarder as the last layer's scroll
          // offset plus its max height; a side without layers reports nothing.
          layoutCall = (l, first0) -> {
            if( l.getLayers().size() > 0 ) {
              LayerManager.Layer layer = l.getLayers().get( l.getLayers().size() - 1 );
              // last layer of the layer manager
              forwarder.setScrollHeight( first0, layer.getScrollOffset() + layer.getMaxHeight() );
            }
          };
          layoutCall.accept( left, Boolean.TRUE );
          layoutCall.accept( right, Boolean.FALSE );
          // Example: 1200 groups give partSize max(500, 120) = 500 and three parts of 500, 500 and
          // 200. 8000 groups give partSize 800 and ten parts, and 0 groups give no parts at all.
          int partSize = Math.max( 500, (int)Math.ceil( diffGroups.size() / 10.0 ) ); // send in at most 10 parts
          int partCount = (int)Math.ceil( diffGroups.size() / (double)partSize );
          for( int i = 0; i < partCount; i++ ) {
            int fromIndex = partSize * i;
            int toIndex = Math.min( fromIndex + partSize, diffGroups.size() ); // toIndex exclusive
            diffGroupParts.add( new ArrayList<>( diffGroups.subList( fromIndex, toIndex ) ) );
          }
          // The first part moves into the initialdata event and is removed from diffGroupParts, so
          // the send loop further down covers only the rest. With no groups, the initial data gets
          // an empty list.
          diffGroups = new ArrayList<>();
          if( diffGroupParts.size() > 0 ) {
            diffGroups = diffGroupParts.remove( 0 );
          }
          // The apriori value is getDifferencesCount(false) minus getDifferencesCount(true), the
          // same value passed with every later part.
          initialData.setPageDiffs(
                                    new PageDiffs( diffGroups, scrollWindows,
                                                   diffModel.getDifferencesCount( false ) - diffModel.getDifferencesCount( true ) ) );
        }
        // Without a result model, both page lists stay empty and no page diffs are set.
        initialData.setFirstPages( firstPages );
        initialData.setSecondPages( secondPages );

        initialData.setViewOptions( options );

        initialData.setSupportedExtensions( DocumentReader.getInstance().getSupportedFileExtensions() );

        // This permission is both announced to the client and used, through checkAccess, as the
        // admin flag when converting compare profiles.
        final Permission permission = Permission.valueOf( "configuration" );
        initialData.addPermission( permission );
        initialData.addPermission( PDFCServerPlugin.PERMISSION_PUBLISH );
        initialData.addPermission( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );

        ArrayList<CompareProfile> compareProfiles = CompareEventSender.getCompareProfiles( profilePM, user.getID(),
                                                                                           SystemPermissionChecker.checkAccess( permission ), this.locale );
        initialData.setCompareProfiles( compareProfiles );

        // An empty configuration.guid is treated like a missing one and sent as null.
        String configurationID = null;
        if( metaData != null ) {
          String propConfiguration = metaData.getProperty( "configuration.guid" );
          if( propConfiguration != null && !propConfiguration.isEmpty() ) {
            configurationID = propConfiguration;
          }
        }
        initialData.setConfigurationid( configurationID );
        initialData.setConfigurationDefined( persistence.getProfile() != null );

        final UserContingent contingent = userPM.getUserContingent( userID );
        initialData.setContingent( createContingent( contingent ) );

        List<VisibilitySetting> visibilitySettings = new ArrayList<>();
        DefaultSetting globalSettings = new DefaultSetting();
        // Builds one visibility entry per visible group type, pairing the comparison's current
        // color and visibility with the defaults of a freshly created DefaultSetting.
        for( DiffGroup.GroupType groupType : DiffGroup.GroupType.valuesVisible() ) {
          // tooltip
          String tooltip = Msg.getMsg( "Settings." + groupType.getTranslationKey() + ".tooltip" );

          // Colors are sent as lowercase #rrggbb strings; for example, RGB 255, 0, 128 becomes
          // "#ff0080".
          Color currentColor = settings.getColor( groupType );
          Color defaultColor = globalSettings.getColor( groupType );

          // current and default color RGB values as hex
          String currentColorStr = String.format( "#%02x%02x%02x",
                                                  currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue() );
          // A null default color is sent as null rather than formatted.
          String defaultColorStr = defaultColor == null ? null
                                                        : String.format( "#%02x%02x%02x",
                                                                         defaultColor.getRed(),
                                                                         defaultColor.getGreen(),
                                                                         defaultColor.getBlue() );

          // current and default visibility
          boolean currentVisibility = settings.isEnabled( groupType );
          boolean defaultVisibility = globalSettings.isEnabled( groupType );

          VisibilitySetting visibilitySetting = new VisibilitySetting( groupType.name(), groupType.getTyp(),
                                                                       groupType.getLocalizedName(), tooltip, currentColorStr,
                                                                       defaultColorStr, currentVisibility,
                                                                       defaultVisibility );
          visibilitySettings.add( visibilitySetting );
        }

        // the highlight visibility setting tells us if a color should be used to paint the outline of a diff
        Color currentHighlightColor = settings.getMarkerColor( DiffGroup.GroupType.AddedOrRemoved );
        Color defaultHighlightColor = globalSettings.getMarkerColor( DiffGroup.GroupType.AddedOrRemoved );

        // Either highlight color may be null and is then sent as null.
        String currentHighlightColorStr = currentHighlightColor == null ? null
                                                                        : String.format( "#%02x%02x%02x", currentHighlightColor.getRed(),
                                                                                         currentHighlightColor.getGreen(),
                                                                                         currentHighlightColor.getBlue() );
        String defaultHighlightColorStr = defaultHighlightColor == null ? null
                                                                        : String.format( "#%02x%02x%02x", defaultHighlightColor.getRed(),
                                                                                         defaultHighlightColor.getGreen(),
                                                                                         defaultHighlightColor.getBlue() );

        boolean currentHighlightVisibility = settings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER );
        boolean defaultHighlightVisibility = globalSettings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER );

        String translationKey = Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey();
        // The outline marker entry is appended after all group type entries, so it is the last
        // element of the list.
        VisibilitySetting currentVisibility = new VisibilitySetting( Settings.METAOPTION.ALLOUTLINEMARKER.name(),
                                                                     Settings.METAOPTION.ALLOUTLINEMARKER.getTyp(),
                                                                     Msg.getMsg( "Settings." + translationKey ),
                                                                     Msg.getMsg( "Settings." + translationKey + ".tooltip" ),
                                                                     currentHighlightColorStr, defaultHighlightColorStr,
                                                                     currentHighlightVisibility, defaultHighlightVisibility );
        visibilitySettings.add( currentVisibility );

        initialData.setDifferenceVisibilities( visibilitySettings );

        // initialdata is sent before the remaining diff group parts and the annotations, so the
        // client receives the pages and the first part ahead of them.
        connection.sendEvent( "initialdata", initialData );

        for( ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffGroupsPart : diffGroupParts ) {
          // Later parts carry no scroll windows, because those were already sent with the first
          // part.
          sendPageDiffGroups( diffGroupsPart, null, diffModel != null
                                                                      ? diffModel.getDifferencesCount( false ) - diffModel.getDifferencesCount( true )
                                                                      : 0 );
        }
        // Annotations are sent only when the ANNOTATION highlight setting is enabled. Page indices
        // run up to the larger of the two page counts, and each index is requested for both sides.
        if( diffModel != null && settings.isEnabled( new Painter.HighlightColorSetting( "ANNOTATION" ) ) ) {
          int pageCount = Math.max( diffModel.getPageCount( true ), diffModel.getPageCount( false ) );
          HighlightData highlightData = diffModel.getHighlightData( "ANNOTATION" );
          if( highlightData != null ) {
            for( int i = 0; i < pageCount; i++ ) {
              sendPageAnnotations( i, true, highlightData.getPageHighlights( i, true ) );
              sendPageAnnotations( i, false, highlightData.getPageHighlights( i, false ) );
            }
          }
        }
        // The count comes from the snapshot taken in the first locked block.
        forwarder.setDifferenceCount( differences.size() );

        // Registers this connection for polling of this comparison only after all initial events
        // have been sent.
        PollingNotifier.registerComparison( connection, persistence.getGUID() );
      }
    } finally {
      // Runs on every exit, including the missing-user exception and send failures, so
      // finishInitialData is called whether sending completed or not.
      forwarder.finishInitialData();
    }
  }

  /**
   * Sends one pageannotations event for a page and side after filtering the highlights; nothing is
   * sent when the filter returns null.
   */
  private void sendPageAnnotations( int pageIndex, boolean origin, List<HighlightData.Highlight> pageHighlights ) {
    List annotations = AnnotationsPageData.filter( pageHighlights );
    if( annotations == null ) {
      return;
    }
    AnnotationsPageData annotationsPageData = new AnnotationsPageData( pageIndex, origin, annotations );
    connection.sendEvent( "pageannotations", annotationsPageData );

  }

  /**
   * Get all {@link CompareProfile}s of this user.
   * 
   * @param profilePM the persistence to read from
   * @param userID the users id, owner of the profiles
   * @param admin true if the user can manage all profiles
   * @return the profiles
   * @throws IOException if failed to fetch the profiles
   */
  public static ArrayList<CompareProfile> getCompareProfiles( ProfilePersistenceManager profilePM, GUID userID, boolean admin,
                                                              Locale locale )
      throws IOException {
    // Converts each profile of the user in the order the manager returns them, and no profiles
    // gives an empty list. The admin flag and locale are passed unchanged to every conversion.
    ArrayList<CompareProfile> list = new ArrayList<>();
    for( ProfilePersistence profile : profilePM.getAllProfiles( userID ) ) {
      CompareProfile compareProfile = CompareProfile.convert( profile, admin, locale );
      list.add( compareProfile );
    }
    return list;
  }

  /**
   * Combines the used disk space and comparisons from the contingent with the quotas for hdd,
   * comparisons and pages, each looked up for the contingent's user. No used page count is
   * included.
   */
  private Contingent createContingent( final UserContingent contingent ) {
    ContingentManager cm = (ContingentManager)ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
    long hddUsed = contingent.getUsedHardDiskSpace();
    long hddQuota = cm.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, contingent.getUserID() );
    long comparisonsUsed = contingent.getUsedComparison();
    long comparisonsQuota = cm.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, contingent.getUserID() );
    long pagesQuota = cm.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, contingent.getUserID() );
    Contingent contingentData = new Contingent( hddUsed, hddQuota, comparisonsUsed, comparisonsQuota, pagesQuota );
    return contingentData;
  }

  /**
   * Sends all page differences of passed pages
   * 
   * @param diffGroups list of diffGroups which will be send to the client
   * @param scrollWindows scroll windows data. may be null
   * @param apriori diff count of diffs which were removed automatically
   */
  public void sendPageDiffGroups( ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffGroups,
                                  ArrayList<ScrollWindow> scrollWindows, int apriori ) {
    // scrollWindows is passed through as given, so null is sent when the caller has none.
    connection.sendEvent( "pagediffgroups", new PageDiffs( diffGroups, scrollWindows, apriori ) );
  }
}
