package com.inet.pdfc.plugin.persistence;

import com.ibm.icu.text.BreakIterator;
import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.persistence.Persistence;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Full text search handler for comparison.
 */
@InternalApi
public class TextSearchHandler {

    /** Tag for page text search. */
    private static final SearchTag searchTag = new SearchTag( "title", new TextSearchTokenizer() {
        // Only whitespace splits tokens, so punctuation stays part of the indexed word text.
        @Override
        protected boolean isDelimiter( char c ) {
            // only whitespace separates the words
            return Character.isWhitespace( c );
        }
    }, 1, () -> PDFCCorePlugin.MSG.getMsg( "search.tag.text" ) ) {};

    /** The index to search in. Normally one for each comparison. */
    private IndexSearchEngine<TextID> searchEngine;

    /** Cache for the search index. */
    private TextDataCache dataCache = new TextDataCache();

    /** The comparison, that is searched on. */
    private ComparePersistence source;

    /**
     * This lock is static, so index creation for all comparisons is serialized, and notifyAll also
     * wakes threads waiting on other handlers.
     */
    private static final Object indexLock = new Object();

    private File storePath;

    /**
     * @param source the source result
     * @param storePath path to store the index, can be {@code null}
     */
    public TextSearchHandler( ComparePersistence source, @Nullable File storePath ) {
        this( source );
        this.storePath = storePath;
    }

    /**
     * @param source the source result
     */
    public TextSearchHandler( ComparePersistence source ) {
        this.source = source;
        source.addObserver( new PersistenceObserver() {

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public <T> void changed( EventType<T> type, T data, boolean isDataSaved ) {
                if( type == EventType.COMPARISON_RESET ) {
                    TextSearchHandler.this.clear();
                }
            }
        } );
    }

    /**
     * Initialize the index, if not alreaday done.
     */
    public void initIndex() {
        if( searchEngine != null ) {
            // While a reindex runs, this waits on the shared lock until notified or for up to 15
            // seconds, then returns either way without checking the index again.
            if( searchEngine.isReindexRunning() ) {
                synchronized (indexLock) {
                    if (!searchEngine.isReindexRunning()) {
                        return;
                    }
                    try {
                        // wait up to 15 seconds for the running reindex
                        indexLock.wait( 15000 );
                    } catch( InterruptedException e ) {
                        return;
                    }
                }
            }
            return;
        }

        // No index is built before the comparison has finished; search and suggestions return
        // empty results until then.
        if( source.getCompareState().getState() != State.FINISHED ) {
            return;
        }
        synchronized( indexLock ) {
            // Checked again under the lock because another thread may have created the engine
            // after the first check.
            if( searchEngine != null ) {
                return;
            }
            if (storePath != null) {
                // A failed folder creation is only logged; the engine is still created on that
                // path.
                if (!storePath.isDirectory() && !storePath.mkdirs()) {
                    PDFCCore.LOGGER_CORE.error("Failed to create text search index folder: " + storePath);
                }
                searchEngine = new IndexSearchEngine<>(new FileSearchIndexPersistence(storePath), null, TextID.class);
            } else {
                // Without a store path, the index is addressed by the name "comparison-<guid>",
                // and clear() deletes it by that same name.
                searchEngine = new IndexSearchEngine<>(indexName(), null, false, TextID.class);
            }
            // If adding the tag or the data fails, the engine stays assigned and is not built
            // again until clear() runs.
            try {
                searchEngine.addTag( searchTag );
                searchEngine.setData( dataCache );
            } catch( IllegalStateException | IOException e ) {
                // just log the error
                PDFCCore.LOGGER_CORE.error( e );
            }
            indexLock.notifyAll();
        }
    }

    private String indexName() {
        return "comparison-" + source.getGUID().toString();
    }

    /**
     * Clear the index of this comparison. Will also clear the cache.
     */
    public void clear() {
        if( searchEngine == null ) {
            return;
        }
        SearchIndexPersistence persistence = Persistence.getInstance().getSearchIndexPersistence( indexName() );
        if( persistence != null ) {
            persistence.delete();
        }
        if( storePath != null) {
            IOFunctions.deleteDir(storePath);
        }
        // remove, so next call will create a new engine and reindex
        searchEngine = null;
        // A fresh cache drops the page text cached from the previous result.
        dataCache = new TextDataCache();
    }

