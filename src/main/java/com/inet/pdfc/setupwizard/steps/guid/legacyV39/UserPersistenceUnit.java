/*
 * Holds one user account as two string maps meant for JSON storage. properties keeps the account
 * type, the two timestamps and the active flag as text, and the login settings and permissions as
 * nested JSON strings. fields is kept as given. The getters parse these strings back and fall back
 * to defaults when a value is missing or unreadable. So a unit from
 * createReplacementForCorruptedData, with both maps null, still returns a type, timestamps, an
 * active flag and fields.
 */
package com.inet.pdfc.setupwizard.steps.guid.legacyV39;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Persistence unit of a user account.
 */
@JsonData
public class UserPersistenceUnit {

  private static final String        PROPERTY_TYPE          = "accountType";

  private static final String        PROPERTY_LASTMODIFIED  = "lastModified";

  private static final String        PROPERTY_LASTACCESS    = "lastAccess";

  private static final String        PROPERTY_ACTIVE        = "active";

  private static final String        PROPERTY_LOGINSETTINGS = "loginSettings";

  private static final String        PROPERTY_PERMISSIONS   = "permissions";

  /**
   * Keys are the PROPERTY_ constants; all values are text, e.g. lastModified 1500 is stored as
   * "1500".
   */
  private HashMap<String, String>    properties;

  private HashMap<String, String>    fields;

  /**
   * Leaves both maps null, so every property lookup yields null and the getters use their
   * fallbacks.
   */
  private UserPersistenceUnit() {
  }

  public UserPersistenceUnit(UserAccountType type, long lastModified, long lastAccess, boolean active,
                             HashMap<String, String> fields, List<LoginSettings> loginSettings,
                             Set<String> permissions) {
    properties = new HashMap<>();
    // getAccountType reads this back with valueOf; a null type would throw here on name().
    properties.put(PROPERTY_TYPE, type.name());
    properties.put(PROPERTY_LASTMODIFIED, String.valueOf(lastModified));
    properties.put(PROPERTY_LASTACCESS, String.valueOf(lastAccess));
    properties.put(PROPERTY_ACTIVE, String.valueOf(active));

    // Both collections are nested as JSON text inside a string value and parsed back with a
    // parameterized type in their getters.
    properties.put(PROPERTY_LOGINSETTINGS, new Json().toJson(loginSettings));
    properties.put(PROPERTY_PERMISSIONS, new Json().toJson(permissions));

    // The map is stored by reference, and getFields returns this same object.
    this.fields = fields;
  }

  public static UserPersistenceUnit createReplacementForCorruptedData() {
    return new UserPersistenceUnit();
  }

  public UserAccountType getAccountType() {
    try {
      // A missing type passes null to valueOf, which throws NullPointerException; an unknown name
      // throws IllegalArgumentException; both give Standard.
      return UserAccountType.valueOf(getProperty(PROPERTY_TYPE));
    } catch (NullPointerException | IllegalArgumentException e) {
      return UserAccountType.Standard;
    }
  }

  public long getLastModified() {
    try {
      // A missing value also throws NumberFormatException, so an empty or corrupt unit reports the
      // current time as last modified.
      return Long.parseLong(getProperty(PROPERTY_LASTMODIFIED));
    } catch (NumberFormatException e) {
      return System.currentTimeMillis();
    }
  }

  public long getLastAccess() {
    try {
      return Long.parseLong(getProperty(PROPERTY_LASTACCESS));
    } catch (NumberFormatException e) {
      return 0L;
    }
  }

  public boolean isActive() {
    // Anything but "true" (case ignored), including a missing value, means inactive.
    return Boolean.parseBoolean((getProperty(PROPERTY_ACTIVE)));
  }

  public HashMap<String, String> getFields() {
    // A missing map yields a new empty map that is not stored, so changes to it are lost.
    return fields == null ? new HashMap<>() : fields;
  }

  @SuppressWarnings({ "unchecked" })
  public List<LoginSettings> getLoginSettings() {
    try {
      String property = getProperty(PROPERTY_LOGINSETTINGS);
      // Only JsonException is caught and becomes an empty list.
      return (List<LoginSettings>) new Json().fromJson(property,
                                                       new JsonParameterizedType(List.class, new Type[] { LoginSettings.class }));
    } catch (JsonException e) {
      return new ArrayList<>();
    }
  }

  @SuppressWarnings({ "unchecked" })
  public Set<String> getPermissions() {
    try {
      String property = getProperty(PROPERTY_PERMISSIONS);
      return (Set<String>) new Json().fromJson(property, new JsonParameterizedType(Set.class, new Type[] { String.class }));
    } catch (JsonException ex) {
      return new HashSet<>();
    }
  }

  private String getProperty(String key) {
    // With properties null, as after createReplacementForCorruptedData, every key yields null.
    return properties == null ? null : properties.get(key);
  }

}
