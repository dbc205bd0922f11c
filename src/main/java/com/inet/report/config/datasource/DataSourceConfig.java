/*
 * Holds the settings needed to open a JDBC connection for one named datasource and exposes them
 * both through typed getters and setters and through a generic string property interface. The URL,
 * catalog, driver and database class names and the driver library path live in fields. SQL
 * capability flags and quoting strings are delegated to a DatabaseConfiguration. Everything else,
 * including user and password, is kept in extraProperties. Setters report old and new values to
 * DataSourceConfigurationManager before changing anything; during loading, setProperty skips its
 * own report. validate() turns the stored state into a real connection attempt, or hands the check
 * to a validator class looked up reflectively.
 */
package com.inet.report.config.datasource;

import com.inet.classloader.ClassLoaderManager;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.lib.layout2.JavaVersionInfo;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.config.datasource.driver.DriverDescriptor;
import com.inet.report.config.datasource.driver.DriverParam;
import com.inet.report.config.datasource.driver.DriverRegistry;
import com.inet.report.error.ErrorCode;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * Special configuration for getting a connection to a datasource. This configuration can have more parameters than has been
 * defined by properties getters and setters.<br>
 * <br>
 * Standard parameters can be accessed by it's name getters and setters.
 * <ul>
 * <li>user</li>
 * <li>password</li>
 * <li>savePassword</li>
 * <li>driverClassName</li>
 * <li>databaseClassName</li>
 * </ul>
 * Other parameter like <code>characterEncoding</code> are stored as properties.
 *
 * @see com.inet.report.config.datasource.driver.DriverDescriptor
 */
public class DataSourceConfig implements Serializable, Comparable {

    /** Property constant for catalog. */
    public final static String CATALOG = "catalog";
    /** Property constant for user. */
    public final static String USER = "user";
    /** Property constant for password. */
    public final static String PASSWORD = "password";
    /** Property constant for save password. */
    public final static String SAVE_PASSWORD = "savePassword";
    /** Property constant for database url. */
    public final static String PROPERTY_URL = "url";
    /** Property constant for SQL 92. */
    public static final String SUPPORTS_SQL92 = "supportsSQL92";
    /** Property constant for support order by. */
    public static final String SUPPORTS_ORDER_BY = "supportsOrderBy";
    /** Property constant for support where clause. */
    public static final String SUPPORTS_WHERE = "supportsWhere";
    /** Property constant for driver library. */
    public static final String DRIVER_LIBRARY = "driverLibrary";
    /** Property constant for driver name. */
    public static final String DRIVER_CLASS_NAME = "driverClassName";
    /** Property constant database class name. */
    public static final String DATABASE_CLASS_NAME = "databaseClassName";

    /** Property constant for quotes lower case. */
    public static final String QUOTES_LOWER_CASE = "quotesLowerCase";

    /** Property constant for supports parentheses for join. */
    public static final String SUPPORTS_PARENTHESES_FOR_JOIN = "supportsParenthesesForJoin";

    /** Property constant for identifier quote string. */
    public static final String IDENTIFIER_QUOTE_STRING = "identifierQuoteString";
    /** Property constant for alias token */
    public static final String ALIAS_TOKEN = "aliasToken";

    /** Property constant for escape everything. */
    public static final String ESCAPE_EVERYTHING = "escapeEverything";

    /**
     * Property String value for SQLStatement validation and also for ConnectionPooling.
     */
    public static final String VALIDATION_QUERY = "validationQuery";

    /**
     * Property String that defines the optional Connection init/startup SQL statement.
     */
    public static final String INIT_SQL = "initSQL";

    /** Name of the configuration. */
    private final String configurationName;
    /** Name of the java driver class within the class path for handling the jdbc lib. **/
    private String driverClassName = "";
    /** Name of the class to be used for database access. **/
    private String databaseClassName = "";
    /** Path components to be added to the class path for driver class search. **/
    private String classpath = "";
    /** Database specific driver URL. */
    private String url = "";
    /** Database catalog. */
    private String catalog = "";
    /** Should the datasource store the password? */
    private boolean savePassword = true;
    /** The database capabilities. */
    private DatabaseConfiguration capabilities = DatabaseConfiguration.createDefault();
    /** holds the initial properties, that were set the first time the configuration is used containing user and password. */
    private Properties extraProperties = new Properties();
    /** true while the stored values are read in; no change events are fired then. */
    private transient boolean loading;

    /**
     * Creates a DataSourceConfig of the given name.
     *
     * @param configurationName - the name of the configuration.
     */
    public DataSourceConfig( String configurationName ) {
        // User and password are seeded with empty strings so getPropertyNames always lists them
        // and equals compares them even when they were never set.
        extraProperties.put( USER, "" );
        extraProperties.put( PASSWORD, "" );
        // A null name becomes "" because hashCode, compareTo and toString use the name directly
        // and would otherwise fail or return null.
        this.configurationName = configurationName == null ? "" : configurationName;
    }

