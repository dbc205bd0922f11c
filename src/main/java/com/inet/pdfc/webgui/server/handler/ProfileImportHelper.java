/*
 * Stores an imported profile under a name unique for its user. The name comes from the profile's
 * own PROFIL_NAME value, or else from the upload file name without ".xml".
 * findAvailableProfileName then appends " (2)", " (3)" and so on until the name is free. The
 * chosen name is written into the profile before it is persisted. The result bundles the new GUID,
 * the final name and a freshly built list of the user's profiles.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.server.events.InitialDataSender;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.permissions.SystemPermissionChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates imported profiles with a name that is unique for the user.
 */
final class ProfileImportHelper {

  static @Nonnull ImportResult createImportedProfile(@Nonnull ProfilePersistenceManager persistenceManager,
                                                     @Nonnull GUID userId,
                                                     @Nonnull SourceProfile profile,
                                                     @Nullable String originalName,
                                                     @Nonnull Locale locale) throws IOException {
    String storedName = profile.getString("PROFIL_NAME");
    String importedName;
    // A non-blank stored name wins and is only trimmed; the file name is used only when the
    // profile carries no usable name.
    if (storedName != null && !storedName.isBlank()) {
      importedName = storedName.trim();
    } else {
      importedName = normalizeProfileName(originalName);
    }
    // This is reached when both sources are empty, e.g. no stored name and a file named ".xml".
    if (importedName.isEmpty()) {
      throw new IllegalArgumentException("The imported profile has no name.");
    }

    String profileName = findAvailableProfileName(persistenceManager, userId, importedName);
    // Set before create so the persisted profile carries the deduplicated name, not the one from
    // the file.
    profile.putValue("PROFIL_NAME", profileName);
    ProfilePersistence profilePersistence = persistenceManager.create(userId, profile);
    // Built after create, so the returned list already contains the new profile; the administrator
    // flag comes from the current caller's permissions.
    ArrayList<CompareProfile> compareProfiles = InitialDataSender.buildCompareProfiles(
            persistenceManager,
            userId,
            SystemPermissionChecker.isAdministrator(),
            locale);
    return new ImportResult(profilePersistence.getGUID(), profileName, compareProfiles);
  }

  /**
   * The suffix is always appended to preferredName, never to the previous candidate. If "Report"
   * and "Report (2)" are taken, the result is "Report (3)" and not "Report (2) (3)". The loop ends
   * only once a candidate passes isProfileNameAvailable.
   */
  static @Nonnull String findAvailableProfileName(@Nonnull ProfilePersistenceManager persistenceManager,
                                                  @Nonnull GUID userId,
                                                  @Nonnull String preferredName) throws IOException {
    String candidate = preferredName;
    int suffix = 2;
    while (!isProfileNameAvailable(persistenceManager, userId, candidate)) {
      candidate = preferredName + " (" + suffix++ + ")";
    }
    return candidate;
  }

  /**
   * A name is free only if the manager's checkProfileName accepts it and no existing profile of
   * the user has the same PROFIL_NAME ignoring case. So "report" is blocked by "Report", and every
   * check walks all of the user's profiles.
   */
  private static boolean isProfileNameAvailable(@Nonnull ProfilePersistenceManager persistenceManager,
                                                @Nonnull GUID userId,
                                                @Nonnull String profileName) throws IOException {
    if (!persistenceManager.checkProfileName(userId, profileName)) {
      return false;
    }
    for (ProfilePersistence existingProfile : persistenceManager.getAllProfiles(userId)) {
      if (profileName.equalsIgnoreCase(existingProfile.getProfile().getString("PROFIL_NAME"))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Null becomes "". One trailing ".xml" is removed case-insensitively, e.g. " Report.XML " gives
   * "Report" and "a.xml.xml" gives "a.xml". Locale.ROOT keeps the lower-casing independent of the
   * server locale.
   */
  static @Nonnull String normalizeProfileName(@Nullable String rawName) {
    String profileName = rawName == null ? "" : rawName.trim();
    if (profileName.toLowerCase(Locale.ROOT).endsWith(".xml")) {
      profileName = profileName.substring(0, profileName.length() - 4).trim();
    }
    return profileName;
  }

  /**
   * The get-prefixed accessors duplicate the record's own accessors; ImportProfileMethod uses
   * getGuid and getCompareProfiles.
   */
  record ImportResult(GUID guid, String profileName, ArrayList<CompareProfile> compareProfiles) {

    public GUID getGuid() {
      return guid;
    }

    public String getProfileName() {
      return profileName;
    }

    public ArrayList<CompareProfile> getCompareProfiles() {
      return compareProfiles;
    }
  }
}
