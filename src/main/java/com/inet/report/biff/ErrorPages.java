/*
 * Resolves the start page location from configuration and builds HTML or JSON error responses from
 * template files found there. startPageSetting normalizes the configured location and records in
 * static state whether it is a file path. resolveResource joins that location with a resource name
 * and looks on disk first, then in the servlet context. buildErrorPage loads a template that way
 * and fills its numbered placeholders. importConfig loads a properties source as a configuration,
 * registers its data sources and makes it active.
 */
package com.inet.report.biff;

import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigHub;
import com.inet.lib.json.Json;
import com.inet.lib.layout2.IoUtils;
import com.inet.lib.layout2.TextUtils;
import com.inet.i.resource.Resource;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.importer.DataSourceImporter;
import com.inet.report.config.importer.DataSourceTableModel;
import com.inet.viewer.ErrorCoded;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;

/**
 * This class gives access to the startpage location and builds error pages.
 *
 */
public class ErrorPages {

    /**
     * Relative directory name used both as the start page default and in the base tag of HTML
     * error pages.
     */
    private static final String STARTPAGE_DIR = "startpage/";

    /**
     * Set as a side effect of each startPageSetting.setValue; false until a value has been set.
     */
    private static boolean fileProtocol;

    /**
     * Static, so the value set by setErrorCode appears on every later error page until changed; 0
     * until then.
     */
    private static int errorCode;

    static final ConfigValue<String> startPageSetting = new ConfigValue<String>( ConfigProperty.startpageLocation ) {

        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException {

            // An empty value selects the default: the startpage folder under the base locator when
            // it exists, otherwise the relative startpage/.
            if( value == null || value.length() == 0 ) {
                Resource baseLocator = BaseLocator.resolveBaseLocator();
                if( baseLocator != null && baseLocator.resolve( STARTPAGE_DIR ).exists() ) {
                    value = baseLocator.resolve( STARTPAGE_DIR ).getAbsolutePath();
                } else {
                    value = STARTPAGE_DIR;
                }
            }

            // Backslashes become slashes before the URL test; a plain path has no scheme, so new
            // URL throws and the location counts as a file.
            String startPage = value.replace( '\\', '/' ).trim();
            try {
                URL url = new URL( startPage );
                fileProtocol = url.getProtocol().equals( "file" );
            } catch( MalformedURLException e ) {
                fileProtocol = true;
            }
            if( fileProtocol ) {
                File file = new File( startPage );
                // The slash lets resolveResource join the setting and a resource name directly:
                // /opt/app/startpage becomes /opt/app/startpage/ when it is a directory.
                if( file.isDirectory() && !startPage.endsWith( "/" ) ) {
                    startPage += "/";
                }
            }
            super.setValue( startPage );
        }

    };

    /**
     * Text for placeholder 8 of error pages, stored as given without conversion.
     */
    public static final ConfigValue<String> extraInfoSetting = new ConfigValue( ConfigProperty.supportEmail ) {
        protected String convert( String value ) throws IllegalArgumentException {
            return value;
        }

        @Override
        protected Object parseValue( String value ) throws IllegalArgumentException {
            return convert( value );
        }
    };

    /**
     * Import the given config file and make it the active configuration.
     *
     * @param uriToImportedProperties the path to the properties source.
     */
    public static void importConfig( String uriToImportedProperties ) {
        // A null location is ignored; a location that cannot be resolved only logs a warning.
        if( uriToImportedProperties == null ) {
            return;
        }

        ConfigHub hub = ConfigHub.getInstance();
        URL url = ReportHelper.getURL( uriToImportedProperties );
        if( url != null ) {
            try {
                ReportHelper.info( "manually importing " + uriToImportedProperties + " and using as configuration..." );
                // The same scope number and name are used to import and then fetch the
                // configuration, so the two calls must stay in step.
                hub.importConfiguration( 4, "<imported config>", url.openStream() );
                Configuration importedConfig = hub.getConfiguration( 4, "<imported config>" );
                // Data sources are registered before the configuration becomes active.
                registerImportedConfig( importedConfig );
                hub.setActiveConfiguration( importedConfig );
            } catch( IOException e ) {
                ReportHelper.printStackTrace( e );
            } catch( SecurityException e ) {
                ReportHelper.printStackTrace( e );
            }
        } else {
            ReportHelper.warn( "could not find properties file at location given: " + uriToImportedProperties );
        }
    }

