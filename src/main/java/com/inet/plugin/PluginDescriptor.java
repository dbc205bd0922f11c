package com.inet.plugin;

import com.inet.i.resource.Resource;
import com.inet.i.resource.ZipSource;
import com.inet.logging.LogManager;
import com.inet.logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;

/**
 * Properties of the plugins. These properties are used for the plugin classloader and to initialized the base settings of
 * the plugin.
 *
 */
public class PluginDescriptor
{

    private final Properties props;

    private final Resource pluginSource;

    private final String id;

    private final float pluginVersion;

    private final int requiredServerVersion;

    private final ClassLoader classLoader;

    private ArrayList<String> dependencies;

    private ArrayList<String> optionalDependencies;

    private ArrayList<String> initAfter;

    private String[] packages;

    private PluginEntryPoint entryPoint;

    private final File tempDirectory;

    /**
     * Creates a new instance.
     *
     * @param props the properties
     * @param pluginSource the source
     * @param tempDirectory the temporary directory
     * @throws ClassNotFoundException if no entry point is specified or the classloader could not be created
     */
    public PluginDescriptor( Properties props, Resource pluginSource, File tempDirectory ) throws ClassNotFoundException
    {
        this( props, pluginSource, tempDirectory, null );
    }

    /**
     * A non-null classLoader comes from createDescriptor. Then no PluginClassLoader is kept, and
     * the plugin jars are injected into the given loader instead.
     */
    private PluginDescriptor( Properties props, Resource pluginSource, File tempDirectory, ClassLoader classLoader ) throws ClassNotFoundException
    {
        this.props = props;
        this.pluginSource = pluginSource;
        this.tempDirectory = tempDirectory;

        // Checked before the id, so a missing entrypoint is reported even when the id is also
        // missing.
        if( props.getProperty( "entrypoint" ) == null )
        {
            throw new ClassNotFoundException( "no entry point class specified" );
        }
        id = props.getProperty( "id" );
        if( id == null )
        {
            throw new IllegalArgumentException( "no id property!" );
        }
        // A missing or unparsable version becomes 0. "1.5" gives 1.5f.
        float pluginVersion;
        try
        {
            pluginVersion = Float.parseFloat( props.getProperty( "version" ) );
        }
        catch( Throwable e )
        {
            pluginVersion = 0;
        }
        this.pluginVersion = pluginVersion;
        int requiredServer;
        // A missing or unparsable value becomes -1, the same as the annotation default.
        try
        {
            requiredServer = Integer.parseInt( props.getProperty( "requiredServerVersion" ) );
        }
        catch( Throwable e )
        {
            requiredServer = -1;
        }
        requiredServerVersion = requiredServer;
        dependencies = readList( props, "dependencies" );
        optionalDependencies = readList( props, "optionalDependencies" );
        initAfter = readList( props, "initAfter" );
        // packages stays null when the property is empty or blank. "a.b ; c.d" splits into "a.b"
        // and "c.d".
        String packagesName = props.getProperty( "packages", "" );
        if( packagesName.trim().length() > 0 )
        {
            packages = packagesName.split( "\\s*;\\s*" );
        }
        if( classLoader != null )
        {
            this.classLoader = classLoader;

            String internal = props.getProperty( "internal" );
            // createClassLoader extracts from pluginSource, so without a source or internal jars
            // nothing is injected.
            if( internal == null || internal.isEmpty() || pluginSource == null )
            {
                return;
            }

            // inject the jars of the plugin into the given classloader, except the extracted server jar
            for( URL url : createClassLoader().getURLs() )
            {
                // Extracted temp files are named after the id plus the jar name, so for id "foo"
                // the server jar becomes "fooserver<n>.jar" and is skipped.
                if( url.getPath().contains( '/' + id + "server" ) )
                {
                    continue;
                }
                try
                {
                    // addURL is protected, so reflection is required. If the target is not a
                    // URLClassLoader the call fails, the error is logged and the next jar is
                    // tried.
                    Method addURL = URLClassLoader.class.getDeclaredMethod( "addURL", URL.class );
                    addURL.setAccessible( true );
                    addURL.invoke( classLoader, url );
                    LogManager.getDefaultLogger().debug( "jar injected: " + url );
                }
                catch( Throwable e )
                {
                    LogManager.getDefaultLogger().error( e );
                }
            }
        }
        else
        {
            this.classLoader = createClassLoader();
        }
    }

