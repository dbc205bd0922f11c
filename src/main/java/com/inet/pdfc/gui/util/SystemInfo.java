package com.inet.pdfc.gui.util;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.i18n.Msg;

import java.util.HashMap;
import java.util.Map;

/**
 * A class holding various info about the system
 */
public class SystemInfo {

    /**
     * Type of the info
     */
    public enum InfoKey {
        /**
         * Short java version
         */
        javaVersion,
        /**
         * Complete java version
         */
        javaComplete,
        /**
         * OS
         */
        os,
        /**
         * Maximum heap
         */
        xmx,
        /**
         * PDFC version
         */
        version,
        /**
         * Architecture of the VM
         */
        vm_architecture,
        /**
         * Architecture of the OS
         */
        system_architecture,
        /**
         * JVM vendor
         */
        vendor
    }

    /**
     * Filled once in the constructor; later changes to the system are not reflected.
     */
    private Map<InfoKey, String> info = new HashMap<>();

    /**
     * Creates a new system info populated with the current system state
     */
    public SystemInfo() {
        info.put(InfoKey.javaVersion, System.getProperty("java.version"));
        info.put(InfoKey.javaComplete, System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        String arch = System.getProperty("os.arch");
        // Only these common x86 names are normalised; others are kept as reported.
        if ("amd64".equals(arch) || "x86_64".equals(arch)) {
            arch = "64-bit";
        }
        if ("i386".equals(arch) || "x86".equals(arch)) {
            arch = "32-bit";
        }
        info.put(InfoKey.system_architecture, arch);
        // Not every JVM sets this property; then vm_architecture is absent and getValue returns
        // null for it.
        String arch2 = System.getProperty("sun.arch.data.model");
        if (arch2 != null) {
            if (arch2.contains("64")) {
                arch2 = "64-bit";
            }
            if (arch2.contains("32")) {
                arch2 = "32-bit";
            }
            info.put(InfoKey.vm_architecture, arch2);
        }
        info.put(InfoKey.vendor, System.getProperty("java.vendor"));
        info.put(InfoKey.os, System.getProperty("os.name") + ", Version " + System.getProperty("os.version") + " (" + arch + ")");
        // Bytes to whole megabytes: 4294967296 gives 4096MB. maxMemory returns Long.MAX_VALUE when
        // there is no limit.
        info.put(InfoKey.xmx, Long.toString(Runtime.getRuntime().maxMemory() / 1024 / 1024) + "MB");
        info.put(InfoKey.version, PDFC.getVersion(true, false));
    }

    /**
     * Get the localized label for the info key
     *
     * @param key the type to display
     * @return the label
     */
    public String getLocalizedLabel(InfoKey key) {
        // The enum constant name is part of the message key, so renaming a constant needs a
        // matching message.
        return Msg.getMsg("system.info." + key.name());
    }

    /**
     * Gets the non-localized values
     *
     * @param key the type to get the value
     * @return the values
     */
    public String getValue(InfoKey key) {
        return info.get(key);
    }
}