    /**
     * Creates a DataSourceConfig of the given name.
     *
     * @param configurationName - the name of the configuration.
     * @param driverClassName name of the main driver class.
     */
    public DataSourceConfig( String configurationName, String driverClassName ) {
        this( configurationName );
        // A null driver becomes "", which validate() treats as "no driver" and so sends down the
        // reflective validator branch.
        this.driverClassName = driverClassName == null ? "" : driverClassName;
    }

    /**
     * Returns The capabilities to use.
     *
     * @return the database capabilities.
     */
    public DatabaseConfiguration getCapabilities() {
        // Callers get the result of clone() instead of the held instance, so capability changes
        // are meant to go through this class's setters, which send change notifications.
        return (DatabaseConfiguration)capabilities.clone();
    }

    @Override
    public int hashCode() {
        // Only the name feeds the hash, which stays consistent with equals because equal
        // configurations always share a name; configurations that differ only in other settings
        // collide.
        return configurationName.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        DataSourceConfig other = (DataSourceConfig)obj;
        // Equality covers every persisted setting but not the transient loading flag, so two
        // configurations with the same name but a different URL or password are not equal.
        return JavaVersionInfo.equals( this.configurationName, other.configurationName ) && //
            JavaVersionInfo.equals( this.catalog, other.catalog ) && //
            JavaVersionInfo.equals( this.classpath, other.classpath ) && //
            JavaVersionInfo.equals( this.databaseClassName, other.databaseClassName ) && //
            JavaVersionInfo.equals( this.capabilities, other.capabilities ) && //
            JavaVersionInfo.equals( this.driverClassName, other.driverClassName ) && //
            JavaVersionInfo.equals( this.extraProperties, other.extraProperties ) && //
            JavaVersionInfo.equals( this.url, other.url ) && //
            this.savePassword == other.savePassword;

    }

    /**
     * Applies the URL, the driver class name and the parameter defaults of a driver descriptor.
     *
     * @param driverDesc a driver descriptor
     */
    public void applyTemplate( DriverDescriptor driverDesc ) {
        // Going through setProperty routes each value to its field or capability and fires a
        // change event for it unless loading; a descriptor parameter named like a standard key,
        // such as savePassword, is applied to that field instead of extraProperties.
        setProperty( PROPERTY_URL, driverDesc.getUrl() );
        setProperty( DRIVER_CLASS_NAME, driverDesc.getDriverClassName() );
        for( int i = 0; i < driverDesc.getParamCount(); i++ ) {
            DriverParam parameter = driverDesc.getParam( i );
            setProperty( parameter.getName(), parameter.getDefaultValue() );
        }
    }

    /**
     * Set a property for the DataSourceConfiguration name/value pairs.
     *
     * @param name - name of the property to be set
     * @param value - the value of the property
     */
    public void setProperty( String name, String value ) {
        // Name checks come first so no change event is sent for an invalid key.
        if( name == null ) {
            throw new NullPointerException( "The DataSource configuration property must not be null." );
        }
        if( name.length() == 0 ) {
            throw new IllegalArgumentException( "The DataSource configuration property must not be empty." );
        }
        if( !loading ) {
            // The old value is read through getProperty before anything changes, so listeners
            // receive the previous string form, e.g. "false" for an unset boolean capability.
            DataSourceConfigurationManager.notifyChanged( this, name, getProperty( name ), value );
        }
        // Boolean keys accept only the exact string "true"; "TRUE", "yes" or null all store false.
        // The capability setters called from this chain send their own change notification,
        // regardless of the loading flag.
        if( SUPPORTS_SQL92.equals( name ) ) {
            setSupportsSQL92( "true".equals( value ) );
        } else if( SUPPORTS_ORDER_BY.equals( name ) ) {
            setSupportsOrderBy( "true".equals( value ) );
        } else if( SUPPORTS_WHERE.equals( name ) ) {
            setSupportsWhere( "true".equals( value ) );
        } else if( SUPPORTS_SQL92.equals( name ) ) {
            setSupportsSQL92( "true".equals( value ) );
        } else if( QUOTES_LOWER_CASE.equals( name ) ) {
            setQuotesLowerCase( "true".equals( value ) );
        } else if( SUPPORTS_PARENTHESES_FOR_JOIN.equals( name ) ) {
            setSupportsParenthesesForJoin( "true".equals( value ) );
        } else if( DRIVER_LIBRARY.equals( name ) ) {
            // This also adds a non-empty path to the shared class loader, so loading a stored
            // configuration makes its driver classes loadable.
            setDriverLibrary( value );
        } else if( DRIVER_CLASS_NAME.equals( name ) ) {
            // Assigned directly, so a null value is stored as null here, unlike
            // setDatabaseClassName, which maps null to "".
            this.driverClassName = value;
        } else if( DATABASE_CLASS_NAME.equals( name ) ) {
            this.databaseClassName = value;
        } else if( IDENTIFIER_QUOTE_STRING.equals( name ) ) {
            setIdentifierQuoteString( value );
        } else if( ALIAS_TOKEN.equals( name ) ) {
            setAliasToken( value );
        } else if( PROPERTY_URL.equals( name ) ) {
            this.url = value;
        } else if( CATALOG.equals( name ) ) {
            this.catalog = value;
        } else if( ESCAPE_EVERYTHING.equals( name ) ) {
            setEscapeEverything( "true".equals( value ) );
        } else if( SAVE_PASSWORD.equals( name ) ) {
            setSavePassword( "true".equals( value ) );
        } else {
            // Unknown keys and user and password land in extraProperties; Properties is a
            // Hashtable, so a null value throws NullPointerException here, after the change event
            // has already been sent.
            extraProperties.put( name, value );
        }
    }

