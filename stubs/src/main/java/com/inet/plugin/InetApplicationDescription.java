// Stand-in for the platform's class com.inet.plugin.InetApplicationDescription (the maker's platform is not served by any registry).
package com.inet.plugin;

/**
 * The description of an application of the maker; an application gives its name and version, the other values are
 * the defaults of {@link ApplicationDescription}.
 */
public interface InetApplicationDescription extends ApplicationDescription {
}
