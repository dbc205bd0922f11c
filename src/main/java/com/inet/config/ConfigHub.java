package com.inet.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.lib.layout2.PreferencesAccess;

/**
 * Stellt User-Präferenzen im Preferences API bereit.
 */
public abstract class ConfigHub {

  // der interne Software-Baum in den Präferenzen
  static final String CONFIG_PATH = "/com/inet/report/config/cc";

  public static final String DEFAULT_NAME = "Default";

  /**
   * Temporäre, nicht dauerhafte Konfigurationen. Dienen der direkten Konfigurierung, ohne (sofort) in einem
   * eigene Knoten zu speichern.
   */
  static final String TEMP_NAME = "Temp";

  static final String USER_NAME = "User";

  static final String SYSTEM_NAME = "System";

  /**
   * Der Konfigurationsname der temporären Standard-Konfigurationsspeicherung.
   */
  public static final String TEMP_DEFAULT_NAME = "<temporary default>";

  /**
   * Das Singleton
   */
  private static ConfigHub instance;

  /*
   * Methode zur Bereitstellung eines Konfigurationsmanagers.
   */
  public static ConfigHub getInstance() {
    // Created lazily on the first call by loading the implementation class by name. Later calls
    // return the same instance until setInstance replaces it. This check is not synchronized.
    if (instance == null) {
      try {
        instance = (ConfigHub)Class.forName("com.inet.config.j").newInstance();
      } catch (Exception ex) {
        // Any failure is rethrown as NoClassDefFoundError with the original exception as its
        // cause. This covers a missing class, a failing constructor, or a class that is not a
        // ConfigHub, because the cast is inside the try.
        throw (NoClassDefFoundError)new NoClassDefFoundError("com.inet.config.j").initCause(ex);
      }
    }
    return instance;
  }

  static void setInstance(ConfigHub hub) {
    // The previous instance is shut down before it is replaced. Passing null lets the next
    // getInstance call create a new one.
    stop();
    instance = hub;
  }

  /*
   * Stops the current configuration manager, if there is one.
   */
  static void stop() {
    // Only shuts the instance down. The reference is kept, so getInstance still returns the
    // stopped instance afterwards.
    if (instance != null) {
      instance.shutdown();
    }
  }

  /*
   * Shuts down this configuration manager.
   */
  abstract void shutdown();

  /**
   * Copies the configuration found at fromScope,fromName to toScope,toName. <br>
   *
   * @see ConfigNames
   */
  abstract public void copy(int fromScope, String fromName, final int toScope, String toName) throws SecurityException;

  /**
   * Creates and stores a new configuration for the given scope and name.
   *
   * @param scope the scope of the new configuration
   * @param name a non-zero length name for the configuration.
   * @return the new configuration.
   * @throws IllegalArgumentException if the name is invalid or the configuration already exists
   * @see ConfigNames
   */
  public abstract Configuration create(int scope, String name) throws SecurityException;

  /**
   * Deletes the given configuration.
   */
  abstract public void delete(Configuration config) throws SecurityException;

  /**
   * Deletes the configuration for the given scope and name. No exception is thrown when there is no such
   * configuration.
   *
   * @see ConfigNames
   */
  abstract public void delete(int scope, String name) throws SecurityException;

  /**
   * Export the requested configuration to an OutputStream
   */
  abstract public void export(int scope, String name, OutputStream stream) throws SecurityException, IOException;

  /**
   * Liest eine Konfiguration aus.
   *
   * @param scope der Scope der Konfiguration
   * @param name darf nicht null sein.
   * @return null, wenn keine Konfiguration für Scope und Namen existiert.
   * @exception SecurityException kann im Client bei unzureichenden Rechten kommen
   */
  @Nullable
  abstract public Configuration find(int scope, String name) throws SecurityException;

  /**
   * Same as {@link #find(int, String)}.
   */
  public Configuration getConfiguration(int scope, String name) throws SecurityException {
    return find(scope, name);
  }

  /**
   * Lists all configurations of the given scopes.
   *
   * @return the configurations
   */
  abstract public Configuration[] list(int scope);

  /**
   * Returns all valid host addresses.
   *
   * @return all valid host addresses.  An empty array is returned on error.
   */
  abstract public InetAddress[] getLocalAddresses();

  /**
   * Sets the current configuration. Changes to the configuration content must be stored using store().
   *
   * When <code>setCurrent(null)</code> is called then the remembered scope and name is forgotten.
   *
   * @see ConfigNames
   */
  abstract public void setCurrent(Configuration config);

  /**
   * Liefert die aktuelle Konfiguration.
   * Das ist die Konfiguration über dem zuletzt mit setCurrent gesetzten Namen.
   * Wurde setCurrent nicht aufgerufen oder mit null, dann ist das Standard
   * Konfiguration.
   *
   * @return aktuelle Konfiguration. Diese ist nie null.
   */
  @Nonnull
  abstract public Configuration getCurrent();

