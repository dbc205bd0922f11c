package com.inet.pdfc.util;

import com.inet.lib.core.OS;
import com.inet.lib.prefs.PreferencesWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Helper for {@link Preferences}
 */
public class PreferencesUtils {

    private static Preferences userRootPrefs;
    private static Preferences systemRootPrefs;

    /**
     * Each result is cached per node path for the lifetime of the class. The get and put are not
     * atomic, so two threads may both run the check for the same path.
     */
    private static Map<String, Boolean> systemReadCache = new ConcurrentHashMap<String, Boolean>();
    private static Map<String, Boolean> systemWriteCache = new ConcurrentHashMap<String, Boolean>();
    private static Map<String, Boolean> userReadCache = new ConcurrentHashMap<String, Boolean>();
    private static Map<String, Boolean> userWriteCache = new ConcurrentHashMap<String, Boolean>();

    /**
     * determine whether this program can write to the system preferences
     *
     * @param path the the preference node path
     * @return true if system write is allowed
     */
    public static boolean isSystemWritable( String path ) {
        Boolean bool = systemWriteCache.get( path );
        if( bool == null ) {
            // This check writes and removes a test key. It runs at most once per path, unless the
            // cache is cleared.
            bool = Boolean.valueOf( checkWritable( path, true ) );
            systemWriteCache.put( path, bool );
        }
        return bool.booleanValue();
    }

    /**
     * determine whether this user can read from the system preferences
     *
     * @param path the the preference node path
     * @return true if system read is allowed
     */
    public static boolean isSystemReadable( String path ) {
        Boolean bool = systemReadCache.get( path );
        if( bool == null ) {
            bool = Boolean.valueOf( checkReadable( path, true ) );
            systemReadCache.put( path, bool );
        }
        return bool.booleanValue();
    }

    /**
     * determine whether this user can write to the user preferences
     *
     * @param path the the preference node path
     * @return true if user write is allowed
     */
    public static boolean isUserWritable( String path ) {
        Boolean bool = userWriteCache.get( path );
        if( bool == null ) {
            bool = Boolean.valueOf( PreferencesUtils.checkWritable( path, false ) );
            userWriteCache.put( path, bool );
        }
        return bool.booleanValue();
    }

    /**
     * determine whether this user can read the user preferences
     *
     * @param path the the preference node path
     * @return true if user read is allowed
     */
    public static boolean isUserReadable( String path ) {
        Boolean bool = userReadCache.get( path );
        if( bool == null ) {
            bool = Boolean.valueOf( PreferencesUtils.checkReadable( path, false ) );
            userReadCache.put( path, bool );
        }
        return bool.booleanValue();
    }

    /**
     * returns the package name as path for the preferences node
     */
    public static String getPackagePath( Class<?> clazz ) {
        Package pack = clazz.getPackage();
        if( pack != null ) {
            // For example, com.inet.pdfc gives "/com/inet/pdfc". A class without a package maps to
            // the root "/".
            return '/' + pack.getName().replaceAll( "\\.", "/" );
        }
        return "/";
    }

    /**
     * check writable
     *
     * @param path the the preference node path
     * @param isSystem if the node is for the system preferences
     * @return true if node is writable
     */
    private static boolean checkWritable( String path, boolean isSystem ) {
        try {
            // On Linux, a missing or unwritable prefs directory answers false before the
            // Preferences API is touched.
            if( !hasWritableRootDir( isSystem ) ) {
                return false;
            }
            Preferences prefs = null;
            if( isSystem ) {
                // Under UAC virtualization, a system write can appear to succeed while it is
                // redirected, so it counts as not writable.
                if( isUacRedirected() ) {
                    return false;
                }
                prefs = PreferencesUtils.systemRoot();
            } else {
                prefs = PreferencesUtils.userRoot();
            }
            // This is recorded before node() creates the path, so the probe can undo exactly what
            // it added.
            boolean nodeAlreadyExists = prefs.nodeExists( path );
            Preferences test = prefs.node( path );
            test.put( "dummy", "nothing" );
            test.flush();
            test.sync();
            // An existing node keeps its other keys and loses only the dummy key. A node created
            // by the probe is removed entirely.
            if( nodeAlreadyExists ) {
                test.remove( "dummy" );
                test.flush();
                test.sync();
            } else {
                test.removeNode();
                test.flush();
            }
            return true;
        } catch( BackingStoreException ex ) {
            // nothing to do
        } catch( SecurityException ex ) {
            // nothing to do
        }
        // A BackingStoreException or SecurityException at any step means "not writable".
        return false;
    }

