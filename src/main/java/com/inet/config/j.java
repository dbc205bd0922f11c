package com.inet.config;

import com.inet.lib.core.OS;
import com.inet.lib.layout2.IoUtils;
import com.inet.lib.layout2.Platform;
import com.inet.lib.layout2.PreferencesAccess;
import com.inet.logging.LogManager;
import com.inet.logging.Logger2;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads and saves configurations. Also it implements some special behavior to determine the current configuration.<br>
 * These are:<br>
 * <ul>
 * <li>fallback to the default config, if the currently selected name does not exists
 * <li>use System properties to set the current config name and scope
 * </ul>
 *
 */
public class j extends ConfigurationManager {

  /**
   * The special int value, that is not in the valid range of a scope.
   */
  private final static int NONE = -1;

  /**
   * A value that is stored in each configuration written by this instance. A separate thread checks every 30
   * seconds whether the value stored in the current configuration has changed, so that changes made by another
   * process to the same configuration nodes are noticed.
   */
  private long timestamp;

  /**
   * Set to true in the shutdown() method. This is useful when the thread running the monitor method should stop with is
   * work normally and no interrupt was detected.
   */
  private boolean stopped;

  /**
   * Die aktuelle Konfiguration.
   * currentName existiert nicht mehr, wenn currentScope==-1
   */
  private Configuration currentConfig;

  /**
   * Der Name der aktuellen Konfiguration.
   */
  private String currentName;

  /**
   * Der Scope der aktuellen Konfiguration.
   */
  private int currentScope = NONE;

  /**
   * List of listeners that get called, when a configuration changes, is created or stored.
   */
  private final List<ConfigEventListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Set around multi-step operations in copy and importConfig. Nested create and store calls then
   * fire no events, and the operation fires one summary event afterwards.
   */
  private boolean suppressEvents;

  /** Map of temporary configs */
  private Map<String, Configuration> tempConfigs = new ConcurrentHashMap<>();

  private final PreferenceProvider provider;

  private List<SettingsProcessor> migrators = new CopyOnWriteArrayList<>();
  /**
   * Configurations already passed to the migrators, so addMigrator can run a late migrator on
   * them. Weak keys do not keep otherwise unused configurations alive.
   */
  private Map<Configuration, Configuration> knownConfigs = Collections.synchronizedMap(new WeakHashMap<Configuration, Configuration>());

  private ChangeMonitor monitor;

  /**
   * Creates a new instance with the default preference provider.
   */
  public j() {
    this(new DefaultPreferenceProvider());
  }

  /**
   * Erzeugt eine neue Instanz mit dem angegebenen Provider und startet den Änderungsmonitor.
   *
   */
  j(PreferenceProvider provider) {
    this.provider = provider;

    monitor = new ChangeMonitor();
    // The monitor thread starts as soon as the instance exists. It stops only through shutdown(),
    // or with the JVM because it is a daemon.
    monitor.start();
  }

  private static boolean isUserScope(int scope) {
    // Scopes passed to list may be OR-ed bit masks; for example, 3 means user and system.
    return (scope & 2) != 0;
  }

  /**
   * Kopiert die Konfiguration mit dem Scope, Namen fromScope, fromName nach toScope, toName.
   *
   * @throws SecurityException bei unzureichenden Rechten
   */
  @Override
  public void copy(int fromScope, String fromName, int toScope, String toName) throws SecurityException {
    // The source must exist and the target must not. Create and putAll run with events suppressed,
    // so listeners see only the type 5 event. If either step throws, no event fires.
    Configuration config = find(fromScope, fromName);
    if (config == null) {
      throw new IllegalArgumentException("trying to copy non-existent configuration");
    }
    if (find(toScope, toName) != null) {
      throw new IllegalArgumentException("trying to copy to already existing configuration");
    }
    Configuration newConfig = null;
    suppressEvents = true;
    try {
      newConfig = create(toScope, toName);
      newConfig.putAll(config.getProperties());
    } finally {
      suppressEvents = false;
    }
    fireEvent(newConfig, 5);
  }

