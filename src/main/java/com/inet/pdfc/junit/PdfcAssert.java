package com.inet.pdfc.junit;

import com.inet.pdfc.remote.client.PdfcServerInfo;
import com.inet.pdfc.remote.client.RPCClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Assert;

/**
 * A PdfAssert-Object does a comparison of two given pdf-paths.<br>
 * <br>
 * For this, you have to provide a connection to a remote pdf-compare service.<br>
 * You can change the endpoint by using the servicePath:
 *
 * <pre><code>assertPdf.setServicePath("http://127.0.0.1:8080/pdfc/api/rpc/dispatch");</code></pre>
 *
 * If the PDF/C Remote-API requires a basic authorization secure this remote endpoint using the setCredential methods:
 *
 * <pre><code>setCredentials("user", "pwd");</code></pre>
 *
 * To use another config (e.g. to ignore certain elements) you can set a config-name, an xml-file or the properties:
 *
 * <pre><code>assertPdf.setPdfcConfigurationWithName("myconfig-2020");
 * assertPdf.setPdfcConfiguration("myconf.xml");
 * </code></pre>
 *
 * <br>
 * Simple usage example:
 *
 * <pre>
 * <code>
 *       PdfcAssert.assertPdfEquals("Error in generated reporting", expected.pdf, actual.pdf);
 * OR
 *       PdfcAssert.setServicePath("http://localhost:8080/pdfc/api/rpc/dispatch");
 *       PdfcAssert.setCredentials("user", "123456");
 *       PdfcAssert.setLogLevel(RPCClient.LOG_DEBUG); // change this to OFF by default
 *       PdfcAssert.setPdfcConfigurationWithName("myconfig-2020");
 *       PdfcAssert.assertPdfEquals("My Pdf", expected.pdf, actual.pdf);
 * </code>
 * </pre>
 *
 */
public class PdfcAssert
{

    /**
     * These settings are static and shared by every assertion in the JVM, so tests running in
     * parallel see each other's changes. When both properties and a name are set, testEquality
     * uses the properties.
     */
    private static Properties configuration;

    private static String configurationName;

    /**
     * One server description is reused by all assertions. setServicePath and setCredentials change
     * it for every later comparison.
     */
    private static PdfcServerInfo server = new PdfcServerInfo();

    /**
     * Loads the configuration from a XML-file.
     *
     * @param fileName file with settings
     * @throws IOException if file can't be found or read
     */
    public static void setPdfcConfiguration( String fileName ) throws IOException
    {
        // A null file name clears the properties, and below also the configuration name, so
        // testEquality passes a null name to the client.
        if( fileName == null )
        {
            configuration = null;
        }
        else
        {
            try (FileInputStream fis = new FileInputStream( fileName ))
            {
                Properties cfg = new Properties();
                // loadFromXML expects the java.util.Properties XML format. A malformed file throws
                // InvalidPropertiesFormatException, an IOException, before configuration or
                // configurationName changes.
                cfg.loadFromXML( fis );
                // Old LOG_LEVEL values are mapped: OFF becomes STATUS and ALL becomes DEBUG. Any
                // other value is kept as is.
                String basicLogLevel = cfg.getProperty( "LOG_LEVEL" );
                if( basicLogLevel != null )
                {
                    // translate the level to new level names
                    if( "OFF".equals( basicLogLevel ) )
                    {
                        basicLogLevel = "STATUS";
                    }
                    if( "ALL".equals( basicLogLevel ) )
                    {
                        basicLogLevel = "DEBUG";
                    }
                    cfg.setProperty( "LOG_LEVEL", basicLogLevel );
                }
                configuration = cfg;
            }
        }
        // This is reached only after a successful load or a null name, so a file that fails to
        // load keeps the previous setting.
        configurationName = null;
    }

    /**
     * Set the properties config file name in InetPDFCompare System.
     *
     * @param configName config to be used in Pdf/C
     */
    public static void setPdfcConfigurationWithName( String configName )
    {
        PdfcAssert.configurationName = configName;
        // The properties are cleared because they take precedence over a name in testEquality.
        configuration = null;
    }

    /**
     * Set the properties directly.
     *
     * @param configuration config to be used in Pdf/C
     */
    public static void setPdfcConfiguration( Properties configuration )
    {
        // The configuration name is kept, so passing null here falls back to a previously set
        // name.
        PdfcAssert.configuration = configuration;
    }

    /**
     * Change a path to a service endpoint.
     *
     * @param servicePath base path endpoint
     */
    public static void setServicePath( String servicePath )
    {
        server.setServicePath( servicePath );
    }

    /**
     * Sets the value for debug logging.
     *
     * @param logLevel The value the log-level will be set. Use static {@link RPCClient}.setLogLevel(..) values
     */
    public static void setLogLevel( int logLevel )
    {
        // The logger is obtained statically from RPCClient, so the level applies to all clients,
        // not only those created here.
        RPCClient.getLogger().setLogLevel( logLevel );
    }

    /**
     * Use credential to the remote API endpoint.
     *
     * @param user login name
     * @param password login credential
     */
    public static void setCredentials( String user, String password )
    {
        server.setCredentials( user, password );
    }

