package com.inet.lib.layout2;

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
 * This class handles the access to the preferences to check soundness of the preferences.
 *
 * @see PreferencesWrapper
 */
public class PreferencesAccess {

    /**
     * Used by systemRoot() and userRoot().
     *
     * @see #systemRoot()
     * @see #userRoot()
     */
    private static Preferences userPrefs;

    /**
     * Used by systemRoot() and userRoot().
     *
     * @see #systemRoot()
     * @see #userRoot()
     */
    private static Preferences systemPrefs;

    /**
     * Results are cached per path for the life of the class. ConcurrentHashMap rejects a null path
     * with NullPointerException.
     */
    private static Map<String, Boolean> systemReadableCache = new ConcurrentHashMap<String, Boolean>();

    private static Map<String, Boolean> systemWritableCache = new ConcurrentHashMap<String, Boolean>();

    private static Map<String, Boolean> userReadableCache = new ConcurrentHashMap<String, Boolean>();

    private static Map<String, Boolean> userWritableCache = new ConcurrentHashMap<String, Boolean>();

    /**
     * Checks whether it is possible to write to the SystemPrefs. This will check whether it is possible to write to the
     * path and if not it will return false. Once checked the result is stored in a table and returned for all following
     * calls.
     *
     * @param path of the preferences to check
     * @return True if writing is possible, false not.
     */
    public static boolean isSystemWritable( String path ) {
        // Two threads asking for the same uncached path may both run the check, and the last
        // result stored wins. False results are cached too.
        Boolean b = systemWritableCache.get( path );
        if( b == null ) {
            b = checkWritable( path, true );
            systemWritableCache.put( path, b );
        }
        return b;
    }

    /**
     * Checks whether it is possible to read from the SystemPrefs. This will check whether it is possible to read from
     * the path and if not it will return false. Once checked the result is stored in a table and returned for all
     * following calls.
     *
     * @param path of the preferences to check
     * @return True if reading is possible, false not.
     */
    public static boolean isSystemReadable( String path ) {
        Boolean b = systemReadableCache.get( path );
        if( b == null ) {
            b = checkReadable( path, true );
            systemReadableCache.put( path, b );
        }
        return b;
    }

    /**
     * Checks whether it is possible to write to the UserPrefs. This will check whether it is possible to write to the
     * path and if not it will return false. Once checked the result is stored in a table and returned for all following
     * calls.
     *
     * @param path of the preferences to check
     * @return True if writing is possible, false not.
     */
    public static boolean isUserWritable( String path ) {
        Boolean b = userWritableCache.get( path );
        if( b == null ) {
            b = checkWritable( path, false );
            userWritableCache.put( path, b );
        }
        return b;
    }

    /**
     * Checks whether it is possible to read from the UserPrefs. This will check whether it is possible to read from the
     * path and if not it will return false. Once checked the result is stored in a table and returned for all following
     * calls.
     *
     * @param path of the preferences to check
     * @return True if reading is possible, false not.
     */
    public static boolean isUserReadable( String path ) {
        Boolean b = userReadableCache.get( path );
        if( b == null ) {
            b = checkReadable( path, false );
            userReadableCache.put( path, b );
        }
        return b;
    }

    /**
     * Returns the package of the given class as a preferences path.
     *
     * @param cl the class for with the package name should get
     * @return the package path, "/" if the class has no package
     */
    public static String getPackagePath( Class cl ) {
        // Example: a class in package com.inet.lib gives "/com/inet/lib".
        Package p = cl.getPackage();
        if( p != null ) {
            return '/' + p.getName().replaceAll( "\\.", "/" );
        }
        return "/";
    }

    /**
     * Checks if a <code>path</code> is writeable in the <code>type</code> preferences. This will create a test
     * preference and return true if it was creatable and then clean the preferences again.
     *
     * @param path to the preferences
     * @param system the type of preferences to check
     * @return True if writeable
     */
    private static boolean checkWritable( String path, boolean system ) {
        Preferences clean = null;
        try {
            // The Linux root directory is checked first, and this check may create it.
            if( !isWritableRoot( system ) ) {
                return false;
            }
            Preferences prefs;
            if( system ) {
                // Only system preferences are checked for UAC virtualization, because writes there
                // may be redirected.
                if( isUacVirtualized() ) {
                    return false;
                }
                prefs = systemRoot();
            } else {
                prefs = userRoot();
            }
            // Records whether the node existed, so cleanup removes a node created only for this
            // test but keeps an existing one and removes just its dummy key.
            boolean newNode = !prefs.nodeExists( path );
            Preferences parent = prefs.node( path );

            // create parent data area
            parent.put( "dummy", "nothing" );
            // flush and sync force the write to the backing store. A refusal surfaces as
            // BackingStoreException and means not writable.
            parent.flush();
            // sync
            parent.sync();

            // remove note to clean up
            if( newNode ) {
                // Only the leaf is removed; ancestors created by node(path) remain.
                parent.removeNode();
                parent.flush();
            } else {
                parent.remove( "dummy" );
                parent.flush();
                parent.sync();
            }
            return true;
        } catch( BackingStoreException ex ) {
            return false;
        } catch( SecurityException ex ) {
            return false;
        }
    }

