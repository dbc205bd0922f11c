// Stand-in for the platform's class com.inet.notification.Notification (the maker's platform is not served by any registry).
package com.inet.notification;

import com.inet.id.GUID;

/**
 * A message to users, shown by the notification dispatchers.
 */
public class Notification {

    private final String title;

    private final String message;

    private boolean critical;

    private String targetUrl;

    private GUID id;

    /**
     * @param title the title
     * @param message the message
     */
    public Notification( String title, String message ) {
        this.title = title;
        this.message = message;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return true if the message tells of an error that needs action
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * @param critical true if the message tells of an error that needs action
     */
    public void setCritical( boolean critical ) {
        this.critical = critical;
    }

    /**
     * @param targetUrl the page that tells more, relative to the server
     */
    public void setTargetUrl( String targetUrl ) {
        this.targetUrl = targetUrl;
    }

    /**
     * @param id the ID of the notification
     */
    public void setId( GUID id ) {
        this.id = id;
    }
}