  @Override
  public Configuration create(int scope, String name) throws SecurityException {
    // Non-temp names become child node names under the scope's preferences node. A '/' would
    // address a nested node instead.
    if (!isValidName(name)) {
      throw new IllegalArgumentException("illegal name: "+ name);
    }

    if (find(scope, name) != null) {
      throw new IllegalArgumentException("configuration already exists for scope " + scope + " and name " + name);
    }

    // Temp configurations only go into the in-memory map. All others are written at once through
    // store, which also stamps them with the timestamp.
    Configuration conf = newConfig(scope, name);
    notifyMigrators(conf);
    if (scope == Configuration.SCOPE_TEMP) {
      tempConfigs.put(name, conf);
    } else {
      store(scope, name, conf);
    }
    fireEvent(conf, 1);
    return conf;
  }

  private boolean isValidName(String name) {
    return name != null
      && name.length() > 0
      && name.indexOf('/') == -1;
  }

  /**
   * Löscht den übergebenen Config. Tritt das Event configDeleted auf.
   *
   * @exception SecurityException darf nicht ausgeführt werden
   */
  @Override
  public void delete(Configuration config) throws SecurityException {
    delete(config.getScope(), config.getName());
  }

  /**
   * Löscht die Config mit scope und name. Tritt das Event configDeleted auf. Gibt es keine Config wird nix gemacht.
   *
   * @exception SecurityException darf nicht ausgeführt werden
   */
  @Override
  public void delete(int scope, String name) throws SecurityException {
    // Deleting is storing null. A missing configuration causes no event, but if its scope and name
    // match the current one, the current configuration is still reset.
    store(scope, name, null);
  }

  @Override
  public void export(int scope, String name, OutputStream stream) throws SecurityException, IOException {
    Configuration config = find(scope, name);
    Properties properties = config.getProperties();
    properties.store(stream, null);
  }

  @Override
  @Nullable
  public Configuration find(int scope, String name) throws SecurityException {
    // The cached current instance is only returned while an explicit scope is set. Otherwise a
    // fresh object is loaded on each call.
    if (currentConfig != null && currentScope != NONE && currentConfig.getScope() == scope && currentConfig.getName().equals(name)) {
      return currentConfig;
    } else {
      return loadConfig(scope, name);
    }
  }

  /**
   * Never creates a node. Each call for an existing node builds a new wrapper and runs the
   * migrators on it. A BackingStoreException is logged and gives null. A SecurityException gives
   * null if the provider reports the scope readable; otherwise it is rethrown.
   */
  private Configuration loadConfig(int scope, String name) throws SecurityException {
    if (scope == Configuration.SCOPE_TEMP) {
      return tempConfigs.get(name);
    } else {
      try {
        Preferences node = provider.getPreferences(scope);
        try {
          if (node.nodeExists(name)) {
            Configuration conf = newConfig(scope, name);
            notifyMigrators(conf);
            return conf;
          }
          // nicht vorhandene Config nicht anlegen
          return null;

        } catch (BackingStoreException ex) {
          LogManager.getDefaultLogger().error(ex);
        }
      } catch (SecurityException ex) {
        if (provider.canRead(scope)) {
          return null;

        }
        throw ex;

      }
    }
    return null;
  }