    /**
     * Register the imported config with a data source importer.
     *
     * @param config the config to import.
     */
    private static void registerImportedConfig( Configuration config ) {
        DataSourceImporter importer = new DataSourceImporter( true, config.getScope(), config.getName(),
                config.getDescription() );
        importer.collectDriverGroups( config );
        DataSourceTableModel model = importer.createTableModel();
        model.selectSourceValues( 2 );
        model.resetScopes( 4 );
        importer.importSelectedDataSources();
    }

    /**
     * Whether the startpage location uses the file protocol.
     *
     * @return true if the startpage is a file location.
     */
    public static boolean isFileProtocol() {
        return fileProtocol;
    }

    /**
     * Get a html resource. The search order is:
     * <ul>
     * <li>the file <tt>&lt;baseDir&gt;&lt;resName&gt;</tt></li>
     * <li>the resource <tt>/&lt;baseDir&gt;&lt;resName&gt;</tt> of the servlet context.</li>
     * </ul>
     *
     * @param baseDir the base dir or null to use value of the configuration.
     * @param resName the name of the resource to search.
     * @return the URL to the resource, or null if it could not be found
     * @throws MalformedURLException if the Resource could not be resolved.
     */
    public static URL resolveResource( String baseDir, String resName ) throws MalformedURLException {
        // A null baseDir takes the start page setting, which already ends in a slash for
        // directories.
        if( baseDir == null ) {
            baseDir = startPageSetting.get();
        }
        String path = baseDir + resName;
        File file;
        // Cuts the five characters of file:, so file:/opt/x/ gives /opt/x/.
        if( path.startsWith( "file:" ) ) {
            file = new File( path.substring( 5 ) );
        } else {
            file = new File( path );
        }
        boolean exists = false;
        // A SecurityException or any other failure in exists counts as not found.
        try {
            exists = file.exists();
        } catch( Exception t ) {
            // ignore, exists set to false
        }
        if( !exists ) {
            ServletContext servletContext = ServletSupport.getServletContext();
            if( servletContext != null ) {
                // Example: startpage/error.html that is not on disk is looked up as
                // /startpage/error.html in the web application.
                return servletContext.getResource( "/" + path );
            }
            // With no file and no servlet context, for example outside a web container, the result
            // is null.
            return null;
        }
        return IoUtils.fileToUrl( file );
    }

    /**
     * Set error code that will be shown on error page.
     *
     * @param code the error code to set.
     */
    public static void setErrorCode( int code ) {
        errorCode = code;
    }

    /**
     * Build an error as JSON. See {@link #buildErrorPage(Throwable, Properties, String, boolean)}.
     *
     * @param t the error to build response for.
     * @param params the parameters for the error page to build.
     * @return the json error as an array of bytes.
     */
    public static byte[] buildJsonError( Throwable t, Properties params ) {
        return buildErrorPage( t, params, "error.json", false );
    }

    /**
     * Build an error as html page. See {@link #buildErrorPage(Throwable, Properties, String, boolean)}.
     *
     * @param t the error to build response for.
     * @param params the parameters for the error page to build.
     * @return the html error as an array of bytes.
     */
    public static byte[] buildHtmlError( Throwable t, Properties params ) {
        return buildErrorPage( t, params, "error.html", true );
    }

