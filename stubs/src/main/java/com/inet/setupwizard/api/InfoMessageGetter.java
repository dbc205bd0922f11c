// Stand-in for the platform's interface com.inet.setupwizard.api.InfoMessageGetter (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * Gives the text that tells what a setup step does, in the locale of the client.
 */
@FunctionalInterface
public interface InfoMessageGetter {

    /**
     * @return the text
     */
    String getMessage();
}
