package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Filters for the comparison process.
 */
@InternalApi
public class FilterFactory
{

    /**
     * If this is configured as filter then it is just a simple marker and not used as actual filter. It
     * keeps the configured order of the filters instead of sorting them by filter priority.
     */
    public static final String FIXED_ORDER_KEYWORD = "fixedorder";

    /**
     * Create an instance of the sort filter registered with the given name.
     *
     * @param filterName the extension name of the filter
     * @param profile for the compare run
     * @return the new filter instance or null if no such filter is registered
     */
    private static ISortFilter createSortFilter( String filterName, IProfile profile )
    {
        // Returns null and logs a warning only when the lookup throws IllegalStateException. Other
        // exceptions propagate. Callers must check for null.
        try
        {
            return ServerPluginManager.getInstance()
                .getSingleInstanceByName( ISortFilterFactory.class, filterName, false )//this is why the registration name and extension name must match.
                .createInstance( profile );
        }
        catch( IllegalStateException e )
        {
            //We do not want to fail the comparison if a filter was removed, renamed or configured to be inaccessible server-side.
            PDFCCore.LOGGER_CORE.warn( "Filter '" + filterName + "' is not registered and will be disabled in this comparison." );
            return null;
        }
    }

    /**
     * Same contract as createSortFilter, but for result filters.
     */
    private static IResultFilter createResultFilter( String filterName, IProfile profile )
    {
        try
        {
            return ServerPluginManager.getInstance()
                .getSingleInstanceByName( IResultFilterFactory.class, filterName, false )//this is why the registration name and extension name must match.
                .createInstance( profile );
        }
        catch( IllegalStateException e )
        {
            //We do not want to fail the comparison if a filter was removed, renamed or configured to be inaccessible server-side.
            PDFCCore.LOGGER_CORE.warn( "Result filter '" + filterName + "' is not registered and will be disabled in this comparison." );
            return null;
        }
    }

    /**
     * List of all installed sort filters (MUST only be used for configuration). This list is sorted by
     * {@link ISortFilterFactory#getFilterPriority}.
     *
     * @return list of all configurable sort filters.
     */
    public static List<String> getAvailableInputFilterKeys()
    {
        // The plugin filter must be set and the plugins initialized before ServerPluginManager is
        // asked for factories.
        PluginManager.setPluginFilterForAPI();
        // we don't need a profile for this.
        PluginManager.initConditionally();
        List<ISortFilterFactory> allSortFilters = ServerPluginManager.getInstance().get( ISortFilterFactory.class );
        // Sorts the returned list in place. Equal priorities fall back to the extension name, so
        // the order is the same on every call.
        Collections.sort( allSortFilters, new SortFactoryComparator() );
        return allSortFilters.stream().map( a -> a.getExtensionName() ).collect( Collectors.toList() );
    }

    /**
     * Get all available result filters (MUST only be used for configuration).
     *
     * @return list of names of all configurable result filters.
     */
    public static List<String> getAvailableResultFilterKeys()
    {
        PluginManager.setPluginFilterForAPI();
        // we don't need a profile for this.
        PluginManager.initConditionally();
        List<String> ret = new ArrayList<>();
        ServerPluginManager.getInstance().get( IResultFilterFactory.class ).forEach( r -> ret.add( r.getExtensionName() ) );
        return ret;
    }

    /**
     * Comparator for sorting the list of all configureable filters according to {@link ISortFilterFactory#getFilterPriority}
     */
    private static class SortFactoryComparator implements Comparator<ISortFilterFactory>
    {
        public int compareFactories( ISortFilterFactory f1, ISortFilterFactory f2 )
        {
            if( f1.getFilterPriority() != f2.getFilterPriority() )
            {
                return f1.getFilterPriority() - f2.getFilterPriority();
            }
            return f1.getExtensionName().compareTo( f2.getExtensionName() );
        }

        @Override
        public int compare( ISortFilterFactory o1, ISortFilterFactory o2 )
        {
            return compareFactories( o1, o2 );
        }
    }

    /**
     * Both maps are filled once from the factories registered at that time. Factories registered
     * later get no priority and sort after all prioritized filters.
     */
    private static Map<String, Integer> filterPriorities = null;

    private static Map<String, Integer> analyzePriorities = null;

    private static class FilterPriorityComparator implements Comparator<ISortFilter>
    {
        private Map<String, Integer> priorities;

        public FilterPriorityComparator( Map<String, Integer> priorities )
        {
            this.priorities = priorities;
        }

        public int compareFilters( ISortFilter f1, ISortFilter f2 )
        {
            Integer p1 = priorities.get( f1.getExtensionName() );
            Integer p2 = priorities.get( f2.getExtensionName() );
            // If both have a priority, return its comparison value.
            if( p1 != null && p2 != null )
            {
                return p1.compareTo( p2 );
            }
            if( p1 == null && p2 == null )
            {
                return f1.getExtensionName().compareTo( f2.getExtensionName() );
            }
            // A filter with a priority always sorts before one without. Filters without a priority
            // are ordered by name.
            return p1 != null ? -1 : 1;
        }

