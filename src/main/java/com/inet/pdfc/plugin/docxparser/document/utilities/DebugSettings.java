package com.inet.pdfc.plugin.docxparser.document.utilities;

/**
 * Switches for debugging the layout.
 */
public class DebugSettings
{
    /**
     * If set, breaks and other invisible layout parts are added to the pages as visible elements. Set with the system
     * property "docxparser.debug".
     */
    public static final boolean DEBUG = Boolean.getBoolean( "docxparser.debug" );
}
