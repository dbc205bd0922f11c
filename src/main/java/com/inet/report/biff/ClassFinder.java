/*
 * Scans class path entries (directories and jar or zip files) for classes assignable to given
 * target types, here JDBC drivers and the Database class, and records them in a static cache keyed
 * by target type. It runs as a ProgressThread: run calls findClasses, which drains the static
 * pendingUrls queue and hands each URL to scanUrl. scanUrl dispatches to scanDirectory or scanJar,
 * which load each class without initializing it and add matches through addSubclass. The queue,
 * the cache and the class loader are static, so all instances share them. The first findClasses
 * fills the queue from the class path and the loader, while later runs only see URLs the loader
 * listener has queued. getFoundDrivers and loadServiceDrivers return results without running a
 * scan.
 */
package com.inet.report.biff;

import com.inet.classloader.ClassLoaderManager;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.report.ProgressThread;
import com.inet.report.ReportHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassFinder extends ProgressThread {

    /**
     * Types searched for; a class is recorded under every entry it is assignable to, so one class
     * can land in several lists.
     */
    private Class[] targetClasses = null;

    /**
     * Name prefixes never recorded; scanDirectory tests them against whole package subtrees and
     * class names, scanJar against each entry name.
     */
    private String[] excludedPrefixes = null;

    /**
     * Static, so each new ClassFinder replaces the loader used by every instance; when it is null,
     * scans fall back to the loader that defined ClassFinder.
     */
    private static ClassLoader classLoader = null;

    /**
     * Maps each target Class to an ArrayList of found classes; static, so results gather across
     * scans and nothing in this class clears them.
     */
    private static HashMap subclassCache = new HashMap();

    /**
     * URLs still to scan. While it is null, no scan has seeded it yet and findClasses fills it
     * from the class path; the loader listener appends to it and creates it if needed.
     */
    private static ArrayList<URL> pendingUrls = null;

    /**
     * Added to the shared class loader at the start of every findClasses call.
     */
    private final List<URL> extraUrls;

    /**
     * Every call appends the same names to the static skippedJars list; scanUrl only tests them as
     * substrings, so repeated entries do not change which paths are skipped.
     */
    ClassFinder( ClassLoader clazzLoader, Class[] targetClasses, String[] excludedPrefixes, List<URL> extraUrls ) {
        super();

        // prevent useless jar searches in commonly available system jars
        skippedJars.add( "rt.jar" );
        skippedJars.add( "swt.jar" );
        skippedJars.add( "eclipse.jar" );
        skippedJars.add( "jbuilder.jar" );
        skippedJars.add( "j2ee.jar" );
        skippedJars.add( "junit.jar" );
        skippedJars.add( "ReportViewer.jar" );
        skippedJars.add( "jfreechartCC.jar" );
        skippedJars.add( "jcommon.jar" );
        skippedJars.add( "activation.jar" );
        skippedJars.add( "mail.jar" );
        skippedJars.add( "swing-layout.jar" );
        skippedJars.add( "swing-worker.jar" );
        skippedJars.add( "commons-logging.jar" );
        skippedJars.add( "jortho.jar" );
        skippedJars.add( "JWebEngine.jar" );
        skippedJars.add( "TableLayout.jar" );
        skippedJars.add( "SBSTutorial.jar" );
        skippedJars.add( "CC-GuiLib.jar" );
        skippedJars.add( "jhall.jar" );
        skippedJars.add( "CCservlet-api-2.5.jar" );
        skippedJars.add( "CCjetty.jar" );
        skippedJars.add( "CCjetty-util.jar" );
        skippedJars.add( "gwt-servlet.jar" );
        skippedJars.add( "Echo2_App.jar" );
        skippedJars.add( "Echo2_WebContainer.jar" );
        skippedJars.add( "Echo2_WebRender.jar" );
        skippedJars.add( "Echo2_Extras_App.jar" );
        skippedJars.add( "Echo2_Extras_WebContainer.jar" );
        skippedJars.add( "Echo2_FileTransfer_App.jar" );
        skippedJars.add( "Echo2_FileTransfer_WebContainer.jar" );
        skippedJars.add( "commons-fileupload-1.0.jar" );
        skippedJars.add( "echopointng.jar" );
        skippedJars.add( "lucene-core.jar" );
        skippedJars.add( "compass.jar" );
        skippedJars.add( "milton-api-1.4.jar" );
        skippedJars.add( "milton-servlet-1.4.jar" );
        skippedJars.add( "mime-util.jar" );
        skippedJars.add( "webdavclient4j-core-0.92.jar" );
        skippedJars.add( "commons-httpclient-3.0.1.jar" );
        skippedJars.add( "commons-codec-1.3.jar" );
        skippedJars.add( "jdom-1.0.jar" );
        skippedJars.add( "JBarcodeBean.jar" );
        skippedJars.add( "jeuclid.jar" );
        skippedJars.add( "JGaugeBean.jar" );
        skippedJars.add( "svgSalamander-tiny.jar" );
        skippedJars.add( "ehcache-core.jar" );
        skippedJars.add( "slf4j-api-1.6.1.jar" );

        status = STATE_IDLE;
        ClassFinder.classLoader = clazzLoader;
        this.targetClasses = targetClasses;
        this.excludedPrefixes = excludedPrefixes;
        this.extraUrls = extraUrls;
        // Queues every URL later added to the loader so the next findClasses scans it too; the
        // listener is attached to the loader returned by ClassLoaderManager.
        if( classLoader instanceof UpdateableClassLoader ) {
            UpdateableClassLoader.UpdateListener listener = new UpdateableClassLoader.UpdateListener() {
                @Override
                public void onUrlAdded( URL url ) {
                    // A non-null queue tells findClasses that seeding from the class path has
                    // already happened, so the first URL arriving here also stands for that.
                    if( pendingUrls == null ) {
                        pendingUrls = new ArrayList<URL>();
                    }
                    pendingUrls.add( url );
                }

                @Override
                public void onUpdated( UpdateableClassLoader updatedClassLoader ) {
                }

                @Override
                public void onClosed( UpdateableClassLoader updatedClassLoader ) {
                }
            };
            ( (UpdateableClassLoader)ClassLoaderManager.getClassLoader() ).addListener( listener );
        }
    }

    /**
     * A path is skipped by scanUrl when it contains any of these names anywhere as a substring, so
     * a name also matches inside longer file names.
     */
    private static ArrayList<String> skippedJars = new ArrayList<String>();

    private static final int STATE_IDLE = 0;

    private static final int STATE_RUNNING = 1;

    private static final int STATE_INTERRUPTED = 2;

    /**
     * Written by run and interrupt, read by checkStatus at the start of each directory and jar.
     */
    private int status;

    @Override
    public void run() {
        try {
            status = STATE_RUNNING;
            findClasses();
        } catch( InterruptedException e ) {
            /* can be ignored */
        } finally {
            // Reset even after an interrupt, so the flag does not carry over into a later run of
            // the same object.
            status = STATE_IDLE;
        }
    }

    @Override
    public void interrupt() {
        // Setting the flag first is what stops the scan: the loops never block, so super.interrupt
        // alone would not end them.
        status = STATE_INTERRUPTED;
        super.interrupt();
    }

    /**
     * Compares by name, not identity, so a class with the same name found again in a later path
     * entry, even through another loader, is not recorded twice; the first one found wins.
     */
    private boolean hasSubclassNamed( Class subclass, String name ) {
        ArrayList subclasses = getSubclassList( subclass );
        for( int i = 0; i < subclasses.size(); i++ ) {
            Class clazz = (Class)subclasses.get( i );
            if( clazz.getName().equals( name ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain startsWith test: with prefix com.inet.report both com.inet.report.Engine and
     * com.inet.reportx.Foo match. A null prefix array or a null name never matches.
     */
    private static boolean matchesAnyPrefix( String[] prefixes, String name ) {
        if( prefixes == null || name == null ) {
            return false;
        }

        for( int i = 0; i < prefixes.length; i++ ) {
            if( name.startsWith( prefixes[i] ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recurses depth first and builds the package name from directory names; packageNamePrefix is
     * null only for the root. Example: root/com/acme/Foo.class is loaded as com.acme.Foo.
     */
    private void scanDirectory( File dir, String packageNamePrefix ) throws InterruptedException {
        checkStatus();
        // Prunes the whole subtree once its package prefix is excluded, e.g.
        // com.inet.report.engine. under prefix com.inet.report.
        if( matchesAnyPrefix( excludedPrefixes, packageNamePrefix ) ) {
            return;
        }

        File[] children = dir.listFiles();

        // listFiles returns null when dir cannot be read or is not a directory; such entries are
        // skipped without a message.
        if( children == null ) {
            return;
        }
        // a null prefix marks the class path root, which has no package name itself
        String prefix = packageNamePrefix == null ? "" : packageNamePrefix;
        for( int i = 0; i < children.length; i++ ) {
            if( children[i].isDirectory() ) {
                scanDirectory( children[i], prefix + children[i].getName() + "." );
            } else {
                if( children[i].getAbsolutePath().endsWith( ".class" ) ) {
                    // Cuts the six characters of .class, so Foo.class with prefix com.acme.
                    // becomes com.acme.Foo.
                    String className = prefix
                            + children[i].getName().substring( 0, children[i].getName().length() - 6 );

                    try {
                        // initialize is false, so static initializers of scanned classes do not
                        // run just because the class was found.
                        Class clazz = Class.forName( className, false, classLoader == null ? getClass().getClassLoader()
                                : classLoader );
                        for( int j = 0; j < targetClasses.length; j++ ) {
                            if( targetClasses[j].isAssignableFrom( clazz ) ) {
                                // Catches prefixes that name a class rather than a package, e.g.
                                // com.acme.Foo, which the directory prefix com.acme. does not
                                // match.
                                if( !matchesAnyPrefix( excludedPrefixes, className ) ) {
                                    boolean hasSubclass = hasSubclassNamed( targetClasses[j], className );
                                    if( !hasSubclass ) {

                                        addSubclass( getSubclassList( targetClasses[j] ), clazz );
                                        if( ReportHelper.isDebugEnabled() ) {
                                            ReportHelper.logDebug( "[ClassFinder] found sub class of "
                                                    + targetClasses[j].getName() + " : " + className );
                                        }
                                    }
                                }
                            }
                        }
                    } catch( ClassNotFoundException e ) {
                        // ignore.
                    } catch( LinkageError e ) {
                        // ignore.
                    }
                }
            }
        }
    }

    /**
     * Filters every entry name by prefix before loading it and catches any Throwable from loading,
     * so a single bad entry is skipped; checkStatus runs once per jar, not per entry.
     */
    private void scanJar( String jarPath ) throws InterruptedException {
        checkStatus();
        try {
            ZipFile zipFile = new ZipFile( jarPath );

            Enumeration enumeration = zipFile.entries();

            while( enumeration.hasMoreElements() ) {
                ZipEntry zipEntry = (ZipEntry)enumeration.nextElement();
                // Entry paths use '/', so com/acme/Foo.class becomes com.acme.Foo.class before the
                // suffix is cut.
                String className = zipEntry.getName().replace( '/', '.' );

                if( !matchesAnyPrefix( excludedPrefixes, className ) ) {
                    if( className.endsWith( ".class" ) ) {
                        className = className.substring( 0, className.length() - 6 );
                        try {
                            Class c = Class.forName( className, false, classLoader == null ? getClass()
                                    .getClassLoader() : classLoader );
                            for( int i = 0; i < targetClasses.length; i++ ) {
                                if( targetClasses[i].isAssignableFrom( c ) ) {
                                    boolean hasSubclass = hasSubclassNamed( targetClasses[i], className );
                                    if( !hasSubclass ) {
                                        addSubclass( getSubclassList( targetClasses[i] ), c );
                                        if( ReportHelper.isDebugEnabled() ) {
                                            ReportHelper.logDebug( "[ClassFinder] found sub class of "
                                                    + targetClasses[i].getName() + " : " + className );
                                        }
                                    }
                                }
                            }
                        } catch( Throwable e ) {
                            // ignore
                        }
                    }
                }
            }
            zipFile.close();
        } catch( IOException e ) {
            // ignore
        }
    }

    /**
     * Turns the URL into a local path by cutting its scheme text, then scans it as a directory or
     * an archive; anything else is ignored.
     */
    private void scanUrl( URL urlRunnable ) throws InterruptedException {
        String urls = urlRunnable.toString();

        // take out the jar:file:/ in front and the !/ at the end:
        int index = -1;
        if( ( index = urls.indexOf( "jar:file:/" ) ) != -1 ) {
            // Keeps the leading slash on Unix, drops it on Windows, and cuts the trailing !/:
            // jar:file:/opt/x.jar!/ gives /opt/x.jar, and jar:file:/C:/x.jar!/ gives C:/x.jar.
            urls = urls.substring( index + ( File.separatorChar == '/' ? 9 : 10 ), urls.length() - 2 );
        } else if( ( index = urls.indexOf( "file:/" ) ) != -1 ) {
            // Same rule without the jar wrapper: file:/opt/lib gives /opt/lib on Unix, and
            // file:/C:/lib gives C:/lib on Windows.
            urls = urls.substring( index + ( File.separatorChar == '/' ? 5 : 6 ), urls.length() );
        }

        File dir = new File( urls );
        if( dir.exists() && dir.isDirectory() ) {
            scanDirectory( dir, null );
        } else {
            // Case-insensitive extension test, so LIB.JAR counts; other plain files are not
            // scanned.
            if( urls.toUpperCase().endsWith( ".JAR" ) || urls.toUpperCase().endsWith( ".ZIP" ) ) {
                for( int i = 0; i < skippedJars.size(); i++ ) {
                    if( urls.indexOf( skippedJars.get( i ) ) != -1 ) {
                        return;
                    }
                }
                scanJar( urls );
            }
        }
    }

    /**
     * Runs only at the start of each directory and jar, so an interrupt takes effect between
     * those, never in the middle of one jar.
     */
    private void checkStatus() throws InterruptedException {
        if( status == STATE_INTERRUPTED ) {
            throw new InterruptedException( "ClassFinder interrupted" );
        }
    }

    /**
     * Also replaces the progress message with the name of the class just found.
     */
    private void addSubclass( ArrayList list, Class clazz ) {
        list.add( clazz );
        updateMessageFromClass( clazz );
    }

    /**
     * Creates and caches an empty list on the first lookup, so callers always get a non-null list,
     * and later finds are added to that same list.
     */
    private static ArrayList getSubclassList( Class subclass ) {
        ArrayList list = (ArrayList)subclassCache.get( subclass );
        if( list == null ) {
            list = new ArrayList();
            subclassCache.put( subclass, list );
        }
        return list;
    }

    /**
     * Package-private entry point that run calls; it can also be called directly on the current
     * thread.
     */
    void findClasses() throws InterruptedException {
        try {
            // Seeds the queue only once: java.class.path entries first, then the URLs the
            // updateable loader already holds.
            if( pendingUrls == null ) {
                pendingUrls = new ArrayList<URL>();
                URL[] classPathurls = getClassPathUrls();
                for( int i = 0; i < classPathurls.length; i++ ) {
                    pendingUrls.add( classPathurls[i] );
                }
                if( classLoader != null && classLoader instanceof UpdateableClassLoader ) {
                    URL[] urls = ( (UpdateableClassLoader)classLoader ).getUrls();
                    for( int i = 0; i < urls.length; i++ ) {
                        pendingUrls.add( urls[i] );
                    }
                }
            }

            // Requires the loader from ClassLoaderManager to be an UpdateableClassLoader;
            // otherwise the cast throws ClassCastException out of findClasses.
            for( URL url : extraUrls ) {
                ( (UpdateableClassLoader)ClassLoaderManager.getClassLoader() ).addUrl( url );
            }

            // Progress is measured against the queue length at this point: with 4 URLs, the first
            // finished scan sets the value to 25.
            int size = pendingUrls.size();
            int i = 0;
            while( pendingUrls.size() > 0 ) {
                // Always takes the head of the queue and removes it in finally, so a URL whose
                // scan throws is dropped rather than retried; removing by value deletes the first
                // equal entry.
                URL url = pendingUrls.get( 0 );
                try {
                    setMessage( url.toString() );
                    scanUrl( url );
                    updateProgress( size, ++i );
                } catch( Throwable e ) {
                    // This also catches the InterruptedException from checkStatus. After an
                    // interrupt, each remaining URL fails at its first check and is removed, so
                    // the queue empties quickly.
                    ReportHelper.printStackTrace( e );
                } finally {
                    pendingUrls.remove( url );
                }
            }
        } finally {
            // Forces 100 percent even when the queue was empty or scanning ended early.
            updateProgress( 100, 100 );

            // Make sure all sub class arrays have been initialized
            for( int i = 0; i < targetClasses.length; i++ ) {
                // Gives every target type a cache entry, even an empty one.
                getSubclassList( targetClasses[i] );
            }
        }
    }

    /**
     * Splits java.class.path on the platform path separator and turns each entry into a file URL;
     * an entry whose conversion fails leaves its array slot null.
     */
    private static URL[] getClassPathUrls() {
        String classPathString = System.getProperty( "java.class.path" );
        StringTokenizer tokenizer = new StringTokenizer( classPathString, File.pathSeparator );
        ArrayList classPath = new ArrayList();
        while( tokenizer.hasMoreTokens() ) {
            classPath.add( tokenizer.nextToken() );
        }
        URL[] classPathUrls = new URL[classPath.size()];
        for( int i = 0; i < classPath.size(); i++ ) {
            try {
                classPathUrls[i] = new File( (String)classPath.get( i ) ).toURI().toURL();
            } catch( MalformedURLException e ) {
                if( ReportHelper.isDebugEnabled() ) {
                    ReportHelper.logDebug( "[ClassFinder] could not generate URL for " + (String)classPath.get( i ) );
                }
            }
        }
        return classPathUrls;
    }

    /**
     * Factory for the driver search: it targets java.sql.Driver and the Database class, excludes
     * everything under com.inet.report, and adds the jars found in the library path.
     */
    public static ClassFinder create() {
        List extraUrls = ReportHelper.collectJarUrls( ReportHelper.getLibraryPath() );
        return new ClassFinder( ClassLoaderManager.getClassLoader(),
                                new Class[]{ driverClass, databaseClass },
                                new String[]{ "com.inet.report" },
                                extraUrls );
    }

    /**
     * Reads every META-INF/services/java.sql.Driver file the shared loader can see and returns
     * each named class once, in the order it was first listed.
     */
    public static Class[] loadServiceDrivers() {
        ArrayList drivers = new ArrayList();
        try {
            Enumeration resources = ClassLoaderManager.getClassLoader()
                    .getResources( "META-INF/services/java.sql.Driver" );
            while( resources.hasMoreElements() ) {
                URL url = (URL)resources.nextElement();
                BufferedReader in = new BufferedReader( new InputStreamReader( url.openStream() ) );
                String line = null;
                while( ( line = in.readLine() ) != null ) {
                    // cut the comment
                    int comment = line.indexOf( '#' );
                    if( comment != -1 ) {
                        line = line.substring( 0, comment );
                    }
                    line = line.trim();
                    if( line.length() > 0 ) {
                        // found drivername
                        try {
                            // The one-argument forName uses the loader of ClassFinder, not the
                            // loader whose resources were read, and it initializes the class.
                            Class driver = Class.forName( line );
                            boolean contained = false;
                            // Deduplicates by class name across all service files.
                            for( int i = 0; i < drivers.size(); i++ ) {
                                if( ( (Class)drivers.get( i ) ).getName().equals( line ) ) {
                                    contained = true;
                                    break;
                                }
                            }
                            if( !contained ) {
                                drivers.add( driver );
                            }
                        } catch( NoClassDefFoundError e ) {
                            // A class found with missing dependencies is logged and skipped; an
                            // unknown name is skipped silently.
                            ReportHelper.printStackTrace( e );
                        } catch( ClassNotFoundException e ) {
                            // ignored
                        }
                    }
                }
            }
        } catch( IOException e ) {
            // ignored
        }
        return (Class[])drivers.toArray( new Class[drivers.size()] );
    }

    static final Class driverClass = Driver.class;

    /**
     * Null when the Database class cannot be loaded; its cache entry is then keyed by null.
     */
    static final Class databaseClass;

    static {
        Class clazz = null;
        try {
            clazz = ClassLoaderManager.classForName( "com.inet.report.Database" );
        } catch( ClassNotFoundException e ) {
            ReportHelper.printStackTrace( e );
        }
        databaseClass = clazz;
    }

    /**
     * Returns results of earlier scans without scanning: drivers first, then Database subclasses,
     * then the JDBC-ODBC bridge when the running JVM has it.
     */
    public static Class[] getFoundDrivers() {
        ArrayList driverList = getSubclassList( driverClass );
        ArrayList databaseList = getSubclassList( databaseClass );

        ArrayList all = new ArrayList();
        all.addAll( driverList );
        all.addAll( databaseList );

        try {
            // add the odbc jdbc bridge to the list. This is not found!
            all.add( Class.forName( "sun.jdbc.odbc.JdbcOdbcDriver" ) );
        } catch( ClassNotFoundException e ) {
            // ignore.
        }

        return (Class[])all.toArray( new Class[all.size()] );
    }

    /**
     * Progress text returned by getMessage: the URL being scanned, replaced by the name of each
     * class found in it.
     */
    private String message = "";

    private void updateMessageFromClass( Class clazz ) {
        this.message = clazz.getName();
    }

    private void setMessage( String message ) {
        this.message = message;
    }

    private int value = 0;

    /**
     * Integer percent; multiplying first keeps the fraction, so 1 of 3 gives 33 rather than 0.
     */
    private void updateProgress( int total, int progress ) {
        this.value = 100 * progress / total;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