    @Nonnull
    private static ArrayList<String> readList( Properties props, String key )
    {
        String initAfterInfo = props.getProperty( key, "" );
        ArrayList<String> initAfter = new ArrayList<String>();
        if( initAfterInfo.length() > 0 )
        {
            List<String> entries = Arrays.asList( initAfterInfo.split( "\\s*;\\s*" ) );
            for( String entry : entries )
            {
                initAfter.add( entry.split( "\\s*,\\s*" )[0] );
            }
        }
        return initAfter;
    }

    /**
     * Create a plugin descriptor for an entry point without any resources.
     *
     * @param entryPoint the entry point instance
     * @param classLoader the classloader to load the entry point from
     * @return the created descriptor. This descriptor has already a {@link #loadEntryPoint() loaded entry point}.
     * @throws Exception if read the {@link PluginInfo} information fails
     */
    public static PluginDescriptor createDescriptor( PluginEntryPoint entryPoint, ClassLoader classLoader ) throws Exception
    {
        return createDescriptor( entryPoint, null, null, classLoader );
    }

    /**
     * Create a plugin descriptor.
     *
     * @param entryPoint the entry point instance
     * @param pluginSource the resource or null
     * @param tempDirectory the temporary directory to contain required jar files
     * @param classLoader the classloader to load the entry point from
     * @return the created descriptor. This descriptor has already a {@link #loadEntryPoint() loaded entry point}.
     * @throws Exception if read the {@link PluginInfo} information fails
     */
    public static PluginDescriptor createDescriptor( PluginEntryPoint entryPoint, Resource pluginSource, File tempDirectory, ClassLoader classLoader ) throws Exception
    {
        Properties entryPointProps = new Properties();
        Class<? extends PluginEntryPoint> entryClass = entryPoint.getClass();
        PluginInfo info = entryClass.getAnnotation( PluginInfo.class );
        if( info == null )
        {
            throw new IllegalStateException( "The Class '" + entryClass + "' has no PluginInfo annoation!" );
        }
        // Every annotation member is stored under its own name as a String value. Defaults
        // are included.
        for( Method m : PluginInfo.class.getDeclaredMethods() )
        {
            Object value = m.invoke( info );
            if( value instanceof String[] )
            {
                value = String.join( ";", (String[])value );
            }
            if( value != null )
            {
                entryPointProps.put( m.getName(), String.valueOf( value ) );
            }
        }
        entryPointProps.put( "entrypoint", entryClass.getName() );
        if( classLoader == null )
        {
            classLoader = entryClass.getClassLoader();
        }
        PluginDescriptor descriptor = new PluginDescriptor( entryPointProps, pluginSource, tempDirectory, classLoader );
        // A preset entry point makes loadEntryPoint skip class loading.
        descriptor.entryPoint = entryPoint;
        return descriptor;
    }