    /**
     * Marks whether the stored values of this configuration are being read in.
     *
     * @param loading true while loading; no change events are fired then
     */
    void setLoading( boolean loading ) {
        // The flag is transient, so a deserialized configuration starts with loading false and
        // fires events again.
        this.loading = loading;
    }

    /**
     * Set several properties for the DataSourceConfiguration name/value pairs.
     *
     * @param prop - the map containing name/value pairs as properties
     */
    public void setProperties( Properties prop ) {
        // A null map is ignored as a no-op rather than treated as clearing the properties.
        if( prop == null ) {
            return;
        }
        // Keys are copied to an array before iterating; each key and value is cast to String, so
        // non-string entries throw ClassCastException.
        Object[] names = prop.keySet().toArray();
        for( int i = 0; i < names.length; i++ ) {
            String key = (String)names[i];
            // Empty keys are skipped silently because setProperty would reject them with an
            // exception.
            if( key.length() > 0 ) {
                setProperty( key, (String)prop.get( names[i] ) );
            }
        }
    }

    /**
     * Returns whether the 'order by' clause is supported.
     *
     * @return whether the 'order by' clause is supported
     */
    public boolean isSupportsOrderBy() {
        return capabilities.isUseOrderBy();
    }

    /**
     * Sets whether the 'order by' clause is supported.
     *
     * @param orderByFlag whether the 'order by' clause should be supported
     */
    public void setSupportsOrderBy( boolean orderByFlag ) {
        // The notification is sent before the capability is changed so the getter still returns
        // the old value, e.g. "true" -> "false".
        DataSourceConfigurationManager.notifyChanged( this, SUPPORTS_ORDER_BY, Boolean.toString( isSupportsOrderBy() ),
            Boolean.toString( orderByFlag ) );
        capabilities.setUseOrderBy( orderByFlag, true );
    }

    /**
     * Returns whether the database specific parentheses for the JOIN clause are used in sql queries.
     *
     * @return <code>true</code> whether the parentheses should use, <code>false</code> otherwise
     */
    public boolean isSupportsParenthesesForJoin() {
        return capabilities.isUseParenthesiseForJoin();
    }

    /**
     * Set to true if the jdbc driver supports the parentheses for the Join clause in sql queries.
     *
     * @param support - the flag
     */
    public void setSupportsParenthesesForJoin( boolean support ) {
        // Same order as the other capability setters: report the current value first, then change
        // it.
        DataSourceConfigurationManager.notifyChanged( this, SUPPORTS_PARENTHESES_FOR_JOIN, Boolean.toString( isSupportsParenthesesForJoin() ),
            Boolean.toString( support ) );
        capabilities.setUseParenthesiseForJoin( support, true );
    }

    /**
     * Returns whether the database needs table and field names to be quoted in lower case.
     *
     * @return whether the database needs table and field names to be quoted in lower case
     */
    public boolean isQuotesLowerCase() {
        return capabilities.isUseQuoteLowerCase();
    }

    /**
     * Sets whether the database needs table and field names to be in lower-case.
     *
     * @param lowercaseFlag whether the database needs table and field names to be in lower-case
     */
    public void setQuotesLowerCase( boolean lowercaseFlag ) {
        // Old value is read before the capability is changed so listeners see the transition.
        DataSourceConfigurationManager.notifyChanged( this, QUOTES_LOWER_CASE, Boolean.toString( isQuotesLowerCase() ),
            Boolean.toString( lowercaseFlag ) );
        capabilities.setUseQuoteLowerCase( lowercaseFlag, true );
    }