        @Override
        public int compare( ISortFilter o1, ISortFilter o2 )
        {
            return compareFilters( o1, o2 );
        }
    }

    private synchronized static void initPriorities()
    {
        // The two maps are always assigned together, so checking one of them is enough.
        if( analyzePriorities != null )
        {
            return;
        }
        analyzePriorities = new HashMap<>();
        filterPriorities = new HashMap<>();
        for( ISortFilterFactory f : ServerPluginManager.getInstance().get( ISortFilterFactory.class ) )
        {
            analyzePriorities.put( f.getExtensionName(), f.getFilterAnalyzePriority() );
            filterPriorities.put( f.getExtensionName(), f.getFilterPriority() );
        }
    }

    /**
     * Returns a new list and leaves the argument unchanged. forAnalyze selects the analyze
     * priorities instead of the execution priorities.
     */
    public static List<ISortFilter> getSortedFilters( List<ISortFilter> filter, IProfile profile, boolean forAnalyze )
    {
        if( analyzePriorities == null )
        {
            initPriorities();
        }
        //get the filter and sort them by priority...
        // determine if the order is fixed by configuration or if we can sort the filters by priority..
        boolean fixedOrder = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( FIXED_ORDER_KEYWORD );
        List<ISortFilter> filterList = new ArrayList<>( filter.size() );
        FilterPriorityComparator cmp = new FilterPriorityComparator( forAnalyze ? analyzePriorities : filterPriorities );

        if( fixedOrder )
        {// priority is not ignored here, using fixed order, but put all normal filters to the end..
         //get the available filter once..
            Map<String, ISortFilter> available = filter.stream().collect( Collectors.toMap( ISortFilter::getExtensionName, Function.identity() ) );
            //.. then get the wanted order from the config
            for( String n : getConfiguredFilterNames( profile ) )
            {
                // Removing the entry ensures each filter is placed once. Configured names that
                // match no filter are skipped. Matching is exact, and the configured names are
                // upper case.
                ISortFilter f = available.remove( n );
                if( f != null )
                {
                    filterList.add( f );
                }
            }
            // and add the rest in arbitrary order but still sorted by priority (Stream#collect is unordered)
            int fixedSize = filterList.size();
            filterList.addAll( available.values() );
            // Only the tail after the configured prefix is sorted. For example, configured B,A
            // plus unconfigured C,D gives B,A first, then C and D by priority.
            Collections.sort( filterList.subList( fixedSize, filterList.size() ), cmp );
        }
        else
        {
            filterList.addAll( filter );
            Collections.sort( filterList, cmp );
        }
        return filterList;
    }