  @Override
  public Configuration[] list(int scope) {
    ArrayList<Configuration> list = new ArrayList<>();
    // Any non-empty combination of the three scope bits (1 to 7) is allowed.
    if (scope <= 0 || scope > 7) {
      throw new IllegalArgumentException("illegal scope: " + scope);
    }
    try {
      // User and system are listed in separate try blocks, so a failure in one still lets the
      // other be listed. The result order is user, then system, then temp.
      if (isUserScope(scope)) {
        String[] args = provider.getPreferences(2).childrenNames();
        for (String name : args) {
          list.add(find(2, name));
        }
      }
    } catch (BackingStoreException ex) {
      LogManager.getDefaultLogger().error(ex);
    } catch (SecurityException nsex) {
      // ignore, this is nothing that prevents us from interpreting the configs
      // it plainly means lack of user configs
    }
    try {
      if (isSystemScope(scope)) {
        String[] args = provider.getPreferences(1).childrenNames();
        for (String name : args) {
          list.add(find(1, name));
        }
      }
    } catch (BackingStoreException ex) {
      LogManager.getDefaultLogger().error(ex);
    } catch (SecurityException nsex) {
      // ignore, this is nothing that prevents us from interpreting the configs
      // it plainly means lack of system configs
    }
    if (isTempScope(scope)) {
      list.addAll(tempConfigs.values());
    }
    return list.toArray(new Configuration[0]);
  }

  @Override
  public InetAddress[] getLocalAddresses() {
    try {
      Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
      ArrayList<InetAddress> addresses = new ArrayList<>();
      while (enumeration.hasMoreElements()) {
        NetworkInterface networkInterface = enumeration.nextElement();
        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

        while (inetAddresses.hasMoreElements()) {
          InetAddress address = inetAddresses.nextElement();
          // Only non-loopback IPv4 addresses are returned; IPv6 addresses are skipped.
          if (address instanceof Inet4Address) {
            if (!address.isLoopbackAddress()) {
              addresses.add(address);
            }
          }
        }
      }
      // With no usable address, every interface and address is logged for diagnosis, and an empty
      // array is returned.
      if (addresses.size() == 0) {
        Logger2 logger = LogManager.getDefaultLogger();
        logger.error("No IPv4 address found for this system.");
        enumeration = NetworkInterface.getNetworkInterfaces();
        while (enumeration.hasMoreElements()) {
          NetworkInterface networkInterface = enumeration.nextElement();
          logger.error("\t" + networkInterface);
          Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

          while (inetAddresses.hasMoreElements()) {
            InetAddress address = inetAddresses.nextElement();
            logger.error("\t\t" + address);
          }
        }
      }
      return (InetAddress[])addresses.toArray(new InetAddress[addresses.size()]);
    } catch (SocketException ex) {
      LogManager.getDefaultLogger().error(ex);
    }
    return new InetAddress[0];
  }

  @Override
  public void setCurrent(Configuration config) {
    // Forgets the explicit choice and resets the timestamp to 0, then resolves again from system
    // properties and defaults. resolveCurrent may call setCurrent with the configuration it found.
    if (config == null) {
      LogManager.getDefaultLogger().debug("setCurrent(null) was called");
      currentScope = NONE;
      currentName = null;
      timestamp = 0;
      currentConfig = resolveCurrent();
      LogManager.getDefaultLogger().status("Setting current configuration to: " + ConfigHub.scopeName(currentConfig.getScope()) + "/" + currentConfig.getName());
    } else {
      int scope = config.getScope();
      String name = config.getName();
      currentScope = scope;
      currentName = name;
      currentConfig = config;

      // no console output for the temporary copy configuration
      if (currentScope != Configuration.SCOPE_TEMP || !currentName.equals(Configuration.TEMP_COPY_NAME)) {
        LogManager.getDefaultLogger().status("Setting current configuration to: " + ConfigHub.scopeName(scope) + "/" + name);
      }
    }
    // Type 0 fires on every call, including setCurrent(null).
    fireEvent(currentConfig, 0);
  }

  @Override
  @Nonnull
  public Configuration getCurrent() {
    try {
      // On first access the stored timestamp is adopted, so the monitor does not treat the
      // unchanged configuration as modified. Errors are only logged, and the value is resolved
      // again for the return.
      if (currentConfig == null) {
        LogManager.getDefaultLogger().debug("currentConfig was null");
        Configuration conf = resolveCurrent();
        String value = conf.get("timestamp");
        if (value != null) {
          timestamp = Long.valueOf(value);
        }
        setCurrent(conf);
      }
    } catch (Throwable ex) {
      LogManager.getDefaultLogger().error(ex);
    }
    return resolveCurrent();
  }

