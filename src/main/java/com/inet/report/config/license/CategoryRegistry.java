package com.inet.report.config.license;

import com.inet.report.config.model.Category;
import com.inet.report.config.model.PropertySet;
import com.inet.report.config.model.Section;
import com.inet.report.config.d.b.property.CompositeProperty;
import com.inet.report.config.d.b.property.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manages the registry of configuration categories.
 */
public class CategoryRegistry implements Serializable
{

    // registered category providers
    private List<LicenseListener> providers = new ArrayList<>();

    // list of all registered category groups
    private List<Section> groups = new ArrayList<>();

    /** The Constant CATEGORY_OTHER. */
    public static final String CATEGORY_OTHER = "category.other";

    /** The Constant CATEGORYGROUP_SYSTEM. */
    public static final String CATEGORYGROUP_SYSTEM = "categorygroup.system";

    /** The Constant CATEGORYGROUP_REPORT. */
    public static final String CATEGORYGROUP_REPORT = "categorygroup.report";

    /** The Constant CATEGORYGROUP_SECURITY. */
    public static final String CATEGORYGROUP_SECURITY = "categorygroup.security";

    /** The Constant CATEGORYGROUP_COMPONENTS. */
    public static final String CATEGORYGROUP_COMPONENTS = "categorygroup.components";

    // singleton instance
    private static CategoryRegistry instance;

    /**
     * protected constructor, for singleton usage.
     */
    protected CategoryRegistry()
    {
    }

    /**
     * Adds a new category provider and lets it register its categories.
     * 
     * @param client the new provider.
     */
    public synchronized void addProvider( LicenseListener client )
    {
        // The provider is listed before its callback runs, so a snapshot or rebuild started from
        // inside the callback already includes it.
        providers.add( client );
        // The provider registers its categories into this registry through the callback.
        client.onLicenseEvent( this );
    }

    /**
     * Removes a category provider and rebuilds the categories from the remaining providers.
     * 
     * @param client the provider to remove.
     */
    public synchronized void removeProvider( LicenseListener client )
    {
        // Removing a provider that was never added does nothing, and cleanUp is not called for it.
        if( providers.remove( client ) )
        {
            // cleaning up all states handled by provider
            client.cleanUp();

            // reset the groups
            groups.clear();

            // start initialization again
            init();

            // let the remaining providers register again
            for( LicenseListener cp : new ArrayList<>( providers ) )
            {
                // This loops over a copy, so a provider that adds or removes providers from its
                // callback on this thread does not cause a ConcurrentModificationException.
                cp.onLicenseEvent( this );
            }
        }
    }

    /**
     * Initialize all categories.
     */
    protected void init()
    {
        // A null result leaves the registry with no base groups. Otherwise the groups are appended
        // in the order the list gives them.
        List<Section> result = ConfigCategories.buildCategories();
        if( result != null )
        {
            for( Section g : result )
            {
                addGroup( g );
            }
        }
    }

    /**
     * Adds a new category group.
     * 
     * @param g new group to add thread-safe
     */
    public void addGroup( Section g )
    {
        // The lock is the list itself, not the registry, so addGroup, findGroup and findCategory
        // all share one monitor.
        synchronized( groups )
        {
            groups.add( g );
        }
    }

    /**
     * Returns all groups.
     * 
     * @return list of all registered groups
     */
    public List<Section> getGroups()
    {
        // This returns the live list, not a copy. Callers who iterate it should hold its monitor,
        // as the find methods do.
        return groups;
    }

    /**
     * Find a category group by key.
     * 
     * @param key key of group
     * @return category group or null
     */
    public Section findGroup( String key )
    {
        synchronized( groups )
        {
            for( Section group : groups )
            {
                // The first group with an equal key wins. A null key matches nothing.
                if( group.getKey().equals( key ) )
                {
                    return group;
                }
            }
            return null;
        }
    }