    /**
     * check readable
     *
     * @param path the the preference node path
     * @param isSystem if the node is for the system preferences
     * @return true if node is readable
     */
    private static boolean checkReadable( String path, boolean isSystem ) {
        try {
            if( !hasReadableRootDir( isSystem ) ) {
                return false;
            }
            Preferences prefs = null;
            if( isSystem ) {
                if( isUacRedirected() ) {
                    return false;
                }
                prefs = PreferencesUtils.systemRoot();
            } else {
                prefs = PreferencesUtils.userRoot();
            }
            Preferences test = prefs.node( path );
            // sync() and childrenNames() force a real read of the backing store. If either fails,
            // the node counts as unreadable.
            test.sync();
            test.childrenNames();
            return true;
        } catch( BackingStoreException ex ) {
            // nothing to do
        } catch( SecurityException ex ) {
            // nothing to do
        }
        return false;
    }

    /**
     * get the system root preferences
     *
     * @return the system root preferences
     * @throws SecurityException on security problems
     */
    public static Preferences systemRoot() throws SecurityException {
        if( systemRootPrefs != null ) {
            return systemRootPrefs;
        }
        // This shares the lock with PreferencesWrapper, so setting up the roots never overlaps
        // with wrapper access.
        synchronized( PreferencesWrapper.LOCK ) {
            if( systemRootPrefs == null ) {
                systemRootPrefs = Preferences.systemRoot();
                // configureRoots may replace this field, and in the hash-preferences case it sets
                // both roots. After that, userRoot() returns without configuring again.
                configureRoots( systemRootPrefs );
            }
        }
        return systemRootPrefs;
    }

    /**
     * get the user root preferences
     *
     * @return the user root preferences
     * @throws SecurityException on security problems
     */
    public static Preferences userRoot() throws SecurityException {
        if( userRootPrefs != null ) {
            return userRootPrefs;
        }
        synchronized( PreferencesWrapper.LOCK ) {
            if( userRootPrefs == null ) {
                userRootPrefs = Preferences.userRoot();
                configureRoots( userRootPrefs );
            }
        }
        return userRootPrefs;
    }

    /**
     * configure {@link #userRootPrefs} and {@link #systemRootPrefs}
     *
     * @param root one of the roots
     */
    private static void configureRoots( Preferences root ) {
        // replace the hash based preferences with the platform default factory
        if( "com.ibm.ws.util.prefs.HashPreferences".equals( root.getClass().getName() ) ) {
            try {
                boolean isWindows = System.getProperty( "os.name" ).indexOf( "Windows" ) >= 0;
                String factoryClassName;
                if( isWindows ) {
                    factoryClassName = "java.util.prefs.WindowsPreferencesFactory";
                } else {
                    factoryClassName = "java.util.prefs.FileSystemPreferencesFactory";
                }
                // These are non-public platform factories, so they are found by name and their
                // private constructor is made accessible. If anything fails, the roots stay as
                // returned by Preferences.
                Class<?> factoryClass = Class.forName( factoryClassName );
                Constructor<?> c = factoryClass.getDeclaredConstructor( (Class<?>[])null );
                c.setAccessible( true );
                PreferencesFactory factory = (PreferencesFactory)c.newInstance( (Object[])null );
                systemRootPrefs = factory.systemRoot();
                userRootPrefs = factory.userRoot();
            } catch( Throwable t ) {
                // ignore exceptions on this place
            }
        }
        if( OS.isMac() || OS.isMacOSX() ) {
            // on macOS the root is wrapped
            if( root.isUserNode() ) {
                userRootPrefs = new PreferencesWrapper( root );
            } else {
                systemRootPrefs = new PreferencesWrapper( root );
            }
        }
    }