    /**
     * Checks if a <code>path</code> is readable in the <code>type</code> preferences.
     *
     * @param path to the preferences
     * @param system the type of preferences to check
     * @return True if readable
     */
    private static boolean checkReadable( String path, boolean system ) {
        try {
            if( !isReadableRoot( system ) ) {
                return false;
            }
            Preferences prefs;
            if( system ) {
                if( isUacVirtualized() ) {
                    return false;
                }
                prefs = systemRoot();
            } else {
                prefs = userRoot();
            }
            // node(path) creates a missing node in memory. sync and childrenNames force an actual
            // read of the backing store.
            Preferences parent = prefs.node( path );

            // sync
            parent.sync();

            parent.childrenNames();

            return true;
        } catch( BackingStoreException ex ) {
            return false;
        } catch( SecurityException ex ) {
            return false;
        }
    }

    /**
     * Returns the system root node. This checks that repair and performance patches are applied.
     *
     * @return the root node
     */
    public static Preferences systemRoot() throws SecurityException {
        // The field is re-read after patching because patchPreferenceRoots may replace it. Callers
        // therefore get the patched or wrapped root, not the raw Preferences.systemRoot(). The
        // lock is shared with PreferencesWrapper.
        if( systemPrefs != null ) {
            return systemPrefs;
        }
        synchronized( PreferencesWrapper.LOCK ) {
            if( systemPrefs == null ) {
                systemPrefs = Preferences.systemRoot();
                patchPreferenceRoots( systemPrefs );
            }
        }
        return systemPrefs;
    }

    /**
     * Returns the root node for the current systems user. This checks that repair and performance patches are applied.
     *
     * @return the root node
     */
    public static Preferences userRoot() throws SecurityException {
        // Same pattern as systemRoot, for the user root.
        if( userPrefs != null ) {
            return userPrefs;
        }
        synchronized( PreferencesWrapper.LOCK ) {
            if( userPrefs == null ) {
                userPrefs = Preferences.userRoot();
                patchPreferenceRoots( userPrefs );
            }
        }
        return userPrefs;
    }

    private static void patchPreferenceRoots( Preferences root ) {
        // For the root class named here, both roots are replaced by those of the JDK's platform
        // factory, whichever root was requested. The factory constructors are not public, so
        // reflection is used, and any failure keeps the current roots.
        if( "com.ibm.ws.util.prefs.HashPreferences".equals( root.getClass().getName() ) ) {
            // create the platform's preferences factory via reflection
            try {
                final String fclassName;
                if( System.getProperty( "os.name" ).indexOf( "Windows" ) >= 0 ? true : false ) {
                    fclassName = "java.util.prefs.WindowsPreferencesFactory";
                } else {
                    fclassName = "java.util.prefs.FileSystemPreferencesFactory";
                }
                Class fpfClass = Class.forName( fclassName );
                Constructor fpfConstructor = fpfClass.getDeclaredConstructor( (Class[])null );
                fpfConstructor.setAccessible( true );
                PreferencesFactory fpf =
                        (PreferencesFactory)fpfConstructor.newInstance( (Object[])null );
                systemPrefs = fpf.systemRoot();
                userPrefs = fpf.userRoot();
            } catch( Throwable ex ) {
                // ignore
            }
        }
        // Wraps the root passed in, chosen by isUserNode. This overwrites any root set by the
        // branch above.
        if( OS.isMac() || OS.isMacOSX() ) {
            // wrap the root nodes on Mac
            if( root.isUserNode() ) {
                userPrefs = new PreferencesWrapper( root );
            } else {
                systemPrefs = new PreferencesWrapper( root );
            }
        }

    }

