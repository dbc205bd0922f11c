// Stand-in for the platform's class com.inet.logging.EventLog (the maker's platform is not served by any registry).
package com.inet.logging;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.api.user.UserManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A log of events of one kind that the statistics and the dashboard read. An entry holds the time (ISO-8601), the
 * current user, the thread, the event, the message, the details and the data.
 *
 * @param <E> the type of the events
 */
public class EventLog<E extends Enum<E>> {

    private final String name;

    private EventLog( String name ) {
        this.name = name;
    }

    /**
     * @param name the name of the log
     * @param <E> the type of the events
     * @return the log
     */
    public static <E extends Enum<E>> EventLog<E> register( String name ) {
        return new EventLog<>( name );
    }

    /**
     * Adds an entry.
     *
     * @param event the event
     * @param message the message
     * @param details the details or null
     * @param data more data, for example the ID of the object of the event
     */
    public void log( E event, String message, @Nullable String details, Object... data ) {
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        List<String> row = new ArrayList<>( List.of( Instant.now().toString(), user == null ? "" : user.toString(), Thread.currentThread().getName(), event.name(),
                        String.valueOf( message ), details == null ? "" : details ) );
        for( Object value : data ) {
            row.add( String.valueOf( value ) );
        }
        Persistence.getInstance().getEventLogPersistence( name ).addEvent( row.toArray( new String[0] ) );
    }
}
