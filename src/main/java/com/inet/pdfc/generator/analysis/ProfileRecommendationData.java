/*
 * Keeps a document's profile recommendations in its cache keyed by property name instead of
 * property object, so the data is plain strings. fromProfileValues and toProfileValues convert
 * between the two forms. The nested Serializer writes a count followed by name and value pairs and
 * reads them back in the same order.
 */
package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.config.PDFCProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The profile recommendations for a document, as kept in the cache of the document.
 */
@InternalApi
public class ProfileRecommendationData implements InetSerializable<ProfileRecommendationData, ProfileRecommendationData.Serializer> {

    /**
     * The key of the recommended profile values.
     */
    public static final PersistenceKey KEY_VALUES = PersistenceKey.create( "values" );

    /**
     * One instance is shared, since the serializer keeps no state between calls.
     */
    private static final Serializer SERIALIZER = new Serializer();

    /**
     * The recommended values by property name.
     */
    private final Map<String, String> values;

    private ProfileRecommendationData( Map<String, String> values ) {
        // The map is kept as given; every creator passes a new LinkedHashMap, so the entries keep
        // their insertion order through writing and reading.
        this.values = values;
    }

    /**
     * @param recommendations the recommended profile values
     * @return the data
     */
    @Nonnull
    public static ProfileRecommendationData fromProfileValues( @Nonnull Map<PDFCProperty<?>, String> recommendations ) {
        Map<String, String> values = new LinkedHashMap<>();
        recommendations.forEach( ( property, value ) -> {
            // Null properties and null values are dropped, so the serializer never has to write a
            // null string.
            if( property != null && value != null ) {
                values.put( property.name(), value );
            }
        } );
        return new ProfileRecommendationData( values );
    }

    /**
     * @return the recommended profile values; values of properties that are no longer known are left out
     */
    @Nonnull
    public Map<PDFCProperty<?>, String> toProfileValues() {
        Map<PDFCProperty<?>, String> result = new HashMap<>();
        values.forEach( ( name, value ) -> {
            // A name that valueOf does not resolve gives null and is skipped, so cached data that
            // names an unknown property loses only that entry.
            PDFCProperty<?> property = PDFCProperty.valueOf( name );
            if( property != null ) {
                result.put( property, value );
            }
        } );
        return result;
    }

    @Override
    public Serializer getSerializer() {
        return SERIALIZER;
    }

    /**
     * Writes and reads {@link ProfileRecommendationData}.
     */
    public static class Serializer implements InetSerializer<ProfileRecommendationData, Serializer> {

        @Override
        public void write( OutputStream out, ProfileRecommendationData value ) throws IOException {
            DataOutputStream data = new DataOutputStream( out );
            // The format is an int count, then the name and the value of each entry in modified
            // UTF-8; writeUTF throws for a string longer than 65535 encoded bytes.
            data.writeInt( value.values.size() );
            for( Map.Entry<String, String> entry : value.values.entrySet() ) {
                data.writeUTF( entry.getKey() );
                data.writeUTF( entry.getValue() );
            }
            // The flush pushes the bytes through to out, and the wrapper is not closed, so out
            // stays open for the caller.
            data.flush();
        }

        @Override
        public ProfileRecommendationData read( InputStream in ) throws IOException {
            DataInputStream data = new DataInputStream( in );
            Map<String, String> values = new LinkedHashMap<>();
            // The pairs are read in the written order, and each name is read before its value. A
            // count of zero or less gives an empty map, and a repeated name keeps its last value.
            for( int count = data.readInt(); count > 0; count-- ) {
                values.put( data.readUTF(), data.readUTF() );
            }
            return new ProfileRecommendationData( values );
        }
    }
}
