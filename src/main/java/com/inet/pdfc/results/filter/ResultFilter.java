package com.inet.pdfc.results.filter;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.plugin.NamedExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Base class for a filter that modifies the model by toggling the visibility of certain modifications.
 */
@JsonData
public abstract class ResultFilter implements NamedExtension
{
    /**
     * Transient, so listeners and model are not part of the serialized filter state.
     */
    private transient Set<Consumer<Map<DiffGroup, Set<Modification>>>> listeners = new HashSet<>();

    private transient ResultModelData model;

    /**
     * for .bon de/serialization only.
     */
    protected ResultFilter()
    {
    }

    /**
     * Applies the result filter to the given differences.
     * 
     * @param differences The differences that are filtered.
     */
    public final void filterDifferences( List<DiffGroup> differences )
    {
        // Visibility is recorded before the subclass runs so that flipped modifications can be
        // detected afterwards. Sync groups get no entry.
        Map<Modification, Boolean> oldVisibilites = new HashMap<>( differences.size() );
        for( DiffGroup diff : differences )
        {
            if( diff.getType() == DiffGroup.GroupType.Sync )
            {
                continue;
            }
            for( Modification mod : diff.getModifications() )
            {
                oldVisibilites.put( mod, mod.isVisible() );
            }
        }
        // The subclass changes visibility here, usually by hiding modifications.
        filterDifferencesImpl( differences );

        Map<DiffGroup, Set<Modification>> changedDiffs = new HashMap<>();
        Iterator<? extends DiffGroup> iterator = differences.iterator();
        while( iterator.hasNext() )
        {
            DiffGroup diff = iterator.next();
            for( Modification mod : diff.getModifications() )
            {
                // Modifications whose visibility did not change are ignored, as are those without a recorded state.
                Boolean oldVisible = oldVisibilites.get( mod );
                if( oldVisible == null || oldVisible == mod.isVisible() )
                {
                    continue;
                }
                addToMap( diff, mod, changedDiffs );
            }
        }
        notifyChange( changedDiffs.isEmpty() ? null : changedDiffs );
    }

    /**
     * Uses the filter for the model.
     * 
     * @param model The model to use.
     */
    public void setResultModel( ResultModel model )
    {
        // The filter works on the model data obtained through an updater, not on the ResultModel
        // itself.
        this.model = new ResultModelUpdater( model ).getModelData();
    }

    /**
     * Gets the associated result model.
     * 
     * @return Returns the model.
     */
    protected ResultModelData getModel()
    {
        return model;
    }

    /**
     * Filters the given differences.
     * 
     * @param differences the differences to be filtered.
     */
    public abstract void filterDifferencesImpl( List<? extends DiffGroup> differences );

    /**
     * Toggles the visibility of certain differences and notifies that the visibility has been changed.
     *
     * @param toShow Set of definitive modifications that should be shown. Modifications that are also in toHide are
     *            removed from it and hidden.
     * @param toHide Set of definitive modifications that should be hidden.
     */
    protected void toggleVisibilty( List<Modification> toShow, List<Modification> toHide )
    {
        // Listeners still get a call, with null instead of a change map, when there is nothing to
        // toggle or no model is set.
        if( toShow.size() == 0 && toHide.size() == 0 )
        {
            notifyChange( null );
            return;
        }
        if( model == null )
        {
            notifyChange( null );
            return;
        }

        // A modification in both lists is removed from toShow, so hiding wins. This mutates
        // toShow, which must therefore be modifiable whenever the two lists overlap.
        toHide.stream().filter( new HashSet<>( toShow )::contains ).forEach( toShow::remove );

        // maps each modification to the group that contains it
        Map<Modification, DiffGroup> diffs = new HashMap<>();
        // Built from the model's full difference list, so a modification missing from it is
        // recorded under a null group.
        model.getDiffs( false, false ).forEach( d -> d.getModifications().forEach( m -> diffs.put( m, d ) ) );
        Map<DiffGroup, Set<Modification>> changedDiffs = new HashMap<>();
        toShow.forEach( m -> {
            // Only real flips are recorded, so the map handed to listeners holds just newly shown
            // or newly hidden modifications.
            if( !m.isVisible() )
            {
                addToMap( diffs.get( m ), m, changedDiffs );
                m.setVisible( true );
            }
        } );
        toHide.forEach( m -> {
            if( m.isVisible() )
            {
                addToMap( diffs.get( m ), m, changedDiffs );
                m.setVisible( false );
            }
        } );
        notifyChange( changedDiffs );
    }

    /**
     * Collects values per key in a set, so duplicates are recorded once.
     */
    private <K, V> void addToMap( K key, V value, Map<K, Set<V>> map )
    {
        Set<V> list = map.get( key );
        if( list == null )
        {
            list = new HashSet<>();
            map.put( key, list );
        }
        list.add( value );
    }

    /**
     * Adds listener for when modifications become included or excluded.
     *
     * @param listener The listener.
     */
    public synchronized void addChangeListener( Consumer<Map<DiffGroup, Set<Modification>>> listener )
    {
        listeners.add( listener );
    }

    /**
     * Removes the listener.
     *
     * @param listener The listener
     */
    public synchronized void removeChangeListener( Consumer<Map<DiffGroup, Set<Modification>>> listener )
    {
        listeners.remove( listener );
    }

    /**
     * Notifies listeners of changes.
     *
     * @param changed A map of diffgroups and the changed modifications in them, which contain at least one newly shown
     *            or hidden modification.
     */
    protected void notifyChange( Map<DiffGroup, Set<Modification>> changed )
    {
        List<Consumer<Map<DiffGroup, Set<Modification>>>> lcopy;
        synchronized( this )
        {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners without a ConcurrentModificationException.
            lcopy = new ArrayList<>( listeners );
        }
        lcopy.forEach( l -> l.accept( changed ) );
    }

    /**
     * Clears and resets the filter to its basic state.
     */
    public abstract void clear();

    /**
     * Checks whether the filter will actually filter out anything or not.
     * 
     * @return TRUE if the filter is empty and does not specify anything specific.
     */
    public abstract boolean isEmpty();
}
