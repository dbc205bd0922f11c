// Stand-in for the platform's enum com.inet.shared.diagnostics.shared.ConfigurationType (the maker's platform is not served by any registry).
package com.inet.shared.diagnostics.shared;

/**
 * How the user chooses the options of support data.
 */
public enum ConfigurationType {
    /** Any number of options. */
    MULTISELECT
}