  /**
   * Liefert die außen eingestellte Konfiguration.
   *
   * @return Konfiguration zu currentScope und currentName oder die von außen eingestellte.
   */
  @Nonnull
  private Configuration resolveCurrent() {
    // Wurde setCurrent explizit gerufen?
    if (currentScope != NONE) {
      return find(currentScope, currentName);
    }
    // Ansonsten versuche aus der Prop des Systems zu lesen...
    Configuration conf = configFromProperties();
    if (conf != null) {
      setCurrent(conf);
      return conf;
    }
    boolean ownerIsSystem = false;
    // On Windows, a user name that ends in '$' and starts with the host name counts as the machine
    // account; for example, host "PC1" and user "PC1$". Under .NET, "SYSTEM" counts too. Such a
    // process never uses the user scope.
    if (OS.isWindows()) {
      try {
        String userName = System.getProperty("user.name").toUpperCase();

        if (userName.endsWith("$") && userName.startsWith(InetAddress.getLocalHost().getHostName().toUpperCase())) {
          ownerIsSystem = true;

        } else if (Platform.isDotNet() && userName.equals("SYSTEM")) {
          ownerIsSystem = true;

        }
      } catch (Exception ex) {
        // testweise, die System Prop auszulesen ging nicht...

      }
    }
    if (!ownerIsSystem) {
      if (PreferencesAccess.isUserReadable(CONFIG_PATH)) {
        conf = find(2, NAME_DEFAULT);
        if (conf != null) {
          return conf;
        }
      }
    }
    if (PreferencesAccess.isSystemReadable(CONFIG_PATH)) {
      conf = find(1, NAME_DEFAULT);
      if (conf != null) {
        return conf;
      }
    }

    conf = find(4, TEMP_DEFAULT_NAME);
    if (conf != null) {
      return conf;
    }

    Logger2 logger = LogManager.getDefaultLogger();
    logger.setLogLevel(3);
    logger.warn(
      "No Foxglove Suite configuration could be found! Creating a default, temporary(!) Foxglove Suite configuration called " + TEMP_DEFAULT_NAME + "...");
    logger.warn("auto-generating temporary configuration...");

    Configuration defaultconf = create(4, TEMP_DEFAULT_NAME);
    defaultconf.put(ConfigProperty.logLevels.getKey(), "{'Config':3,'Reporting':3}");
    tempConfigs.put(TEMP_DEFAULT_NAME, defaultconf);

    return defaultconf;
  }

  private void enableRemote(Configuration conf) {
    conf.put(ConfigProperty.remoteInterfaceEnabled.getKey(), "true");
  }

