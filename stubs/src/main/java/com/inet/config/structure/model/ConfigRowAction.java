// Stand-in for the platform's class com.inet.config.structure.model.ConfigRowAction (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * An action on a row of an {@link ItemListConfigProperty}.
 */
public class ConfigRowAction {
}