    /**
     * Get a list of values which match a search value string.
     *
     * @param phrase search values, contained in this String
     * @return a sorted list of matching entries
     */
    public List<SuggestedValue> getSuggestedValues( String phrase ) {
        initIndex();
        if( source.getCompareState().getState() == State.FINISHED && searchEngine != null ) {
            List<SuggestedValue> result = searchEngine.getSuggestedValues( phrase, 15, null );

            // Field-name suggestions are removed, so only text values from the index remain; at
            // most 15 are requested.
            result = result.stream().filter( v -> v.getType() != SuggestedValue.SuggestedValueType.FIELD ).collect( Collectors.toList() );
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Search for a fulltext search string inside a comparison. The full text must be exact, except case sensitive.<br>
     * Search in words, not char by char, The Text is searched word by word. Start and End of the searched term is
     * align to a word, inside the search term should look for words only.<br>
     * The result is marked with the page index of the result.
     *
     * @param searchString the search term
     * @return the result list. Will never return {@code null}. Each entry is a list of {@link TextID}, which represent
     *         one search result, aligned at the word border.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public List<List<TextID>> search( String searchString ) {
        if( searchString == null || searchString.isBlank() ) {
            return new ArrayList<>();
        }
        initIndex();
        if( searchEngine == null ) {
            // no index available yet, e.g. the comparison is not finished
            return new ArrayList<>();
        }
        // Word boundaries follow the thread's client locale. Whitespace-only segments are dropped,
        // so "hello world" becomes ["hello", "world"].
        BreakIterator wordIterator = BreakIterator.getWordInstance( ClientLocale.getThreadLocale() );
        wordIterator.setText( searchString );

        List<String> words = new ArrayList<>();

        int start = wordIterator.first();
        int end;
        while( (end = wordIterator.next()) != BreakIterator.DONE) {
           String word = searchString.substring( start, end );
           if (!word.isBlank() ) {
            words.add( word );
           }
          start = end;
        }

        // Maps the id of the last matched word of each partial phrase to that phrase's ids so far.
        Map<TextID,List<TextID>> result = null;

        Iterator<String> it = words.iterator();
        while( it.hasNext() ) {
            String word = it.next();

            AndSearchExpression expression = new AndSearchExpression();
            // Every word must match exactly except the last, which only needs to match as a
            // prefix, so a phrase still being typed can match.
            SearchCondition.SearchTermOperator operator = it.hasNext() ? SearchCondition.SearchTermOperator.Equals : SearchCondition.SearchTermOperator.StartsWith;
            expression.add( new SearchCondition( searchTag.getTag(), operator, word, true ) );
            SearchCommand command = new SearchCommand( new SearchExpression[] { expression } );

            SearchResult searchResult = searchEngine.search( command );
            if( result == null ) {
                result = new HashMap<>();
                for( SearchResultEntry e : (List<SearchResultEntry>)(List)searchResult.getEntries() ) {
                    List<TextID> currentResult = new ArrayList<>( words.size() );
                    currentResult.add( (TextID)e.getId() );
                    result.put( (TextID)e.getId(), currentResult );
                }
            } else {
                Map<TextID, List<TextID>> tmp = new HashMap<>();

                for( SearchResultEntry e : (List<SearchResultEntry>)(List)searchResult.getEntries() ) {
                    TextID id = (TextID)e.getId();
                    // A hit extends a phrase only if the word just before it on the same page side
                    // ended that phrase. Example: "foo" at word 4 and "bar" at word 5 of page 2
                    // give [2/4, 2/5]. Phrases never span pages.
                    TextID prev = new TextID( id.getPageIndex(), id.getWordIndex() - 1, id.isFirst() );
                    List<TextID> old = result.get( prev );
                    if( old != null ) {
                        old.add( id );
                        tmp.put( id, old );
                    }
                }
                // Phrases not continued by this word are dropped.
                result = tmp;
            }
        }

        List<List<TextID>> resultList = new ArrayList<>( result.values() );
        // Sorted by the phrase's first word in TextID order: page, then left before right, then
        // word.
        Collections.sort( resultList, (l1, l2) -> l1.get(0).compareTo( l2.get( 0 ) ) );
        return resultList;
    }

    private class TextDataCache extends AbstractSearchDataCache<TextID> {

        private int cachedPageIndex = -1;

        private boolean cachedLeft = true;

        private List<TextInfo> cachedTextInfos = null;

        /**
         * Load the indexed values of the word with the given id.
         *
         * @param id the word id
         * @return the values of the word or {@code null} if not available
         */
        public Map<String, Object> loadEntry( TextID id ) {
            // Caches the text of one page side. This pays off because the index reads the words of
            // a page one after another.
            if( cachedTextInfos == null || cachedLeft != id.isFirst() || cachedPageIndex != id.getPageIndex()) {
                ResultModel result = getResult();
                if( result == null ) {
                    return null;
                }
                ResultPage page = result.getPage( id.getPageIndex(), id.isFirst() );
                if( page == null ) {
                    return null;
                }
                cachedTextInfos = TextSelectionUtil.getTextInfos( page );
                cachedPageIndex = page.getPageIndex();
                cachedLeft = page.isLeft();
            }

            // A word index outside the cached page, including a negative one, yields null instead
            // of an exception.
            if( id.getWordIndex() < 0 || id.getWordIndex() >= cachedTextInfos.size() ) {
                return null;
            }
            TextInfo textInfo = cachedTextInfos.get( id.getWordIndex() );
            Map<String,Object> values = new HashMap<>( 1 );
            values.put( searchTag.getTag(), textInfo.getText() );
            return values;
        }

        private ResultModel getResult() {
            // Reports no result, rather than a partial one, until the comparison has finished.
            // Read errors are logged and also give null.
            if( source.getCompareState().getState() != State.FINISHED ) {
                return null;
            }
            ResultModel result = null;
            try {
                result = source.getResult();
            } catch( IOException e ) {
                PDFCCore.LOGGER_COMPARE.error( e );
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<TextID> iterator() {
            return new TextIdIterator( getResult() );
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings( "rawtypes")
        @Override
        public Map getCacheEntry( Object id ) {
            return loadEntry( (TextID)id );
        }

    }

    private static class TextIdIterator implements Iterator<TextID> {

        private ResultModel result;

        private int pageIndex = 0;

        private int wordCursor = 0;

        private boolean left = true;

        private List<TextInfo> textInfos = null;

        /**
         * @param result the result model to iterate over
         */
        public TextIdIterator( ResultModel result ) {
            this.result = result;
            ResultPage resultPage = result.getPage( pageIndex, left );
            if( resultPage != null ) {
                textInfos = TextSelectionUtil.getTextInfos( resultPage );
            }
        }

        @Override
        public boolean hasNext() {
            if( textInfos == null ) {
                return false;
            }
            if( wordCursor < textInfos.size() ) {
                return true;
            }

            // Looks ahead without moving the cursor; pages without any text are skipped.
            int pi = pageIndex;
            boolean il = left;
            ResultPage resultPage;
            // Visits page sides in the order (0,left), (0,right), (1,left), and so on; the page
            // index is increased only after a right side.
            do {
                if (!il) {
                    pi++;
                }
                il = !il;

                resultPage = result.getPage( pi, il );
                if( resultPage == null ) {
                    return false;
                }
            } while (TextSelectionUtil.getTextInfos( resultPage ).size() <= 0);
            return true;
        }

        @Override
        public TextID next() {
            return nextId();
        }

        /**
         * Moves to the next word, switching pages if needed.
         *
         * @return the id of the next word or {@code null} if there is none
         */
        public TextID nextId() {
            if( textInfos == null ) {
                return null;
            }
            if( wordCursor >= textInfos.size() ) {
                int pi = pageIndex;
                boolean il = left;
                List<TextInfo> textInfo;
                do {
                    if (!il) {
                        pi++;
                    }
                    il = !il;

                    ResultPage resultPage = result.getPage( pi, il );
                    if( resultPage == null ) {
                        return null;
                    }
                    textInfo = TextSelectionUtil.getTextInfos( resultPage );
                } while (textInfo.size() <= 0);

                textInfos = textInfo;
                wordCursor = 0;
                pageIndex = pi;
                left = il;
            }
            // Returns the current position, then advances the cursor.
            return new TextID( pageIndex, wordCursor++, left );
        }

    }

    /**
     * Unique id to locate words in the comparison.
     *
     */
    @JsonData
    @InternalApi
    public static class TextID implements Comparable<TextID>{

        private int pageIndex;

        private int wordIndex;

        private boolean first;

        /** for Json */
        public TextID() {
            // for Json
        }

        /**
         * @param pageIndex index of the page
         * @param wordIndex index of the word on the page
         * @param left true, if the left page of a spread
         */
        public TextID( int pageIndex, int wordIndex, boolean left ) {
            this.pageIndex = pageIndex;
            this.wordIndex = wordIndex;
            this.first = left;
        }

        /**
         * @return the pageIndex
         */
        public int getPageIndex() {
            return pageIndex;
        }

        /**
         * @return the wordIndex
         */
        public int getWordIndex() {
            return wordIndex;
        }

        /**
         * @return true, if the left page of a spread
         */
        public boolean isFirst() {
            return first;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Value equality over all three fields is required because search() builds a new
            // predecessor id to use as a map key.
            return Objects.hash( first, pageIndex, wordIndex );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj ) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TextID)) {
                return false;
            }
            TextID other = (TextID) obj;
            return first == other.first && pageIndex == other.pageIndex && wordIndex == other.wordIndex;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Example: left page 3, word 12 gives "true_3_12".
            return first + "_" + pageIndex + "_" + wordIndex;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public int compareTo( TextID o ) {
            int pageCompare = Integer.compare( pageIndex, o.pageIndex );
            if( pageCompare != 0 ) {
                return pageCompare;
            }
            if( first != o.first ) {
                // On the same page index, the left side sorts before the right side.
                return first ? -1 : 1;
            }
            return Integer.compare(wordIndex, o.wordIndex  );
        }

    }

}