    /**
     * Build an error page. If the file error.html (error.json) have a {...} in it, then it is replaced with:
     * <ol start=0>
     * <li>the message of the error (plain text)</li>
     * <li>the error code ID of the throwable</li>
     * <li>the requested format</li>
     * <li>the version</li>
     * <li>a description of the JVM distribution</li>
     * <li>a description of the operate system</li>
     * <li>the error code set with {@link #setErrorCode(int)}</li>
     * <li>the stack trace if not an known error</li>
     * <li>a support email</li>
     * </ol>
     *
     * @param t The throwable to use for information.
     * @param params Parameters with the server address, application context and format.
     * @param resource the resource to search for HTML.
     * @param fullHTML if true a base tag is inserted and the values are HTML encoded, otherwise they are JSON encoded.
     * @return the error page as an array of bytes.
     */
    public static byte[] buildErrorPage( Throwable t, Properties params, String resource, boolean fullHTML ) {
        String s;
        try {
            InputStream in = null;
            // A null URL from resolveResource throws here as well; any failure falls back to the
            // copy on the class path next to ReportHelper.ownerClass.
            try {
                in = ErrorPages.resolveResource( null, resource ).openStream();
            } catch( Throwable tt ) {
                /* It's ok, try own package then */
                ReportHelper.error( tt );
                in = ReportHelper.ownerClass.getResourceAsStream( resource );
            }
            byte[] data = IoUtils.readBytes( in );
            in.close();
            s = ReportHelper.bytesToString( data );
            if( fullHTML ) {
                String dir = params.getProperty( "http_server_port" );
                String context = params.getProperty( "application_context", "" );
                // Insert the base tag for the other parts in the html file!
                Matcher m = Pattern.compile( "<head>", Pattern.CASE_INSENSITIVE ).matcher( s );
                // Inserted right after the first <head>, matched in any case; without one it goes
                // at the very start of the page.
                int idx = m.find() ? m.end() : 0;
                s = s.substring( 0, idx ) + "\n<base href='" + dir + context + "/" + ErrorPages.STARTPAGE_DIR
                        + "'>\n" + s.substring( idx );
            }
            // Entry i replaces the {i} placeholder, in the order listed in the method's doc
            // comment.
            String[] texts = new String[9];
            texts[0] = TextUtils.escapeHtmlWithBreaks( TextUtils.describeException( t ) );
            if( t instanceof ErrorCoded ) {
                texts[1] = String.valueOf( ( (ErrorCoded)t ).getErrorCode() );
            } else {
                texts[1] = "0";
            }
            // Uses format, else init, else an empty string.
            texts[2] = params.getProperty( "format", params.getProperty( "init", "" ) );

            texts[3] = ReportHelper.getVersion();
            try {
                texts[4] = System.getProperty( "java.version", "" ) + "; "
                        + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" );
            } catch( Throwable e ) {
                texts[4] = "";
            }
            try {
                texts[5] = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
            } catch( Throwable e ) {
                texts[5] = "";
            }
            texts[6] = String.valueOf( errorCode );
            // Known errors show no stack trace; all others show the full trace.
            if( ReportExceptions.isKnownError( t ) ) {
                texts[7] = "";
            } else {
                StringWriter sw = new StringWriter();
                t.printStackTrace( new PrintWriter( sw ) );
                texts[7] = sw.toString();
            }
            texts[8] = extraInfoSetting.get();
            // Each value is encoded for the output type before replacement, and every occurrence
            // of its placeholder is replaced.
            for( int i = 0; i < texts.length; i++ ) {
                String text;
                if( fullHTML ) {
                    text = encodeHtml( texts[i] );
                } else {
                    text = new Json().toJson( texts[i] );
                }
                s = s.replace( "{" + i + "}", text );
            }
        } catch( Throwable tt ) {
            // Any failure, including a template that cannot be found, reduces the response to
            // t.toString().
            ReportHelper.printStackTrace( tt );
            s = t.toString();
        }
        if( ReportHelper.isWarning() ) {
            ReportHelper.warn( "sending HTML error: " + t.toString() );
        }
        return ReportHelper.stringToBytes( s );
    }

    /**
     * Encode plain text for use in HTML content and attribute values.
     *
     * @param text the plain text
     * @return the HTML encoded text
     */
    private static String encodeHtml( String text ) {
        // Null passes through unchanged.
        if( text == null ) {
            return null;
        }
        // Replaces the five characters that could end a tag, start an entity or close a quoted
        // attribute value in either quote style.
        StringBuilder builder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                default:
                    builder.append( c );
            }
        }
        return builder.toString();
    }
}