    /**
     * Generate a list of all configured and execute-always sort filters, taking the configured order into account
     * if {@link #FIXED_ORDER_KEYWORD} is configured.
     *
     * @param profile the profile with the filter configuration
     * @return list of one instance of each filter.
     */
    public static List<ISortFilter> getFilters( IProfile profile )
    {
        // determine if the order is fixed by configuration or if we can sort the filters by priority..
        boolean fixedOrder = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( FIXED_ORDER_KEYWORD );
        String marginSetting = profile.getString( PDFCProperty.CONTINUOUS_COMPARE );
        // Used only to suppress the error for a missing MARGIN filter.
        boolean changeMarginFilter =     ( "STRICT".equals( marginSetting ) || "false".equalsIgnoreCase( marginSetting ) );
        List<ISortFilter> filterList = new ArrayList<>();

        List<String> available = getAvailableInputFilterKeys();  //all input filter in any order...
        List<String> wanted = getConfiguredFilterNames( profile );  // configured filter in fixed order..
        // just for safety:
        for( String f : getAvailableResultFilterKeys() )
        {
            if( !available.contains( f ) )
            {
                wanted.remove( f );
            }
        }

        List<String> added = new ArrayList<>();
        Set<String> executeAlways = ServerPluginManager.getInstance().get( ISortFilterFactory.class ).stream()
                .filter( a -> a.hasFlag( IFilterFactory.FLAG.executeAlways ) ).map( ISortFilterFactory::getExtensionName ).collect( Collectors.toSet() );
        // Without a fixed order, filters are created in priority order from the available list.
        // Since execute-always names all appear in that list, the later loops then only handle
        // configured names that are not installed.
        if( !fixedOrder )
        {
            for( String name : available )
            {
                if( !added.contains( name ) && ( wanted.contains( name ) || executeAlways.contains( name ) ) )
                {
                    added.add( name );
                    // Prevents the final loop from visiting this filter again; the added list
                    // guards against that as well.
                    executeAlways.remove( name );
                    ISortFilter filter = createSortFilter( name, profile );
                    if( filter != null )
                    {
                        filterList.add( filter );
                    }
                    else
                    {
                        PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, "filter:" + name ) );
                    }
                }
            }
        }
        for( String name : wanted )
        {
            if( !added.contains( name ) )
            {
                added.add( name );
                ISortFilter filter = createSortFilter( name, profile );
                if( filter != null )
                {
                    filterList.add( filter );
                }
                else
                {
                    if( changeMarginFilter && "MARGIN".equals( name ) )
                    {
                        // no error message for a missing margin filter with this margin setting
                    }
                    else
                    {
                        PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, name ) );
                    }
                }
            }
        }

        //Also add all-filters in the same order as they are added to the analyze list in compare.
        for( String name : executeAlways )
        {
            if( !added.contains( name ) )
            {
                added.add( name );
                ISortFilter filter = createSortFilter( name, profile );
                if( filter != null )
                {
                    filterList.add( filter );
                }
                else
                {
                    PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, name ) );
                }
            }
        }
        return filterList;
    }

    /**
     * Get the list of configured and execute-always result filters.
     *
     * @param profile might be cnew configuration or existing profile configuration
     * @param filterList filters where isResultfilter==true. This may be null since they are already sorted.
     * @return sorted list of terminal filters.
     */
    public static List<IResultFilter> getResultFilters( IProfile profile, List<ISortFilter> filterList )
    {
        // Result filters are gathered like the sort filters, and execute-always result filters are
        // appended last.
        List<IResultFilter> resultFilter = new ArrayList<>();
        List<String> wanted = getConfiguredFilterNames( profile );  // configured filter in fixed order..
        List<String> available = getAvailableResultFilterKeys();  //all result filter in random order...
        // just for safety:
        for( String f : getAvailableInputFilterKeys() )
        {
            if( !available.contains( f ) )
            {
                wanted.remove( f );
            }
        }

        List<String> added = new ArrayList<>();
        for( String name : available )
        {
            if( !added.contains( name ) && wanted.contains( name ) )
            {
                added.add( name );
                // Reuses an instance from filterList when there is one, so a single object can act
                // as both sort filter and result filter.
                IResultFilter filter = findResultFilter( filterList, name, profile );
                if( filter != null )
                {
                    resultFilter.add( filter );
                }
                else
                {
                    PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, "filter:" + name ) );
                }
            }
        }
        for( String name : wanted )
        {
            if( !added.contains( name ) )
            {
                added.add( name );
                IResultFilter filter = findResultFilter( filterList, name, profile );
                if( filter != null )
                {
                    resultFilter.add( filter );
                }
                else
                {
                    PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, name ) );
                }
            }
        }

        //Also add all-result-filters in the same order as they are added to the analyze list in compare.
        List<IResultFilterFactory> executeAlwaysResultFilterFactory = ServerPluginManager.getInstance().get( IResultFilterFactory.class ).stream().filter( a -> a.hasFlag( IFilterFactory.FLAG.executeAlways ) ).collect( Collectors.toList() );
        for( IResultFilterFactory r : executeAlwaysResultFilterFactory )
        {
            if( !added.contains( r.getExtensionName() ) )
            {
                // Created directly, without reuse from filterList and without the null check
                // applied above.
                resultFilter.add( r.createInstance( profile ) );
                added.add( r.getExtensionName() );
            }
        }
        return resultFilter;
    }

    private static IResultFilter findResultFilter( List<ISortFilter> filterList, String name, IProfile profile )
    {

        if( filterList != null )
        {
            for( ISortFilter f : filterList )
            {
                // Unlike the fixed-order lookup, this match ignores case.
                if( name.equalsIgnoreCase( f.getExtensionName() ) && f instanceof IResultFilter )
                {
                    return (IResultFilter)f;
                }
            }
        }
        return createResultFilter( name, profile );
    }

    /**
     * 
     * @param profile the profile with the filter configuration
     * @return the configured filter extension names, capitalized, without 'FIXEDORDER' keyword, in configured order.
     */
    public static List<String> getConfiguredFilterNames( IProfile profile )
    {
        // FILTERS must not be null. The keyword is removed wherever it appears, then entries are
        // trimmed, upper-cased and empty ones dropped. For example, "Margin, fixedOrder ,header"
        // gives [MARGIN, HEADER]. Duplicates are kept. The returned list is new and mutable, and
        // callers remove entries from it.
        String raw = profile.getString( PDFCProperty.FILTERS ).toLowerCase();
        //If fixedOrder is set as a filter, simply ignore it so that the filters stay in configured order.
        List<String> ret = new ArrayList<>();
        if( !raw.isEmpty() )
        {
            String[] entries = raw.replace( FIXED_ORDER_KEYWORD, "" ).split( "," );
            for( int i = 0; i < entries.length; i++ )
            {
                entries[i] = entries[i].trim().toUpperCase();
                if( !entries[i].isEmpty() )
                {
                    ret.add( entries[i] );
                }
            }
        }
        return ret;
    }

}
