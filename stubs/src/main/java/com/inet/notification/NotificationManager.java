// Stand-in for the platform's class com.inet.notification.NotificationManager (the maker's platform is not served by any registry).
// A registered generator makes its notification at once; the dispatchers registered by the plugins show it to the
// users who have the permission of the generator.
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Sends the notifications of the generators.
 */
public class NotificationManager {

    private static final NotificationManager INSTANCE = new NotificationManager();

    /**
     * @return the instance
     */
    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the notification of a generator and dispatches it.
     *
     * @param generator the generator
     */
    public void registerGenerator( PermissionNotificationGenerator generator ) {
        Notification notification = generator.createNotification();
        for( GUID user : UserManager.getInstance().getAllUserAccountIDs() ) {
            boolean allowed;
            try( UserAccountScope scope = UserAccountScope.create( user ) ) {
                allowed = SystemPermissionChecker.checkAccess( generator.getPermission() );
            }
            if( allowed ) {
                for( NotificationDispatcher dispatcher : ServerPluginManager.getInstance().get( NotificationDispatcher.class ) ) {
                    dispatcher.dispatchNotification( user, notification, true );
                }
            }
        }
    }
}
