// Stand-in for the platform's class com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import com.inet.id.GUID;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Moves the text of a file of the old user folders into a field of the user account.
 */
public class StringPersistenceValueToUserFieldMigrator implements PersistenceUserFolderMigrator {

    private final Path file;

    private final UserField<String> field;

    /**
     * @param file the path of the file relative to the user folder
     * @param field the field that receives the text
     */
    public StringPersistenceValueToUserFieldMigrator( Path file, UserField<String> field ) {
        this.file = file;
        this.field = field;
    }

    @Override
    public boolean isResponsibleFor( Path path ) {
        return path.endsWith( file );
    }

    @Override
    public void migrate( Path filetoMigrate, GUID userAccountId, MutableUserData userData ) throws IOException {
        userData.put( field, Files.readString( filetoMigrate ) );
    }
}