  /**
   * Imports the configuration from a given InputStream
   */
  abstract public void importConfig(int targetScope, String name, InputStream stream) throws SecurityException, IOException;

  /**
   * stores the given configuration.
   * when config is null then the configuration is deleted.
   */
  abstract public void store(int scope, String name, Configuration config) throws SecurityException;

  /**
   * Moves the configuration found at fromScope,fromName to toScope,toName. <br>
   *
   * @see ConfigNames
   */
  abstract public void move(int fromScope, String fromName, final int toScope, String toName) throws SecurityException;

  abstract public Configuration createTemp(Properties settings);

  abstract public void addListener(ConfigEventListener listener);

  abstract public void removeListener(ConfigEventListener listener);

  abstract public void addMigrator(SettingsProcessor migrator);

  abstract public void removeMigrator(SettingsProcessor migrator);

  /**
   * Tells if one is allowed to read the configuration stored in the given scope (system, user or temp) or not.
   */
  static public boolean canRead(int scope) {
    // Scopes are single bit codes: 1 system, 2 user, 4 temp. A combined value such as 3 is not
    // accepted here.
    boolean result = false;
    try {
      switch (scope) {
      // Temp configurations exist only in memory, so they are always readable.
      case Configuration.SCOPE_TEMP: // temp
        result = true;
        break;
      case 2: // user
        result = PreferencesAccess.isUserReadable(CONFIG_PATH);
        break;
      case 1: // system
        result = PreferencesAccess.isSystemReadable(CONFIG_PATH);
        break;
      default:
        // IllegalArgumentException is not a SecurityException, so it reaches the caller instead of
        // turning into false.
        throw new IllegalArgumentException(scope + "");
      }

    } catch (SecurityException ex) {
      // in diesem Fall ist nichts erlaubt.

    }
    return result;
  }

  /*
   * Tells if one is allowed to write the configuration stored in the given scope or not.
   */
  static public boolean canWrite(int scope) {
    // Same scope codes as canRead. A SecurityException from the preference check leaves the result
    // false.
    boolean result = false;
    try {
      switch (scope) {
      case Configuration.SCOPE_TEMP: // temp
        result = true;
        break;
      case 2: // user
        result = PreferencesAccess.isUserWritable(CONFIG_PATH);
        break;
      case 1: // system
        result = PreferencesAccess.isSystemWritable(CONFIG_PATH);
        break;
      default:
        throw new IllegalArgumentException(scope + "");
      }
    } catch (SecurityException ex) {
      // in diesem Fall ist nichts erlaubt.

    }
    return result;
  }

  /**
   * Only the exact values 1, 2 and 4 produce a name. Any other value, including a combined mask
   * such as 3, gives an empty string.
   */
  static public String scopeName(int scope) {
    StringBuffer result = new StringBuffer();
    if (scope == 1) {
      result.append(SYSTEM_NAME);
    }
    if (scope == 2) {
      result.append(USER_NAME);
    }
    if (scope == Configuration.SCOPE_TEMP) {
      result.append(TEMP_NAME);
    }
    return result.toString();
  }

  /**
   * Same as {@link #getCurrent()} of the instance.
   */
  public static Configuration getConfiguration() {
    return getInstance().getCurrent();
  }

  /**
   * Same as {@link #setCurrent(Configuration)}.
   */
  public void setActiveConfiguration(Configuration config) {
    setCurrent(config);
  }

  /**
   * Same as {@link #getCurrent()}.
   */
  public Configuration getActiveConfiguration() {
    return getCurrent();
  }

  /**
   * Same as {@link #find(int, String)}.
   */
  public Configuration findConfiguration(int scope, String name) throws SecurityException {
    return find(scope, name);
  }

  /**
   * Same as {@link #list(int)}.
   */
  public Configuration[] getConfigurations(int scope) {
    return list(scope);
  }

  /**
   * Same as {@link #importConfig(int, String, InputStream)}.
   */
  public void importConfiguration(int targetScope, String name, InputStream stream) throws SecurityException, IOException {
    importConfig(targetScope, name, stream);
  }

  /**
   * Same as {@link #store(int, String, Configuration)}.
   */
  public void saveConfiguration(int scope, String name, Configuration config) throws SecurityException {
    store(scope, name, config);
  }

  /**
   * Same as {@link #canRead(int)}.
   */
  public static boolean isReadable(int scope) {
    return canRead(scope);
  }

  /**
   * Same as {@link #canWrite(int)}.
   */
  public static boolean isWritable(int scope) {
    return canWrite(scope);
  }

  /**
   * Same as {@link #canWrite(int)}.
   */
  public static boolean isScopeWritable(int scope) {
    return canWrite(scope);
  }

  /**
   * Same as {@link #scopeName(int)}.
   */
  public static String getScopeName(int scope) {
    return scopeName(scope);
  }

}
