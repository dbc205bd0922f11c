package com.inet.classloader;

import com.inet.classloader.api.UrlClassLoaderApi;
import com.inet.lib.layout2.Platform;
import com.inet.logging.LogManager;
import com.inet.logging.Logger2;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * For simple changes of the classpath of the java application.
 */
public class ClassLoaderManager
{
    /**
     * Starts as the loader of this class; the static block below replaces it with an
     * UpdateableClassLoader unless a SecurityException prevents that.
     */
    private static ClassLoader currentLoader = ClassLoaderManager.class.getClassLoader();

    /**
     * Filled by updateListener with every URL the current loader accepts. It is not cleared when a
     * new loader is installed, so it keeps URLs of closed loaders and can hold the same URL more
     * than once.
     */
    public static ArrayList<URL> addedUrls = new ArrayList<>();

    /**
     * Create a new UpdateableClassLoader which is based on the class loader of this class to handle the changes of the
     * class path separate. A previously installed UpdateableClassLoader is closed.
     */
    private static void installClassLoader()
    {
        // The listener is detached from the old loader before the switch, so it is registered on
        // one loader at a time.
        final ClassLoader oldClassLoader = ClassLoaderManager.currentLoader;

        if (oldClassLoader instanceof UpdateableClassLoader)
        {
            ((UpdateableClassLoader) oldClassLoader).removeListener(updateListener);
        }

        // Always rebuilt from the loader of this class, never by wrapping the previous
        // UpdateableClassLoader, so wrappers do not nest.
        ClassLoaderManager.currentLoader = ClassLoaderManager.class.getClassLoader();
        Logger2 log = LogManager.getDefaultLogger();
        try
        {
            if (ClassLoaderManager.currentLoader instanceof UrlClassLoaderApi)
            {
                if (log.isDebug())
                {
                    log.debug("Use parent classloader as updatable: " + ClassLoaderManager.currentLoader.getClass().getName());
                }
                // The class's own loader can take URLs itself, so it is wrapped directly and added
                // URLs go into it.
                ClassLoaderManager.currentLoader = new UpdateableClassLoaderImpl((UrlClassLoaderApi) ClassLoaderManager.currentLoader);
            }
            else
            {
                if (log.isDebug())
                {
                    log.debug("Use URLUpdateableClassLoader.");
                }
                // Otherwise added URLs go into a new URLClassLoader child. It starts empty and
                // delegates to the loader of this class.
                ClassLoaderManager.currentLoader = new UpdateableClassLoaderImpl(new UpdateableUrlClassLoader(ClassLoaderManager.currentLoader));
            }
            // The old loader is closed only after the new one exists. On SecurityException it
            // stays open, and currentLoader remains the plain class loader.
            if (oldClassLoader instanceof UpdateableClassLoader)
            {
                ((UpdateableClassLoader) oldClassLoader).close();
            }
        }
        catch (SecurityException e)
        {
            if (log.isWarning())
            {
                log.warn("[UpdateableClassLoader] no UpdateableClassLoader available");
                log.warn(e);
            }
        }


        // Skipped after a SecurityException, since currentLoader is then not updateable.
        if (ClassLoaderManager.currentLoader instanceof UpdateableClassLoader)
        {
            ((UpdateableClassLoader) ClassLoaderManager.currentLoader).addListener(updateListener);
        }
    }

    /*
     * Listener that records all URLs added to the current UpdateableClassLoader
     */
    public static UpdateableClassLoader.UpdateListener updateListener = new UpdateableClassLoader.UpdateListener()
    {

        @Override
        public void onUrlAdded( URL url )
        {
            addedUrls.add( url );
        }

        @Override
        public void onUpdated( UpdateableClassLoader loader )
        {

        }

        @Override
        public void onClosed( UpdateableClassLoader loader )
        {
        }

    };

    /**
     * Must stay below the updateListener field. Static initializers run in text order, so earlier
     * the listener would still be null and addListener would skip it.
     */
    static
    {
        installClassLoader();
    }

    /**
     * @return the current default ClassLoader
     */
    public static ClassLoader getClassLoader()
    {
        return currentLoader;
    }