    /**
     * Returns whether the ANSI-92 standard is used by the database.
     *
     * @return whether the ANSI-92 standard is used by the database
     */
    public boolean isSupportsSQL92() {
        return capabilities.isUseSQL92syntax();
    }

    /**
     * Sets whether the ANSI-92 standard is used by the database.
     *
     * @param sql92flag whether the DBMS uses the standard
     */
    public void setSupportsSQL92( boolean sql92flag ) {
        // The notification always fires here, independent of the loading flag checked in
        // setProperty.
        DataSourceConfigurationManager.notifyChanged( this, SUPPORTS_SQL92, Boolean.toString( isSupportsSQL92() ),
            Boolean.toString( sql92flag ) );
        capabilities.setUseSQL92syntax( sql92flag, false, true );
    }

    /**
     * returns flag whether the where clause should be used.
     * 
     * @return wher clause is usable or not
     */
    public boolean isSupportsWhere() {
        return capabilities.isUseWhereClause();
    }

    /**
     * set flag whether the where clause should be used.
     * 
     * @param useWhereClause whether the where clause is usable
     */
    public void setSupportsWhere( boolean useWhereClause ) {
        // Notification precedes the change so the old value passed is the one in effect.
        DataSourceConfigurationManager.notifyChanged( this, SUPPORTS_WHERE, Boolean.toString( isSupportsWhere() ),
            Boolean.toString( useWhereClause ) );
        capabilities.setUseWhereClause( useWhereClause, true );
    }

    /**
     * Returns the token string that is used for detecting aliases.
     *
     * @return the token string that is used for detecting aliases
     */
    public String getAliasToken() {
        return capabilities.getAliasToken();
    }

    /**
     * Sets the string used by the database to detect aliases.
     *
     * @param aliasToken the string used by the database to detect aliases
     */
    public void setAliasToken( String aliasToken ) {
        // The old token is taken from the capabilities before it is replaced.
        DataSourceConfigurationManager.notifyChanged( this, ALIAS_TOKEN, getAliasToken(), aliasToken );
        capabilities.setAliasToken( aliasToken, true );
    }

    /**
     * Returns <code>true</code> if the database is known to need quoting for everything like tablenames, fieldnames...
     *
     * @return <code>true</code> if the database is known to need quoting for everything like tablenames, fieldnames... and
     *         <code>false</code> only special characters should be quoted.
     */
    public boolean isEscapeEverything() {
        return capabilities.isUseEscapeEverything();
    }

    /**
     * Set to <code>true</code> if the database is known to need quoting for everything like tablenames, fieldnames...
     *
     * @param escapeEverything <code>true</code> if the database is known to need quoting for everything like tablenames,
     *            fieldnames... and <code>false</code> only special characters should be quoted.
     */
    public void setEscapeEverything( boolean escapeEverything ) {
        // Reported as "true"/"false" strings, matching what getProperty returns for this key.
        DataSourceConfigurationManager.notifyChanged( this, ESCAPE_EVERYTHING, Boolean.toString( isEscapeEverything() ),
            Boolean.toString( escapeEverything ) );
        capabilities.setUseEscapeEverything( escapeEverything, true );
    }

    /**
     * Returns the String used by the database to quote field names.
     *
     * @return the String used by the database to quote field names
     */
    public String getIdentifierQuoteString() {
        return capabilities.getIdentifierQuoteString();
    }

    /**
     * Sets the string used by the database to quote field names.
     *
     * @param quoteString the string used by the database to quote field names or <code>null</code>
     */
    public void setIdentifierQuoteString( String quoteString ) {
        // A null quote string is passed as-is to the listener; getProperty and getProperties
        // report it as "".
        DataSourceConfigurationManager.notifyChanged( this, IDENTIFIER_QUOTE_STRING, getIdentifierQuoteString(), quoteString );
        capabilities.setIdentifierQuoteString( quoteString, true );
    }

    /**
     * Gets the name of the driver's main class.
     *
     * @return The name of the driver's main class
     * @see #getDatabaseClassName()
     */
    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * Gets the name of the class to be used by report for database access.
     *
     * @return The name of the class
     * @see #getDriverClassName()
     */
    public String getDatabaseClassName() {
        return databaseClassName;
    }

    /**
     * Set the name of the driver's main class.
     *
     * @param driverClassName The name of the driver's main class.
     * @see #setDatabaseClassName(String)
     */
    public void setDriverClassName( String driverClassName ) {
        // Unlike the constructor, a null argument is stored as null, which validate() then treats
        // like an empty driver name.
        DataSourceConfigurationManager.notifyChanged( this, DRIVER_CLASS_NAME, getDriverClassName(), driverClassName );
        this.driverClassName = driverClassName;
    }

