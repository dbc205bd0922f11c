package com.inet.report.config2;

/**
 * Holds at most one chosen option per option group key.
 */
public interface ViewOptionMap {
	
	/**
	 * Stores the value for the given view option
	 * @param key the key to store the view options
	 * @param option the view options
	 */
	public void setOption(ViewOption.ViewOptionKey key, ViewOption option );
	
	/**
	 * Returns the stored view option value
	 * @param key Key for which the stored options should be returned
	 * @return options if not found null
	 * @throws IllegalArgumentException Should be thrown if the implementation is not aware of the key
	 */
	public ViewOption getOption(ViewOption.ViewOptionKey key) throws IllegalArgumentException;
}
