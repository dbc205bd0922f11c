// Stand-in for the platform's class com.inet.shared.utils.ProductionEnvironmentCheck (the maker's platform is not served by any registry).
package com.inet.shared.utils;

/**
 * Tells whether the program runs as installed or in a development environment, which is marked with the system
 * property "inet.development".
 */
public class ProductionEnvironmentCheck {

    private ProductionEnvironmentCheck() {
    }

    /**
     * @return true unless the system property "inet.development" is "true"
     */
    public static boolean inProduction() {
        return !Boolean.getBoolean( "inet.development" );
    }
}
