package com.inet.lib.search;

import com.inet.lib.i18n.Msg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JComponent;

/**
 * A search engine for java swing components. This engine starts at a "root"
 * component (usually the contentPane of a JFrame) and catologues the
 * components. It then allows simple querries on the components.
 */
public class SearchEngine {

    /**
     * Package-private so SearchThread can fire the "match" event through it.
     */
    PropertyChangeSupport changeSupport;
    /**
     * Rebuilt by update() and read by SearchThread.
     */
    List<SearchEntry> items = new ArrayList<>();
    
    private JComponent root;
    private TreeSet<String> exclusions;
    private ComponentCollector collector = new ComponentCollector();

    /**
     * Resolved once, when the class is loaded.
     */
    static String noResultsMessage = Msg.getMsg("Search.no_results");

    Comparator<SearchEntry> comparator = new Comparator<SearchEntry>(){
        @Override
        public int compare( SearchEntry c1, SearchEntry c2 )
        {
            // Sorts in descending order. For example, counts 5 and 2 give 2 - 5 = -3, so 5 comes
            // first.
            return c2.getMatchCount() - c1.getMatchCount();
        }
    };
    
    private Thread searchThread;
    
    /**
     * A 'null' constructor. The <code>root</code> must be set before the
     * search will work.
     * @see SearchEngine#setRoot(JComponent)
     */
    public SearchEngine()
    {
        init();
    }
    
    /**
     * Create an engine from a root component. The root component will likely
     * be a {@link javax.swing.JFrame}'s <code>contentPane</code>, or a component inside
     * a dialog. The root is the component that contains all searchable items.
     * @param root the root component.
     */
    public SearchEngine( JComponent root )
    {
        this.root = root;
        init();
    }

    private void init()
    {
        changeSupport = new PropertyChangeSupport( this );
        exclusions = new TreeSet<>();
    }

    /**
     * Update this search, analyizing all components.
     * This should be done from the EDT since it is reading from Swing Components.
     * 
     */
    public synchronized void update()
    {
        items.clear();
        // This entry scores 100 for any query and is present only while collecting.
        SearchEntry loading = new SearchEntry("loading...", null) {
            @Override
            public int matchScore( String[] q )
            {
                return 100;
            }
        };
        items.add(loading);
        // The engine's own set is passed, so addExclusion and removeExclusion take effect at the
        // next update().
        collector.setExclusions( exclusions );
        items.addAll(collector.collectItems(root));
        items.remove(loading);
    }

    /**
     * Set the root component for the search engine.
     * @param root the root.
     */
    public void setRoot( JComponent root )
    {
        this.root = root;
    }

    /**
     * Start a search for query. Fire a "match" propertyChange event when the
     * search is finished.
     * @param query the query.
     */
    public void startSearch( String query )
    {
        if( root == null ) {
            throw new IllegalStateException( "No root component set" );
        }

        // The previous search checks its interrupt flag only once, just before publishing.
        // Interrupting it here therefore suppresses its results only if it has not yet passed that
        // check.
        if(searchThread != null) {
            searchThread.interrupt();
        }
        searchThread = new SearchThread(this, query);
        searchThread.start();
    }
    
    /**
     * Add a component to the search exclusion list. Any Component with that
     * name, or Class name will not be searched.
     * @param exclusion either a component name or a {@link Class} name.
     */
    public boolean addExclusion( String exclusion ) throws ClassCastException {
        // Has no effect on the current items until update() runs again.
        return exclusions.add( exclusion );
    }

    /**
     * Remove a component from the search exclusion list.
     * @param exclusion either a component name or a {@link Class} name.
     */
    public boolean removeExclusion( String exclusion ) throws ClassCastException {
        return exclusions.remove( exclusion );
    }

    /**
     * Add a PropertyChangeListener to this search.
     * @param l the {@link PropertyChangeListener}.
     * @see PropertyChangeSupport#addPropertyChangeListener(PropertyChangeListener)
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        changeSupport.addPropertyChangeListener(l);
    }

    /**
     * Remove a PropertyChangeListener from this search.
     * @param l the {@link PropertyChangeListener}.
     * @see PropertyChangeSupport#removePropertyChangeListener(PropertyChangeListener)
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        changeSupport.removePropertyChangeListener(l);
    }
}
