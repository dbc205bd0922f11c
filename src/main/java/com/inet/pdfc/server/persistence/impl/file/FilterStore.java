/*
 * Keeps result filters in a result model and as ".filter" entries in a directory, with the
 * property "result.filters" holding the comma-separated list of filter names. clearFilters,
 * getResultFilter and removeResultFilter first try to load the result model. When that works, the
 * model's filter list supplies the names; when it fails, the map of filters serves as a fallback
 * and is merged with the names already stored. createFilter picks a factory by name and restores a
 * filter from its file or makes an empty one. A FilterChangeListener on each new filter writes it
 * back to its file on every change, and the lock object serializes access to those files.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.lib.json.Bon;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.results.filter.ResultFilterFactory;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Class for handling filter, storing and loading them.
 */
class FilterStore
{

    /**
     * Fallback cache keyed by filter name, filled by getResultFilter when no result model can be
     * loaded; loadFilters adds its entries to a model and then empties it.
     */
    private Map<String, ResultFilter> filters = new HashMap<>();

    /**
     * Guards the filter files and the clearing of the map, so a listener writing a file cannot
     * overlap a read in createFilter or the deletions in clearFilters.
     */
    private final Object lock = new Object();

    private CoreComparePersistence persistence;

    private PersistenceEntry directory;

    /**
     * @param persistence the persistence
     * @param directory the location where the filter are stored
     */
    public FilterStore( CoreComparePersistence persistence, PersistenceEntry directory )
    {
        this.persistence = persistence;
        this.directory = directory;
    }