    /**
     * Create the classloader. This is always created as {@link PluginClassLoader}.
     *
     * @return the created classloader
     * @throws ClassNotFoundException if creation of classloader fails
     */
    protected PluginClassLoader createClassLoader() throws ClassNotFoundException
    {
        try
        {
            List<URL> jars = new ArrayList<URL>();
            List<String> loadedJars = new ArrayList<String>();

            // The system property "<id>.classpath" replaces the extracted server.jar. Entries are
            // ';' separated. Backslashes become '/', "file:" is prefixed, and entries not ending
            // in ".jar" get a trailing '/' so they are read as directories. "C:\dev\classes"
            // becomes "file:C:/dev/classes/".
            String cpClasspath = System.getProperty( id + ".classpath" );
            if( cpClasspath != null )
            {
                cpClasspath = cpClasspath.replace( '\\', '/' );
                StringTokenizer st = new StringTokenizer( cpClasspath, ";" );
                while( st.hasMoreElements() )
                {
                    String next = st.nextToken();
                    if( !next.startsWith( "file:" ) )
                    {
                        next = "file:" + next;
                    }
                    if( !next.endsWith( "/" ) && !next.endsWith( ".jar" ) )
                    {
                        next = next + '/';
                    }
                    jars.add( new URL( next ) );
                }
            }
            else
            {
                // Throws ClassNotFoundException if the archive has no server.jar.
                jars.add( extractJar( "server.jar" ) );
            }

            String internal = props.getProperty( "internal" );
            if( internal != null )
            {
                String[] jarFiles = internal.split( ";" );
                for( String file : jarFiles )
                {
                    file = file.trim();
                    // Blank entries such as a trailing ';' are skipped.
                    if( file.isEmpty() )
                    {
                        continue;
                    }
                    jars.add( extractJar( file ) );
                    loadedJars.add( file );
                }
            }

            String external = props.getProperty( "external" );
            Logger2 log = LogManager.getDefaultLogger();
            if( external != null )
            {
                String[] jarFiles = external.split( ";" );
                for( String file : jarFiles )
                {
                    file = file.trim();
                    if( file.isEmpty() )
                    {
                        continue;
                    }
                    File jar = new File( file );
                    // A missing external jar is logged and skipped. It does not make creation
                    // fail.
                    if( !jar.exists() )
                    {
                        log.error( "warning: external jar file could not be found: " + file + " for plugin " + id );
                        continue;
                    }
                    jars.add( jar.toURI().toURL() );
                    loadedJars.add( jar.getName() );
                }
            }

            if( log.isDebug() && loadedJars.size() > 0 )
            {
                log.debug( "  Additional Jars for '" + id + "': " + Arrays.toString( loadedJars.toArray( new String[0] ) ) );
            }

            // create the classloader
            PluginClassLoader cl = new PluginClassLoader( jars.toArray( new URL[jars.size()] ), id );
            // Classes in the packages below, and in their sub-packages, come from the host loader
            // and not from the plugin jars. Registering the same loader for nested prefixes does
            // not conflict.
            ClassLoader parent = getClass().getClassLoader();
            cl.registerPackageLoader( "com.inet.report.config.structure.model", parent );
            cl.registerPackageLoader( "com.inet.authentication", parent );
            cl.registerPackageLoader( "com.inet.classloader", parent );
            cl.registerPackageLoader( "com.inet.cache", parent );
            cl.registerPackageLoader( "com.inet.config", parent );
            cl.registerPackageLoader( "com.inet.http", parent );
            cl.registerPackageLoader( "com.inet.plugin", parent );
            cl.registerPackageLoader( "com.inet.logging", parent );
            cl.registerPackageLoader( "com.inet.shared.servlet", parent );
            cl.registerPackageLoader( "com.inet.lib", parent );

            if( System.getProperty( "DEBUG_LOCAL_CLASSPATH" ) != null )
            {
                // "com" matches every class below com, so all of them come from the host.
                cl.registerPackageLoader( "com", parent );
            }

            cl.registerPackageLoader( "com.inet.html", parent );
            cl.registerPackageLoader( "com.inet.editor", parent );

            cl.registerPackageLoader( "javax.servlet", parent );
            cl.registerPackageLoader( "org.apache.commons.logging", parent );
            cl.registerPackageLoader( "org.apache.log4j", parent );
            cl.registerPackageLoader( "org.slf4j", parent );
            cl.registerPackageLoader( "org.slf4j.spi", parent );
            cl.registerPackageLoader( "org.apache.lucene", parent );
            cl.registerPackageLoader( "net.sourceforge.cobertura", parent );
            cl.registerPackageLoader( "com.vladium", parent );
            cl.registerPackageLoader( "com.vladium.emma.rt", parent );
            cl.registerPackageLoader( "com.vladium.emma", parent );

            if( Boolean.parseBoolean( props.getProperty( "rootAccess" ) ) )
            {
                // The "" key matches every name. Lookups go to the host loader first and reach the
                // plugin jars only if that fails.
                cl.registerPackageLoader( "", parent );
            }
            return cl;
        }
        catch( IOException e )
        {
            // Extraction errors and malformed URLs surface as ClassNotFoundException.
            throw new ClassNotFoundException( "Classloader couldn't be created", e );
        }
    }

