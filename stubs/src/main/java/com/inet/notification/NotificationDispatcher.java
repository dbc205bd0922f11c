// Stand-in for the platform's interface com.inet.notification.NotificationDispatcher (the maker's platform is not served by any registry).
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;

/**
 * A channel that shows notifications to a user.
 */
public interface NotificationDispatcher extends NamedExtension {

    /**
     * @return the name of the channel
     */
    String getDisplayName();

    /**
     * @param userId the user
     * @param notification the notification
     * @param fromGenerator true if a notification generator made it
     */
    void dispatchNotification( GUID userId, Notification notification, boolean fromGenerator );
}