    /**
     * Find a category by key.
     * 
     * @param key key of category
     * @return category instance or null
     */
    public Category findCategory( String key )
    {
        synchronized( groups )
        {
            for( Section g : groups )
            {
                // Groups and categories are searched in registration order. A category in a later
                // group with the same key is never returned.
                for( Category c : g.getCategories() )
                {
                    if( c.getKey().equals( key ) )
                    {
                        return c;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Get the strict singleton instance of the category registry.
     * 
     * @return category registry instance
     */
    public synchronized static CategoryRegistry getInstance()
    {
        // The instance is created lazily under the class lock, and init completes before any
        // caller of getInstance receives it.
        if( instance == null )
        {
            instance = new CategoryRegistry();
            instance.init();
        }
        return instance;
    }

    /**
     * Creates a strictly copy of the original (singleton) categories. Any changes to the original categories will not be copied to the snapshot.
     * 
     * @return a snapshot of the current categories.
     */
    public static CategoryRegistry snapshot()
    {
        // The copy is built anew from the same providers, so later changes to the singleton's
        // objects never show up in it.
        return getInstance().copyInstance();
    }

    /**
     * Creates a strictly copy of the original (singleton) categories. Any changes to the original categories will not be copied to the snapshot.
     * 
     * @return a snapshot of the current categories.
     */
    protected CategoryRegistry copyInstance()
    {
        // The copy gets its base groups from init, and then every current provider registers into
        // it.
        CategoryRegistry result = new CategoryRegistry();
        result.init();
        for( LicenseListener cp : new ArrayList<>( providers ) )
        {
            cp.onLicenseEvent( result );
        }
        return result;
    }

    /**
     * Sets the instance.
     * 
     * @param instance CategoryRegistry
     */
    static void setInstance( CategoryRegistry instance )
    {
        // The given instance replaces the singleton as is, without calling init.
        CategoryRegistry.instance = instance;
    }

    /**
     * Find a property inside a category identified by a property in it.
     * 
     * @param <T> the type of the property value
     * @param property property to find
     * @return property instance of the category., null if the category doesn't contain the property.
     */
    public <T extends Serializable> Property<T> locateProperty( Property<T> property )
    {
        // The property's context key selects the category. If no category has that key, the result
        // is null.
        Category cat = findCategory( property.getContext().getKey() );
        return findPropertyInCategory( cat, property );
    }

    /**
     * Tries to find the property inside a category.
     * 
     * @param <T> the type of the property value.
     * @param cat category.
     * @param prop property
     * @return a property instance.
     */
    @SuppressWarnings("unchecked")
    public <T extends Serializable> Property<T> findPropertyInCategory( Category cat, Property<T> prop )
    {
        if( cat != null )
        {
            // search the property by comparing the key and the details.
            Category masterCat = findCategory( cat.getKey() );
            // The category is resolved by key in this registry, so a category taken from another
            // registry (such as a snapshot) yields this registry's own property objects.
            for( Property<?> p : masterCat.getProperties() )
            {
                Property<?> result = findPropertyRecursive( p, prop );
                if( result != null )
                {
                    // Matching is by key only, so the value type T is never checked by this cast.
                    return (Property<T>)result;
                }
            }
        }
        return null;
    }

    /**
     * Find a property recursively.
     * 
     * @param world search in this list for the property.
     * @param search search this property within the list.
     * @return a property instance or null.
     */
    private Property<?> findPropertyRecursive( Property<?> world, Property<?> search )
    {
        return findPropertyRecursive( world, search, Collections.newSetFromMap( new IdentityHashMap<PropertySet, Boolean>() ) );
    }

    /**
     * Find a property recursively, searching the siblings of each owning set only once.
     * 
     * @param world search in this list for the property.
     * @param search search this property within the list.
     * @param visited the owning sets whose siblings are already searched.
     * @return a property instance or null.
     */
    private Property<?> findPropertyRecursive( Property<?> world, Property<?> search, Set<PropertySet> visited )
    {
        // A composite matches by structure: the same number of children, with equal keys in the
        // same order. Its own key is ignored. A composite with no children matches the first
        // property examined.
        if( search instanceof CompositeProperty )
        {
            // detect if the property is the same by comparing the keys of the children
            boolean found = true;
            Iterator<Property<?>> i = search.getChildren().iterator();
            Iterator<Property<?>> j = world.getChildren().iterator();
            while( i.hasNext() && j.hasNext() )
            {
                // the keys from the child properties have to be equals
                if( !i.next().getKey().equals( j.next().getKey() ) )
                {
                    found = false;
                }
            }
            // When one child list is longer than the other, a matching prefix is not enough.
            if( i.hasNext() != j.hasNext() )
            {
                // the size has not the same amount of properties
                found = false;
            }
            if( found )
            {
                return world;
            }
        }
        else
        {
            String key = search.getKey();
            // A plain property without a key can never match.
            if( key == null )
            {
                return null;
            }
            if( world.getKey() != null && world.getKey().equals( key ) )
            {
                return world;
            }
        }

        // The search is depth first: the children are searched before the siblings in the owning
        // set.
        for( Property<?> child : world.getChildren() )
        {
            Property<?> result = findPropertyRecursive( child, search, visited );
            if( result != null )
            {
                return result;
            }
        }
        PropertySet group = world.getGroup();
        if( group != null && visited.add( group ) )
        {
            for( Property<?> sibling : group.getPropertyList() )
            {
                Property<?> result = findPropertyRecursive( sibling, search, visited );
                if( result != null )
                {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Find all properties with same key in the registry.
     * 
     * @param key key for the find.
     * @return list of all properties (unordered).
     */
    public List<Property<?>> findAllProperties( String key )
    {
        ArrayList<Property<?>> result = new ArrayList<>();
        // Every match at any nesting depth is returned. Unlike findPropertyInCategory, this search
        // never follows group siblings.
        for( Section g : groups )
        {
            for( Category c : g.getCategories() )
            {
                for( Property<?> p : c.getProperties() )
                {
                    List<Property<?>> r = collectProperties( key, p );
                    if( r != null )
                    {
                        result.addAll( r );
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true, if a property with same key is registered.
     * 
     * @param key search key.
     * @return true, if property is registered.
     */
    public boolean containsProperty( String key )
    {
        List<Property<?>> p = findAllProperties( key );
        // findAllProperties never returns null, so this is true only for at least one match.
        return p != null && p.size() > 0;
    }

    /**
     * Collects the property and all its children that have the given key.
     * 
     * @param key search key.
     * @param p the property to start with.
     * @return the found properties.
     */
    private ArrayList<Property<?>> collectProperties( String key, Property<?> p )
    {
        ArrayList<Property<?>> result = new ArrayList<>();
        // A null key yields an empty list, so containsProperty(null) is false.
        if( key == null )
        {
            return result;
        }

        // The comparison is written this way round, so properties with a null key are tolerated.
        if( key.equals( p.getKey() ) )
        {
            result.add( p );
        }
        for( Property<?> s : p.getChildren() )
        {
            ArrayList<Property<?>> r = collectProperties( key, s );
            if( r != null )
            {
                result.addAll( r );
            }
        }
        return result;
    }
}
