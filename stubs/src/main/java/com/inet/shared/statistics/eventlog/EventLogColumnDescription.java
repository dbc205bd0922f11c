// Stand-in for the platform's class com.inet.shared.statistics.eventlog.EventLogColumnDescription (the maker's platform is not served by any registry).
package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.shared.statistics.api.table.TableData;

import java.util.Map;

/**
 * A column of the table of an event log: the value at an index of the stored entry.
 */
public class EventLogColumnDescription {

    private final I18nMessages msg;

    private final String key;

    private final int width;

    private final int index;

    /**
     * @param msg the texts of the column
     * @param key the key of the title of the column
     * @param width the width
     * @param index the index of the value in a stored entry
     */
    public EventLogColumnDescription( I18nMessages msg, String key, int width, int index ) {
        this.msg = msg;
        this.key = key;
        this.width = width;
        this.index = index;
    }

    /**
     * @return the key of the title of the column
     */
    public String getKey() {
        return key;
    }

    /**
     * @param data the values of a stored entry
     * @param parameters the parameters of the table
     * @return the cell of the entry in this column
     */
    public TableData.TableCell getCellValue( String[] data, Map<String, Object> parameters ) {
        String value = index < data.length ? data[index] : "";
        return new TableData.TableCell( value, value, null );
    }
}
