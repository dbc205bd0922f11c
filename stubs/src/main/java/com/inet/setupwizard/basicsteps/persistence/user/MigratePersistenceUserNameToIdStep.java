// Stand-in for the platform's class com.inet.setupwizard.basicsteps.persistence.user.MigratePersistenceUserNameToIdStep (the maker's platform is not served by any registry).
// Older versions kept the data of a user in the persistence folder "users/<user name>"; an account has the folder
// "users/<ID>". The step moves each file of an old folder whose name is the display name of an account into the data
// of the account, by the first PersistenceUserFolderMigrator (registered or the avatar migrator) that handles it.
package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Moves the old user folders of the persistence into the data of the user accounts.
 */
public class MigratePersistenceUserNameToIdStep extends AutoSetupStep<EmptyStepConfig> {

    private static final StepKey STEP_KEY = new StepKey( "persistenceUserNameToId" );

    private final boolean deleteMigrated;

    private final PersistenceUserFolderMigrator avatarMigrator;

    /**
     * @param deleteMigrated true to remove an old folder when all its files are migrated
     * @param avatarMigrator the migrator of the avatar images
     */
    public MigratePersistenceUserNameToIdStep( boolean deleteMigrated, NoAvatarMigrator avatarMigrator ) {
        this.deleteMigrated = deleteMigrated;
        this.avatarMigrator = avatarMigrator;
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "Migration of the user folders";
    }

    @Override
    public boolean hasPendingTasks() {
        return Persistence.getInstance().resolve( "users" ).getChildren().stream().anyMatch( folder -> account( folder ) != null );
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 400 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return () -> "The user folders of an older version are moved into the user accounts.";
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> parameters ) throws StepExecutionException {
        List<PersistenceUserFolderMigrator> migrators = new ArrayList<>( ServerPluginManager.getInstance().get( PersistenceUserFolderMigrator.class ) );
        migrators.add( avatarMigrator );
        for( PersistenceEntry folder : Persistence.getInstance().resolve( "users" ).getChildren() ) {
            UserAccount account = account( folder );
            if( account == null ) {
                continue;
            }
            MutableUserData data = new MutableUserData();
            List<PersistenceEntry> files = new ArrayList<>();
            collect( folder, files );
            boolean all = true;
            for( PersistenceEntry file : files ) {
                Path path = Paths.get( file.getPath().substring( folder.getPath().length() + 1 ) );
                PersistenceUserFolderMigrator migrator = migrators.stream().filter( m -> m.isResponsibleFor( path ) ).findFirst().orElse( null );
                if( migrator == null ) {
                    all = false;
                    continue;
                }
                try {
                    migrator.migrate( Paths.get( file.toURL().toURI() ), account.getID(), data );
                } catch( IOException | URISyntaxException ex ) {
                    throw new StepExecutionException( ex );
                }
            }
            UserManager.getInstance().updateUserData( account.getID(), data );
            if( deleteMigrated && all ) {
                folder.deleteTree();
            }
        }
    }

    /**
     * @return the account whose display name is the name of an old user folder, null for the folder of an account
     */
    private static UserAccount account( PersistenceEntry folder ) {
        if( folder.resolve( "fields.properties" ).exists() ) {
            return null;
        }
        UserManager users = UserManager.getInstance();
        for( GUID id : users.getAllUserAccountIDs() ) {
            UserAccount account = users.getUserAccount( id );
            if( account != null && account.getDisplayName().equals( folder.getName() ) ) {
                return account;
            }
        }
        return null;
    }

    private static void collect( PersistenceEntry entry, List<PersistenceEntry> files ) {
        for( PersistenceEntry child : entry.getChildren() ) {
            if( hasValue( child ) ) {
                files.add( child );
            }
            collect( child, files );
        }
    }

    /**
     * @return true if the entry has a value; exists() is also true for an entry with children only
     */
    private static boolean hasValue( PersistenceEntry entry ) {
        try( InputStream in = entry.getInputStream() ) {
            return in != null;
        } catch( IOException ex ) {
            return false;
        }
    }
}
