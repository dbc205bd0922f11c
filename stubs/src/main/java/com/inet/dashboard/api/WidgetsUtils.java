// Stand-in for the platform's class com.inet.dashboard.api.WidgetsUtils (the maker's platform is not served by any registry).
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;

/**
 * Helpers of the widgets.
 */
public class WidgetsUtils {

    /** The texts of the dashboard. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.dashboard.api.i18n.LanguageResources", WidgetsUtils.class );
}
