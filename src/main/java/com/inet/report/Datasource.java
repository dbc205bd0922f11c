/*
 * Keeps the connection settings of one report data source and the TableSources registered to it.
 * Values put into the properties map (host, catalog, schema, user, password, URL, name) override
 * those of an optional DataSourceConfig. getConnection opens a JDBC connection lazily, or borrows
 * one from an equal datasource of the parent report. It fills the URL placeholders, sets the
 * catalog and then derives the DataFactory from the live connection. applyName and
 * applyConfiguration choose the configuration and factory, and they clear explicit settings unless
 * told to keep them. Table methods register, look up and detach TableSources, while writeXml and
 * toSql serialize the datasource or build SQL from a trimmed deep copy of the engine.
 */
package com.inet.report;

import com.inet.classloader.ClassLoaderManager;
import com.inet.lib.collections.StringList;
import com.inet.plugin.PluginManager;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceXmlFile;
import com.inet.report.config.datasource.dialog.PasswordDialog;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.database.DataFactory;
import com.inet.report.database.StatementHelper;
import com.inet.report.database.factory.DatabaseFactory;
import com.inet.report.error.ErrorCode;
import com.inet.report.pool.PoolManagerHolder;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Datasource represents a combination of driver, connection to a database, a
 * table or an SQL query.<br>
 * To create a usable connection to a database the following steps need to be
 * fulfilled:<br>
 * <ul>
 * <li>Define the Datasource with an associated DataSourceConfiguration by
 * calling {@link #setDataSourceName(String)} or
 * {@link #setConfiguration(com.inet.report.config.datasource.DataSourceConfig)}</li>
 * <li>set {@link #setHost(String)}, {@link #setCatalog(String)},
 * {@link #setUsername(String)} and {@link #setPassword(String)}</li>
 * </ul>
 *
 */
public
class Datasource implements Serializable
{

  // Properties
  private static final String DATASOURCE_NAME_KEY = "datasource_name";
  /**
   * Keys of the properties map. The catalog and schema keys are also looked up in the
   * configuration's own properties, and the user and password keys are reused when driver
   * properties are built.
   */
  private static final String DATASOURCE_HOST_KEY = "datasource_host";
  private static final String DATASOURCE_CATALOG_KEY = "datasource_catalog";
  private static final String USER_KEY = "user";
  private static final String PASSWORD_KEY = "password";
  private static final String DATASOURCE_SCHEMA_KEY = "datasource_schema";
	private static final String DATASOURCE_URL_KEY  = "datasource_url";

  /**
   * Holds only values set explicitly on this datasource; the getters fall back to the
   * configuration when a key is absent. A non-explicit applyConfiguration clears it entirely.
   */
  private final Properties properties = new Properties();

  /**
   * Configuration from which missing connection attributes are taken; null when the stored name is
   * not registered in DataSourceConfigurationManager.
   */
  private DataSourceConfig configuration;

  /**
   * Transient, so a deserialized copy such as the one built in toSql starts without a connection.
   */
  private transient Connection connection;// connection for this datasource

  /**
   * Set when the connection was borrowed from a parent report's datasource; closeConnection then
   * leaves it open.
   */
  private transient boolean connectionShared;// if true the connection is shared with another datasource

  /**
   * Dialect used for metadata and SQL building; getDataFactory replaces null with a plain
   * SqlDialect.
   */
  private DataFactory dataFactory;// the database factory used to retrieve metadata
                                                    // from this DataSource

  private final ElementList2 tables = new ElementList2();// All
                                                                             // existing
                                                                             // tables
  @Nonnull
  private ReportEngine engine;
  /**
   * True after setCatalog; isCatalogDefined then answers true without consulting the
   * configuration.
   */
  private boolean catalogSet = false;
  /**
   * True after setSchema; getSchema then reads only the properties map and ignores the
   * configuration.
   */
  private boolean schemaSet = false;

  /**
   * True until a factory has been chosen from the configuration, from a connection or by
   * setDataFactory; needsFactory also forces it back to true while dataFactory is null.
   */
  private boolean factoryPending = true;
  /** connection attributes were specified explicitly and not taken from the DataSourceConfiguration */
  private boolean explicitSettings;

  /**
   * The delegated constructor applies the name first, and that may clear the properties, so the
   * explicit values are stored afterwards and survive. Only non-null arguments are stored, so null
   * ones still fall back to the configuration.
   */
  Datasource( String driver, String linksrv, String schema, String catalog, String user, String password, ReportEngine engine )
  {
    this( driver, engine );
    if( linksrv != null )
      properties.put( DATASOURCE_HOST_KEY, linksrv );
    if( schema != null )
      properties.put( DATASOURCE_SCHEMA_KEY, schema );
    if( catalog != null )
      properties.put( DATASOURCE_CATALOG_KEY, catalog );
    if( user != null )
      properties.put( USER_KEY, user );
    if( password != null )
      properties.put( PASSWORD_KEY, password );
    // deriveNameFromDriver returns at once unless this flag is set, so it has to be set before
    // that call.
    this.explicitSettings = true;
    // A schema alone does not trigger name derivation; at least one of host, catalog, user or
    // password must be given, and only in designer mode.
    if( ( linksrv != null || catalog != null || user != null || password != null ) && LicenseManager.getInstance().isDesignerMode() )
      deriveNameFromDriver();
  }

  /**
   * Variant that stores a complete URL instead of host and catalog; it never derives a
   * configuration name.
   */
  Datasource( String driver, String url, String user, String password, ReportEngine engine )
  {
    this( driver, engine );
    if( url != null )
      properties.put( DATASOURCE_URL_KEY, url );
    if( user != null )
      properties.put( USER_KEY, user );
    if( password != null )
      properties.put( PASSWORD_KEY, password );
    this.explicitSettings = true;
  }

  /**
   * Creates a Datasource with the given data source name
   *
   * @param driverName
   *          String
   * @param engine
   *          ReportEngine
   */
  Datasource( String driverName, @Nonnull ReportEngine engine )
  {
    this.engine = engine;
    // Loads the registered configuration of that name if one exists, otherwise leaves
    // configuration null and stores only the name.
    setDataSourceName( driverName );
  }

  @Override
  public String toString()
  {
    // Finds its own position among the engine's cached connections by identity; an unregistered
    // datasource prints as "#-1 (name)", the third one as "#2 (name)".
    DatabaseTables datab = engine.reportData.getCache();
    int id = -1;
    int count = datab.getConnectionCount();
    for( int i = 0; i < count; i++ )
    {
      if( datab.getConnection( i ) == this )
      {
        id = i;
        break;
      }
    }
    return "#" + id + " (" + getDataSourceName() + ")";
  }

  @Nonnull
  ReportEngine getEngine()
  {
    return engine;
  }

  /**
   * @return the connection to the database
   * @throws ReportException2
   */
  public synchronized Connection getConnection() throws ReportException2
  {
    // isConnectionValid drops a closed connection, so a stale one makes this branch open or borrow
    // a new one.
    if( !isConnectionValid() )
    {
      // When the factory is already known and says it needs no connection, null is returned and
      // nothing is opened.
      if( !needsFactory() && !StatementHelper.requiresConnection( dataFactory ) )
        return null;
      // Without a configuration the stored name is applied again, which loads the configuration if
      // one has been registered since.
      if( configuration == null )
      {
        if( properties != null )
        {
          DataSourceConfig configuration = null;
          String name = properties.getProperty( DATASOURCE_NAME_KEY, null );
          if( name != null && name.length() > 0 )
          {
            applyName( name, explicitSettings );
          }
        }
        if( configuration == null )
        {
          //no connection, but needed
          return null;
        }
      }
      // If there is one of the same type already connected, we only need
      // one real connection, so we share it.
      ReportEngine2 rd = engine.reportData.getParentReport2();
      // Only a subreport has a parent. Any parent datasource with an open, valid connection that
      // is equal by properties and configuration is reused; the loop does not break, so the last
      // match wins.
      if( rd != null )
      {
        DatabaseTables dm = rd.getCache();
        int count = dm.getConnectionCount();
        for( int i = 0; i < count; i++ )
        {
          Datasource ds = dm.getConnection( i );
          if( ds.connection != null && equals(ds)
              && ds.isConnectionValid() )
          {
            connection = ds.connection;
            connectionShared = true;
          }
        }
      }
      // A pooled connection is opened only when no shared one was found.
      if( connection == null )
      {
        connection = openConnection();
      }
      try
      {
        // The catalog is switched only when one is set and it differs from the connection's
        // current one; a failure is logged at debug level only, and the connection is still
        // returned.
        if( getCatalog().length() > 0 && !getCatalog().equals( connection.getCatalog() ) )
          connection.setCatalog( getCatalog() );
      }
      catch( Throwable t )
      {
        if( ReportHelper.isDebugEnabled() )
          ReportHelper.logDebug( "[Datasource#" + getIndex() + "] set catalog to " + getCatalog() + " failed." );
        if( ReportHelper.isDebugEnabled() )
          ReportHelper.logDebug( t );
      }
      // The factory is derived from the connection only while it is still pending, so a factory
      // chosen from the configuration or by setDataFactory is kept.
      if( factoryPending )
        updateFactory();
      checkIdentifierQuote();
    }
    return connection;
  }

  private void checkIdentifierQuote()
  {
    try
    {
      // Only when the configuration gives no identifier quote string does the dialect derive one
      // from this datasource. Any exception is swallowed, including a cast failure when the
      // factory is not a SqlDialect.
      if( configuration == null || configuration.getIdentifierQuoteString() == null
          || configuration.getIdentifierQuoteString().length() == 0 )
      {
        ( (SqlDialect)dataFactory ).applyDatasource( this );
        ReportHelper.info( "IdentifierQuoteString: >" + dataFactory.getCapabilities().getIdentifierQuoteString() + "<" );
      }
    }
    catch( Exception e )
    {
      // ignore
    }
  }

  private Properties buildDriverProperties()
  {
    // Non-empty configuration properties are copied first; then the resolved user, password and
    // catalog override them when non-empty. Example: configuration user "a" and datasource user
    // "b" give user "b". The catalog goes under the key "catalog", not the datasource catalog key.
    Properties p = new Properties();
    String[] names = configuration.getPropertyNames();
    for( int i = 0; i < names.length; i++ )
    {
      String name = names[i];
      String value = configuration.getProperty( name );
      if( value != null && value.length() > 0 )
        p.put( name, value );
    }

    String dataSourceUserName = getUsername();
    if( dataSourceUserName != null && !dataSourceUserName.isEmpty() )
      p.put( USER_KEY, dataSourceUserName );
    String dataSourcePassword = getPassword();
    if( dataSourcePassword != null && !dataSourcePassword.isEmpty() )
      p.put( PASSWORD_KEY, dataSourcePassword );
    String dataSourceCatalog = getCatalog();
    if( dataSourceCatalog != null && dataSourceCatalog.length() > 0 )
      p.put( "catalog", dataSourceCatalog );
    return p;
  }

  private Connection openConnection() throws ReportException2
  {
    // Connecting on the event dispatch thread is only reported with a stack trace, not refused.
    if( EventQueue.isDispatchThread() ){
      ReportHelper.printStackTrace( new Throwable( "WARNING: connecting to the DB on the event dispatch thread!" ) );
    }

    engine.checkReady();
    // Unless the configuration allows unknown data sources, the name must be registered, otherwise
    // AccessDeniedUnknownDatasource is thrown before any connect attempt.
    boolean allow = Boolean.TRUE.equals( new com.inet.config.ConfigValue<Boolean>( ConfigProperty.permissionAllowUnknownDataSource ).get() );
    if( !allow )
    {
      String name = getDataSourceName();
      if( !DataSourceConfigurationManager.exists( name ) )
      {
        throw ReportExceptions.create( ErrorCode.AccessDeniedUnknownDatasource, name );
      }
    }
    String url = getUrl();
    Properties driverProp = buildDriverProperties();
    // Placeholders resolved from the driver properties are removed from them, so the same value is
    // not passed both in the URL and as a property.
    url = adaptDriverUrl( url, driverProp, this );

    Connection c;
    ReportHelper.info( "try connection: " + configuration.getConfigurationName() + " / " + url );
    try
    {
      // initSQL is kept away from the driver; it is read from the configuration and run on the new
      // connection instead.
      driverProp.remove( "initSQL" );
      c = PoolManagerHolder.getInstance().getConnection( configuration.getDriverClassName(), url, driverProp );
      if( ReportHelper.isInfoEnabled() )
      {
        ReportHelper.info( "creating connection:" + c + " for engine: " + engine.reportData.id );
      }
      //initial sql commands
      String sql = configuration.getProperty( "initSQL" );
      // A failing initSQL is only logged at debug level; the connection is returned all the same.
      if( sql.length() > 0 )
      {
        //try to execute the initial sql commands
        try
        {
          if( ReportHelper.isDebug() )
            ReportHelper.debug( "executing initSQL command: " + sql );
          c.createStatement().execute( sql );
        }
        catch( SQLException e )
        {
          if( ReportHelper.isDebug() )
            ReportHelper.debug( "executing initSQL failed" );
          if( ReportHelper.isDebug() )
            ReportHelper.debug( e );
        }

      }
    }
    catch( SQLException sql )
    {
      // Only a failure to get the connection from the pool propagates, wrapped as a report
      // exception.
      throw ReportExceptions.wrap( sql );
    }
    return c;
  }

  /**
   * adapt the given <code>url</code> with properties included. Placeholders that are resolved are removed
   * from the properties.
   * @param url url to adapt
   * @param properties properties with detected substituents
   * @param dataSource the datasource that provides the values for numbered placeholders
   * @return the adapted url
   */
  private static String adaptDriverUrl( String url, Properties properties, Datasource dataSource )
  {
    String tmp = url;
    int start = 0;
    // After a replacement start stays put because the string has shifted; after an unresolved
    // placeholder start moves past its '}' so that placeholder stays in the URL as written.
    while( tmp.indexOf( '{', start ) != -1 )
    {
      if( ReportHelper.isDebug() )
        ReportHelper.debug( "[DataSourceConfiguration] adapt driver URL. " + tmp );
      int open = tmp.indexOf( '{', start ); // must be nonneg because of while-condition
      int close = tmp.indexOf( '}', start );
      // A '}' before the next '{', or no '}' at all (close is -1), ends the scan and leaves the
      // rest of the URL unchanged.
      if( open > close )
        break;
      String placeholder = tmp.substring( open + 1, close );
      String prop = properties.getProperty( placeholder );
      // Numbered placeholders are used only when no property of that name exists. A non-numeric
      // name, or a number above 4, leaves prop null and the placeholder untouched.
      if( prop == null )
      {
        // numbered placeholders: 0 host, 1 catalog, 2 user, 3 password, 4 schema
        try
        {
          switch( Integer.parseInt( placeholder ) )
          {
            case 0:
              prop = dataSource.getHost();
              break;
            case 1:
              prop = dataSource.getCatalog();
              break;
            case 2:
              prop = dataSource.getUsername();
              break;
            case 3:
              prop = dataSource.getPassword();
              break;
            case 4:
              prop = dataSource.getSchema();
              break;
          }
        }
        catch (NumberFormatException e)
        {
          // ignore
        }
      }
      if( prop != null )
      {
        if( ReportHelper.isDebug() )
          ReportHelper.debug( "[DataSourceConfiguration] adapt driver URL. replace \"{" + placeholder + "}\" with \""
                              + prop + "\"" );
        // A resolved placeholder is dropped from the driver properties; an unresolved one stays in
        // them.
        properties.remove( placeholder );
        tmp = tmp.substring( 0, open ) + prop + tmp.substring( close + 1, tmp.length() );
      }
      else
      {
        start = close + 1;
      }
    }
    return tmp;
  }

  /**
   * Closes the connection to the database Optional: {@link #isUsed()} checks if
   * the connection can be closed
   */
  public void closeConnection()
  {
    //could be used by multiple engines
    if (connectionShared) return;

    // The field is cleared before close, so later calls see no connection even when close throws.
    Connection c = connection;
    connection = null;
    if( c != null )
    {
      try
      {
        c.close();
      }
      catch( SQLException e )
      {
        ReportHelper.printStackTrace( e );
      }
    }
  }

  public boolean isConnectionValid()
  {
    Connection conn = this.connection;
    if( conn == null )
    {
      return false;
    }
    boolean isClosed = false;
    try
    {
      // getConfiguration prefers the registered configuration of the current name over the held
      // field.
      DataSourceConfig configuration = getConfiguration();
      String validationQuery = configuration == null ? null : configuration.getValidationQuery();

      // With a validation query the query really runs, and any SQLException counts as closed;
      // without one only Connection.isClosed decides.
      if( validationQuery != null && validationQuery.trim().length() > 0 )
      {
        if( conn.isClosed() )
        {
          isClosed = true;
        }
        else
        {
          Statement statement = conn.createStatement();
          try
          {
            if( ReportHelper.isDebug() )
              ReportHelper.debug( "executing validation query \"" + validationQuery + "\" for DataSourceConfiguration \"" + ( configuration != null ? configuration.getConfigurationName() : "<none>" ) + "\"" );
            boolean isResultSet = statement.execute( validationQuery );
            if( isResultSet )
            {
              // The result is fetched but never read; running the query is the check. The
              // statement is closed in the finally block either way.
              statement.getResultSet();
            }
            else
            {
              statement.getUpdateCount();
            }
          }
          catch( SQLException e )
          {
            //a failing validation query marks the connection as closed
            isClosed = true;
          }
          finally
          {
            try
            {
              statement.close();
            }
            catch( SQLException e )
            {
              //we ignore all errors in context of validation
            }
          }
        }
      }
      else
      {
        isClosed = conn.isClosed();
      }
      // A dead connection is dropped here, so this check also resets state and the next
      // getConnection reopens.
      if( isClosed )
      {
        this.connection = null;
      }
    }
    catch( SQLException e )
    {
      this.connection = null;
      return false;
    }
    return !isClosed;
  }

  public void setConnection( Connection con )
  {
    // A different, still valid old connection is closed before being replaced; passing the same
    // connection again keeps it open.
    if( isConnectionValid() && this.connection != con )
    {
      try
      {
        this.connection.close();
      }
      catch( SQLException e )
      {
        //ignore
      }
    }
    this.connection = con;
    if( ReportHelper.isDebug() )
    {
      ReportHelper.debug( "[Datasource#" + getIndex() + "] Used connection " + connection + "  is valid:"
                          + isConnectionValid() );
    }
    //although the connection may be invalid by now, it's ready for use
    updateFactory();
    checkIdentifierQuote();
  }

  /**
   * Creates a new dataFactory or update the config of an existing one.
   */
  private void updateFactory(){
    SqlDialect factory;
    // DatabaseFactory picks a dialect for the live connection, which may be null.
    factory = DatabaseFactory.getInstance().createDatabase( connection );
    //compare the current dataFactory with the new one
    if( dataFactory == null || factory != null && dataFactory.getClass() != factory.getClass() )
    {
      dataFactory = factory;
      DataSourceConfig configuration = getConfiguration();
      if( configuration != null )
      {
        ( (SqlDialect)dataFactory ).applyOptions( configuration.getCapabilities() );
      }
    }
    // Pending is cleared even when no factory could be made; needsFactory sets it back while
    // dataFactory is still null.
    this.factoryPending = false;
  }

  /** 
   * @deprecated set individual properties instead, this will overwrite the already set connection 
   * 
   * @param con
   *          The current database connection.
   * @param props
   * 
   */
  @Deprecated
  public void setConnectionWithProperties( Connection con, Properties props )
  {
    setConnection( con );
    // The properties go into the static ReportEnvironment.config, not into this datasource's
    // properties; passing that same object is skipped.
    if( props != ReportEnvironment.config.getProperties() )
      ReportEnvironment.config.putAll( props );
  }

  /**
   * clears the Tables of this DataSource
   */
  void clearTables()
  {
    tables.clear();
  }

  public String getCatalog()
  {
    // An empty explicit catalog counts as unset. Example: after setCatalog("") the configuration's
    // datasource catalog property, then its catalog, is used, and "" is returned only if all are
    // empty.
    String catalog = properties.getProperty( DATASOURCE_CATALOG_KEY, "" );
    if( catalog.length() == 0 && configuration != null )
    {
      catalog = configuration.getProperty( DATASOURCE_CATALOG_KEY );
      if( catalog.length() == 0 )
        catalog = configuration.getCatalog();
    }
    return catalog != null ? catalog : "";
  }

  /**
   * @param catalog
   *          Name of the catalog
   */
  public void setCatalog( String catalog )
  {
    // Unlike putCatalog, this also sets catalogSet, which isCatalogDefined reads.
    putCatalog( catalog );
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "[Datasource#" + getIndex() + "]setCatalog " + getCatalog() );
    catalogSet = true;
  }

  /**
   * @param catalog  
   * puts the  catalog  directly into the hashmap  of properties
   */
  void putCatalog( String catalog )
  {
    // Stores without touching catalogSet, so isCatalogDefined still consults the configuration.
    if( catalog == null )
      catalog = "";
    properties.put( DATASOURCE_CATALOG_KEY, catalog );
  }

  public DataSourceConfig getConfiguration()
  {
    // A registered configuration of the current name takes precedence over the held one, so later
    // changes in the manager are seen here.
    if( DataSourceConfigurationManager.exists( getDataSourceName() ) )
      return DataSourceConfigurationManager.getConfiguration( getDataSourceName(), 3 );

    return this.configuration;
  }

  /**
   * @return name of the current Driver
   */
  public String getDataSourceName()
  {
    // The configuration name wins unless it is empty; otherwise the stored name property is used,
    // and "" when none is stored.
    if( configuration != null )
    {
      String name = configuration.getConfigurationName();
      if( !name.isEmpty() )
      {
        return name;
      }
    }
    return properties.getProperty( DATASOURCE_NAME_KEY, "" );
  }

  /**
   * @param driverName
   */
  @Deprecated
  void setDriverName( String driverName )
  {
    if( driverName == null )
      driverName = "";
    // User and password are read before applyName and written back as explicit properties. A user
    // that came only from the old configuration therefore overrides the new configuration's user.
    String dataSourceUserName = getUsername();
    String dataSourcePassword = getPassword();
    applyName( driverName, true );
    setUsername( dataSourceUserName );
    setPassword( dataSourcePassword );
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "[Datasource#" + getIndex() + "]setDll " + driverName );
  }

  /**
   * @return DataSourceHost
   */
  public String getHost()
  {
    // Host comes only from the properties; there is no configuration fallback.
    return properties.getProperty( DATASOURCE_HOST_KEY, "" );
  }

  /**
   * set DataSourceHost
   *
   * @param host
   */
  public void setHost( String host )
  {
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "[Datasource#" + getIndex() + "]setHost " + host );
    if( host == null )
      host = "";
    properties.put( DATASOURCE_HOST_KEY, host );
  }

  /**
   * @return DataSourcePasswort
   */
  public String getPassword()
  {
    // Order: explicit property; then the engine default property "designer." plus the name,
    // decrypted; then the configuration password; then "". An explicit "" therefore hides the
    // configuration password.
    String dataSourcePassword = properties.getProperty( PASSWORD_KEY );
    //might be in the default properties
    if( dataSourcePassword == null && getEngine() != null )
    {
      String password = getEngine().getDefaultProperties().getProperty( "designer." + getDataSourceName() );
      if( password != null )
        dataSourcePassword = decryptPassword( password );
    }
    //standard if no password is set -> "" please
    return dataSourcePassword == null? configuration != null? configuration.getPassword() : "" :dataSourcePassword;
  }

  private String decryptPassword( String s )
  {
    // A value starting with "N" is returned as plain text without that prefix.
    if( s.startsWith( "N" ) )
      return s.substring( 1 );

    try
    {
      // Otherwise the first character is skipped and the rest is read as hex bytes, then decrypted
      // with AES using a fixed key. Any failure is logged at debug level and yields null.
      byte[] data = bytesFromString( s.substring( 1 ) );

      KeyGenerator kgen = KeyGenerator.getInstance( "AES" );
      kgen.init( 128 );
      SecretKeySpec key = new SecretKeySpec( "PLACEHOLDER_KEY_".getBytes(), "AES" );

      Cipher cipher = Cipher.getInstance( "AES" );
      cipher.init( Cipher.DECRYPT_MODE, key );

      return new String( cipher.doFinal( data ) );
    }
    catch( Exception e )
    {
      if( ReportHelper.isDebug() )
        ReportHelper.debug( e );

      return null;
    }
  }

  private static byte[] bytesFromString( String s )
  {
    // Each pair of hex digits becomes one byte shifted down by 128: "80" gives 0, "FF" gives 127
    // and "00" gives -128. An odd length makes substring throw, which decryptPassword catches.
    byte[] b = new byte[s.length() / 2];
    for( int i = 0; i < s.length(); i += 2 )
    {
      int val = Integer.parseInt( s.substring( i, i + 2 ), 16 );
      byte bv = (byte)( val - 128 );
      b[i / 2] = bv;
    }
    return b;
  }

  /**
   * set DataSourcePasswort
   *
   * @param password
   */
  public void setPassword( String password )
  {
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "[Datasource#" + getIndex() + "]setPassword *****" );
    // null removes the key so getPassword falls back again; any other value, even "", overrides.
    if( password == null )
    {
      properties.remove( PASSWORD_KEY );
    }
    else
    {
      properties.put( PASSWORD_KEY, password );
    }
  }

  /**
   * get DataSourceSchema
   *
   * @return DataSourceSchema
   */
  public String getSchema()
  {
    // After setSchema the explicit value wins even if empty. Otherwise the configuration's schema
    // property is used, and the properties map only when there is no configuration.
    if( schemaSet )
      return properties.getProperty( DATASOURCE_SCHEMA_KEY, "" );
    DataSourceConfig configuration = getConfiguration();
    if( configuration != null )
      return configuration.getProperty( DATASOURCE_SCHEMA_KEY );

    return properties.getProperty( DATASOURCE_SCHEMA_KEY, "" );
  }

  /**
   * set DataSourceSchema
   *
   * @param schema
   */
  public void setSchema( String schema )
  {
    // Unlike putSchema, this sets schemaSet, which makes getSchema and isSchemaDefined ignore the
    // configuration.
    putSchema( schema );
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "[Datasource#" + getIndex() + "]setSchema" + getSchema() );
    schemaSet = true;
  }

  /**
   * @param schema
   *          set Schema directly into the hashmap of properties
   */
  void putSchema( String schema )
  {
    // Stores without setting schemaSet, so getSchema keeps reading the configuration while one
    // exists.
    if( schema == null )
      schema = "";
    properties.put( DATASOURCE_SCHEMA_KEY, schema );
  }

  /**
   * get DataSourceUserName
   *
   * @return String
   */
  public String getUsername()
  {
    // An absent user falls back to the configuration's user; an explicit "" is returned as is.
    String dataSourceUserName = properties.getProperty( USER_KEY );
    if( dataSourceUserName == null && configuration != null )
      return configuration.getUser();

    return dataSourceUserName == null ? "" : dataSourceUserName;
  }

  /**
   * set DataSourceUserName
   *
   * @param user
   */
  public void setUsername( String user )
  {
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "[Datasource#" + getIndex() + "]setUserName " + user );
    // null removes the key so getUsername falls back to the configuration again.
    if( user == null )
    {
      properties.remove( USER_KEY );
    }
    else
    {
      properties.put( USER_KEY, user );
    }
  }

  /**
   * Add a Table to this DataSource
   *
   * @param t
   *          TableSource
   */
  void registerTable( TableSource t )
  {
    // A table already contained, by TableSource equality, is ignored; otherwise it is pointed at
    // this datasource before being added.
    if( tables.contains( t ) )
      return;
    t.setSource( this );
    tables.addElement( t );
  }
  /**
   * get a Table from the Tables of this Datasource
   *
   * @param i
   *
   * @return TableSource
   */
  public TableSource getTable( int i )
  {
    return tables.get( i );
  }

	public String getUrl()
	{
		// An explicit URL, even "", wins over the configuration URL.
		String url = properties.getProperty( DATASOURCE_URL_KEY );
		if( url == null && configuration != null )
			return configuration.getUrl();
		return url == null ? "" : url;
	}

	public void setUrl( String url )
	{
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "[Datasource#" + getIndex() + "]setUrl " + url );
    // null is stored as "", which hides the configuration URL; use removeProperty to fall back
    // instead.
    if( url == null )
			url = "";
		properties.put( DATASOURCE_URL_KEY, url );
	}
  /**
   * get TableSource by its alias name
   *
   * @param alias
   *          the alias of the TableSource
   * @throws ReportException2
   *           if there is no TableSource with this alias
   * @return TableSource with this alias name
   */
  public TableSource getTableByAlias( String alias ) throws ReportException2
  {
    // Same lookup as findTable, but a missing alias raises an exception instead of returning null.
    TableSource result = findTable( alias );
    if( result == null )
    {
      throw new ReportException2( "There is no table source defined with alias \"" + alias + "\"", -1058 );
    }
    return result;
  }

  /**
   * get TableSource by its alias name In contrast to {@link #getTableByAlias(String)}, this method returns null if
   * no TableSource can be found by the given {@code alias}.
   *
   * @param alias
   *          the alias of the TableSource
   * @return TableSource with this alias name
   */
  public TableSource findTable( String alias )
  {
    // Matches by each table's toString() text with exact, case-sensitive equals; the first match
    // in registration order wins.
    for( int i = 0; i < getTableCount(); i++ )
    {
      TableSource ts = getTable( i );
      if( ts.toString().equals( alias ) )
        return ts;
    }
    return null;
  }

  /**
   * @return all aliases for all tables in this source
   */
  public String[] getTableAliases()
  {
    // Aliases are returned in registration order.
    StringList result = new StringList( getTableCount() );
    for( int i = 0; i < getTableCount(); i++ )
    {
      result.addElement( getTable( i ).getAlias() );
    }
    return result.toArray();
  }

  /**
   * @return if all tablesources of this datasource are plain tables
   */
  public boolean isAllPlainTables()
  {
    // Every table must be of type 1. Any failure while reading a type answers false, and an empty
    // datasource answers true.
    for( int i = 0; i < getTableCount(); i++ )
    {
      TableSource t;
      try
      {
        t = getTable( i );
        if( t.getType() != 1 )
        {
          return false;
        }
      }
      catch( ReportException2 e )
      {
        return false;
      }
      catch( SQLException e )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * removes the TableSource from this Datasource
   *
   * @param tableSource
   *          TableSource
   * @throws ReportException2
   */
  public void removeTable( TableSource tableSource ) throws ReportException2
  {
    // Report references are removed before the table leaves the list, while it is still reachable
    // from this datasource.
    detachTable( tableSource );
    tables.removeElement( tableSource );
  }

  /**
   * @param i
   *          the internal id of the table (must be between 0 and {@link #getTableCount()}-1)
   * @return the table removed
   * @throws ReportException2
   */
  public TableSource takeTable( int i ) throws ReportException2
  {
    // The index must lie between 0 and getTableCount()-1.
    TableSource t = tables.get( i );
    removeTable( t );
    return t;
  }

  void moveTableTo( TableSource t, Datasource target )
  {
    // No detaching happens, so columns, joins and fields stay; registerTable re-points the table's
    // source to the target.
    tables.removeElement( t );
    target.registerTable( t );
  }

  private void detachTable( TableSource t ) throws ReportException2
  {
    ReportDatabase dbFields = engine.reportData.getReportOptions();
    //remove fields from this table in the report
    for( int i = 0; i < t.getColumnCount(); i++ )
    {
      t.checkColumnUsage( t.getColumnName( i ) );
    }
    for( int i = 0; i < t.getColumnCount(); i++ )
    {
      t.removeColumn( t.getColumnName( i ) );
    }
    //remove joins
    com.inet.report.cache3.ElementList2 joins = engine.reportData.getCache().getJoins();
    // Walks backwards so removeAt does not shift entries that are still to be visited.
    for( int i = joins.size() - 1; i >= 0; i-- )
    {
      Join j = joins.getElement( i );
      if( j.getSource() == t || j.getTarget() == t )
      {
        joins.removeAt( i );
      }
    }
    //remove prompts
    for( int i = 0; i < dbFields.getPromptFieldCount(); i++ )
    {
      PromptField pf = dbFields.getPromptField( i );
      if( pf.tableSource == t )
      {
        pf.sprocParameterName = null;
        pf.removeTableSource( t );
        pf.tableSource = null;
        if( pf.getTableSourceCount() == 0 )
        {
          dbFields.removePromptField( i );
          i--;
        }
      }
    }
    // remove the database fields of this table
    for( int i = 0; i < dbFields.getDatabaseFieldCount(); i++ )
    {
      if( dbFields.getDatabaseField( i ).table == t )
      {
        dbFields.removeDatabaseField( i );
        --i;
      }
    }
    // free references
    t.exit();

    engine.reportData.getReportOptions().fireFieldChanged( null, 3 );
  }

  /**
   * get the number of TableSources
   *
   * @return the number of TableSources
   */
  public int getTableCount()
  {
    return tables.size();
  }

  /**
   * @return SqlFactory
   * @deprecated use {@link #getDataFactory()} instead
   */
  @Deprecated
  public SqlDialect getAwFactory()
  {
    return (SqlDialect)getDataFactory();
  }

  public DataFactory getDataFactory()
  {
    return getDataFactory( true );
  }

  /**
   * @param looseCheck
   *          true: a connection is opened to determine the factory if it is still pending
   * @return SqlFactory
   */
  @Deprecated
  SqlDialect getAwFactory(boolean looseCheck)
  {
    return (SqlDialect)getDataFactory(looseCheck);
  }

  DataFactory getDataFactory( boolean looseCheck )
  {
    try
    {
      // With looseCheck, engine state 2 and a pending factory, a connection is opened only to
      // learn the factory. It is closed again if it was newly opened, and errors are ignored.
      if( looseCheck && engine.getState() == 2 && needsFactory() )
      {
        Connection oldCon = connection;
        connection = getConnection();
        if( connection != oldCon && connection != null )
        {
          connection.close();
          connection = null;
        }
      }
    }
    catch( ReportException2 e )
    {
      // ignore
    }
    catch( SQLException e )
    {
      ReportHelper.printStackTrace( e );
    }
    // Never returns null: a plain SqlDialect is created and kept when nothing else is known.
    if( dataFactory == null )
      dataFactory = new SqlDialect();

    return dataFactory;
  }

  /**
   * @param factory
   * @deprecated use {@link #setDataFactory(DataFactory)} instead
   */
  @Deprecated
  public void setDataFactory( SqlDialect factory )
  {
    setDataFactory((DataFactory)factory);
  }

  /**
   * Set the DataFactory for the fields in the Tables for this DataSource
   *
   * @param factory
   *          DataFactory
   */
  public void setDataFactory( DataFactory factory )
  {
    // Gives an unnamed datasource the name "database directly" so getDataSourceName is not empty.
    if( getDataSourceName().length() == 0 )
      properties.put( DATASOURCE_NAME_KEY, "database directly" );
    dataFactory = factory;
    // getConnection will no longer replace this factory; setConnection still calls updateFactory,
    // which swaps it if the connection yields a different dialect class.
    factoryPending = false;
    if( ReportHelper.isDebug() )
      ReportHelper.debug( "[Datasource#" + getIndex() + "] used DataFactory " + factory );
  }

  /** @return <code>tables</code> */
  ElementList2 getTableList()
  {
    // Returns the live list, not a copy.
    return tables;
  }

  void writeXml( StringBuilder out, int indent )
  {
    // Nothing is written for a datasource with neither configuration nor tables.
    if( configuration == null && tables.size() <= 0 ) {
      return;
    }
    // Explicit settings are turned into a named configuration first, so the written name refers to
    // it.
    deriveNameFromDriver();

    out.append( ReportHelper.getIndent( indent ) );
    out.append( '<' ).append( "Datasource" ).append( ">\n" );
    out.append( "\n" );
    indent++;
    // The full configuration is embedded only when the data context asks to save data sources;
    // otherwise only its name is written, as an empty element, and only if the name is non-empty.
    if( configuration != null && engine.reportData.getDataContext().isSaveDatasource() ){
      DataSourceXmlFile.writeConfiguration( configuration, out, indent );
    }
    else
    {
      String name = getDataSourceName();
      if( name.length() > 0 )
      {
        out.append( ReportHelper.getIndent( indent ) );
        out.append( '<' ).append( "DataSourceConfiguration" ).append( ReportXmlWriter.buildAttribute( "name", name ) ).append( ">\n" );
        out.append( "\n" );

        out.append( ReportHelper.getIndent( indent ) );
        out.append( '<' ).append( '/' ).append( "DataSourceConfiguration" ).append( ">\n" );
        out.append( "\n" );
      }
    }
    // Tables are written inside the Datasource element, one indent level deeper.
    for( int i = 0; i < tables.size(); i++ )
    {
      TableSource ts = tables.get( i );
      ts.writeXml( out, indent );
    }

    indent--;
    out.append( ReportHelper.getIndent( indent ) );
    out.append( '<' ).append( '/' ).append( "Datasource" ).append( ">\n" );
    out.append( "\n" );
  }

  void deriveNameFromDriver()
  {
    // Runs only for explicit settings with a configuration present, and clears explicitSettings
    // when it succeeds, so it acts once.
    if( !this.explicitSettings  || configuration == null )
    {
      // Return if not explicit necessary
      return;
    }
    // Builds a display name from the driver name and the connection values. Example: name
    // "mydrv.dll", host "srv", catalog "db", user "bob" give "Mydrv(Srv,db,bob)"; only the host
    // and the file stem are capitalized in that branch.
    String linkSrv = capitalize( getHost() );
    String catalog = getCatalog();
    String user = getUsername();
    String password = getPassword();
    boolean savePassword = engine.reportData.getCache().isSavePassword();
    StringBuilder sb = new StringBuilder();
    String name = getDataSourceName();
    if( "pdsodbc.dll".equals( name ) )
    {
      sb.append( linkSrv );
      if( user.length() > 0 )
        sb.append( '(' ).append( capitalize( user ) ).append( ')' );
    }
    else if( "pdssql.dll".equals( name ) )
    {
      sb.append( "MS SQL(" );
      sb.append( linkSrv ).append( ',' );
      sb.append( capitalize( catalog ) ).append( ',' );
      sb.append( capitalize( user ) ).append( ')' );
    }
    else if( "pdsora7.dll".equals( name ) )
    {
      sb.append( "Oracle(" );
      sb.append( linkSrv ).append( ',' );
      sb.append( capitalize( user ) ).append( ')' );
    }
    else if( "core.dll".equals( name ) )
    {
      sb.append( "Core" );
    }
    else
    {
      if( name.endsWith( ".dll" ) )
      {
        name = capitalize( name.substring( 0, name.length() - 4 ) );
      }
      sb.append( name ).append( '(' );
      sb.append( linkSrv ).append( ',' );
      sb.append( catalog ).append( ',' );
      sb.append( user ).append( ')' );
    }
    // The generated name is cut to 80 characters, so long values may collide with another cut
    // name.
    if( sb.length() > 80 )
    {
      sb.setLength( 80 );
    }
    name = sb.toString();

    try
    {
      DataSourceConfig tmp;
      // An existing configuration of that name is reused as is; only a missing one is created from
      // the current configuration's properties and settings.
      tmp = DataSourceConfigurationManager.getConfiguration( name, 3 );
      if( tmp == null )
      {
        tmp = DataSourceConfigurationManager.createConfiguration( name, 4 );
        tmp.setProperties( configuration.getProperties() );
        Properties driverProp = buildDriverProperties();
        String url = getUrl();
        // Parse the current datasource and rewrite the settings to avoid properties

        String driver = configuration.getDriverClassName();
        String newUrl;

        // For the listed driver class and URL template pairs, the numbered template is replaced by
        // named placeholders or a bare prefix, and host, port, sid or database become
        // configuration properties. Example: host "srv:5000" is split at ':' into host "srv" and
        // port "5000".
        if( "sun.jdbc.odbc.JdbcOdbcDriver".equals( driver ) && "jdbc:odbc:{0}".equals( url ) )
        {
          newUrl = "jdbc:odbc:{datasource}";
          tmp.setProperty( "datasource", linkSrv );
        }
        else if( "com.inet.tds.TdsDriver".equals( driver ) && "jdbc:inetdae7:{0}?database={1}".equals( url ) )
        {
          newUrl = "jdbc:inetdae7";
          tmp.setProperty( "host", linkSrv );
          tmp.setProperty( "database", catalog );
        }
        else if( "com.inet.ora.OraDriver".equals( driver ) && "jdbc:inetora:{0}".equals( url ) )
        {
          newUrl = "jdbc:inetora";
          StringTokenizer sT = new StringTokenizer( linkSrv, ":" );
          if( sT.hasMoreTokens() )
            tmp.setProperty( "host", sT.nextToken() );
          if( sT.hasMoreTokens() )
            tmp.setProperty( "port", sT.nextToken() );
          if( sT.hasMoreTokens() )
            tmp.setProperty( "sid", sT.nextToken() );
        }
        else if( "com.mysql.jdbc.Driver".equals( driver ) && "jdbc:mysql://{0}/{1}".equals( url ) )
        {
          newUrl = "jdbc:mysql://{host}:{port}/{database}";
          StringTokenizer sT = new StringTokenizer( linkSrv, ":" );
          if( sT.hasMoreTokens() )
            tmp.setProperty( "host", sT.nextToken() );
          if( sT.hasMoreTokens() )
            tmp.setProperty( "port", sT.nextToken() );
          tmp.setProperty( "database", catalog );
        }
        else if( "org.postgresql.Driver".equals( driver ) && "jdbc:postgresql://{0}/{1}".equals( url ) )
        {
          newUrl = "jdbc:postgresql://{host}:{port}/{database}";
          StringTokenizer sT = new StringTokenizer( linkSrv, ":" );
          if( sT.hasMoreTokens() )
            tmp.setProperty( "host", sT.nextToken() );
          if( sT.hasMoreTokens() )
            tmp.setProperty( "port", sT.nextToken() );
          tmp.setProperty( "database", catalog );
        }
        else
        {
          // Other drivers get a URL with the placeholders already resolved from the current
          // values.
          newUrl = adaptDriverUrl( url, driverProp, this );
        }
        tmp.setUrl( newUrl );
        tmp.setCatalog( catalog );
        tmp.setUser( user );
        tmp.setPassword( password );
        tmp.setSavePassword( savePassword );
        tmp.prepare( 4 );
      }
      //we pass through the configuration to handle application of the new settings and properties
      boolean was = factoryPending;
      applyConfiguration( tmp, false );
      factoryPending = was;
      explicitSettings = false;
      // When passwords are not saved with the report, the password is kept as an explicit property
      // after the properties were cleared.
      if( !savePassword )
        setPassword( password );
    }
    catch( Throwable t )
    {
      if( ReportHelper.isWarning() )
        ReportHelper.warn( t );
    }

  }

  /**
   * Returns the given string with the first character as upper case
   *
   * @param in
   * @return in
   */
  private static String capitalize( String in )
  {
    // Only a leading lowercase letter changes; "" and text starting with any other character are
    // returned unchanged.
    if( in.length() > 0 && Character.isLowerCase( in.charAt( 0 ) ) )
    {
      return in.substring( 0, 1 ).toUpperCase() + in.substring( 1 );
    }
    return in;
  }

  /**
   * add a table to this datasource
   *
   * @param name
   *          The object name that should be part of the returned table.(Required)
   * @param aliasName
   *          The alias for the new table (optional: can be null)
   * @throws ReportException2
   *
   * @return TableSource
   */
  public TableSource addTableWithAlias( String name, String aliasName ) throws ReportException2
  {
    // Without an alias the alias is generated from the name.
    if( aliasName == null )
    {
      return addTableByName( name );
    }
    TableSource newTable = new TableSource( name, aliasName, engine, this );
    // If an equal table is already registered, the registered one found by alias is returned and
    // the new object is discarded.
    if( tables.contains( newTable ) )
    {
      return getTableByAlias( aliasName );
    }
    registerTable( newTable );
    return newTable;
  }

  /**
   * add a SQL-table to this datasource.<br>
   * The statement has to be a SELECT
   *
   * @param alias
   *          The alias Name of the Table
   * @param sql
   *          SQL to fill the Table
   * @throws ReportException2
   *
   * @return TableSource
   */
  public TableSource addSqlTable( String alias, String sql ) throws ReportException2
  {
    return addSqlTableWithPrompts( alias, sql, true );
  }

  /**
   * add a SQL-table to this datasource.<br>
   * The statement has to be a SELECT
   *
   * @param alias
   *          The alias Name of the Table
   * @param sql
   *          SQL to fill the Table
   * @param sqlAddPrompts
   *          flag if the sql will be parsed to search for prompt-fields.
   * @throws ReportException2
   *
   * @return TableSource
   */
  public TableSource addSqlTableWithPrompts( String alias, String sql, boolean sqlAddPrompts )
                                                                                               throws ReportException2
  {
    // The alias must be unique across the whole engine, not just this datasource, else error 1111
    // is thrown.
    if( engine.reportData.getCache().hasAlias( alias ) )
      throw new ReportException2( "There already exists a TableSource with the alias name >" + alias + "<", 1111 );
    TableSource newTable = new TableSource( alias, alias, engine, this );
    newTable.setSql( sql );
    newTable.setQuoteStringPrompts( sqlAddPrompts );
    newTable.setSource( this );
    try
    {
      // Refreshed before registering, so a failing statement never leaves the table in the list; a
      // ReportException2 also releases the new table.
      newTable.refresh();
    }
    catch( ReportException2 re )
    {
      newTable.exit();
      throw re;
    }
    catch( SQLException e )
    {
      throw ReportExceptions.wrap( e );
    }
    registerTable( newTable );
    return newTable;
  }

  /**
   * add a table to this datasource, the alias name is created from the
   * object name
   *
   * @param name
   *          the object name that should be a part of the returned table.
   * @throws ReportException2
   *
   * @return TableSource
   */
  public TableSource addTableByName( String name ) throws ReportException2
  {
    // getDataFactory may open a connection to learn the dialect that builds the alias.
    String newAliasName = engine.reportData.getCache().buildAlias( name, getDataFactory() );

    // Factories that need a connection get a table created from the name; otherwise an empty table
    // gets a checked identifier and the alias.
    if( StatementHelper.requiresConnection( dataFactory ) )
    {
      return addTableWithAlias( name, newAliasName );
    }
    TableSource newTable = new TableSource( engine, this );
    newTable.setIdentifierChecked( name );
    newTable.assignAliasName( newAliasName );
    if( tables.contains( newTable ) )
    {
      return getTableByAlias( newAliasName );
    }
    registerTable( newTable );
    return newTable;
  }

  /**
   * Returns the table with the alias name <code>newAliasName</code> or creates it.
   *
   * @param name the name that identifies a base table
   * @param newAliasName the alias name for the base table
   * @return the table with the alias name <code>newAliasName</code> or creates it with the first parameter.
   */
  TableSource getOrAddTable( String name, String newAliasName )
  {
    try
    {
      // getTableByAlias throws when the alias is missing; that exception is the path that leads on
      // to creating the table.
      TableSource ts = getTableByAlias( newAliasName );
      if( ts != null )
      {
        return ts;
      }
    }
    catch( ReportException2 e )
    {
      // ignore
    }
    TableSource newTable = new TableSource( engine, this );
    // Unlike addTableByName, the identifier is set without checking and no duplicate test is made.
    newTable.setIdentifier( name );
    newTable.assignAliasName( newAliasName );
    registerTable( newTable );
    return newTable;
  }

  /**
   * @return whether a schema is defined
   */
  boolean isSchemaDefined()
  {
    // An explicit schema, even "", counts as defined; otherwise the configuration property must be
    // non-empty.
    if( schemaSet )
      return true;
    DataSourceConfig config = getConfiguration();
    return config != null && config.getProperty( DATASOURCE_SCHEMA_KEY ).length() > 0;
  }

  /**
   * @return whether a catalog is defined
   */
  boolean isCatalogDefined()
  {
    // An explicit catalog, even "", counts as defined; otherwise the configuration property must
    // be non-empty.
    if( catalogSet )
      return true;
    DataSourceConfig config = getConfiguration();
    return config != null && config.getProperty( DATASOURCE_CATALOG_KEY ).length() > 0;
  }

  /**
   * Returns the SQL Select Command for this Datasource (if it has only base
   * tables or a query in it).
   *
   * @param expand
   *          expands calculated and hidden fields.
   * @return String
   * @throws ReportException2
   * @throws SQLException
   */
  public String toSql( boolean expand ) throws ReportException2, SQLException
  {
    // With a single datasource the engine's default SQL is used directly.
    if( engine.getDataSources().getConnectionCount() == 1 )
    {
      return engine.getDataSources().getDefaultSql( expand, this );
    }

    // Connecting here also loads the DataFactory needed for SQL generation.
    if( !isConnectionValid() )
      this.getConnection(); // This loads the DataFactory
    int tableCount = getTableCount();
    // Several tables must all be of type 1, else NotOnlyTablesToSQL names the first offender. A
    // single type 2 table gives its default SQL, a single type 3 table its stored SQL, and any
    // other single table goes on to the copy below.
    if( tableCount > 1 )
    {
      for( int i = 0; i < tableCount; i++ )
      {
        if( getTable( i ).getType() != 1 )
        {
          throw ReportExceptions.create( ErrorCode.NotOnlyTablesToSQL, getTable( i).getAlias() );
        }
      }
    }
    else
    {
      if( tableCount == 0 )
      { // report without tables
        return "";
      }
      TableSource table = getTable( 0 );
      if( table.getType() == 2 )
      {
        return table.getDefaultSql( expand );
      }
      else
      {
        if( table.getType() == 3 )
          return table.getSql();
      }
    }
    ReportEngine reportDataClone;
    try
    { // serialize and deserialize to get a copy of the engine
      // A deep copy through Java serialization lets the following removals change only the copy;
      // the engine and everything it reaches must be serializable.
      ByteArrayOutputStream bout = new ByteArrayOutputStream( 5000 );
      ObjectOutputStream os = new ObjectOutputStream( bout );
      os.writeObject( engine );
      ByteArrayInputStream bin = new ByteArrayInputStream( bout.toByteArray() );
      reportDataClone = (ReportEngine)( new ObjectInputStream( bin ).readObject() );
    }
    catch( IOException e )
    {
      throw ReportExceptions.wrap( e );
    }
    catch( ClassNotFoundException e )
    {
      throw ReportExceptions.wrap( e );
    }
    ReportEngine2 rd = reportDataClone.reportData;
    // throw away the fields in the sectiontree
    rd.setReportHeaderSection( null );
    rd.setReportFooterSection( null );
    rd.crosstabs = new SortField[0];
    rd.expandPromptValues = null;
    rd.summaryPromptValues = null;
    // use a StringList for the names to keep them sorted
    StringList selectAliases = new StringList( tableCount );
    for( int i = 0; i < tableCount; i++ )
    {
      selectAliases.addElement( getTable( i ).getAlias() );
    }
    // Every column of each table of this datasource becomes a selected field of the copy, in the
    // order of the tables and their columns.
    com.inet.report.cache3.ElementList fields = new com.inet.report.cache3.ElementList( tableCount * 10 );
    ReportDatabase dbfields = rd.getReportOptions();
    DatabaseTables tables = rd.getCache();
    // add all fields to show in the order they appear
    for( int i = 0; i < selectAliases.size(); i++ )
    {
      TableSource ts = tables.getTableSourceByAlias( selectAliases.elementAt( i ) );
      for( int k = 0; k < ts.getColumnCount(); k++ )
      {
        String fullName = ts.getAlias() + "." + ts.getColumnName( k );
        fields.add( dbfields.findDatabaseField( fullName ) );
      }
    }
    rd.setSelectedFields( fields );
    // remove all other datasources from the copy
    Datasource self;
    // getIndex of the original locates the matching datasource in the copy, because serialization
    // keeps the connection order.
    self = tables.getConnection( getIndex() );
    for( int i = 0; i < tables.getConnectionCount(); i++ )
    {
      // self.getIndex() is recomputed on each pass because removals shift indices, and i steps
      // back after each removal.
      if( i != self.getIndex() )
      {
        Datasource ds = tables.getConnection( i );
        ds.clearTables();
        tables.removeConnection( ds );
        i--;
      }
    }
    // remove all joins whose tables are not both selected
    com.inet.report.cache3.ElementList2 joins = tables.getJoins();
    for( int i = 0; i < joins.size(); i++ )
    {
      // A join with at most one side among these tables is removed from the copy. When one side
      // belongs here, its link columns are first placed as data fields into the first section of
      // area 2 of the copy.
      if( !selectAliases.contains( joins.getElement( i ).getTargetAlias() )
          || !selectAliases.contains( joins.getElement( i ).getSourceAlias() ) )
      {
        Join join = joins.getElement( i );
        StringList linkFields = new StringList( join.getLinkCount() );
        if( selectAliases.contains( join.getTargetAlias() ) )
        {
          for( int k = 0; k < join.getLinkCount(); k++ )
            linkFields.addElement( join.getTargetAlias() + "." + join.getTargetColumn( k ) );
        }
        else
        {
          if( selectAliases.contains( join.getSourceAlias() ) )
          {
            for( int k = 0; k < join.getLinkCount(); k++ )
              linkFields.addElement( join.getSourceAlias() + "." + join.getSourceColumn( k ) );
          }
        }
        ReportContainer sc = reportDataClone.getArea( 2 ).getSection( 0 );
        for( int k = 0; k < linkFields.size(); k++ )
        {
          sc.createDataField( dbfields.findDatabaseField( linkFields.elementAt( k ) ), 1, 1, 1, 1 );
        }
        joins.remove( join );
        --i;
      }
    }
    String sql;
    // The copy now holds only this datasource's tables and joins, so its default SQL covers
    // exactly them.
    sql = reportDataClone.getDataSources().getDefaultSql( expand, this );
    return sql;
  }

  /**
   * Returns the index of this Datasource in the context of its report engine
   */
  int getIndex()
  {
    // Same identity search as toString, but an unregistered datasource reports 0 here instead of
    // -1.
    DatabaseTables datab = engine.reportData.getCache();
    int id = 0;
    int count = datab.getConnectionCount();
    for( int i = 0; i < count; i++ )
    {
      if( datab.getConnection( i ) == this )
      {
        id = i;
        break;
      }
    }
    return id;
  }

  /**
   * @return if we need to retrieve the factory first
   */
  boolean needsFactory()
  {
    // A missing factory always counts as pending, whatever the flag said.
    if (dataFactory == null)
    {
      factoryPending = true;
    }
    return factoryPending;
  }

  /**
   * Puts a property into the properties of this datasource.
   * @param key
   * @param value
   */
  public void putProperty( String key, String value )
  {
    // Raw access: it bypasses catalogSet, schemaSet and null handling, and a null value is
    // rejected by Properties.put.
    properties.put( key, value );
  }

  /**
   * Removes a property from this datasource.
   * @param key
   */
  public void removeProperty( String key )
  {
    properties.remove( key );
  }

  /**
   * 
   * @return copy of the properties, changes are not in influencing this datasource properties
   */
  public Properties copyProperties()
  {
    // The copy is a separate table, so changing it leaves this datasource's properties untouched.
    return (Properties)properties.<Properties> clone();
  }
  
  /**
   * This method loads a {@link DataSourceConfig} for a given configuration name. That configuration will be used
   * for any further connection attributes. If no configuration with this name exists in the
   * {@link DataSourceConfigurationManager}, the configuration is reset and only the name is stored.
   *
   * @param name
   *          configuration name defined in the DataSourceConfiguration or a driver name.
   */
  public void setDataSourceName( String name )
  {
    // Not explicit, so an existing configuration clears all explicit settings.
    applyName( name, false );
  }

  private void applyName( String name, boolean explicit )
  {
    // The name is stored after applyConfiguration, because a non-explicit apply clears the
    // properties map, name included.
    if( name == null )
      name = "";
    if( DataSourceConfigurationManager.exists( name ) )
      applyConfiguration( DataSourceConfigurationManager.getConfiguration( name, 3 ), explicit );
    else
    {
      this.configuration = null;
    }
    properties.put( DATASOURCE_NAME_KEY, name );
  }

  /**
   * Set the DataSourceConfiguration for the connection attributes.
   *
   * @param configuration
   */
  public void setConfiguration( DataSourceConfig configuration )
  {
    applyConfiguration( configuration, false );
  }

  /*
   * apply the configuration and link the flag <code>explicitSettings</code> to the given configuration.
   */
  private void applyConfiguration( DataSourceConfig configuration, boolean explicitSettings )
  {
    // A non-explicit apply drops every explicit value and both set flags, so the configuration
    // alone decides afterwards.
    if( !explicitSettings )
    {
      // undo all explicit information, e.g. from xml
      this.explicitSettings = false;
      this.catalogSet = false;
      this.schemaSet = false;
      properties.clear();
    }
    // The database class names the DataFactory; the driver class names the JDBC driver, whose
    // loading failure is only logged.
    String driver = configuration.getDatabaseClassName();
    String dll = configuration.getDriverClassName();
    // load driver to the classloader
    try
    {
      if( dll != null && dll.trim().length() > 0 )
        ClassLoaderManager.classForName( dll );
    }
    catch( Throwable e )
    {
      if( ReportHelper.isDebug() )
        ReportHelper.debug( "load Driver class from DataSourceConfiguration failed." );
      if( ReportHelper.isDebug() )
        ReportHelper.debug( e );
    }
    try
    {
      // Search order: plugin extensions by exact class name, then instantiation by reflection, and
      // a plain SqlDialect only when no class is named.
      dataFactory = null;
      factoryPending = true;
      // try to load the database that should be connected with this driver
      if( driver.length() > 0 )
      {
        // Firstly search the factory in the plugin list, which the environment fills when it starts
        ReportEnvironment.initialize();
        for( DataFactory db : PluginManager.getInstance().getExtensions( DataFactory.class ) )
          if( db.getClass().getName().equals( driver ) )
          {
            dataFactory = db;
            factoryPending = false;
            break;
          }
        // Secondly load it per classforname an instantiate it
        if( dataFactory == null )
        {
          dataFactory = (DataFactory)ClassLoaderManager.classForName( driver ).newInstance();
          factoryPending = false;
        }
      }
      if( factoryPending )
      {// the default database
        dataFactory = new SqlDialect();
      }
      // If loading throws, the factory stays null and pending, so the first connection determines
      // it instead.
      dataFactory.applyOptions( configuration.getCapabilities() );
    }
    catch( Throwable e )
    {

      if( ReportHelper.isDebug() )
        ReportHelper.debug( "load Database class from DataSourceConfiguration failed." );
      if( ReportHelper.isDebug() )
        ReportHelper.debug( e );
    }
    // The configuration is assigned even when driver or factory loading failed.
    this.configuration = configuration;
  }

  /**
    * This method ensure the password inside the DataSourceConfiguration. If the user is asked this method
    * changes the password and rebuild the dataFactory. An immediate saving the DataSourceConfiguration
    * to a file is not done.
   *
   * @param parentWindow - the frame where to show the PasswortDialog
   *
   * @return true: a saveable password is inside the DataSourceConfiguration
   */
  public boolean checkPassword( Frame parentWindow )
  {
    //if the password is saved, we dont need to ask
    String oldPassword;
    boolean savePassword;
    boolean askPassword;
    String name;
    DataSourceConfig config1 = getConfiguration();
    // Without explicit settings the current configuration is applied again, which clears explicit
    // properties, and the password state comes from it. Otherwise the datasource's password and
    // the report's save flag decide, and asking is always allowed.
    if( !explicitSettings && config1 != null )
    {
      // change to the current priority configuration
      setConfiguration( config1 );

      oldPassword = config1.getPassword();
      savePassword = config1.isSavePassword();
      askPassword = config1.requiresPassword();
      name = config1.getConfigurationName();
    }
    else
    {// settings from this datasource
      oldPassword = getPassword();
      savePassword = engine.reportData.getCache().isSavePassword();
      askPassword = true;
      name = getDataSourceName();
    }
    //if the password is empty and not saved, we need to try to connect
    if( ( oldPassword == null || oldPassword.length() == 0 ) && !savePassword && askPassword )
    {
      try
      {
        Connection tmpConnection = null;
        tmpConnection = openConnection();
        tmpConnection.close();
      }
      catch( Exception e )
      {
        // Any failure opens the dialog. An entered password is stored in the configuration, if
        // any, and as an explicit property; cancelling returns false.
        String newPassword = PasswordDialog.askPassword( parentWindow, name );
        if( newPassword != null )
        {
          if( config1 != null )
            config1.setPassword( newPassword );
          setPassword( newPassword );
          return true;
        }
        return false;
      }
    }
    return true;
  }

  /**
   * updates the flag {@link #catalogSet}.
   *
   * @param catalogSet
   *          allows or rejects the setting of catalog
   */
  void setCatalogSet( boolean catalogSet )
  {
    // Affects only isCatalogDefined; getCatalog ignores this flag.
    this.catalogSet = catalogSet;
  }

  /**
   * updates the flag {@link #schemaSet}.
   *
   * @param schemaSet
   *          allows or rejects the setting of schema
   */
  void setSchemaSet( boolean schemaSet )
  {
    // false makes getSchema and isSchemaDefined consult the configuration again.
    this.schemaSet = schemaSet;
  }

  public boolean isUsed() throws ReportException2
  {
    // In use when any table is used or any SQL field of the engine refers to this datasource by
    // identity.
    for( TableSource t : tables )
    {
      if( t.isUsed() )
      {
        return true;
      }
    }
    ReportDatabase dbFields = getEngine().getFields();
    for( int j = 0; j < dbFields.getSqlFieldCount(); j++ )
    {
      if( dbFields.getSqlField( j ).getDatasource() == this )
      {
        return true;
      }
    }
    return false;
  }
  
	@Override
	public boolean equals( Object o )
	{
		if( o == null )
			return false;
		if( getClass() != o.getClass() )
			return false;
		Datasource other = (Datasource)o;
		// Only properties and configuration are compared; tables and connection are not.
		// getConnection relies on this to share a parent report's connection.
		if( properties.equals( other.properties ) )
		{
			return configuration == null ? other.configuration == null : configuration.equals( other.configuration );
		}

		return false;
	}
}