    private static void testEquality( String message, RPCClient.PdfData expected, RPCClient.PdfData actual,
                                      boolean exptectEquality )
    {
        // Assert.fail throws, so a missing side stops the check before any connection is opened.
        if( expected == null )
        {
            Assert.fail( "The 'expected' file is not set." );
        }
        if( actual == null )
        {
            Assert.fail( "The 'actual' file is not set." );
        }
        // try-with-resources closes the client after every comparison. An IOException from close
        // is also caught by the outer catch.
        try (RPCClient client = new RPCClient())
        {
            client.setServerInfo( server );
            if( configuration != null )
            {
                client.setConfiguration( configuration );
            }
            else
            {
                client.setConfigName( configurationName );
            }
            client.setActual( actual );
            client.setExpected( expected );
            try
            {
                // A negative result with a recorded error is reported with that error as cause. A
                // negative result without one is compared like a count: it fails an equality check
                // and satisfies a not-equal check.
                int diff = client.runComparison();
                Throwable ex = client.getError();
                if( diff < 0 && ex != null )
                {
                    throw new AssertionError( ex );
                }
                if( exptectEquality )
                {
                    // diff is widened to long, so the long overload of assertEquals applies. A
                    // null message is allowed.
                    Assert.assertEquals( message, 0L, diff );
                }
                else
                {
                    Assert.assertNotEquals( message, 0L, diff );
                }
            }
            catch( IOException e )
            {
                // The remote comparison is cancelled before the exception leaves, then the outer
                // catch wraps it.
                client.cancel();
                throw e;
            }
        }
        catch( IOException e )
        {
            // An IOException becomes an AssertionError, so the public assertions need no throws
            // clause and JUnit reports a failed assertion.
            throw new AssertionError( e );
        }
    }

    /**
     * Compare the both files if they are exactly equal.
     *
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( File expected, File actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Compare the both files if they are exactly equal.
     *
     * @param message optional title used in an {@link AssertionError}. if a problem occurs.
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( String message, File expected, File actual )
    {
        testEquality( message, new RPCClient.PdfData( expected ), new RPCClient.PdfData( actual ), true );
    }

    /**
     * Compare the both files if they are exactly equal.
     *
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( String expected, String actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Compare the both files if they are exactly equal.
     *
     * @param message optional title used in an {@link AssertionError}. if a problem occurs.
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( String message, String expected, String actual )
    {
        // Relative paths resolve against the working directory of the test JVM.
        assertPdfEquals( message, new File( expected ), new File( actual ) );
    }

    /**
     * Compare the both files if they are exactly equal.
     *
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( Path expected, Path actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Compare the both files if they are exactly equal.
     *
     * @param message optional title used in an {@link AssertionError}. if a problem occurs.
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( String message, Path expected, Path actual )
    {
        // Path.toFile throws UnsupportedOperationException for paths outside the default file
        // system.
        assertPdfEquals( message, expected.toFile(), actual.toFile() );
    }

    /**
     * Compare the both files if they are exactly equal.
     *
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( URL expected, URL actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Compare the both input-streams if they are exactly equal.
     * The data names are derived from the calling class.
     *
     * @param message optional title used in an {@link AssertionError}. if a problem occurs.
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( String message, InputStream expected, InputStream actual )
    {
        // The data names come from the first stack frame outside this class, so calls through the
        // two-argument overload still name the calling test class.
        final StackTraceElement[] stack = new Exception().getStackTrace();
        // This stays empty only if no frame outside this class exists, giving the names "expected"
        // and "actual".
        String baseName = "";
        for( StackTraceElement el : stack )
        {
            String className = el.getClassName();
            if( PdfcAssert.class.getName().equals( className ) )
            {
                continue;
            }

            if( className.contains( "." ) )
            {
                // The short name keeps the leading dot: "pkg.ReportTest" gives ".ReportTest-",
                // hence the data names ".ReportTest-expected" and ".ReportTest-actual". Because
                // the dot is counted, a simple name of two characters or fewer falls back to the
                // full class name.
                String shortName = className.substring( className.lastIndexOf( '.' ) );
                if( shortName.length() > 3 )
                {
                    baseName = shortName + '-';
                    break;
                }
            }
            // This is reached for classes without a package or with a very short name. Either way
            // the loop stops at the first frame outside this class.
            baseName = className + '-';

            break;
        }

        testEquality( message, new RPCClient.PdfData( baseName + "expected", expected ),
                      new RPCClient.PdfData( baseName + "actual", actual ), true );
    }

    /**
     * Compare the both input-streams if they are exactly equal.
     *
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( InputStream expected, InputStream actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Compare the both files if they are exactly equal.
     *
     * @param message optional title used in an {@link AssertionError}. if a problem occurs.
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfEquals( String message, URL expected, URL actual )
    {
        testEquality( message, new RPCClient.PdfData( expected ), new RPCClient.PdfData( actual ), true );
    }

    /**
     * Compare the both files if there are differences.
     *
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfNotEquals( File expected, File actual )
    {
        assertPdfNotEquals( null, expected, actual );
    }

    /**
     * Compare the both files if there are differences.
     *
     * @param message optional title used in an {@link AssertionError}. if a problem occurs.
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfNotEquals( String message, File expected, File actual )
    {
        testEquality( message, new RPCClient.PdfData( expected ), new RPCClient.PdfData( actual ), false );
    }

    /**
     * Compare the both files if there are differences.
     *
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfNotEquals( String expected, String actual )
    {
        assertPdfNotEquals( new File( expected ), new File( actual ) );
    }

    /**
     * Compare the both files if there are differences.
     *
     * @param message optional title used in an {@link AssertionError}. if a problem occurs.
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfNotEquals( String message, String expected, String actual )
    {
        assertPdfNotEquals( message, new File( expected ), new File( actual ) );
    }

    /**
     * Compare the both files if there are differences.
     *
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfNotEquals( Path expected, Path actual )
    {
        assertPdfNotEquals( expected.toFile(), actual.toFile() );
    }

    /**
     * Compare the both files if there are differences.
     *
     * @param message optional title used in an {@link AssertionError}. if a problem occurs.
     * @param expected expected file
     * @param actual actual file
     */
    public static void assertPdfNotEquals( String message, Path expected, Path actual )
    {
        assertPdfNotEquals( message, expected.toFile(), actual.toFile() );
    }

}