    /**
     * Sets the name of the class to be used by report for database access.
     *
     * @param databaseClassName The name of the class.
     * @see #setDriverClassName(String)
     */
    public void setDatabaseClassName( String databaseClassName ) {
        DataSourceConfigurationManager.notifyChanged( this, DATABASE_CLASS_NAME, getDatabaseClassName(),
            databaseClassName );
        // Null is normalised to "" after the notification, so listeners may receive null as the
        // new value while the field holds "".
        if( databaseClassName == null ) {
            this.databaseClassName = "";
        } else {
            this.databaseClassName = databaseClassName;
        }
    }

    /**
     * Get the unique name of the configuration.
     *
     * @return the unique name of the configuration
     */
    public String getConfigurationName() {
        return configurationName;
    }

    @Override
    public String toString() {
        return configurationName;
    }

    /**
     * Gets the database specific driver URL.
     *
     * @return the database specific driver URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the database specific URL.
     *
     * @param url - the database specific URL
     */
    public void setUrl( String url ) {
        // No null mapping; a null URL is stored and later makes getProperties throw when it is put
        // into Properties.
        DataSourceConfigurationManager.notifyChanged( this, PROPERTY_URL, getUrl(), url );
        this.url = url;
    }

    /**
     * Returns all configuration properties.
     *
     * @return the configuration properties
     */
    public Properties getProperties() {
        // The standard keys are written after cloning the extras, so they overwrite any extra
        // entry of the same name; booleans become "true"/"false" and a missing quote string or
        // alias token becomes "".
        Properties props = (Properties)extraProperties.clone();
        props.put( DRIVER_CLASS_NAME, driverClassName );
        props.put( DATABASE_CLASS_NAME, databaseClassName );
        props.put( DRIVER_LIBRARY, classpath );
        props.put( PROPERTY_URL, url );
        props.put( CATALOG, catalog );
        props.put( SAVE_PASSWORD, savePassword ? "true" : "false" );
        props.put( SUPPORTS_SQL92, capabilities.isUseSQL92syntax() ? "true" : "false" );
        props.put( SUPPORTS_ORDER_BY, capabilities.isUseOrderBy() ? "true" : "false" );
        props.put( SUPPORTS_WHERE, capabilities.isUseWhereClause() ? "true" : "false" );
        props.put( SUPPORTS_PARENTHESES_FOR_JOIN, capabilities.isUseParenthesiseForJoin() ? "true" : "false" );
        props.put( QUOTES_LOWER_CASE, capabilities.isUseQuoteLowerCase() ? "true" : "false" );
        props.put( IDENTIFIER_QUOTE_STRING, capabilities.getIdentifierQuoteString() != null ? capabilities
            .getIdentifierQuoteString() : "" );
        props.put( ALIAS_TOKEN, capabilities.getAliasToken() != null ? capabilities.getAliasToken() : "" );
        props.put( ESCAPE_EVERYTHING, capabilities.isUseEscapeEverything() ? "true" : "false" );
        return props;
    }

    /**
     * Returns all configuration properties.
     *
     * @return the configuration properties
     */
    Properties getAllProperties() {
        // Package-private alias that returns exactly what getProperties returns.
        return getProperties();
    }

    /**
     * Returns all names of properties.
     *
     * @return all names of properties
     */
    public String[] getPropertyNames() {
        // Only extraProperties keys are listed, so standard keys such as url or driverClassName
        // never appear, while user and password always do.
        Object[] keys = extraProperties.keySet().toArray();
        String[] names = new String[keys.length];
        for( int i = 0; i < names.length; i++ ) {
            names[i] = keys[i].toString();
        }
        return names;
    }

    /**
     * Returns property value.
     *
     * @param name - name of the property
     * @return the property value or empty string if the property not found
     */
    public String getProperty( String name ) {
        String value;
        // Extra entries are checked first, so they shadow the switch below; a null name throws
        // NullPointerException from the Hashtable lookup.
        if( ( value = extraProperties.getProperty( name ) ) != null ) {
            return value;
        }
        switch( name ) {
        case DRIVER_CLASS_NAME:
            return driverClassName;
        case DATABASE_CLASS_NAME:
            return databaseClassName;
        case DRIVER_LIBRARY:
            return classpath;
        case PROPERTY_URL:
            return url;
        case CATALOG:
            return catalog;
        case SAVE_PASSWORD:
            return savePassword ? "true" : "false";
        case SUPPORTS_SQL92:
            return capabilities.isUseSQL92syntax() ? "true" : "false";
        case SUPPORTS_ORDER_BY:
            return capabilities.isUseOrderBy() ? "true" : "false";
        case SUPPORTS_WHERE:
            return capabilities.isUseWhereClause() ? "true" : "false";
        case SUPPORTS_PARENTHESES_FOR_JOIN:
            return capabilities.isUseParenthesiseForJoin() ? "true" : "false";
        case QUOTES_LOWER_CASE:
            return capabilities.isUseQuoteLowerCase() ? "true" : "false";
        case IDENTIFIER_QUOTE_STRING:
            return capabilities.getIdentifierQuoteString() != null ? capabilities.getIdentifierQuoteString() : "";
        case ALIAS_TOKEN:
            return capabilities.getAliasToken() != null ? capabilities.getAliasToken() : "";
        case ESCAPE_EVERYTHING:
            return capabilities.isUseEscapeEverything() ? "true" : "false";
        }
        // Unknown names yield "" rather than null, so callers cannot distinguish an absent
        // property from an empty one.
        return "";
    }

