package com.inet.report.config.jdbc;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Class representing the settings for JDBC connection. This settings is coded in java.net.URI like string. The fields
 * are separated by ';' and parsed from the end with String.lastIndexOf(). Expected order (of the lastIndexOf separated
 * fields):
 * jdbc-url;user;encodedPassword;driverclass
 */
public class JdbcConnectionSettings {

    /**
     * separator character for encode settings in java.net.URI like string.
     */
    public static final String SEPARATOR = ";";

    private String user = "";

    private String password = "";

    private String url = "";

    private String driverClass = "";

    private final String invalidMessage;

    /**
     * Create new instance from a java.net.URI-string.
     * 
     * @param uri {@link java.net.URI} string
     * @param invalidMessage message to display if no valid connection parameters found.
     */
    public JdbcConnectionSettings( URI uri, String invalidMessage ) {
        this.invalidMessage = invalidMessage;

        String str = new String( uri.toString() ); // a copy of original string
        // Fields are cut off from the end, so the driver class, password and user must not contain
        // ';', but the URL may. Example: "jdbc:a:b;x=1;sa;p;my.Drv" gives driver "my.Drv", the
        // password decoded from "p", user "sa" and URL "jdbc:a:b;x=1".
        for( int i = 3; i > 0; --i ) {
            int separatorPos = str.lastIndexOf( SEPARATOR );
            if( separatorPos != -1 ) {
                String securedValue = str.substring( separatorPos + 1 );
                str = str.substring( 0, separatorPos );

                switch( i ) {
                    case 3:
                        driverClass = securedValue;
                        break;
                    case 2:
                        password = ReportHelper.decodeHexString( securedValue );
                        break;
                    case 1:
                        user = securedValue;
                        // The URL is set only when all three separators were found. With fewer, it
                        // stays "" and testConnection returns invalidMessage.
                        url = str;
                        break;
                    default:
                }
            }
        }

    }

    /**
     * Create new instance from params.
     * 
     * @param url the jdbc connection URL.
     * @param user the database user.
     * @param password the database user password
     * @param driverClass the driver class (called for loading the jdbc driver into memory).
     * @param invalidMessage message to display if no valid connection parameters found.
     */
    public JdbcConnectionSettings( String url, String user, String password, String driverClass, String invalidMessage ) {
        this.invalidMessage = invalidMessage;
        this.driverClass = driverClass;
        this.url = url;
        this.user = user;
        this.password = password;

        // Nulls become "" so the later length() checks need no null tests.
        if( this.driverClass == null ) {
            this.driverClass = "";
        }
        if( this.url == null ) {
            this.url = "";
        }
        if( this.user == null ) {
            this.user = "";
        }
        if( this.password == null ) {
            this.password = "";
        }

    }

    /**
     * Test the connection values
     * @return null if connection can open and has all valid values, a excption message if any exception during connect
     * occurs or the value of invalidMessage if the exception is null.
     */
    public String testConnection() {
        try {
            // The URL alone and the combined ';'-joined form must both parse as URIs before any
            // connection is tried. A syntax error returns its message instead.
            new URI( url );
            new URI( url + SEPARATOR + user + SEPARATOR + ReportHelper.unwrapString( password ) + SEPARATOR
                + driverClass );
        } catch( URISyntaxException e ) {
            return truncateMessage( e.getMessage() );
        }

        if( url.length() > 0 ) {
            Connection con = null;
            Driver driver = null;

            Properties info = new Properties();
            if( user.length() > 0 ) {
                info.put( "user", user );
            }
            if( password.length() > 0 ) {
                info.put( "password", password );
            }

            try {
                if( driverClass.length() > 0 ) {
                    try {
                        // Throwable is caught so that a missing class, or one that is not a
                        // Driver, becomes a returned message.
                        driver = (Driver)ClassLoaderManager.classForName( driverClass ).newInstance();
                    } catch( Throwable e ) {
                        return truncateMessage( e.getClass().getName() + ": " + e.getMessage() );
                    }
                }

                if( driver != null ) {
                    // An explicitly loaded driver is used directly, without registering it with
                    // DriverManager.
                    con = driver.connect( url, info );
                } else {
                    con = DriverManager.getConnection( url, info );
                }

                // Driver.connect returns null when the driver does not accept the URL. That case
                // falls through to invalidMessage.
                if( con != null ) {
                    return null;
                }

                return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
            } catch( SQLException e ) {
                return truncateMessage( e.getMessage() );
            } finally {
                if( con != null ) {
                    try {
                        con.close();
                    } catch( SQLException e2 ) {
                        //ignore
                    }
                }
            }
        }
        return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
    }

    private String truncateMessage( String message ) {
        // Messages are capped at 200 characters; null passes through unchanged.
        if( message != null && message.length() > 200 ) {
            return message.substring( 0, 200 );
        }
        return message;
    }
}
