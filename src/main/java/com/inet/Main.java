/*
 * Starts the program by initialising the shared PluginManager instance with fixed arguments.
 */
package com.inet;

import com.inet.plugin.PluginManager;

public class Main {
    public static void main(String[] args) {
        PluginManager.getInstance().init(14, null);
    }
}
