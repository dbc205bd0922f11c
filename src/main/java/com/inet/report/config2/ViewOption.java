package com.inet.report.config2;

/**
 * A fixed set of shared option constants, each in exactly one ViewOptionKey group. Neither class
 * overrides equals or hashCode, so keys and options compare by identity. The package-private
 * constructors mean only this package can add new ones.
 */
public class ViewOption {

	public static class ViewOptionKey {
		private final String name;
		ViewOptionKey( String name ) {
			this.name = name;
		}
		
		/** 
		 * Returns the name of the key
		 * @return the name of the key
		 */
		public String getName() {
			return name;
		}
		
	}
	
	/**
	 * the view mode defines how pages are shown
	 */
	public static final ViewOptionKey viewModeKey = new ViewOptionKey("View Mode");
	/**
	 * the zoom factor how big should pages be viewed
	 */
	public static final ViewOptionKey zoomKey = new ViewOptionKey("Zoom");
	/**
	 * if drill downs are enabled or not
	 */
	public static final ViewOptionKey drilldownKey = new ViewOptionKey("Drilldown Enabled");
	
	/**
	 * Show a single page 
	 */
	public static final ViewOption singlePage = new ViewOption("Single Page", viewModeKey);
	
	/**
	 * Show two pages side by side 
	 */
	public static final ViewOption doublePage = new ViewOption("Double Page", viewModeKey);
	
	/**
	 * One pages follow another
	 */
	public static final ViewOption singlePageContinuous = new ViewOption("Single Page Continuous", viewModeKey);
	
	/**
	 * Two pages follow another
	 */
	public static final ViewOption doublePageContinuous = new ViewOption("Double Page Continuous", viewModeKey);
	
	
	public static final ViewOption pageWidth = new ViewOption("Page Width", zoomKey);
	
	public static final ViewOption pageHeight = new ViewOption("Page Height", zoomKey);
	
	public static final ViewOption wholePage = new ViewOption("Whole Page", zoomKey);
	
	public static final ViewOption zoom100 = new ViewOption("100%", zoomKey);
	
	public static final ViewOption drilldownEnabled = new ViewOption("enabled", drilldownKey);
	
	public static final ViewOption drilldownDisabled = new ViewOption("disabled", drilldownKey);
	
	/** The key specifies how the option should be used in a HashViewOptionMap
	 */
	private final ViewOptionKey key;
	/**
	 * Name of this option
	 */
	private final String name;

	/**
	 * The key ties this option to its group; HashViewOptionMap rejects the option under any other
	 * key instance.
	 */
	ViewOption(String name, ViewOptionKey key) {
		this.name = name;
		this.key = key;
	}
	
	/**
	 * @return Returns the key which determines the option group.
	 */
	public ViewOptionKey getKey() {
		return key;
	}
	
	/**
	 * @return Returns the name of this option
	 */
	public String getName() {
		return name;
	}
}
