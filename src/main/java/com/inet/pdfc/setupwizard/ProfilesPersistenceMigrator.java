/*
 * Claims the per-user pdfc/profiles.string file during user folder migration but leaves its
 * contents unmigrated, because migrate is empty; everything else comes from
 * ProfilePersistenceMigrator.
 */
package com.inet.pdfc.setupwizard;

import com.inet.id.GUID;
import com.inet.pdfc.setup.ProfilePersistenceMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Migrator for profiles.string 
 */
public class ProfilesPersistenceMigrator extends ProfilePersistenceMigrator
                                           implements PersistenceUserFolderMigrator {

  @Override
  public boolean isResponsibleFor( Path path )
  {
    // Path.endsWith compares whole name elements, not characters, so only a file named
    // profiles.string directly under a pdfc directory matches; a file named myprofiles.string does
    // not.
    return path.endsWith( "pdfc/profiles.string" );
  }

  @Override
  public void migrate( Path filetoMigrate, GUID userAccountId, MutableUserData userData ) throws IOException
  {
    // the stored profiles are intentionally not migrated
  }
}
