// Stand-in for the platform's interface com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Moves a file of an old user folder of the persistence into the data of the user account.
 */
public interface PersistenceUserFolderMigrator {

    /**
     * @param path the path of the file relative to the user folder
     * @return true if this migrator handles the file
     */
    boolean isResponsibleFor( Path path );

    /**
     * @param filetoMigrate the file
     * @param userAccountId the account of the user
     * @param userData receives the values of the fields of the account
     * @throws IOException if the file can not be read
     */
    void migrate( Path filetoMigrate, GUID userAccountId, MutableUserData userData ) throws IOException;
}