  /**
   * @return Konfig aus den System-Properties oder null
   */
  private Configuration configFromProperties() {
    String cfgprop;
    String fileprop;
    try {
      cfgprop = System.getProperty("clearreports.config");
      fileprop = System.getProperty("clearreports.configfile");
    } catch (java.lang.SecurityException ex) {
      // Props dürfen nicht gelesen werden -> keine Konfig
      cfgprop = null;
      fileprop = null;
    }
    Logger2 logger = LogManager.getDefaultLogger();

    // The expected form is a case-insensitive scope prefix, then '/', then the name. For example,
    // "user/myconfig" gives scope 2 and name "myconfig". Only the prefix is checked, so "USERX/a"
    // also parses as user. The name is the trimmed text after the first slash.
    if (cfgprop != null) {
      int scope = 0;
      String upperCfgProp = cfgprop.toUpperCase();
      if (upperCfgProp.startsWith("SYSTEM")) {
        scope = 1;
      } else if (upperCfgProp.startsWith("USER")) {
        scope = 2;
      } else if (upperCfgProp.startsWith("TEMP")) {
        scope = Configuration.SCOPE_TEMP;
      }
      if (scope != 0) {
        int pos = cfgprop.indexOf('/');
        if (pos != -1) {
          String name = cfgprop.substring(pos + 1).trim();
          logger.status("setting configuration from system property: " + cfgprop);
          try {
            if (!ConfigHub.canRead(scope)) {
              logger.error("scope '" + scopeName(scope) + "' not readable!!!");
            } else {
              Configuration conf = find(scope, name);
              if (conf != null) {
                return conf;
              } else {
                logger.error("no config could be found at '" + cfgprop + "'!!!");
              }
            }
          } catch (SecurityException ex) {
            // darf nicht gelesen werden. Gehen also von nicht gesetzter Konfiguration aus.
            logger.error("encountered SecurityException while trying to access " + cfgprop + "!");
            logger.error(ex);
          }
        } else {

          logger.error("no slash found in '" + cfgprop + "' - ClearReports.config should have a form such as 'USER/myconfig'");
        }
      } else {
        logger.error("scope could not be parsed from '" + cfgprop + "' - ClearReports.config should start with 'SYSTEM' or 'USER', e.g. 'USER/myconfig'");
      }
    }

    // Only consulted when the named configuration gave no result. The file is imported as the temp
    // configuration "<imported config>", replacing any earlier one, and that configuration is
    // returned.
    if (fileprop != null) {
      URL url = IoUtils.parseUrl(fileprop);
      if (url != null) {

        try {
          logger.status("manually importing " + fileprop + " and using as configuration...");
          InputStream stream = url.openStream();
          String configName = "<imported config>";
          this.importConfig(4, "<imported config>", stream);
          return (PreferencesConfiguration)find(4, "<imported config>");
        } catch (IOException ex) {
          LogManager.getDefaultLogger().error(ex);
          return null;
        } catch (SecurityException ex) {
          LogManager.getDefaultLogger().error(ex);
          return null;
        }
      } else {
        LogManager.getDefaultLogger().error("could not find properties file at location given: " + fileprop);
      }
    }

    return null;
  }

  /**
   * Imports the configuration from a given InputStream
   */
  @Override
  public void importConfig(int targetScope, String name, InputStream stream) throws SecurityException, IOException {
    Properties properties = new Properties();
    properties.load(stream);
    // stringPropertyNames returns a separate set, so removing keys while iterating is allowed.
    // Keys containing '/' are dropped.
    for (String key : properties.stringPropertyNames()) {
      if (key.contains("/")) {
        properties.remove(key);
      }
    }

    Configuration config = null;
    // The target is overwritten without an existence check. Events stay suppressed until
    // everything is stored, and then one type 4 event fires.
    suppressEvents = true;
    try {
      config = newConfig(targetScope, name);
      config.putAll(properties);
      notifyMigrators(config);
      store(targetScope, name, config);
    } finally {
      suppressEvents = false;
    }
    fireEvent(config, 4);
  }

