// Stand-in for the platform's class com.inet.notification.NotificationSettings (the maker's platform is not served by any registry).
package com.inet.notification;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * The notification channels of a user per notification group, stored as JSON with the user.
 */
@JsonData
public class NotificationSettings {

    private Map<String, Map<String, Boolean>> channels;

    private boolean mail;

    /**
     * For the JSON parser.
     */
    private NotificationSettings() {
    }

    /**
     * @param channels by the key of the group, the channels by the name of their dispatcher, true if switched on
     * @param mail true if the notifications are sent by mail too
     */
    public NotificationSettings( Map<String, Map<String, Boolean>> channels, boolean mail ) {
        this.channels = channels;
        this.mail = mail;
    }
}
