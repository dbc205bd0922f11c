package com.inet.report.config.d.b.defaults;

/**
 * This class contains a list of the modules which are existing
 */
public class ModuleNames
    {
    /**
     * The module names.
     */
    static public final String[] moduleNames = new String[] { "Reporting", "Config", "Designer", "Scheduler", "Statistics", "Remotegui", "Cache" };

    }