  @Override
  public void store(int scope, String name, Configuration config) throws SecurityException {

    // Every stored configuration receives a new timestamp; the monitor compares it later.
    // The caller's object is modified.
    if(config != null) {
      config.put("timestamp",String.valueOf(Math.max(System.currentTimeMillis(), this.timestamp + 1)));
    }

    Configuration oldConfig;
    if (scope == Configuration.SCOPE_TEMP) {
      // In das Temp-Cache schreiben.
      if (config == null) {
        oldConfig = tempConfigs.remove(name);
        knownConfigs.remove(oldConfig);
      } else {
        // Anything other than a TempConfiguration with the same name is copied into a new
        // TempConfiguration. In that case the map holds a different object from the one passed in.
        if(config.getClass() != TempConfiguration.class || !name.equals(config.getName())) {
          TempConfiguration cs = new TempConfiguration(name);
          cs.putAll(config.getProperties());
          config = cs;
        }
        tempConfigs.put(name, config);
        oldConfig = config;
      }
    } else {
      // in persistenter Config-Speicher schreiben
      // Welche Konfiguration war vorher drin?
      oldConfig = find(scope, name);
      try {
        Preferences node = provider.getPreferences(scope);
        if (config != null) {
          // Lege Properties mit den intern benutzten Daten an.
          Properties properties = config.getProperties();
          // Schreibe die Properties. Alte Properties werden dann gelöscht.
          if( node.nodeExists( name ) ) {
            // den Node leeren und wieder komplett den Inhalt schreiben
            node.node(name).clear();
          }
          // The node ends up holding exactly the given properties. Keys missing from config are
          // removed.
          writeProperties(node.node(name), properties);
        } else {
          // Gelöschte Config auch aus den bekannten Configs entfernen
          if (node.nodeExists(name)) {
            node.node(name).removeNode();
          }
          knownConfigs.remove(oldConfig);
        }
      } catch (BackingStoreException ex) {
        LogManager.getDefaultLogger().error(ex);
      }
    }
    // Die Konfiguration wurde geschrieben, jetzt ist was zu tun, wenn sich die
    // gerade aktuelle Konfiguration geändert hat.
    if (currentConfig != null && currentConfig.getName().equals(name) && currentConfig.getScope() == scope) {
      if (config != null) {

        // Lade nun die geschriebene Konfiguration neu
        currentConfig = resolveCurrent();
        // timestamp der neu geladenen Config übernehmen
        String optValue = currentConfig.get("timestamp");
        if (optValue != null) {
          long newTime = Long.valueOf(optValue);
          if (this.timestamp != newTime) {
            this.timestamp = newTime;
          }
        }
      } else {
        // nun existiert die Config nicht mehr... Nochmal setzen, um auf Defaults zurückzugehen
        setCurrent(null);

      }
    }
    // Only a deletion that actually removed something fires here, with type 3. Writes fire nothing
    // in store.
    if (config == null && oldConfig != null) {
      fireEvent(oldConfig, 3);
    }
  }

  /**
   * Moves the configuration found at fromScope,fromName to toScope,toName.
   *
   * @throws SecurityException
   * @see ConfigNames
   */
  @Override
  public void move(int fromScope, String fromName, int toScope, String toName) throws SecurityException {

    // If copy throws, for example because the target exists, the source is kept.
    copy(fromScope, fromName, toScope, toName);
    delete(fromScope, fromName);
  }

  /**
   * Creates a temporary configuration from the given settings and makes it the current one.
   *
   * @param settings the settings of the new configuration
   * @return the new configuration
   */
  @Override
  public Configuration createTemp(Properties settings) {

    // Any previous "<temp copy>" is replaced without checks, and the new configuration becomes
    // current.
    Configuration config = newConfig(Configuration.SCOPE_TEMP, Configuration.TEMP_COPY_NAME);
    tempConfigs.put(Configuration.TEMP_COPY_NAME, config);

    config.putAll(settings);

    // let the migrators process the new configuration
    notifyMigrators(config);
    setCurrent(config);

    return config;
  }

  /**
   * Create a new configuration object for a given name and scope.
   *
   * @param scope scope of the configuration
   * @param name configuration name
   * @return a configuration object
   */
  private PreferencesConfiguration newConfig(int scope, String name) {
    PreferencesConfiguration conf;
    if (scope == Configuration.SCOPE_TEMP) {
      // Only the temp default gets the true flag and remote access enabled.
      if (name.equals(TEMP_DEFAULT_NAME)) {
        // the temp default, which we auto-enable remote access for
        conf = new TempConfiguration(name, true);
        enableRemote(conf);
      } else {
        // any other temp config
        conf = new TempConfiguration(name);
      }
    } else {
      // Konfiguration auf dem persistenten Config-Speicher
      Preferences node = provider.getPreferences(scope).node(name);
      BackingStore store = createStore(node);

      conf = new PreferencesConfiguration(store, scope, name);
    }

    return conf;
  }