    private URL extractJar( String path ) throws IOException, ClassNotFoundException
    {
        ZipSource zipSource = pluginSource.openZip();
        ZipEntry ze = zipSource.getEntry( path );
        if( ze == null )
        {
            // The zip is closed before throwing so the archive is not left open.
            zipSource.close();
            throw new ClassNotFoundException( "no " + path + " in " + pluginSource.getPath() );
        }
        InputStream is = zipSource.getInputStream( ze );
        String fileName = path;
        // The ".jar" suffix is removed before it is used as the temp file prefix, because
        // createTempFile appends ".jar" again.
        if( fileName.toLowerCase().endsWith( ".jar" ) )
        {
            fileName = fileName.substring( 0, fileName.length() - 4 );
        }
        File tempFile = File.createTempFile( id + fileName, ".jar", tempDirectory );
        // Extracted copies are removed when the JVM exits.
        tempFile.deleteOnExit();
        OutputStream os = new FileOutputStream( tempFile );
        byte[] buffer = new byte[4096];
        int len;
        while( ( len = is.read( buffer ) ) > 0 )
        {
            os.write( buffer, 0, len );
        }

        is.close();
        os.close();
        zipSource.close();

        // hold a shared lock on the extracted jar
        new RandomAccessFile( tempFile, "rw" ).getChannel().lock( 0, 0, true );

        return tempFile.toURI().toURL();
    }

    /**
     * @return the ID of the plugin
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the version of the plugin
     */
    float getVersion()
    {
        return pluginVersion;
    }

    /**
     * @return the build number of the required server version
     */
    int getRequiredServerVersion()
    {
        return requiredServerVersion;
    }

    /**
     * Load entry point.
     *
     * @throws ClassNotFoundException if no entry point could be created
     * @throws InstantiationException if no entry point could be created
     * @throws IllegalAccessException if no entry point could be created
     */
    protected void loadEntryPoint() throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Instantiation needs an accessible no-argument constructor of the entry point class.
        if( entryPoint == null )
        {
            String entry = props.getProperty( "entrypoint" );
            entryPoint = (PluginEntryPoint)getClassLoader().loadClass( entry ).newInstance();
        }
    }

    /**
     * @return the entry point to the plugin
     */
    public PluginEntryPoint getEntryPoint()
    {
        return entryPoint;
    }

    /**
     * @return the dependencies of the plugin
     */
    public ArrayList<String> getDependencies()
    {
        return dependencies;
    }

    /**
     * @return the optional dependencies of the plugin
     */
    public ArrayList<String> getOptionalDependencies()
    {
        return optionalDependencies;
    }

    /**
     * @return the initAfter plugins which should be initialized before this plugin starts
     */
    public ArrayList<String> getInitAfter()
    {
        return initAfter;
    }

    /**
     * @return the classloader of the plugin
     */
    public ClassLoader getClassLoader()
    {
        return classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
    }

    /**
     * Set a classloader for a package of this plugin.
     *
     * @param packageName the package name
     * @param cl the classloader
     * @throws IllegalStateException if another classloader is already registered for the package
     */
    public void setPackageClassLoader( String packageName, ClassLoader cl )
    {

        // Does nothing when the descriptor uses a supplied loader that is not a PluginClassLoader.
        if( this.classLoader instanceof PluginClassLoader )
        {
            ( (PluginClassLoader)this.classLoader ).registerPackageLoader( packageName, cl );
        }
    }

    /**
     * @return get the names of the packages.
     * @see PluginClassLoader#registerPackageLoader(String, ClassLoader)
     */
    public String[] getPackages()
    {
        // Null when no packages were declared.
        return packages;
    }

    /**
     * @return the source of the plugin
     */
    public Resource getPluginSource()
    {
        return pluginSource;
    }

    /**
     * @param entryPoint the entryPoint
     */
    public void setEntryPoint( PluginEntryPoint entryPoint )
    {
        this.entryPoint = entryPoint;
    }
}
