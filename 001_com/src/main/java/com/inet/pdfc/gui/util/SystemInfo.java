package com.inet.pdfc.gui.util;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.i18n.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides information about the JVM and system
 */
public class SystemInfo {

    /**
     * All available keys
     */
    public static enum InfoKey {
        javaVersion, javaComplete, os, xmx, version
    }

    private Map<InfoKey, String> values = new HashMap<>();

    /**
     * Collects all system information.
     */
    public SystemInfo()
    {
        values.put( InfoKey.javaVersion, System.getProperty( "java.version" ) );
        values.put( InfoKey.javaComplete, System.getProperty( "java.version" ) + " (" + System.getProperty( "java.vendor" ) + ")" );
        final String arch = System.getProperty("os.arch");
        String bitString = arch;
        // Known architecture names are mapped to a bit width; any other value is shown as
        // reported.
        if ("amd64".equals(arch) || "x86_64".equals(arch)) {
            bitString = "64-bit";
        } else if ("i386".equals(arch) || "x86".equals(arch)) {
            bitString = "32-bit";
        }
        values.put( InfoKey.os, System.getProperty( "os.name" ) + ", Version " + System.getProperty( "os.version" ) + " ("  + bitString + ")");
        // maxMemory is in bytes and converted to whole megabytes: 4294967296 becomes "4096MB".
        values.put( InfoKey.xmx, Long.toString( Runtime.getRuntime().maxMemory() / 1024 / 1024 ) + "MB" );
        values.put( InfoKey.version, PDFC.getVersion( true, false ) );
    }

    /**
     * Return the name for info id.
     *
     * @param key the id of information wanted
     * @return the name of the information
     */
    public String getLabel( InfoKey key )
    {
        // Message keys are built from the enum constant name, so renaming a constant changes the
        // key looked up.
        return Messages.getMsg( "system.info." + key.name() );
    }

    /**
     * Return the value for info id.
     *
     * @param key the id of information wanted
     * @return the value of the information
     */
    public String getValue( InfoKey key )
    {
        return values.get( key );
    }
}
