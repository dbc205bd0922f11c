/*
 * Process-wide singleton that holds the library's log handler, a cache of icons loaded from the
 * classpath and a table of localized message strings. The constructor fills the table from the
 * default LanguageResources bundle, and loadMessages can merge more bundles later. getMessage
 * looks up a key and fills MessageFormat placeholders, and getIcon resolves a file name under the
 * library's image folder and caches each icon it finds.
 */
package com.inet.lib.core;

import com.inet.lib.log.CompositeLogHandler;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class ResourceManager {
    /**
     * Created eagerly during class initialization, so the default bundle is loaded the first time
     * the class is touched.
     */
    private static final ResourceManager INSTANCE = new ResourceManager();

    public static final ResourceManager getInstance() {
        return ResourceManager.INSTANCE;
    }

    /**
     * Field initializers run before the constructor body, so the constructor can already log
     * through this handler.
     */
    private LogHandler logHandler = new CompositeLogHandler();

    private Map iconCache;
    private Map messages;

    private Object[] scratchArgs1;

    private Object[] scratchArgs2;

    private ResourceManager() {
        super();

        scratchArgs1 = new Object[1];
        scratchArgs2 = new Object[2];
        // Hashtable synchronizes each get and put, so single lookups from several threads do not
        // corrupt the maps.
        iconCache = new Hashtable();
        messages = new Hashtable();

        try {
            ResourceBundle defaultResourceBundle = ResourceBundle.getBundle("com.inet.lib.core.LanguageResources");
            loadMessages(defaultResourceBundle);
        } catch (MissingResourceException e) {
            logHandler.error(e.getMessage());
        }
    }

    public LogHandler getLogHandler() {
        return this.logHandler;
    }

    public void setLogHandler(LogHandler handler) {
        this.logHandler = handler;

        // Passing null installs a fresh, empty composite, so getLogHandler never returns null.
        if (this.logHandler == null) {
            this.logHandler = new CompositeLogHandler();
        }
    }

    public ImageIcon getIcon(String iconName) {
        // Null or empty names return null without a lookup, which covers ICON_EMPTY.
        if (iconName == null || iconName.length() == 0) {
            return null;
        } else {
            ImageIcon cachedIcon = (ImageIcon) iconCache.get(iconName);

            if (cachedIcon == null) {
                // For example, "info_14.png" becomes "/com/inet/lib/images/info_14.png"; the
                // leading '/' makes the lookup start at the classpath root.
                URL iconURL = getResource("/com/inet/lib/images/" + iconName);
                cachedIcon = (iconURL == null) ? null : new ImageIcon(iconURL);

                // Misses are not cached, so a missing icon is searched for again on every call.
                if (cachedIcon == null) {
                    return null;
                } else {
                    iconCache.put(iconName, cachedIcon);
                }
            }

            return cachedIcon;
        }
    }

    public URL getResource(String resourceURL) {
        // A path without a leading '/' resolves relative to the com/inet/lib/core package of this
        // class.
        return this.getClass().getResource(resourceURL);
    }

	public void exit(int exitCode) {
		System.exit(exitCode);
	}

    /**
     * Returns a loaded message. If the key is unknown, the key enclosed in
     * '$' characters is returned.
     *
     * @param key       Key of the message that should be retrieved
     * @param arguments Arguments that provide additional information about the
     *                  message.
     * @return Return the message.
     */
    public String getMessage(String key, Object... arguments) {
        // An unknown key returns "$key$", and any arguments are ignored; for example,
        // getMessage("x", 5) gives "$x$".
        String message = (String) messages.get(key);

        if (message == null) {
            message = "$" + key + "$";
        } else if (arguments != null && arguments.length > 0) {
            // Formatting runs only when arguments are given; with none, the stored text comes back
            // raw, with braces and quotes untouched.
            message = MessageFormat.format(message, arguments);
        }

        return message;
    }

    /**
     * Loads all messages from an resourceBundle. A new message overwrites the
     * old message.
     *
     * @param resourceBundle Source where the messages come from.
     */
    public void loadMessages(ResourceBundle resourceBundle) {
        String key;
        String defectiveMessage;

        // Keys already in the table are replaced, so the bundle loaded last wins for duplicate
        // keys.
        for (Enumeration e = resourceBundle.getKeys(); e.hasMoreElements();) {
            key = (String) e.nextElement();
            defectiveMessage = resourceBundle.getString(key);

            messages.put(key, defectiveMessage);
        }
    }
}