    /**
     * Delete all filters from storage and from in cache models.
     */
    public void clearFilters()
    {
        ResultModel model;
        try
        {
            // A failed load is logged and treated as no model, so only the map, files and property
            // are cleared below.
            model = persistence.loadResultModel( false );
        }
        catch( IOException e )
        {
            model = null;
            PDFCCore.LOGGER_CORE.error( e );
        }
        if( model != null )
        {
            ResultModelUpdater resultModelUpdater = new ResultModelUpdater( model );
            // Removal works on a copy, so the updater's own filter collection is not changed while
            // it is being iterated.
            List<ResultFilter> resultFilters = new ArrayList<ResultFilter>( resultModelUpdater.getResultFilters() );
            resultFilters.forEach( f -> resultModelUpdater.removeResultFilter( f ) );
        }
        synchronized( lock )
        {
            filters.clear();
            // Deletes every ".filter" child of the directory, including files of filters that the
            // property does not name.
            directory.getChildren().stream().filter( c -> c.getName().endsWith( ".filter" ) ).forEach(
                    PersistenceEntry::deleteValue );
            try
            {
                // An empty value makes loadFilters return at once and getStoredFilterNames yield
                // no names.
                persistence.setProperty( "result.filters", "" );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
    }

    /**
     * Read a list of ResultFilter instances out of the property "result.filters" and load
     * them into the given {@link ResultModel}.
     *
     * @param resultModel the model to place the filter into.
     */
    public void loadFilters( ResultModel resultModel )
    {
        String filterIdsProp = persistence.getPropertyStore().getProperty( "result.filters" );

        // A null or blank property means no filter names were saved, so the model is left
        // unchanged.
        if( filterIdsProp == null || filterIdsProp.trim().isEmpty() )
        {
            return;
        }
        synchronized( filters )
        {
            ResultModelUpdater updater = new ResultModelUpdater( resultModel );
            // Names are split on commas and trimmed, e.g. "a, b" yields "a" and "b".
            for( String filterId : filterIdsProp.split( "," ) )
            {
                filterId = filterId.trim();
                // A cached filter already got its change listener in getResultFilter, so it is
                // added as is, even when empty.
                ResultFilter resultFilter = filters.get( filterId );
                if( resultFilter == null )
                {
                    resultFilter = createFilter( filterId );
                    // A newly created empty filter is skipped and not added to the model; only a
                    // non-empty one gets a listener so later changes are written to its file.
                    if( !resultFilter.isEmpty() )
                    {
                        resultFilter.addChangeListener( new FilterChangeListener( resultFilter ) );
                    }
                    else
                    {
                        continue;
                    }
                }

                updater.addResultFilter( resultFilter );
            }
            // Once the filters are in the model, the fallback cache is emptied.
            filters.clear();
        }
    }

    /**
     * @param filterName the filter name
     * @return the filter. If no filter with the given name exists an empty filter is returned.
     */
    public ResultFilter getResultFilter( String filterName )
    {
        ResultFilter resultFilter;
        ResultModel resultModel = null;
        String filterNames;
        try
        {
            resultModel = persistence.loadResultModel( false );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
        if( resultModel != null )
        {
            ResultModelUpdater resultModelUpdater = new ResultModelUpdater( resultModel );
            // Matching is by extension name and the first match wins; an existing filter is
            // returned without rewriting the property or adding another listener.
            Optional<ResultFilter> existingFilter = resultModelUpdater
                    .getResultFilters()
                    .stream()
                    .filter( filter -> filter.getExtensionName().equals( filterName ) )
                    .findFirst();
            if( !existingFilter.isPresent() )
            {
                resultFilter = createFilter( filterName );
                resultModelUpdater.addResultFilter( resultFilter );
            }
            else
            {
                return existingFilter.get();
            }
            // The property is rebuilt from the model's filters in their order, including the one
            // just added.
            filterNames = resultModelUpdater.getResultFilters().stream().map(
                    filter -> filter.getExtensionName() ).collect( Collectors.joining( "," ) );
        }
        else
        {
            // Without a model the map acts as the cache, so a second call for the same name
            // returns the same instance.
            resultFilter = filters.get( filterName );
            if( resultFilter != null )
            {
                return resultFilter;
            }
            resultFilter = createFilter( filterName );
            filters.put( filterName, resultFilter );
            // Stored names are merged with the cached ones without repeats, stored order first,
            // e.g. stored "a,b" and cache {b, c} give "a,b,c".
            Set<String> allNames = getStoredFilterNames();
            allNames.addAll( filters.keySet() );
            filterNames = String.join( ",", allNames );
        }

        // Only a newly created filter reaches here, so each instance gets a single listener that
        // saves it to its ".filter" entry on every change.
        resultFilter.addChangeListener( new FilterChangeListener( resultFilter ) );

        try
        {
            // A failure to save the name list is only logged; the filter is still returned.
            persistence.setProperty( "result.filters", filterNames );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }

        return resultFilter;
    }

    /**
     * @return the trimmed, non-empty names of the property "result.filters", in their stored order
     */
    private Set<String> getStoredFilterNames()
    {
        // LinkedHashSet keeps first-seen order and drops repeated names.
        Set<String> names = new LinkedHashSet<>();
        String filterIdsProp = persistence.getPropertyStore().getProperty( "result.filters" );
        if( filterIdsProp != null )
        {
            for( String filterId : filterIdsProp.split( "," ) )
            {
                // Blank pieces are skipped, e.g. " a,,b " gives [a, b].
                if( !filterId.trim().isEmpty() )
                {
                    names.add( filterId.trim() );
                }
            }
        }
        return names;
    }

    /**
     * @param filterName the name of the filter to remove from current in memory model and from disc.
     */
    public void removeResultFilter( String filterName )
    {
        ResultModel resultModel = null;
        try
        {
            resultModel = persistence.loadResultModel( false );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
        String filterNames;
        if( resultModel != null )
        {
            ResultModelUpdater resultModelUpdater = new ResultModelUpdater( resultModel );
            // If no filter has the name, the model is unchanged but the property is still
            // rewritten from its current filters.
            Optional<ResultFilter> filterToRemove = resultModelUpdater.getResultFilters().stream().filter(
                    filter -> filter.getExtensionName().equals( filterName ) ).findFirst();
            if( filterToRemove.isPresent() )
            {
                resultModelUpdater.removeResultFilter( filterToRemove.get() );
            }
            filterNames = resultModelUpdater.getResultFilters().stream().map(
                    filter -> filter.getExtensionName() ).collect( Collectors.joining( "," ) );
        }
        else
        {
            // Without a model, the fallback map is updated and the other stored names are kept.
            filters.remove( filterName );
            Set<String> allNames = getStoredFilterNames();
            allNames.addAll( filters.keySet() );
            // The name is removed after the merge because the stored property may still list it.
            allNames.remove( filterName );
            filterNames = String.join( ",", allNames );
        }

        try
        {
            persistence.setProperty( "result.filters", filterNames );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
        // The file is deleted on either path, also when the filter was in neither the model nor
        // the cache.
        PersistenceEntry filterFile = directory.resolve( filterName + ".filter" );
        if( filterFile != null )
        {
            filterFile.deleteValue();
        }
    }

    /**
     * Create a filter with a given ID.
     * 
     * @param id The ID of the filter to create.
     * @return If a filter file exists for the ID this will be loaded. Otherwise an empty filter of this type is
     *         returned.
     */
    private ResultFilter createFilter( String id )
    {
        // The factory is looked up by plugin name equal to the id, so the id also selects the
        // filter type.
        ResultFilterFactory filterFactory = ServerPluginManager.getInstance()
                .getSingleInstanceByName( ResultFilterFactory.class, id, false );

        synchronized( lock )
        {
            // The file is read under the lock so it is not read while a listener is writing it.
            PersistenceEntry filterFile = directory.resolve( id + ".filter" );
            if( filterFile != null )
            {
                try( InputStream in = filterFile.getInputStream() )
                {
                    // A null stream means no stored content, so control falls through to a new
                    // empty instance.
                    if( in != null )
                    {
                        return filterFactory.fromBonStream( in );
                    }
                }
                catch( Exception e )
                {
                    // Any read or parse error is logged and an empty instance is returned instead.
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
        }
        return filterFactory.createInstance();
    }

    /**
     * Listens for changes on a filter and store this changes on disc.
     *
     */
    private class FilterChangeListener implements Consumer<Map<DiffGroup, Set<Modification>>>
    {
        /**
         * The filter is kept because accept ignores the change map and always writes the complete
         * filter.
         */
        private ResultFilter filter;

        public FilterChangeListener( ResultFilter filter )
        {
            this.filter = filter;
        }

        @Override
        public void accept( Map<DiffGroup, Set<Modification>> c )
        {
            synchronized( lock )
            {
                // The file name comes from the extension name, the same name used in
                // "result.filters" and in removeResultFilter.
                try( OutputStream out = directory.resolve( filter.getExtensionName() + ".filter" ).getOutputStream() )
                {
                    // This Bon binary form is what createFilter reads back through fromBonStream.
                    new Bon().toBinary( filter, out );
                }
                catch( IllegalArgumentException | IOException e )
                {
                    // Write errors are only logged; the in-memory filter keeps its changes.
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }

        }
    }
}
