// Stand-in for the platform's interface com.inet.shared.diagnostics.shared.ConfigurableExtension (the maker's platform is not served by any registry).
package com.inet.shared.diagnostics.shared;

import java.util.List;

/**
 * Support data with options that the user chooses.
 */
public interface ConfigurableExtension extends SupportDataExtension {

    /**
     * @return how the options are chosen
     */
    ConfigurationType getConfigurationType();

    /**
     * @return the label of the options
     */
    String getConfigurationLabel();

    /**
     * @return the options or null
     */
    List<ConfigurationOption> getConfigurationOptions();
}
