// Stand-in for the platform's class com.inet.shared.statistics.eventlog.EventLogDescription (the maker's platform is not served by any registry).
package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.NamedExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes how the statistics show an event log; the extension name is the name of the log.
 */
public abstract class EventLogDescription implements NamedExtension {

    private static final I18nMessages MSG = new I18nMessages( "com.inet.shared.statistics.i18n.LanguageResources", EventLogDescription.class );

    /**
     * @return the title of the table
     */
    public abstract String getTitle();

    /**
     * @return the columns of the table: time, user, event, message and data of the stored entries
     */
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> columns = new ArrayList<>();
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.time", 160, 0 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.user", 200, 1 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.event", 160, 3 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.message", 400, 4 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.data", 200, 5 ) );
        return columns;
    }
}
