package com.inet.pdfc.results.filter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.NamedExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Filter that excludes and includes modifications based a set of excluded/included modifications defined by IDs.
 */
@JsonData
@InternalApi
public class PerModificationResultFilter extends ResultFilter implements NamedExtension
{
    /**
     * The name of this extension.
     */
    public static final String EXTENSION_NAME = "PerModificationFilter";

    /**
     * IDs from the first document whose modifications get hidden. The second document has its own
     * set because each side's affected elements are looked up separately.
     */
    private Set<ElementID> filterElementsFirst = new HashSet<>();

    private Set<ElementID> filterElementsSecond = new HashSet<>();

    /**
     * Default constructor for .bon (de)serialization.
     */
    public PerModificationResultFilter()
    {
        super();
    }

    /**
     * Converts the IDs to a list of modifications.
     * 
     * @param idsFirst IDs used by the first document.
     * @param idsSecond IDs used by the second document.
     * @param differences The differences that contain the modifications.
     * @return The list of modifications that involve any of the provided IDs.
     */
    private static List<Modification> idToMod( Set<ElementID> idsFirst, Set<ElementID> idsSecond,
                                               List<? extends DiffGroup> differences )
    {
        List<Modification> mods = new ArrayList<>();
        for( DiffGroup diff : differences )
        {
            // Sync groups are never matched, so their modifications keep their visibility.
            if( diff.getType() == DiffGroup.GroupType.Sync )
            {
                continue;
            }
            // The label makes sure a modification is added only once, even when several of its
            // elements on either side match.
            modLoop: for( Modification mod : diff.getModifications() )
            {
                for( boolean isFirst : new boolean[]
                { true, false } )
                {
                    Set<ElementID> ids = isFirst ? idsFirst : idsSecond;
                    for( PagedElement element : mod.getAffectedElements( isFirst ) )
                    {
                        // Only drawable elements carry an element ID, so other paged elements can
                        // never match.
                        if( element instanceof DrawableElement
                            && ids.contains( ( (DrawableElement)element ).getElementID() ) )
                        {
                            mods.add( mod );
                            continue modLoop;
                        }
                    }
                }
            }
        }
        return mods;
    }

    /**
     * Retrieves the IDs set by a list of modifications.
     * 
     * @param modifications the modifications to get the IDs from
     * @return the IDs of the modifications, where the first element contains the IDs of the first document and
     *         {@code Pair.get(false)} contains the IDs that are used by the second document of the involved
     *         modifications.
     */
    private static Pair<Set<ElementID>> modToID( List<Modification> modifications )
    {
        // get(true) holds the first document's IDs and get(false) the second's.
        Pair<Set<ElementID>> newElements = new Pair<Set<ElementID>>( new HashSet<>(), new HashSet<>() );
        for( Modification mod : modifications )
        {
            for( boolean isLeft : new boolean[]
            { true, false } )
            {
                Set<ElementID> ids = newElements.get( isLeft );
                for( PagedElement element : mod.getAffectedElements( isLeft ) )
                {
                    if( element instanceof DrawableElement )
                    {
                        ids.add( ( (DrawableElement)element ).getElementID() );
                    }
                }
            }
        }
        return newElements;
    }

    @Override
    public void filterDifferencesImpl( List<? extends DiffGroup> differences )
    {
        List<Modification> affectedMods = idToMod( filterElementsFirst, filterElementsSecond, differences );
        // This only hides. Showing modifications again happens through toggleVisibilty in clear
        // and removeModificationsFromFilter.
        affectedMods.forEach( m -> m.setVisible( false ) );
    }

    @Override
    public void clear()
    {
        // The filtered modifications are resolved before the ID sets are replaced, because
        // afterwards idToMod would find nothing to show again.
        List<Modification> filtered = idToMod( filterElementsFirst, filterElementsSecond,
                                               getModel().getDiffs( false, false ) );
        filterElementsFirst = new HashSet<>();
        filterElementsSecond = new HashSet<>();
        toggleVisibilty( filtered, new ArrayList<>() );
    }

    /**
     * Adds the IDs of the elements used in the provided modifications to the filter.
     * 
     * @param modifications the modifications to be added to the filter
     */
    public void addModificationsToFilter( Modification... modifications )
    {
        Pair<Set<ElementID>> pair = modToID( Arrays.asList( modifications ) );
        filterElementsFirst.addAll( pair.get( true ) );
        filterElementsSecond.addAll( pair.get( false ) );
        // The IDs are stored first and then the given modifications are hidden and listeners
        // notified.
        toggleVisibilty( new ArrayList<>(), Arrays.asList( modifications ) );
    }

    /**
     * Removes the IDs of the elements used in the provided modifications from the filter.
     * 
     * @param modifications the modifications to be removed from the filter
     */
    public void removeModificationsFromFilter( Modification... modifications )
    {
        Pair<Set<ElementID>> pair = modToID( Arrays.asList( modifications ) );
        // Removing from a set also drops IDs that another still-filtered modification shares, so
        // that one no longer matches on the next filtering pass.
        filterElementsFirst.removeAll( pair.get( true ) );
        filterElementsSecond.removeAll( pair.get( false ) );
        toggleVisibilty( Arrays.asList( modifications ), new ArrayList<>() );
    }

    @Override
    public String getExtensionName()
    {
        return EXTENSION_NAME;
    }

    @Override
    public boolean isEmpty()
    {
        // The filter is empty only when neither document has any IDs left.
        return filterElementsFirst.isEmpty() && filterElementsSecond.isEmpty();
    }

}
