/*
 * Keeps one view option per key in a hash map, and refuses any value whose own key is not the key
 * it is stored under.
 */
package com.inet.report.config2;

import java.util.HashMap;
import java.util.Map;

public class HashViewOptionMap implements ViewOptionMap {
	
	private Map options = new HashMap();
	
	public ViewOption getOption(ViewOption.ViewOptionKey key) {
		return (ViewOption)options.get(key);
	}
	
	public void setOption(ViewOption.ViewOptionKey key, ViewOption value) throws IllegalArgumentException {
		// Keys are compared by identity, and a null value skips this check and is stored as is.
		if (value != null && value.getKey()!=key) {
			throw new IllegalArgumentException("Value '"+value.getName()+"' can not be set for key '"+key.getName()+"'");
		}
		options.put( key, value);
	}
}