    /**
     * The database catalog.
     *
     * @return catalog String, never null.
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * The database catalog.
     *
     * @param catalog String or null, null is stored as "".
     */
    public void setCatalog( String catalog ) {
        // Null becomes "" before notifying, so listeners and the field both see "".
        if( catalog == null ) {
            catalog = "";
        }
        DataSourceConfigurationManager.notifyChanged( this, CATALOG, getCatalog(), catalog );
        this.catalog = catalog;
    }

    /**
     * Returns login user of the configuration.
     *
     * @return login user of the configuration
     */
    public String getUser() {
        return extraProperties.getProperty( USER, "" );
    }

    /**
     * Sets login user of the configuration.
     *
     * @param user login user of the configuration
     */
    public void setUser( String user ) {
        // Null is mapped to "" first, keeping the Hashtable from rejecting a null value.
        if( user == null ) {
            user = "";
        }
        DataSourceConfigurationManager.notifyChanged( this, USER, getUser(), user );
        extraProperties.setProperty( USER, user );
    }

    /**
     * Returns login password of the configuration.
     *
     * @return login password of the configuration
     */
    public String getPassword() {
        return extraProperties.getProperty( PASSWORD, "" );
    }

    /**
     * Sets login password of the configuration.
     *
     * @param password login password of the configuration
     */
    public void setPassword( String password ) {
        // The same null-to-empty rule as setUser applies, for the same Hashtable reason.
        if( password == null ) {
            password = "";
        }
        DataSourceConfigurationManager.notifyChanged( this, PASSWORD, getPassword(), password );
        extraProperties.setProperty( PASSWORD, password );
    }

    /**
     * Sets whether the password should be kept on disk.
     *
     * @param save whether the password should be kept on disk
     */
    public void setSavePassword( boolean save ) {
        // This setter sends no change notification, unlike the other setters in this class.
        savePassword = save;
    }

    /**
     * Returns whether the password should be kept on disk.
     *
     * @return whether the password should be kept on disk
     */
    public boolean isSavePassword() {
        return savePassword;
    }

    /**
     * Returns whether the password should be ask for the configuration.
     * 
     * @return true if the user must be ask for a password.
     */
    public boolean requiresPassword() {
        // When no registered descriptor matches this configuration, a password is assumed to be
        // required; otherwise it is required only if the descriptor declares a parameter named
        // password.
        DriverDescriptor driver = DriverRegistry.getInstance( Locale.getDefault() ).findDriver( this );
        if( driver == null ) {
            return true;
        }
        for( int i = 0; i < driver.getParamCount(); i++ ) {
            if( DataSourceConfig.PASSWORD.equals( driver.getParam( i ).getName() ) ) {
                return true;
            }
        }
        return false;

    }

    /**
     * Returns the Name of the driver / location where to find the driver.
     *
     * @return Name of the driver / JAR file
     */
    public String getDriverLibrary() {
        // The field can be null after setDriverLibrary(null); callers always get a string.
        return ( classpath != null ? classpath : "" );
    }

    /**
     * Sets the driver library and adds it to the class loader.
     * 
     * @param classpath the driver library path
     */
    public void setDriverLibrary( String classpath ) {
        // The raw value is stored, but the emptiness check uses the null-safe getter, so null and
        // "" add nothing to the class loader.
        this.classpath = classpath;
        String newPath = getDriverLibrary();
        if( newPath.length() != 0 ) {
            ( (UpdateableClassLoader)ClassLoaderManager.getClassLoader() ).addPath( newPath );
        }
    }

    /**
     * Prepares the datasource so it is ready to be used. The driver library is added to the class loader and the
     * configuration is saved.
     *
     * @param range where should the datasource being saved to.
     * @throws SecurityException if the access is denied while saving
     */
    public void prepare( int range ) throws SecurityException {
        // The library path is added again before saving so a configuration created in memory can
        // load its driver; the cast fails with ClassCastException if the manager's loader is not
        // an UpdateableClassLoader.
        if( getDriverLibrary().length() > 0 ) {
            ( (UpdateableClassLoader)ClassLoaderManager.getClassLoader() ).addPath( getDriverLibrary() );
        }
        DataSourceConfigurationManager.save( this, range );
    }

