// Stand-in for the platform's class com.inet.persistence.EventLogPersistence (the maker's platform is not served by any registry).
// The entries of an event log are lines of JSON arrays in the entry "eventlog/<name>" of the persistence.
package com.inet.persistence;

import com.inet.lib.json.Json;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The stored entries of an event log.
 */
public class EventLogPersistence {

    private final PersistenceEntry entry;

    EventLogPersistence( PersistenceEntry entry ) {
        this.entry = entry;
    }

    /**
     * @param values the values of the entry
     */
    public synchronized void addEvent( String[] values ) {
        try {
            File file = entry.file();
            Files.createDirectories( file.getAbsoluteFile().getParentFile().toPath() );
            try( OutputStream out = Files.newOutputStream( file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND ) ) {
                out.write( (new Json().toJson( values ) + '\n').getBytes( StandardCharsets.UTF_8 ) );
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * @return the entries, the oldest first
     */
    public synchronized Iterator<String[]> getEvents() {
        List<String[]> events = new ArrayList<>();
        try( InputStream in = entry.getInputStream() ) {
            if( in != null ) {
                BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
                for( String line; (line = reader.readLine()) != null; ) {
                    if( !line.isEmpty() ) {
                        events.add( new Json().fromJson( line, String[].class ) );
                    }
                }
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
        return events.iterator();
    }
}
