/*
 * Classifies the running platform from the os.name system property, which is read once when the
 * class loads. Most checks compare that one string exactly; isMac and isWindows match a prefix,
 * and isUnix combines two checks. The package-private setOsName replaces the stored value, which
 * changes what every later check returns.
 */
package com.inet.lib.core;

public class OS {
	/**
	 * Not final, so setOsName can overwrite it; all checks read this field, not the live system
	 * property.
	 */
	private static String osName = System.getProperty("os.name");
	
    private static final String SUN_OS = "SunOS";
    private static final String SOLARIS = "Solaris";
    private static final String LINUX = "Linux";
    
    private static final String WINDOWS_95 = "Windows 95";
    private static final String WINDOWS_98 = "Windows 98";
    private static final String WINDOWS_ME = "Windows Me";
    private static final String WINDOWS_NT = "Windows NT";
    private static final String WINDOWS_2000 = "Windows 2000";
    private static final String WINDOWS_XP = "Windows XP";
    private static final String WINDOWS_VISTA = "Windows Vista";
    
    private static final String MAC_OS_X = "Mac OS X";
    
    private OS() {
    	super();
    }
    
    public static final boolean isMacOSX() {
    	// Needs an exact match, while isMac matches any name starting with "mac" in any case, so
    	// isMac can be true when this is false.
    	return osName.equals(MAC_OS_X);
    }
    
    public static final boolean isMac()  {
    	// Lowercased first, so "Mac OS X" and other Mac name variants all match.
    	return osName.toLowerCase().startsWith("mac"); //$NON-NLS-1$
    }           
    
    public static final boolean isUnix() {
    	// Only the Solaris and Linux names count here; a Mac name returns false.
    	return isSolaris() || isLinux();
    }

    public static final boolean isSolaris() {
    	return osName.equals(SUN_OS) || osName.equals(SOLARIS);
    }
    
    public static final boolean isLinux() {
    	return osName.equals(LINUX);
    }
    
    public static final boolean isWindows() {
    	// A prefix match, so Windows names without a check of their own below still return true.
    	return osName.startsWith("Windows"); //$NON-NLS-1$
    }
        
    public static final boolean isWindows95() {
    	return osName.equals(WINDOWS_95);
    }
    
    public static final boolean isWindows98() {
    	return osName.equals(WINDOWS_98);
    }
    
    public static final boolean isWindowsMe() {
    	return osName.equals(WINDOWS_ME);
    }
    
    public static final boolean isWindowsNT() {
    	return osName.equals(WINDOWS_NT);
    }
            
    public static final boolean isWindows2000() {
    	return osName.equals(WINDOWS_2000);
    }
    
    public static final boolean isWindowsXP() {
    	return osName.equals(WINDOWS_XP);
    }    
    
    public static boolean isVista() {
        return osName.equals(WINDOWS_VISTA);
    }

    public static final String getOsName() {
    	return osName;
    }
    
    /**
     * Package-private, so only code in com.inet.lib.core can call it; the new value affects every
     * check that follows.
     */
    static void setOsName(String osValue) {
    	osName = osValue;
    }
}