    /**
     * Tries to find a driver in the DriverManager based on its class.
     *
     * @param driverClass to look for.
     * @return the registered driver instance if found, else a new instance or null.
     */
    public static Driver findDriver( Class<?> driverClass ) {
        // Registered drivers are matched by class name rather than Class identity, so a driver of
        // the same name from another class loader counts as found.
        Driver driver = null;
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while( drivers.hasMoreElements() ) {
            driver = drivers.nextElement();
            if( driver.getClass().getName().equals( driverClass.getName() ) ) {
                return driver;
            }
        }
        try {
            // Falls back to a fresh, unregistered instance via the no-argument constructor; any
            // Throwable during creation leads to the null result below.
            driver = (Driver)driverClass.newInstance();
            return driver;
        } catch( Throwable th ) {
        }

        driver = null;
        return driver;
    }

    /**
     * Tries to find a driver in the DriverManager based on its class name.
     *
     * @param driverClassName to look for.
     * @return the registered driver instance if found.
     */
    public static Driver findDriverByName( String driverClassName ) {
        try {
            // Loading through ClassLoaderManager lets classes from driver library paths be found;
            // any failure, including ClassNotFoundException, yields null.
            Class<?> driverClass = ClassLoaderManager.getClassLoader().loadClass( driverClassName );
            return findDriver( driverClass );
        } catch( Throwable th ) {
        }
        return null;
    }

    /**
     * Checks if the configuration actually works.
     *
     * @return an error message or null if everything is ok
     * @throws Throwable when a validation error occurs
     * @deprecated use {@link #validate()} instead
     */
    @Deprecated
    public String checkValidity() throws Throwable {
        // Kept for compatibility: success always returns null and every failure propagates as an
        // exception from validate().
        validate();
        return null;
    }

    /**
     * Checks if the configuration is valid. This method throws an Exception or returns normally.<br>
     * If no driver class name is set, the validation is delegated reflectively to the static method
     * <code>validate(String, String)</code> of the class <code>com.inet.report.database.DataSourceValidator</code> with the
     * database class name and the configuration name.
     *
     * @throws ClassNotFoundException if connection cannot be established due to missing driver class
     * @throws ClassCastException if connection cannot be established due to driver class not being of the type java.jdbc.Driver
     * @throws InstantiationException if connection cannot be established due to driver not being instanceable
     * @throws IllegalAccessException if connection cannot be established due to driver not being accessible
     * @throws SQLException if connection cannot be established due to SQL exception while connecting
     * @throws ReportException2 if an other exception occur and report library could not be accessed.
     */
    public void validate() throws ClassNotFoundException, ClassCastException, InstantiationException,
            IllegalAccessException, SQLException, ReportException2 {
        String driverClassName = getDriverClassName();
        // Whitespace-only names are treated as absent and routed to the reflective validator
        // branch.
        if( driverClassName != null && driverClassName.trim().length() != 0 ) { // just in case we got an empty driver name
            // The class is loaded through ClassLoaderManager and registered with DriverManager
            // before connecting; a class not implementing Driver fails here with
            // ClassCastException.
            Driver driver = (Driver)ClassLoaderManager.classForName( driverClassName ).newInstance();
            DriverManager.registerDriver( driver );

            // Working on a copy means placeholder removal and empty-value pruning never alter the
            // stored configuration.
            Properties props = (Properties)extraProperties.clone();
            // Keys consumed by URL placeholders are removed from props so they are not also passed
            // to the driver as connection properties.
            String url = resolveUrlPlaceholders( getUrl(), props );
            // Keys are snapshotted into an array so entries can be removed inside the loop without
            // disturbing iteration.
            String[] names = props.keySet().toArray( new String[props.size()] );
            for( int i = 0; i < names.length; i++ ) {
                String value = props.getProperty( names[i] );
                if( value == null || value.length() == 0 ) {
                   // some driver throw an exception if an empty value is found
                    props.remove( names[i] );
                }
            }
            if( driver != null ) {
                // Per the JDBC contract, connect returns null when the driver does not accept the
                // URL, which is reported as an invalid driver URL error.
                Connection con = driver.connect( url, props );
                if( con == null ) {
                    throw ReportExceptions.create( ErrorCode.PM_InvalidDrvUrl, url, driverClassName );
                }
                // The connection is closed at once; validation only proves that one can be opened.
                con.close();
            }
        } else {
            String databaseClassName = getDatabaseClassName();
            // Call static class reflectively.
            Class<?> validator;
            try {
                // The validator is resolved by name at runtime and its static
                // validate(databaseClassName, configurationName) is invoked with a null receiver.
                validator = ClassLoaderManager.classForName( "com.inet.report.database.DataSourceValidator" );
                Method methodValidate = getMethod( validator, "validate", new Class[]{String.class,
                                                       String.class} );
                // InvocationTargetException is unwrapped so the caller sees the validator's own
                // exception, wrapped as a ReportException2.
                methodValidate.invoke( null, new Object[]{databaseClassName, configurationName} );
            } catch( InvocationTargetException ex ) {
                // Rethrow the occurred exception reflectively.
                throw ReportExceptions.wrap( ex.getTargetException() );
            } catch( Exception e ) {
                // Reflection failures such as a missing class or method are wrapped the same way.
                throw ReportExceptions.wrap( e );
            }

        }
    }

