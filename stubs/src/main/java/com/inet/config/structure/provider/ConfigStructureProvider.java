// Stand-in for the platform's interface com.inet.config.structure.provider.ConfigStructureProvider (the maker's platform is not served by any registry).
package com.inet.config.structure.provider;

/**
 * An extension that adds groups, categories and properties to the configuration structure of the host.
 */
public interface ConfigStructureProvider {
}