    /**
     * Tell if there is a writable directory be found. Only checked on Linux.
     */
    private static boolean hasWritableRootDir( boolean isSystem ) {
        if( System.getProperty( "os.name" ).equalsIgnoreCase( "Linux" ) ) {
            File file = getPrefsDir( "", isSystem );
            if( !file.exists() ) {
                // The directory is created even for a read-only check, and a successful mkdirs
                // counts as success.
                if( file.mkdirs() ) {
                    return true;
                }
            } else if( file.canWrite() ) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Tell if there is a readable directory to be found. Only checked on Linux.
     */
    private static boolean hasReadableRootDir( boolean isSystem ) {
        if( System.getProperty( "os.name" ).equalsIgnoreCase( "Linux" ) ) {
            File file = getPrefsDir( "", isSystem );
            if( !file.exists() ) {
                if( file.mkdirs() ) {
                    return true;
                }
            } else if( file.canRead() ) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The default is /etc/.java/.systemPrefs or ~/.java/.userPrefs, unless
     * java.util.prefs.systemRoot or java.util.prefs.userRoot is set. An empty path gives a
     * trailing "/".
     */
    private static File getPrefsDir( String path, boolean isSystem ) {
        String type = isSystem ? "system" : "user";
        String output = System.getProperty( "java.util.prefs." + type + "Root" );
        if( output == null ) {
            final String default_ = isSystem ? "/etc" : System.getProperty( "user.home" );
            output = default_ + "/.java/." + type + "Prefs";
        }
        String pathOutput = output + "/" + path;
        return new File( pathOutput );
    }

    private static boolean isUacRedirected() {
        try {
            boolean isWindows = System.getProperty( "os.name" ).indexOf( "Windows" ) >= 0;
            if( !isWindows ) {
                return false;
            }
            String osVersion = System.getProperty( "os.version" );
            // Anything after the first space is dropped before the version is parsed as a number,
            // e.g. "6.1".
            int indexOf = osVersion.indexOf( " " );
            if( indexOf > 0 ) {
                osVersion = osVersion.substring( 0, indexOf );
            }
            boolean isVista = Double.parseDouble( osVersion ) >= 6.0;
            if( !isVista ) {
                return false;// only needed for >= Vista
            }
            String home = System.getProperty( "user.home" );
            File dirFolder = new File( home + "/AppData/Local/VirtualStore/Program Files" );
            if( !dirFolder.exists() ) {
                return false;
            }
            File dir = null;
            String envProgramFiles = System.getenv( "ProgramFiles" );
            if( envProgramFiles == null ) {
                return false;
            }
            dir = new File( envProgramFiles );
            if( !dir.exists() ) {
                String javaHome = System.getProperty( "java.home" );
                // This takes the folder above the JRE: "C:\Program Files\Java\jre" gives
                // "C:\Program Files".
                int indexOf2 = javaHome.indexOf( '\\', 3 );
                if( indexOf2 > 0 ) {
                    dir = new File( javaHome.substring( 0, indexOf2 ) );
                }
            }
            if( !dir.exists() ) {
                return false;
            }
            // a file created in the program files directory shows up in the virtual store if it is redirected
            File dummyFile = File.createTempFile( "uac", null, dir );
            // The file is deleted right after the check. deleteOnExit only covers the case where
            // that delete fails.
            dummyFile.deleteOnExit();
            // A file with the same name in the user's VirtualStore shows that writes to Program
            // Files are redirected.
            boolean isUacRedirected = new File( dirFolder, dummyFile.getName() ).exists();
            dummyFile.delete();
            return isUacRedirected;
        } catch( IOException ex ) {
            // nothing to do
        }
        return false;
    }

    /**
     * @return system node cache
     */
    static Map<String, Boolean> getSystemReadCache() {
        return systemReadCache;
    }

    /**
     * @return system node cache
     */
    static Map<String, Boolean> getSystemWriteCache() {
        return systemWriteCache;
    }

    /**
     * @return user node cache
     */
    static Map<String, Boolean> getUserReadCache() {
        return userReadCache;
    }

    /**
     * @return user node cache
     */
    static Map<String, Boolean> getUserWriteCache() {
        return userWriteCache;
    }

    /**
     * set new root preferences
     *
     * @param userRoot the user root preferences
     * @param systemRoot the system root preferences
     */
    static void setRoots( Preferences userRoot, Preferences systemRoot ) {
        userRootPrefs = userRoot;
        systemRootPrefs = systemRoot;
        // also clear the caches to enforce new test
        systemReadCache.clear();
        // This clears only the read caches, so cached write results still hold after the roots
        // change.
        userReadCache.clear();
    }
}