    private Method getMethod( Class<?> validator, String method, Class<?>... clazzes ) throws Exception {
        // Class.getMethod finds only public methods, including inherited ones.
        return validator.getMethod( method, clazzes );
    }

    /**
     * Replaces placeholders in the url with the value found in the properties 
     * @param url Database driver url with placeholders in curly braces, e.g. <code>jdbc:example:{location}</code>
     * @param props Properties to find placeholder values, e.g. <code>location=/data/file</code>
     * @return URL with replaced placeholders, entries in props are removed if they have an associated placeholder in url
     */
    public static String resolveUrlPlaceholders(String url, Properties props) {
        // Each {key} with a value in props is replaced and the key removed. Example:
        // "jdbc:x:{host}/{db}" with host=h1 only becomes "jdbc:x:h1/{db}"; {db} stays because
        // offset skips past its brace and the next search finds no '{'.
        int offset = 0;
        while( url.indexOf( '{', offset ) != -1 ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "[DataSourceConfiguration] adapt driver URL. " + url ); //$NON-NLS-1$
            }
            int beginIndex = url.indexOf( '{', offset );
            // The closing brace is searched from offset, not from beginIndex, so the pair is taken
            // from the same search start.
            int endIndex = url.indexOf( '}', offset );
            // Stops when '}' comes before '{' or is missing (endIndex -1), e.g. "a}b{c" is
            // returned unchanged.
            if( beginIndex > endIndex ) {
                break;
            }
            String key = url.substring( beginIndex + 1, endIndex );
            String value = props.getProperty( key );
            if( value != null ) {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "[DataSourceConfiguration] adapt driver URL. replace \"{" + key + "}\" with \"" + value + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                props.remove( key );
                // Offset is not advanced after a replacement, so the scan restarts from the same
                // position in the shortened URL.
                url = url.substring( 0, beginIndex ) + value + url.substring( endIndex + 1, url.length() );
            } else {
                // Unresolved placeholders are left in place and skipped by moving offset past
                // their closing brace.
                offset = endIndex + 1;
            }
        }
        return url;
    }

    /**
     * Add SQL String as value for VALIDATION_QUERY, to be able to validate a Connection in a ConnectionPool.
     * 
     * @param sqlString The SQL String for VALIDATION_QUERY, if available.
     */
    public void setValidationQuery( String sqlString ) {
        // Stored in extraProperties without a change event; a null argument throws
        // NullPointerException from the Hashtable, and the query is later passed to the driver as
        // a connection property by validate().
        extraProperties.put( VALIDATION_QUERY, sqlString );
    }

    /**
     * Return optional String SQL Statement, to be able to validate a Connection in a ConnectionPoolDataSource or null.
     * 
     * @return The String value of VALIDATION_QUERY if available, otherwise null is returned.
     */
    public String getValidationQuery() {
        return extraProperties.getProperty( VALIDATION_QUERY );
    }

    @Override
    public int compareTo( Object o ) {
        // Ordering uses only the name, consistent with hashCode; a non-DataSourceConfig argument
        // throws ClassCastException.
        return configurationName.compareTo( ( (DataSourceConfig)o ).configurationName );
    }

    /**
     * Set the quiet attribute of the used {@link DatabaseConfiguration}.
     * 
     * @param quiet the quiet flag.
     */
    void setCapabilityFlag( boolean quiet ) {
        // Package-private switch for the quiet attribute of the held capabilities; it does not
        // notify listeners.
        capabilities.setQuiet( quiet );
    }

    /**
     * Returns whether this configuration is the LayoutDatasource configuration, that is whether "LayoutDatasource" ends
     * with the configuration name.
     *  
     * @return <code>true</code> if this is the LayoutDatasource configuration.
     */
    public boolean isLayoutDatasource() {
        // Any suffix matches, e.g. a configuration named "Datasource" or "" also returns true.
        return "LayoutDatasource".endsWith( configurationName );
    }
}
