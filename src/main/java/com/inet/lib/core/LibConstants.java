/*
 * Constants shared by the library: icon file names, numeric status codes for the UI and keys for
 * localized label and message text. Icon names are passed to ResourceManager.getIcon, which looks
 * them up under /com/inet/lib/images/. The string keys are passed to ResourceManager.getMessage,
 * which returns the key wrapped in '$' when no loaded bundle defines it.
 */
package com.inet.lib.core;

public interface LibConstants {
	/** Small icons start here **/
    public static final String ICON_EMPTY = null;
    /**
     * Each icon name is a bare file name; getIcon adds the image folder prefix, so no path belongs
     * here.
     */
    public static final String ICON_INFO = "info_14.png";
    public static final String ICON_ERROR = "error_14.png";
    public static final String ICON_WARNING = "warning_14.png";
    public static final String ICON_DEBUG = "debug_14.png";
    
    /* Small icons end here */

    /** Status constants for the UI. **/
    public static final int STATUS_NONE = 0; 
    /**
     * The status codes are plain ints with no enum behind them, so any int can be passed where one
     * is expected.
     */
    public static final int STATUS_CHANGED = 1; 
    public static final int STATUS_ERROR = 2;     

    public static final int CODE_4999 = 4999;    
    
    /* 
     * UI Label constants 
     */
    public static final String CANCEL = "inet.lib.cancel";
    /**
     * Label keys are dotted strings looked up in the loaded message table.
     */
    public static final String CLOSE_FAILED = "inet.lib.closefailed";
    
    public static final String HELP = "inet.lib.help";    

    /*
     * Message constants
     */
    public static final String INVALID_FORMAT = "inet.lib.invalidformat"; 
    /**
     * Message keys follow the same inet.lib prefix scheme as the label keys above.
     */
    public static final String IO_FAILURE = "inet.lib.iofailure";
    public static final String NOT_EQUAL = "inet.lib.notequal";
    public static final String NOT_GREATER = "inet.lib.notgreater";
    public static final String NOT_GREATER_EQUAL = "inet.lib.notgreaterequal";
    public static final String NOT_LOWER = "inet.lib.notlower";
    public static final String NOT_LOWER_EQUAL = "inet.lib.notlowerequal";
    public static final String MISSING_CONTENT = "inet.lib.missingcontent";
    public static final String VALUE_NOT_IN_RANGE = "inet.lib.valuenotinrange";

    /* Common UI confirmations tags */
    
    public static final String OK = "inet.lib.ok";
    public static final String APPLY = "inet.lib.apply";    
}
