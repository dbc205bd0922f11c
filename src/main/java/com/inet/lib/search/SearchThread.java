/*
 * Runs one query on its own thread. It scores each of the engine's items with a displayable name
 * against the query split on whitespace, keeps positive scores, sorts them with the engine's
 * comparator (highest match count first), and fills a list model. An empty result holds the
 * no-results message string instead of entries. The model is published as a "match" property
 * change on the event dispatch thread.
 */
package com.inet.lib.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

class SearchThread extends Thread {

    final String query;
    final SearchEngine engine;
    
    SearchThread( SearchEngine engine, String query ) {
        super();
        this.engine = engine;
        this.query = query;
    }
    
    @Override
    public void run()
    {
        DefaultListModel model = new DefaultListModel();
        List<SearchEntry> entries = new ArrayList<>();

        if(engine.items!= null) {
            for( SearchEntry sc : engine.items ) {
                if( sc.getDisplayName() != null && sc.matchScore( query.split( "\\s+" ) ) > 0 ) {
                    entries.add( sc );
                }
            }
        }
        SearchEntry[] array = entries.toArray( new SearchEntry[entries.size()] );
        Arrays.sort( array, engine.comparator );
        for( int i = 0; i < array.length; i++ ) {
            model.addElement( array[i] );
        }

        if( model.isEmpty() ) {
            model.addElement( SearchEngine.noResultsMessage );
        }
        
        // Interruption is checked only here, so a superseded search still scores every item but
        // never publishes its result.
        if( isInterrupted() ) {
            return;
        }
        
        SwingUtilities.invokeLater( new Runnable(){
            final DefaultListModel resultModel = model;
            @Override
            public void run()
            {
                engine.changeSupport.firePropertyChange( "match", query, resultModel );
            }
        });
        
    }
}
