// Stand-in for the platform's class com.inet.setupwizard.basicsteps.persistence.user.NoAvatarMigrator (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.nio.file.Path;

/**
 * The migrator of the avatar images of the old user folders for applications without avatars: it drops them.
 */
public class NoAvatarMigrator implements PersistenceUserFolderMigrator {

    @Override
    public boolean isResponsibleFor( Path path ) {
        return path.getFileName().toString().startsWith( "avatar" );
    }

    @Override
    public void migrate( Path filetoMigrate, GUID userAccountId, MutableUserData userData ) {
        // the application shows no avatars
    }
}
