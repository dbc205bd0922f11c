// Stand-in for the platform's class com.inet.search.index.IndexSearchEngine (the maker's platform is not served by any registry).
// The index is held in memory and follows the changes of its data.
package com.inet.search.index;

import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.SearchCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An index of the values of searchable entries.
 *
 * @param <ID> the type of the entry IDs
 */
public class IndexSearchEngine<ID> {

    private final String name;

    private final Map<String, SearchTag> tags = new LinkedHashMap<>();

    private final Map<ID, Map<String, Object>> index = new LinkedHashMap<>();

    private AbstractSearchDataCache<ID> data;

    /**
     * @param name the name of the index
     * @param storage the folder of a stored index, null for an index in memory
     * @param caseSensitive if text values are compared in case
     * @param idType the type of the entry IDs
     * @param autoUpdate if the index follows the changes of its data
     */
    public IndexSearchEngine( String name, PersistenceEntry storage, boolean caseSensitive, Class<ID> idType, boolean autoUpdate ) {
        this.name = name;
    }

    /**
     * @param name the name of the index
     * @param storage the folder of a stored index, null for an index in memory
     * @param caseSensitive if text values are compared in case
     * @param idType the type of the entry IDs
     */
    public IndexSearchEngine( String name, PersistenceEntry storage, boolean caseSensitive, Class<ID> idType ) {
        this( name, storage, caseSensitive, idType, true );
    }

    /**
     * @param persistence where the index is stored; this index is held in memory
     * @param storage the folder of a stored index, null for an index in memory
     * @param idType the type of the entry IDs
     */
    public IndexSearchEngine( SearchIndexPersistence persistence, PersistenceEntry storage, Class<ID> idType ) {
        this( String.valueOf( persistence ), storage, false, idType, true );
    }

    /**
     * @return false, the index is built at once by {@link #reIndex()}
     */
    public boolean isReindexRunning() {
        return false;
    }

    /**
     * @param phrase the start of the values
     * @param maxCount the maximum number of suggestions
     * @param filter the condition on the entries whose values are suggested, null for all entries
     * @return the values of the tags that start with the phrase, ignoring the case, sorted
     */
    public List<SuggestedValue> getSuggestedValues( String phrase, int maxCount, @Nullable SearchCommand filter ) {
        String start = phrase.toLowerCase( Locale.ROOT );
        TreeMap<String, SuggestedValue> found = new TreeMap<>();
        synchronized( index ) {
            for( Map<String, Object> values : index.values() ) {
                if( filter != null && !filter.matches( values ) ) {
                    continue;
                }
                for( Map.Entry<String, Object> value : values.entrySet() ) {
                    Collection<?> all = value.getValue() instanceof Collection ? (Collection<?>)value.getValue() : Collections.singleton( value.getValue() );
                    for( Object v : all ) {
                        if( v != null && v.toString().toLowerCase( Locale.ROOT ).startsWith( start ) ) {
                            found.putIfAbsent( v.toString(), new SuggestedValue( SuggestedValue.SuggestedValueType.VALUE, value.getKey(), v.toString() ) );
                        }
                    }
                }
            }
        }
        return new ArrayList<>( found.values() ).subList( 0, Math.min( maxCount, found.size() ) );
    }

    /**
     * @param values the values of an entry
     * @return the values as the index holds them
     */
    private Map<String, Object> indexed( Map<String, Object> values ) {
        Map<String, Object> result = new HashMap<>();
        values.forEach( ( key, value ) -> {
            SearchTag tag = tags.get( key );
            result.put( key, tag != null ? tag.toIndexValue( value ) : value );
        } );
        return result;
    }

    /**
     * @param tag a tag of the entries
     */
    public void addTag( SearchTag tag ) {
        tags.put( tag.getTag(), tag );
    }

    /**
     * Sets the data of the index and builds it.
     *
     * @param data the entries
     * @throws IOException if the index can not be built
     */
    public void setData( AbstractSearchDataCache<ID> data ) throws IOException {
        this.data = data;
        data.addChangeListener( new SearchDataCacheChangeListener<ID>() {
            @Override
            public void entryAdded( @Nonnull ID id, Map<String, Object> values ) {
                synchronized( index ) {
                    index.put( id, indexed( values ) );
                }
            }

            @Override
            public void entryRemoved( @Nonnull ID id, Map<String, Object> values ) {
                synchronized( index ) {
                    index.remove( id );
                }
            }

            @Override
            public void entryChanged( @Nonnull ID id, Map<String, Object> oldValues, Map<String, Object> newValues ) {
                synchronized( index ) {
                    index.computeIfAbsent( id, k -> new HashMap<>() ).putAll( indexed( newValues ) );
                }
            }

            @Override
            public void entryRemovedCompletely( @Nonnull ID id ) {
                synchronized( index ) {
                    index.remove( id );
                }
            }
        } );
        reIndex();
    }

    /**
     * Builds the index again from all entries of the data.
     */
    public void reIndex() {
        Map<ID, Map<String, Object>> entries = new LinkedHashMap<>();
        if( data != null ) {
            for( ID id : data ) {
                Map<String, Object> values = data.getCacheEntry( id );
                if( values != null ) {
                    entries.put( id, indexed( values ) );
                }
            }
        }
        synchronized( index ) {
            index.clear();
            index.putAll( entries );
        }
    }

    /**
     * @param command the search
     * @return the entries that match
     */
    public SearchResult<ID> search( SearchCommand command ) {
        List<SearchResultEntry<ID>> found = new ArrayList<>();
        synchronized( index ) {
            for( Map.Entry<ID, Map<String, Object>> entry : index.entrySet() ) {
                if( command.matches( entry.getValue() ) ) {
                    found.add( new SearchResultEntry<>( entry.getKey() ) );
                }
            }
        }
        return new SearchResult<>( found, true );
    }

    /**
     * @param tag the name of a tag
     * @return the tag or null if the index has none of that name
     */
    public SearchTag getTag( String tag ) {
        return tags.get( tag );
    }

    /**
     * @param phrase the start of the values
     * @param filter the selection of the suggestions: the values of all entries
     * @return the values of the tags that start with the phrase, ignoring the case, sorted
     */
    public List<SuggestedValue> getSuggestedValues( String phrase, SuggestedValuesFilter filter ) {
        return getSuggestedValues( phrase, Integer.MAX_VALUE, null );
    }
}
