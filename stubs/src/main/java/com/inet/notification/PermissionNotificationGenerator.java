// Stand-in for the platform's class com.inet.notification.PermissionNotificationGenerator (the maker's platform is not served by any registry).
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

/**
 * Makes a notification for the users with a permission, by default the permission of the configuration.
 */
public abstract class PermissionNotificationGenerator {

    /**
     * @return the ID of the notification
     */
    public abstract GUID getId();

    /**
     * @return the key of the group of the notification
     */
    public abstract String getGroupingKey();

    /**
     * @return the key under which the notification is made once per period
     */
    public abstract String getPeriodKey();

    /**
     * @return the notification
     */
    public abstract Notification createNotification();

    /**
     * @return the permission of the users who get the notification
     */
    public Permission getPermission() {
        return Permission.CONFIGURATION;
    }
}
