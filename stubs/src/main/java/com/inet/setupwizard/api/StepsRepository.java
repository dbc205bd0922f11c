// Stand-in for the platform's class com.inet.setupwizard.api.StepsRepository (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * The pages of the steps of the setup user interface; the host of the stand-ins has no setup user interface.
 */
public class StepsRepository {
}