  /**
   * Notifies the migrators about this new config. If the user has not write access to this config,
   * nothing happens.
   *
   * @param conf The new or opened config to process.
   */
  private void notifyMigrators(Configuration conf) {
    // Migrators are skipped for unwritable scopes and empty configurations. Such configurations
    // are also not recorded, so migrators added later never see them.
    if (!provider.canWrite(conf.getScope())) {
      return;
    }

    if (conf.isEmpty()) {
      return;
    }


    for (SettingsProcessor migrator : migrators) {
      migrator.process(conf);
    }

    // Knows this configuration, so that processors added later may optimize the access
    knownConfigs.put(conf, conf);
  }

  /**
   * Factory for creating a backing store. Can be overridden to change the implementation.
   *
   * @param node the preferences node to wrap
   * @return the backing store
   */
  protected BackingStore createStore(Preferences node) {
    return new PreferencesStore(node);
  }

  /**
   * Diese Methode schreibt die gesamten Datenstellen des übergebenen Property Objekt in den gegebenen
   * Speicher. Ist schon ein Wert unter dem übergebenen Namen gespeichert, wird dieser mit dem übergebenen
   * Wert überschrieben. Jeder Wert, der zuvor gespeichert wurde und nicht Teil der Properties ist, wird
   * entfernt.
   *
   * @param node Der Speicher, in den alle Daten gespeichert werden.
   * @param properties die neuen Daten, die gespeichert werden sollen
   * @throws BackingStoreException falls der Versuch, die Daten bleibend zu speichern, fehlschlägt
   */
  void writeProperties(Preferences node, Properties properties) throws BackingStoreException {
    // Clearing first removes keys absent from properties. The flush ensures the data has been
    // handed to the preferences store before the method returns.
    node.clear();
    BackingStore store = createStore(node);
    for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
      String key = (String)iterator.next();
      store.put(key, properties.getProperty(key));
    }
    node.flush();
  }

  private static boolean isTempScope(int scope) {
    return (scope & Configuration.SCOPE_TEMP) != 0;
  }

  private static boolean isSystemScope(int scope) {
    return (scope & 1) != 0;
  }

  /**
   * Adds a listener that gets called, when a configuration is changed.
   */
  @Override
  public void addListener(ConfigEventListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("null is not allowed as a listener");
    }
    // Duplicates are detected with equals.
    if (listeners.contains(listener)) {
      throw new IllegalArgumentException("listener has already been added");
    }
    listeners.add(listener);
  }

  /**
   * Remove a listener that gets called, when a configuration is changed.
   */
  @Override
  public void removeListener(ConfigEventListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("null can not be removed");
    }
    listeners.remove(listener);
  }

  /**
   * Calls these listeners with a new event for the configuration. The listeners are called in the order they were added
   * to the service.
   */
  void fireEvent(Configuration config, int type) {
    String configName = config.getName();
    int scope = config.getScope();
    // While suppressed, the event is dropped, not queued.
    if (suppressEvents) {
      return;
    }
    boolean isCurrent = isCurrent(config, scope, configName);
    dispatch(new ConfigEvent(configName, scope, isCurrent, type));
  }

  /**
   * calls the configuration listeners
   *
   * @param event the event that occurred
   */
  private void dispatch(ConfigEvent event) {
    Throwable causeInstance = null;
    // Iterates over a snapshot, and every listener is called even if one throws. The first
    // RuntimeException is rethrown after all listeners have run; later ones are only logged.
    for (ConfigEventListener l : listeners.toArray(new ConfigEventListener[0])) {
      try {
        l.onChange(event);
      } catch (RuntimeException ex) {
        if (causeInstance == null) {
          causeInstance = ex;
        }
        LogManager.getDefaultLogger().error(ex);
      }
    }
    if (causeInstance != null) {
      throw (RuntimeException)causeInstance;
    }
  }

  /**
   * Calls these listeners with a new event for the configuration. The listeners are called in the order they were added
   * to the service.
   */
  void fireListEvent(Configuration config, List<String> changedKeys) {
    String configName = config.getName();
    int scope = config.getScope();
    // Unlike fireEvent, this ignores suppressEvents.
    boolean isCurrent = isCurrent(config, scope, configName);
    dispatch(new ConfigListEvent(configName, scope, isCurrent, changedKeys));
  }

  private boolean isCurrent(Configuration config, int scope, String configName) {
    boolean isCurrent = (currentConfig != null) && (currentConfig.getScope() == scope) && (currentConfig.getName().equals(configName));
    // but if not equals, it may be the same temporary config
    if (config.getScope() == Configuration.SCOPE_TEMP) {
      // Temp configurations with the same name can be different objects, so only identity marks
      // them as current.
      isCurrent &= config == currentConfig;
    }
    return isCurrent;
  }

  @Override
  public void addMigrator(SettingsProcessor processor) {
    if (processor == null)
      throw new IllegalArgumentException("null is not allowed as a migrator");
    migrators.add(processor);
    Configuration[] configs;
    // Iterating a synchronizedMap view requires holding its lock. The processors run outside the
    // lock on a copy.
    synchronized (knownConfigs) {
      configs = knownConfigs.keySet().toArray(new Configuration[knownConfigs.size()]);
    }
    for (Configuration config : configs) {
      // The array is sized before copying, and weak entries can vanish in between, leaving
      // trailing nulls.
      if (config != null) {
        processor.process(config);
      }
    }
  }

  @Override
  public void removeMigrator(SettingsProcessor config) {
    migrators.remove(config);
  }

  @Override
  void shutdown() {
    stopped = true;
    // Up to 1000 rounds of interrupt plus a 10 ms join, which is about 10 seconds at most. The
    // loop ends as soon as the thread is dead.
    for (int counter = 0; counter < 1000; counter++) {
      monitor.interrupt();
      try {
        monitor.join(10L);
        if (!monitor.isAlive())
          break;
      } catch (InterruptedException ex) {
        LogManager.getDefaultLogger().error(ex);
      }
    }
  }
  /**
   * The job of the monitor is to check changes from the outside and updated the configuration if necessary.
   */
  private class ChangeMonitor extends Thread {
    /**
     * Creates a new instance
     * Set the thread to deamon with a meaningful name.
     */
    ChangeMonitor() {
      super("Configuration change monitor");
      setDaemon(true);
    }

    /**
     * Each 30 secs get the current configuration and check if the timestamp changed. If this is the case, another
     * process had updated the configuration and all listener will get notice of change of the current configuration.
     */
    @Override
    public void run() {
      try {
        for (;;) {
          // Sleeps before the first check. An interrupt during the sleep ends the loop; stopped
          // covers a shutdown that did not interrupt the sleep.
          Thread.sleep(30000L);
          if (stopped) {
            return;
          }
          // Assumes the current configuration is a PreferencesConfiguration.
          PreferencesConfiguration conf = (PreferencesConfiguration)currentConfig;
          if (conf == null) {
            continue;
          }
          // Force the backing store to load data from the preferences.
          try {
            // Re-reads the stored values, so writes by another process become visible.
            conf.sync();
          } catch (BackingStoreException ex) {
            LogManager.getDefaultLogger().error(ex);
          } catch (SecurityException ex) {
            LogManager.getDefaultLogger().error(ex);
          }
          String optValue = conf.get("timestamp");
          if (optValue != null) {
            long newTime = Long.valueOf(optValue);
            // A different timestamp means another writer stored this configuration. It is
            // reloaded, and listeners get a type 0 event.
            if (timestamp != newTime) {

              LogManager.getDefaultLogger().debug("timestamp has changed ... fetching new configuration");

              // entry so modified, update the current configuration
              timestamp = newTime;
              int scope = conf.getScope();
              String name = conf.getName();
              Configuration result = loadConfig(scope, name);
              if (result != null) {
                currentConfig = result;
                fireEvent(result, 0);
              }
            }
          }
        }
      } catch (InterruptedException ex) {
        if (!stopped) {
          LogManager.getDefaultLogger().warn(ex);
        }
      }
    }
  }
}
