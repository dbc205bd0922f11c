// Stand-in for the platform's interface com.inet.notification.NotificationGroup (the maker's platform is not served by any registry).
package com.inet.notification;

import com.inet.plugin.NamedExtension;

/**
 * A group of notifications that a user can switch on or off per channel; its extension name is the key of the
 * group.
 */
public interface NotificationGroup extends NamedExtension {
}
