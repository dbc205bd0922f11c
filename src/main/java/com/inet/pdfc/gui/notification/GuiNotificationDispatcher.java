/*
 * Collects notifications while the GUI is not ready and shows each one as an ErrorDialog after the
 * flush. dispatchNotification queues into a synchronized list until flushPendingNotifications sets
 * showImmediately. From then on, every notification opens a dialog right away, parented to the
 * window given by setParentWindow, so that window should be set before the flush.
 */
package com.inet.pdfc.gui.notification;

import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationDispatcher;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.MainWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * This dispatcher uses the {@link ErrorDialog} to show notifications to the user.  
 */
public class GuiNotificationDispatcher implements NotificationDispatcher {

    /**
     * Every access synchronizes on this list itself.
     */
    private List<Notification> notifications = new ArrayList<>();

    private MainWindow parentWindow;

    /**
     * Starts false and only becomes true in flushPendingNotifications; nothing sets it back.
     */
    private boolean showImmediately = false;

    @Override
    public String getExtensionName() {
        return "notificationdispatcher.pdfc.gui";
    }

    @Override
    public String getDisplayName() {
        return getExtensionName();
    }

    @Override
    public void dispatchNotification(GUID userId, Notification notification, boolean fromGenerator) {
        if (!showImmediately) {
            synchronized (notifications) {
                notifications.add(notification);
            }
            return;
        }
        // Critical notifications pass 0 as the last ErrorDialog argument and all others pass 1;
        // flushing uses the same mapping.
        ErrorDialog dialog = new ErrorDialog( parentWindow, notification.getTitle(),
                                              notification.getMessage(), null, notification.isCritical() ? 0 : 1 );
        dialog.setVisible( true );
    }

    /**
     * set the main GUI window
     * 
     * @param parentWindow parent window
     */
    public void setParentWindow( MainWindow parentWindow ) {
        this.parentWindow = parentWindow;
    }

    /**
     * show all notifications, queued before 
     */
    public void flushPendingNotifications() {
        // Set before the queue is drained, so later dispatches show their dialog directly instead
        // of adding to the list.
        showImmediately = true;
        synchronized (notifications) {
            if (notifications.isEmpty()) {
                return;
            }
            for (Notification notification : notifications) {
                ErrorDialog dialog = new ErrorDialog( parentWindow, notification.getTitle(), notification.getMessage(),
                                                      null, notification.isCritical() ? 0 : 1 );
                dialog.setVisible( true );
            }
        }
    }
}