    /**
     * behaves like {@link Class#forName(String)} but will try to use the current UpdateableClassLoader.
     *
     * @param className the name of the class to search for
     * @return the found class if it exists
     * @throws ClassNotFoundException if the class can not be found with neither the current UpdateableClassLoader nor
     *                                with {@link Thread#getContextClassLoader()}
     */
    public static Class classForName( String className ) throws ClassNotFoundException
    {
        // The current loader is tried first, then the thread context loader. If the context loader
        // is null, Class.forName uses the bootstrap loader.
        try
        {
            return loadClassWith( className.trim(), currentLoader );
        }
        catch( ClassNotFoundException e )
        {
            return loadClassWith( className.trim(), Thread.currentThread().getContextClassLoader() );

        }
    }

    /**
     * Load a class with the given ClassLoader. On .NET the name with the prefix "cli." is tried too.
     *
     * @param className   name of the class to search for
     * @param classLoader for searching with
     * @return found class if it exists
     * @throws ClassNotFoundException if the class can not be found with the given ClassLoader
     */
    private static Class loadClassWith( String className, ClassLoader classLoader ) throws ClassNotFoundException
    {
        try
        {
            // initialize is true, so the static initializers of the class run on load.
            return Class.forName( className.trim(), true, classLoader );
        }
        catch( ClassNotFoundException e )
        {
            // running on .NET
            if( Platform.isDotNet() )
            {
                try
                {
                    return Class.forName( "cli." + className.trim(), true, classLoader );
                }
                catch( ClassNotFoundException x )
                {
                    // ignore, the original exception is thrown
                }
            }
            // The exception for the plain name is rethrown, not the one for the "cli." name.
            throw e;
        }
    }

    /**
     * Add a comma separated list of urls or paths to the classpath. This is only possible if the current class loader
     * is an UpdateableClassLoader. If the current class loader contains URLs that are not in the list, a new
     * UpdateableClassLoader is installed first.
     *
     * @param path String with multiple urls or paths with comma as separator
     */
    public static void addClassPath( String path )
    {
        // Without an UpdateableClassLoader, for example after a SecurityException at install time,
        // the path is ignored.
        if( !( currentLoader instanceof UpdateableClassLoader ) )
        {
            return;
        }

        List<URL> urls = parseUrls( path );
        // A loader cannot drop URLs, so it is replaced when it holds any URL missing from the
        // request. Example: the loader has a.jar and b.jar and the request is "a.jar"; b.jar is
        // unknown, so a new loader is installed. An empty path also reinstalls whenever the loader
        // holds any URL.
        if( hasNewUrls( urls ) )
        {
            installClassLoader();
        }

        // All listed URLs are passed to addUrl, including ones already present. Each accepted URL
        // reaches updateListener again.
        for( URL url : urls )
        {
            // Checked again because installClassLoader can leave a loader that is not updateable.
            if( ClassLoaderManager.currentLoader instanceof UpdateableClassLoader )
            {
                ( (UpdateableClassLoader) ClassLoaderManager.currentLoader ).addUrl( url );
            }
            else
            {
                Logger2 log = LogManager.getDefaultLogger();
                if( log.isDebug() )
                {
                    log.debug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add " + url.toString() + " to the classpath" );
                }
            }
        }

        // Fired once after the whole batch, even when no URL was accepted.
        if( ClassLoaderManager.currentLoader instanceof UpdateableClassLoader )
        {
            ( (UpdateableClassLoader) ClassLoaderManager.currentLoader ).notifyUpdated();
        }
    }

    /**
     * Parse a String with multiple urls or paths with comma as separator. In case of a path the path is scanned for jar/zip/dll/exe files and 
     * the urls to the matching files are returned. 
     * 
     * @param pathUrlList String with multiple urls or paths with comma as separator.
     * @return List of urls
     */
    public static List<URL> parseUrls( String pathUrlList )
    {
        // null is handled like an empty list and yields no URLs.
        if( pathUrlList == null )
        {
            pathUrlList = "";    
        }
        // parse the string
        HashSet<String> pathList = new HashSet<>();
        // The HashSet drops duplicates but also loses the input order, so the result is not in the
        // order of the string.
        for( String elem : pathUrlList.split( "," ) )
        {
            elem = elem.trim();
            // Entries of one character are dropped along with empty ones.
            if( elem.length() > 1 )
            {
                pathList.add( elem );
            }
        }
        // create file or URLs objects
        List<URL> urls = new ArrayList<>();
        for( String element : pathList )
        {
            boolean urlFound = false;      
            // The extension test is case-sensitive here, unlike in scanDirectory. Only names with
            // these endings are tried as a URL.
            if( element.endsWith( ".jar" ) || element.endsWith( ".zip" ) || element.endsWith( ".dll" ) || element.endsWith( ".exe" ) )
            {
                // first try to parse it as a URL
                try
                {
                    urls.add( new URL( element ) );
                    urlFound = true;
                } catch( MalformedURLException e )
                {
                    // not a URL, try it as a directory
                }
            }
            if( !urlFound )
            {
                // maybe a directory
                File elemFile = new File( element );
                // A plain file path to a single archive is neither a URL nor a directory, so it is
                // only logged.
                if( elemFile.exists() && elemFile.isDirectory() )
                {
                    // scan directory
                    scanDirectory( urls, elemFile );
                }
                else
                {
                    Logger2 log = LogManager.getDefaultLogger();
                    if( log.isDebug() )
                    {
                        log.debug( "file or directory at location " + element + " not found." );
                    }
                }
            }
        }
        return urls;
    }
    
