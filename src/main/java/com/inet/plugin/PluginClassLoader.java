package com.inet.plugin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;


/**
 * {@link ClassLoader} for plugin libraries. Single packages can be delegated to other classloaders.
 */
public class PluginClassLoader extends java.net.URLClassLoader
{
    /**
     * Registers a classloader that is used to load the classes and resources of the given package.
     *
     * @param packageName to set the class loader
     * @param classLoader to set
     * @throws IllegalStateException if a classloader is already registered for the packages and the new loader is not
     *                               equal to that one
     */
    public void registerPackageLoader( String packageName, ClassLoader classLoader ) throws IllegalStateException
    {
        // Registering the same loader again for a package is allowed.
        ClassLoader old = packageLoaders.put( packageName, classLoader );
        if( old != null && old != classLoader )
        {
            throw new IllegalStateException( "Redefine classloader for package " + packageName + " of classloader " + classLoader + " and replace with " + old );
        }
    }

    private final HashMap<String,ClassLoader> packageLoaders = new HashMap<String, ClassLoader>();

    private final String pluginId;

    public PluginClassLoader( URL[] jars, String pluginId )
    {
        // The parent is null, so super.loadClass sees only the bootstrap classes and the plugin
        // jars. Everything else must come through a package loader.
        super( jars, null );
        this.pluginId = pluginId;
    }

    @Override
    protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException
    {
        if( name.startsWith( "java." ) || name.startsWith( "javax." ) )
        {
            try
            {
                // java and javax classes are loaded from the system classloader first
                return ClassLoader.getSystemClassLoader().loadClass( name );
            }
            catch( ClassNotFoundException ex )
            {
                // ignore this and test other patterns
            }
        }
        String key = name;
        ClassNotFoundException lastException = null;
        String message = null;
        // Walks the package prefixes from longest to shortest, ending with "". For example,
        // "com.inet.lib.json.Json" tries "com.inet.lib.json", "com.inet.lib", "com.inet", "com"
        // and then "".
        while( !key.isEmpty() )
        {
            int idx = key.lastIndexOf( '.' );
            if( idx < 0 )
            {
                // A name without a dot maps to the "" key, which is the key a root access
                // registration uses.
                idx = 0;
            }
            key = key.substring( 0, idx );
            ClassLoader cl = packageLoaders.get( key );
            if( cl != null )
            {
                try
                {
                    return cl.loadClass( name );
                }
                catch( ClassNotFoundException  ex )
                {
                    // A failing delegate does not end the search. Shorter prefixes and then the
                    // plugin jars are still tried.
                    lastException = ex;
                    if( lastException.getCause() == null )
                    {
                        message = describeLoader( cl, key );
                    }
                }
                catch( NoClassDefFoundError ex )
                {
                    // the missing class can also be reported as cause of a NoClassDefFoundError
                    if( ex.getCause() instanceof ClassNotFoundException )
                    {
                        lastException = (ClassNotFoundException)ex.getCause();
                        if( lastException.getCause() == null )
                        {
                            message = describeLoader( cl, key );
                        }
                    }
                }
            }
        }
        try
        {
            // the own jars of the plugin
            return super.loadClass( name, resolve );
        }
        catch( ClassNotFoundException ex )
        {
            // A failure from a delegated package takes precedence over the failure from the plugin
            // jars.
            if( lastException == null )
            {
                lastException = ex;
                message = "Plugin " + pluginId + ' ' + Arrays.asList( getURLs() );
            }
        }
        // attach a description of the plugin as cause of the exception
        if( lastException.getCause() == null )
        {
            try
            {
                // Sets the private cause field through reflection. If the runtime does not allow
                // this, the exception is thrown without the description.
                Field field = ClassNotFoundException.class.getDeclaredField( "ex" );
                field.setAccessible( true );
                field.set( lastException, new Exception( message ) );
            }
            catch( Throwable t )
            {
                // ignore
            }
        }

        // Never null here, because every path that reaches this line has assigned it.
        throw lastException;
    }

    private String describeLoader( ClassLoader loader, String key )
    {
        StringBuilder message = new StringBuilder();
        message.append( "Plugin " ).append( pluginId );
        message.append( " for package " ).append( key );
        if( loader instanceof PluginClassLoader )
        {
            message.append( " in dependencies " ).append( ( (PluginClassLoader)loader ).pluginId );
        }
        return message.toString();
    }

    @Override
    public URL getResource( String name )
    {
        // Same prefix walk as loadClass, with the path mapped to a package name.
        // "com/inet/x/a.png" looks up "com.inet.x", then "com.inet", "com" and "".
        String key = name;
        while( !key.isEmpty() )
        {
            int idx = key.lastIndexOf( '/' );
            if( idx < 0 )
            {
                idx = 0;
            }
            key = key.substring( 0, idx );
            ClassLoader cl = packageLoaders.get( key.replace( '/', '.' ) );
            if( cl != null )
            {
                URL url = cl.getResource( name );
                if( url != null )
                {
                    return url;
                }
                // continue in case that the package based on multiple loaders
            }
        }
        return super.getResource( name );
    }

    @Override
    public Enumeration<URL> getResources( String name ) throws IOException
    {
        // service files are only searched in the own jars
        if( name.startsWith( "META-INF/services/" ) )
        {
            return super.getResources( name );
        }
        // Merges the results of every registered package loader, whatever the package, with the
        // plugin jars.
        ArrayList<Enumeration<URL>> list = new ArrayList<Enumeration<URL>>();
        collectResources( name, list, new HashSet<ClassLoader>() );
        ArrayList<URL> urls = new ArrayList<URL>();
        for( Enumeration<URL> e : list )
        {
            urls.addAll( Collections.list( e ) );
        }
        return Collections.enumeration( urls );
    }

    private void collectResources( String name, ArrayList<Enumeration<URL>> list, HashSet<ClassLoader> visited ) throws IOException
    {
        for( ClassLoader cl : packageLoaders.values() )
        {
            // A loader registered for many packages is queried once. This also stops the recursion
            // when plugins depend on each other in a cycle.
            if( visited.contains( cl ) )
            {
                continue;
            }
            visited.add( cl );
            if( cl instanceof PluginClassLoader )
            {
                // PluginClassLoader return always all resources of the plugin and it plugin dependencies
                ( (PluginClassLoader)cl ).collectResources( name, list, visited );
            }
            else
            {
                list.add( cl.getResources( name ) );
            }
        }
        // The plugin jars come last, after all delegates.
        list.add( super.getResources( name ) );
    }
}