    /**
     * Check if preferences are writable on Linux. If the directory does not exist, it is created.
     *
     * @param system the type of preferences to check
     * @return True if writable
     */
    private static boolean isWritableRoot( boolean system ) {
        // Only Linux is checked; every other system counts as writable here. A missing root
        // directory that mkdirs can create also counts as writable.
        if( System.getProperty( "os.name" ).equalsIgnoreCase( "Linux" ) ) {
            File file = getPrefsFile( "", system );
            if( !file.exists() ) {
                if( file.mkdirs() ) {
                    return true;
                }
            } else if( file.canWrite() ) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Check if preferences are readable on Linux. If the directory does not exist, it is created.
     * 
     * @param system the type of preferences to check
     * @return True if readable
     */
    private static boolean isReadableRoot( boolean system ) {
        // Same rule as isWritableRoot, so even a read check may create the root directory.
        if( System.getProperty( "os.name" ).equalsIgnoreCase( "Linux" ) ) {
            File file = getPrefsFile( "", system );
            if( !file.exists() ) {
                if( file.mkdirs() ) {
                    return true;
                }
            } else if( file.canRead() ) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static File getPrefsFile( String path, boolean system ) {
        String type = system ? "system" : "user";
        // The JDK's java.util.prefs.systemRoot and userRoot properties override the default.
        // Example: for system without the property and path "", this gives
        // /etc/.java/.systemPrefs/, which File treats without the trailing slash.
        String systemRoot = System.getProperty( "java.util.prefs." + type + "Root" );
        if( systemRoot == null ) {
            String baseDir = system ? "/etc" : System.getProperty( "user.home" );
            systemRoot = baseDir + "/.java/." + type + "Prefs";
        }
        String systemPrefPath =
                systemRoot + "/" + path;
        return new File( systemPrefPath );
    }

    /**
     * User Access Control (UAC) may virtualize the functionality of Preferences depending in the deployment of the
     * Application. Java is not able to detect this and may show false results on Preferences like Writable or readable
     * or just perform the data storage in own area and not transfer it to other processes.
     * <p>
     * UAC virtualize in in the following areas:
     * <ul>
     * <li>%SystemRoot%</li>
     * <li>%ProgramFiles%</li>
     * <li>%SystemRoot%\Registration</li>
     * <li>HKLM\Software</li>
     * </ul>
     * To check if an installation is virtualized it is required to test if the "ProgramFiles" env variable is
     * virtualized or not. For this we write on one of the virtual target positions a temporal file and see if thats
     * causes the same on the Virtual store.
     * 
     * @return true, if the prefrences are virtually managed
     */
    private static boolean isUacVirtualized() {
        try {
            boolean isWindows = System.getProperty( "os.name" ).indexOf( "Windows" ) >= 0 ? true : false;
            if( !isWindows ) {
                return false;
            }
            String version = System.getProperty( "os.version" );
            // Drops anything after a space in os.version. Versions from 6.0 on can have UAC.
            int pos = version.indexOf( " " );
            if( pos > 0 ) {
                version = version.substring( 0, pos );
            }
            double ov = Double.parseDouble( version );
            if( !( isWindows & ov >= 6.0 ) ) {
                return false;
            }
            // The UAC is possible. So theres an VirtualStrore folder. Check if windows details uses this.
            String homepath = System.getProperty( "user.home" );
            // Redirected writes appear under VirtualStore. Without either folder, nothing is
            // virtualized.
            File virtStoreInfo = new File( homepath + "/AppData/Local/VirtualStore/Program Files" );
            if( !virtStoreInfo.exists() ) {
                virtStoreInfo = new File( homepath + "/AppData/Local/VirtualStore/Program Files (x86)" );
                if( !virtStoreInfo.exists() ) {
                    return false;
                }
            }

            // UAC is possible, check now with creating a temp directory in program files
            File tempheader = null;

            String prgPath = System.getenv( "ProgramFiles" );
            if( prgPath == null ) {
                return false;
            }
            File prgFile = new File( prgPath );
            if( !prgFile.exists() ) {
                // fall back to the drive part of java home
                String jhome = System.getProperty( "java.home" );
                // Starts at index 3 to skip "C:\", keeping the first directory below the drive:
                // "C:\Program Files\Java\jre" gives "C:\Program Files".
                pos = jhome.indexOf( '\\', 3 );
                if( pos > 0 ) {
                    prgFile = new File( jhome.substring( 0, pos ) );
                }
            }
            if( !prgFile.exists() ) {
                // should not happen
                return false;
            }

            // If writing to Program Files is redirected, the temp file appears under the same name
            // in VirtualStore. If creation is refused outright, the IOException returns false.
            // deleteOnExit covers a failed delete below.
            tempheader = File.createTempFile( "uac", null, prgFile );
            tempheader.deleteOnExit();
            boolean isVirtualized = ( new File( virtStoreInfo, tempheader.getName() ) ).exists();
            tempheader.delete();

            return isVirtualized;
        } catch( IOException ex ) {
            return false;
        }
    }

    /**
     * Returns the cache of the system readable checks.
     *
     * @return the cache
     */
    static Map<String, Boolean> getSystemReadableCache() {
        return systemReadableCache;
    }

    /**
     * Returns the cache of the system writable checks.
     *
     * @return the cache
     */
    static Map<String, Boolean> getSystemWritableCache() {
        return systemWritableCache;
    }

    /**
     * Returns the cache of the user readable checks.
     *
     * @return the cache
     */
    static Map<String, Boolean> getUserReadableCache() {
        return userReadableCache;
    }

    /**
     * Returns the cache of the user writable checks.
     *
     * @return the cache
     */
    static Map<String, Boolean> getUserWritableCache() {
        return userWritableCache;
    }

    /**
     * Replaces the root nodes and clears the readable caches.
     *
     * @param user the user preferences
     * @param system the system preferences
     */
    static void resetRoots( Preferences user, Preferences system ) {
        // Installs the given roots without patching. Only the readable caches are cleared;
        // writable results stay.
        userPrefs = user;
        systemPrefs = system;
        systemReadableCache.clear();
        userReadableCache.clear();
    }
}