    /**
     * @param urls list of matching files found in the given directory will be added to this 
     * @param dir directory to scan recursively.
     */
    private static void scanDirectory( List<URL> urls, File dir )
    {
        Logger2 log = LogManager.getDefaultLogger();
        // listFiles returns null for an unreadable path or a non-directory; nothing is added then.
        File[] files = dir.listFiles();
        if( files != null )
        {
            if( log.isDebug() )
            {
                log.debug( "scan: " + dir );
            }
            for( int i=0; i<files.length; i++ )
            {
                File file = files[i];
                // Anything that is not a regular file is scanned as a directory. The recursive
                // call adds nothing when listFiles returns null.
                if( file.isFile() )
                {
                    String filename = file.getName().toLowerCase();
                    if( filename.endsWith( ".jar" ) || filename.endsWith( ".zip" ) || filename.endsWith( ".dll" ) || filename.endsWith( ".exe" ) )
                    {
                        try
                        {
                            urls.add( file.toURI().toURL() );
                        } catch( MalformedURLException e )
                        {
                            // skip this file
                        }
                    }
                }
                else
                {
                    // recursive
                    scanDirectory( urls, file );
                }
            }
        }
    }

    /**
     * Checks if the current classloader contains any URL which is not part of the given URLs. 
     * 
     * @param newUrls URLs to check against
     * @return if the current classloader has any URL that is not in the given list
     */
    private static boolean hasNewUrls( List<URL> newUrls )
    {
        // Returns true when the loader holds a URL absent from newUrls, not when newUrls has
        // something new. Example: loader [a.jar], newUrls [a.jar, c.jar] gives false.
        HashSet<URL> known = new HashSet<>();
        known.addAll( newUrls );
        // The caller has already checked that currentLoader is an UpdateableClassLoader.
        URL[] oldUrls = ( (UpdateableClassLoader) currentLoader ).getUrls();
        for( URL url : oldUrls )
        {
            if( !known.contains( url ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Helper method to create a list of classes.
     *
     * @param classNames names of the classes that should be instantiated, separated by comma or semicolon
     * @param type       of the classes that are instantiated
     * @return instances of the listed classes
     */
    public static <T> List<T> loadInstances( String classNames, Class<T> type )
    {
        ArrayList<T> list = new ArrayList<>();
        if( classNames == null )
        {
            return list;
        }
        // The regex ",|;" makes comma and semicolon both separators. Example: "a.B; c.D,e.F" gives
        // three names after trimming.
        String[] classNameSplit = classNames.split( "," + "|" + ";" );
        for( String element : classNameSplit )
        {
            element = element.trim();
            if( !element.isEmpty() )
            {
                try
                {
                    Class<?> objClass = classForName( element );
                    if( type.isAssignableFrom( objClass ) )
                    {
                        // Needs an accessible no-argument constructor. Any failure, including an
                        // Error, is logged and that class is skipped, so the remaining ones still
                        // load.
                        list.add( (T) objClass.newInstance() );
                    }
                    else
                    {
                        LogManager.getDefaultLogger().warn( "Loading of Class \"" + element + "\" failed. Reason: Not an instance of : "
                                + type.getName() );
                    }
                }
                catch( Throwable t )
                {
                    LogManager.getDefaultLogger().warn( "Loading of Class \"" + element + "\" failed. Reason: " + t );
                }
            }
        }
        return list;
    }
}
