package com.inet.lib.layout2;

import java.awt.Toolkit;

/**
 * Helper class to test the current platform.
 *
 */
public class Platform {
	/**
	 * Evaluated once at class load, which initializes the AWT toolkit. A toolkit class name
	 * starting with "cli" counts as .NET.
	 */
	private static final boolean dotNet = Toolkit.getDefaultToolkit().getClass().getName().startsWith("cli");

	private Platform() {
		// forbidden
	}

	/**
	 * Get flag indicating use of .Net environment.
	 *
	 * @return true if .Net environment.
	 */
	public static final boolean isDotNet() {
		return dotNet;
	}
}
