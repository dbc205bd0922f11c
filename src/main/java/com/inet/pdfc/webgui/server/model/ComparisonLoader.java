package com.inet.pdfc.webgui.server.model;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * loads comparisons and their profiles
 *
 */
public class ComparisonLoader {

    private PersistenceFactory persistenceFactory;

    private ProfilePersistenceManager profilePersistenceManager =
        PluginManager.getSingleInstance( ProfilePersistenceManager.class );

    /**
     * Stays null unless a preview guid is given and loading succeeds. While it is null, profiles
     * are looked up per owner.
     */
    private List<ProfilePersistence> profiles = null;

    /**
     * creates a comparison loader without preloaded profiles
     */
    public ComparisonLoader() {
        this(null);
    }

    /**
     * creates a comparison loader that preloads all profiles for the given guid
     *
     * @param previewCompare the guid to load all profiles for, or null
     */
    public ComparisonLoader( GUID previewCompare ) {
        persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );

        if( previewCompare != null ) {
            try {
                // On failure the error is logged and profiles stays null, so later lookups fall
                // back to the owner's profiles.
                profiles = profilePersistenceManager.getAllProfiles( previewCompare );
            } catch( IOException ex ) {
                PDFCWebGuiServerPlugin.LOGGER.error( ex );
            }
        }
    }

    /**
     * @param guid the comparison to load
     * @return the comparison construction information
     * @throws IOException if reading the information fails
     */
    public ComparisonRecord loadComparison( GUID guid ) throws IOException {
        ComparePersistence persistence = persistenceFactory.getPersistenceSystemAccess( guid );

        // A guid without persistence yields null instead of an exception.
        if( persistence == null ) {
            return null;
        }

        return createComparison( persistence );
    }

    /**
     * Retrieve information from the persistence.
     * 
     * @param persistence Compare or ComparePreview
     * @return a representation of information, like owner id, system access, first document name and so on
     */
    public ComparisonRecord createComparison( ComparePersistence persistence ) {

        String firstDocumentName = persistence.getMetaProperty( "first.name" );
        String secondDocumentName = persistence.getMetaProperty( "second.name" );
        GUID owner = persistence.getOwnerID();

        Properties metaData = persistence.getMetaData();
        ProfilePersistence configuration = null;

        // we need to determine the correct configuration.
        String configurationGuidString = metaData.getProperty( "configuration.guid" );
        // A missing or empty guid leaves the configuration null, so the profile name sent to the
        // client is null.
        if( configurationGuidString != null && !configurationGuidString.isEmpty() ) {
            try {
                GUID configurationGuid = GUID.valueOf( configurationGuidString );
                // With preloaded profiles, a guid that is not in the list gives no profile, and
                // the owner's profiles are not consulted.
                if( profiles != null ) {
                    // search the preloaded profiles
                    for( ProfilePersistence profilePersistence : profiles ) {
                        if( profilePersistence.getGUID().equals( configurationGuid ) ) {
                            configuration = profilePersistence;
                            break;
                        }
                    }
                } else {
                    // load the profile of the owner
                    configuration = profilePersistenceManager.getProfile( owner, configurationGuid );
                }
            } catch( IllegalArgumentException | IOException ex ) {
                // An unparsable guid or a failed load is logged, and the comparison is still
                // returned without a profile.
                PDFCWebGuiServerPlugin.LOGGER.error( ex );
            }
        }

        // Encodes both preview flags, for example "true_false" when only the first document has a
        // preview image.
        String previewID = persistence.hasPreviewImage( true ) + "_" + persistence.hasPreviewImage( false );
        long size = persistence.getTotalSize();
        long differences = 0;
        try {
            // A missing or non-numeric count leaves differences at 0. parseLong throws on null,
            // and that exception is caught here.
            differences = Long.parseLong( metaData.getProperty( "differences.count" ) );
        } catch( Exception ex ) {
            // ignore
        }

        return new ComparisonRecord( persistence.getGUID(), owner, persistence.getCompareState().getState(),
                                     persistence.getPublicationMode(), persistence.getAllowedUsersOrGroups(), metaData,
                                     firstDocumentName, secondDocumentName, previewID, configuration, size, differences );
    }

    /**
     * Helper class that holds temporary information until it is converted
     */
    public static class ComparisonRecord {

        private GUID guid;

        private GUID owner;

        private Properties metaData;

        private String firstDocumentName;

        private String secondDocumentName;

        private String previewID;

        private long size;

        private long differences;

        private State state;

        private ProfilePersistence profilePersistence;

        private ComparePersistence.PUBLICATION_MODE publishing;

        private long groupCount;

        private long userCount;

        private ArrayList<ComparePersistence.UserOrGroup> allowedUsersOrGroups;

        /**
         * Creates a new {@link ComparisonRecord}
         *
         * @param guid the guid of the comparison
         * @param owner the owner of the comparison
         * @param state the state of the comparison
         * @param publishing the {@link ComparePersistence.PUBLICATION_MODE}
         * @param allowedUsersOrGroups the users and groups the comparison is published to
         * @param metaData properties that should be transmitted to the client
         * @param firstDocumentName the documents name
         * @param secondDocumentName the second documents name
         * @param previewID the id of the preview
         * @param profilePersistence the profile of the comparison
         * @param size the comparisons size
         * @param differences the count of differences
         */
        public ComparisonRecord( GUID guid, GUID owner, State state, ComparePersistence.PUBLICATION_MODE publishing,
                                 Set<ComparePersistence.UserOrGroup> allowedUsersOrGroups, Properties metaData, String firstDocumentName,
                                 String secondDocumentName, String previewID, ProfilePersistence profilePersistence,
                                 long size, long differences ) {
            this.guid = guid;
            this.owner = owner;
            this.state = state;
            this.publishing = publishing;
            // Copied into a list so that describePublication can read the single entry by index.
            // The order follows the set's iteration order.
            this.allowedUsersOrGroups = new ArrayList<>( allowedUsersOrGroups );
            this.metaData = metaData;
            this.firstDocumentName = firstDocumentName;
            this.secondDocumentName = secondDocumentName;
            this.previewID = previewID;
            this.profilePersistence = profilePersistence;
            this.size = size;
            this.differences = differences;

            // The counts are computed only for two or more entries, which is the only case that
            // reads them; otherwise both stay 0. For example, two users and one group give 2 and
            // 1.
            if( allowedUsersOrGroups.size() > 1 ) {
                this.userCount = allowedUsersOrGroups.stream().filter( ( userOrGroup ) -> {
                    return userOrGroup.getType() == Type.user;
                } ).count();
                this.groupCount = allowedUsersOrGroups.size() - userCount;
            }
        }

        /**
         * @return the owner of the comparison
         */
        public GUID getOwnerID() {
            return owner;
        }

        /**
         * @return the id of the comparison
         */
        public GUID getID() {
            return guid;
        }

        /**
         * Transforms the information into an accessible version which can be send to the client
         * 
         * @param locale of enduser to send names in their language
         * @return transorm the record to its simplified version
         */
        public Comparison toComparison( Locale locale ) {
            String publishedBy = describePublication( locale );
            // Without a profile the client receives a null profile name.
            String comparisonProfileName = profilePersistence == null ? null : profilePersistence.getName( locale );
            return new Comparison( guid, owner, state, publishing, publishedBy, metaData, firstDocumentName, secondDocumentName,
                                   previewID, comparisonProfileName, size, differences );
        }

        /**
         * Create a human readable version of the state of the Comparison
         * 
         * @param locale of session
         * @return empty if private, published by user name or a description on how many users and groups
         */
        public String describePublication( Locale locale ) {
            String result = "";
            // Mode none always yields the empty string.
            if( publishing != ComparePersistence.PUBLICATION_MODE.none ) {
                // The thread locale is switched so the lookups run in the requested locale. It is
                // restored in finally, even when a lookup throws.
                Locale threadLocale = ClientLocale.getThreadLocale();
                try {
                    ClientLocale.setThreadLocale( locale );
                    UserManager userManager = UserManager.getInstance();
                    // Viewers other than the owner only see who published the comparison, and an
                    // unknown owner account yields a fallback message.
                    if( !owner.equals( userManager.getCurrentUserAccountID() ) ) {
                        UserAccount userAccount = userManager.getUserAccount( owner );
                        String userName = userAccount != null
                                ? userAccount.getDisplayName()
                                : PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.by.unknown" );
                        String msg = PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.by", userName );
                        result = msg;
                    } else {
                        switch( publishing ) {
                            case persistent_public:
                                // A public record with no entries has no access defined yet, so
                                // nothing is shown.
                                if( allowedUsersOrGroups.size() == 0 ) {
                                    // this public record has not yet defined an access
                                    result = "";
                                } else if( allowedUsersOrGroups.size() == 1 ) {
                                    // with only one user or group the message can be improved
                                    ComparePersistence.UserOrGroup uog = allowedUsersOrGroups.get( 0 );
                                    String name;
                                    if( uog.getType() == Type.user ) {
                                        UserAccount userAccount = userManager.getUserAccount( uog.getId() );
                                        name = userAccount != null
                                                ? userAccount.getDisplayName()
                                                : PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale,
                                                                                            "pdfc.published.custom.deleted.user" );
                                    } else {
                                        UserGroupInfo group = UserGroupManager.getInstance().getGroup( uog.getId() );
                                        name = group != null
                                                ? group.getDisplayName()
                                                : PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale,
                                                                                            "pdfc.published.custom.deleted.group" );
                                    }
                                    result =
                                        PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.custom", name );
                                } else {
                                    // Counts are bucketed into none, single or multi to choose the
                                    // message key. For example, 2 users and 1 group give
                                    // "pdfc.published.custom.multi.single" with arguments 2 and 1.
                                    String userCount = this.userCount == 0 ? "none" : (this.userCount == 1 ? "single" : "multi");
                                    String groupCount =
                                        this.groupCount == 0 ? "none" : (this.groupCount == 1 ? "single" : "multi");
                                    result = PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale,
                                                                                       "pdfc.published.custom." + userCount
                                                                                           + "." + groupCount,
                                                                                       Long.toString( this.userCount ),
                                                                                       Long.toString( this.groupCount ) );
                                }
                                break;
                            case onetime:
                            case persistent_hidden:
                                // Hidden and one-time publications show the public text only when
                                // at least one user or group is allowed.
                                if( allowedUsersOrGroups.size() > 0 ) {
                                    result = PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.public" );
                                }
                                break;
                            default:
                                result = "";
                        }
                    }
                } finally {
                    ClientLocale.setThreadLocale( threadLocale );
                }
            }

            return result;
        }
    }
}
