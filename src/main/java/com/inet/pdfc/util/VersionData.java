package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

/**
 *  This provides the version number of PDFC.
 */
@InternalApi
public class VersionData {

    /**
     * The version of this build
     */
	private static final Version VERSION = new Version("24.10.284 (2025-01-18)");

	/**
	 * @return the major version
	 */
	public static int getMajor() {
		// All getters read one constant parsed when the class loads; a new build number means
		// changing that string.
		return VERSION.getMajor();
	}

	/**
	 * @return the minor version
	 */
	public static int getMinor() {
		return VERSION.getMinor();
	}

	/**
	 * @return the build number
	 */
	public static int getBuild() {
		return VERSION.getBuild();
	}

	/**
	 * @return the micro build number
	 */
	public static int getMicroBuild() {
		return VERSION.getMicroBuild();
	}

}
