package com.inet.report.permission;

import com.inet.config.ConfigValue;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * This class checks the report location. If an invalid location was given, an
 * Exception is thrown.
 */
public class ReportLocationValidator
{

    /**
     * Filled on first use by initLocalHosts.
     */
    private static ArrayList<String> trustedHosts;

    private static InetAddress[] localAddresses;

    private final static String SEPARATOR = ";";

    private static final ConfigValue<Boolean> repositoryEnabled = new ConfigValue<Boolean>( ConfigProperty.repositoryEnabled );
    private static final ConfigValue<Boolean> fileLocationEnabled = new ConfigValue<Boolean>( ConfigProperty.fileLocationEnabled );
    private static final ConfigValue<Boolean> jndiLocationEnabled = new ConfigValue<Boolean>( ConfigProperty.jndiLocationEnabled );
    private static final ConfigValue<Boolean> repoLocationEnabled = new ConfigValue<Boolean>( ConfigProperty.repoLocationEnabled );
    private static final ConfigValue<Boolean> localhostEnabled = new ConfigValue<Boolean>( ConfigProperty.localhostEnabled );
    private static final ConfigValue<String> repository = new ConfigValue<String>( ConfigProperty.repository );

    /**
     * If getLocalHost fails, the three loopback entries are kept and localAddresses becomes empty.
     * Both fields are then non-null, so the lookup is not retried.
     */
    private static void initLocalHosts()
    {
        if( trustedHosts == null || localAddresses == null )
        {
            try
            {
                trustedHosts = new ArrayList<String>();
                trustedHosts.add( "localhost" );
                trustedHosts.add( "127.0.0.1" );
                trustedHosts.add( "127.0.1.1" );
                String hostname = InetAddress.getLocalHost().getHostName();
                trustedHosts.add( hostname.toLowerCase() );
                localAddresses = InetAddress.getAllByName( hostname );
            }
            catch( Exception e )
            {
                ReportHelper.error( e );
                if( localAddresses == null )
                {
                    localAddresses = new InetAddress[0];
                }
            }
        }
    }

    /**
     * Checks if the file (location) is in one of the valid directories
     *
     * @param report the report
     * @throws AccessCheckedReport is thrown if the location of the report is not
     *             valid
     */
    public static void checkLocation( URL report ) throws AccessCheckedReport
    {
        // With repository checking off, every location is accepted.
        if( !repositoryEnabled.get().booleanValue() )
        {
            return;
        }
        initLocalHosts();

        // remove wrapper protocol
        try
        {
            // A jar URL is replaced by the URL of the jar file, so the checks apply to the
            // archive's location. For example, jar:file:/r/a.jar!/x.rpt is checked as
            // file:/r/a.jar. If opening the connection fails, the original URL is checked.
            URLConnection conn = report.openConnection();
            if( conn instanceof JarURLConnection )
            {
                report = ( ( JarURLConnection )conn ).getJarFileURL();
            }
        }
        catch( Throwable e )
        {
            ReportHelper.error( e.getMessage() + "- while checking Report Location of " + report );
            ReportHelper.printStackTrace( e );
        }
        // Checks run in this order: allowed protocols, then local host names, then repository
        // entries. The first match accepts the location; if none matches, an exception is thrown.
        String protocol = report.getProtocol();
        boolean file = protocol.equals( "file" );
        if( fileLocationEnabled.get().booleanValue() && file )
        {
            // If local file system is allowed, then all local files will be allowed
            return;
        }
        if( jndiLocationEnabled.get().booleanValue() && protocol.equals( "jndi" ) )
        {
            return;
        }
        if( repoLocationEnabled.get().booleanValue() && protocol.equals( "repo" ) )
        {
            return;
        }
        String host;
        if( localhostEnabled.get().booleanValue() )
        {
            // File URLs normally have an empty host, so they skip this check.
            host = report.getHost().toLowerCase();
            if( host != null && host.length() > 0 )
            {
                // check trusted host entries
                for( int i = 0; i < trustedHosts.size(); i++ )
                {
                    if( trustedHosts.get( i ).equals( host ) )
                    {
                        return;
                    }
                }
                for( int i = 0; i < localAddresses.length; i++ )
                {
                    if( localAddresses[i].getHostAddress().equalsIgnoreCase( host ) )
                    {
                        return;
                    }
                }
            }
        }
        String repo = repository.get();
        if( repo.length() > 0 )
        {
            // The repository setting is a semicolon-separated list. A "file:" entry applies only
            // to file reports and compares canonical paths; any other entry, taken as a folder with
            // a trailing slash, must be a prefix of the report URL with its dot segments resolved.
            String[] repos = repo.split( SEPARATOR );
            for( int i = 0; i < repos.length; i++ )
            {
                try
                {
                    String repoEntry = repos[i];
                    if( file && repoEntry.startsWith( "file:" ) )
                    {
                        File canonicalJavaRepoPath = new File( URLDecoder.decode( report.getFile().replace( "+", "%2B" ), "UTF-8" ) );
                        // Strips the five characters of "file:", e.g. "file:/data/reports" gives
                        // "/data/reports".
                        File canonicalPermRepoPath = new File( repoEntry.substring( 5 ) );
                        if( isSubDirectory( canonicalJavaRepoPath, canonicalPermRepoPath ) )
                        {
                            return;
                        }
                    }
                    else
                    {
                        if( report.toURI().normalize().toString().startsWith( repoEntry.endsWith( "/" ) ? repoEntry : repoEntry + '/' ) )
                        {
                            return;
                        }
                    }
                }
                catch( IOException | URISyntaxException e )
                {
                    ReportHelper.printStackTrace( e );
                }
            }
        }
        if( ReportHelper.isDebugEnabled() )
        {
            ReportHelper.logDebug( "Report location invalid!" );
        }
        throw new AccessCheckedReport( ErrorCode.IllegalPath, report );
    }

    /**
     * Checks if the folder regParent lies inside the folder regRepository
     *
     * @param regParent the directory to check
     * @param regRepository the base directory
     * @return true if {@code regParent} lies inside {@code regRepository}
     * @throws IOException if an I/O error occurs
     */
    static boolean isSubDirectory( File regParent, File regRepository ) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links, so /data/reports/../etc/x.rpt is
        // compared as /data/etc/x.rpt and rejected.
        String parent = regParent.getCanonicalPath();
        String repository = regRepository.getCanonicalPath();
        // The trailing separator stops /data/reports2/a.rpt from matching /data/reports. The base
        // directory itself, without a trailing separator, does not match.
        if( !repository.endsWith( File.separator ) )
        {
            repository = repository + File.separator;
        }
        return parent.startsWith( repository );
    }

}
