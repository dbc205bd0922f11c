// Stand-in for the platform's class com.inet.shared.statistics.StatisticsPlugin (the maker's platform is not served by any registry).
package com.inet.shared.statistics;

import com.inet.classloader.I18nMessages;

/**
 * The statistics of the host.
 */
public class StatisticsPlugin {

    /** The texts of the statistics. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.shared.statistics.i18n.LanguageResources", StatisticsPlugin.class );
}
