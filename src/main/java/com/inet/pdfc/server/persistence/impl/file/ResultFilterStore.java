/*
 * Keeps the result filters of a comparison, each serialized as a binary child "<extension>.filter"
 * of the entry, with their extension names listed comma-separated in the "result.filters"
 * metadata. When the result model can be loaded, filters are found in and added to it through
 * ResultModelUpdater; otherwise new ones are held in filterCache until applyFilters installs the
 * listed filters into a freshly loaded model and empties the cache. createFilter restores a stored
 * filter through the plugin factory registered under its extension name, or creates a new
 * instance. Each filter handed out gets a FilterSaver listener that rewrites its file on every
 * change, while filterLock serializes that file access.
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
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

class ResultFilterStore {

    private CoreComparePersistence persistence;

    private PersistenceEntry entry;

    /**
     * Filters created while no result model was available, keyed by extension name; emptied by
     * applyFilters and clearFilters.
     */
    private Map<String, ResultFilter> filterCache = new HashMap<>();

    private final Object filterLock = new Object();

    /**
     * @param persistence the persistence
     * @param entry the entry
     */
    public ResultFilterStore( CoreComparePersistence persistence, PersistenceEntry entry )
    {
        this.persistence = persistence;
        this.entry = entry;
    }

    /**
     * Reset the filters
     */
    public void clearFilters()
    {
        ResultModel model = null;
        try
        {
            model = persistence.getResultModel( false );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
        if( model != null )
        {
            ResultModelUpdater updater = new ResultModelUpdater( model );
            // A copy of the filter list is walked, so the removals do not change the collection
            // being iterated.
            new ArrayList<>( updater.getResultFilters() ).forEach( filter -> updater.removeResultFilter( filter ) );
        }
        synchronized( filterLock )
        {
            filterCache.clear();
            // Deletes every stored filter file and empties the name list, so applyFilters has
            // nothing left to restore.
            entry.getChildren()
                 .stream()
                 .filter( child -> child.getName().endsWith( ".filter" ) )
                 .forEach( PersistenceEntry::deleteValue );
            try
            {
                persistence.setMetaChecked( "result.filters", "" );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
    }

    /**
     * Life update all filters that are part of this model.
     *
     * @param importModel the new loaded model with all filters in the group
     */
    public void applyFilters( ResultModel importModel )
    {
        String names = persistence.getMetaProperty( "result.filters" );
        if( names != null && !names.trim().isEmpty() )
        {
            synchronized( filterCache )
            {
                ResultModelUpdater updater = new ResultModelUpdater( importModel );
                for( String name : names.split( "," ) )
                {
                    // A list such as "a, b" yields "a" and "b" after trimming.
                    name = name.trim();
                    ResultFilter filter = filterCache.get( name );
                    // A cached filter already carries its FilterSaver from getResultFilter; only
                    // newly created ones get a listener, and new empty filters are not installed.
                    if( filter == null )
                    {
                        filter = createFilter( name );
                        if( filter.isEmpty() )
                        {
                            continue;
                        }
                        filter.addChangeListener( new FilterSaver( filter ) );
                    }
                    updater.addResultFilter( filter );
                }
                // After this point the model owns the filters, so the cache is emptied.
                filterCache.clear();
            }
        }
    }

    /**
     * Get the result filter for the selected extension name.
     *
     * @param extensionName the extension name
     * @return the filter
     */
    public ResultFilter getResultFilter( final String extensionName )
    {
        String newFilterNames;
        ResultFilter resultFilter;
        ResultModel model = null;
        try
        {
            model = persistence.getResultModel( false );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
        if( model != null )
        {
            final ResultModelUpdater updater = new ResultModelUpdater( model );
            Optional<ResultFilter> filterOpt = (updater.getResultFilters().stream().filter( filter -> filter.getExtensionName().equals( extensionName ) ))
                                                                                                                                                         .findFirst();
            // An existing filter is returned unchanged, without a second listener and without
            // touching the metadata.
            if( filterOpt.isPresent() )
            {
                // if filter already exists return it
                return filterOpt.get();
            }
            // if filter does not exist create it
            resultFilter = createFilter( extensionName );
            updater.addResultFilter( resultFilter );
            // The name list is rebuilt from the filters now in the model, in their order there.
            newFilterNames = updater.getResultFilters().stream().map( filter -> filter.getExtensionName() ).collect( Collectors.joining( "," ) );
        }
        else
        {
            ResultFilter filterOpt = filterCache.get( extensionName );
            if( filterOpt != null )
            {
                // if filter already exists return it
                return filterOpt;
            }
            // if filter does not exist create it
            resultFilter = createFilter( extensionName );
            filterCache.put( extensionName, resultFilter );
            // Stored names come first, then cache keys without duplicates, so stored "x,y" plus a
            // new "z" gives "x,y,z".
            Set<String> allNames = getStoredFilterNames();
            allNames.addAll( filterCache.keySet() );
            newFilterNames = String.join( ",", allNames );
        }
        // The listener and the metadata update apply only to a newly created filter; if saving the
        // names fails, the error is logged and the filter is still returned.
        resultFilter.addChangeListener( new FilterSaver( resultFilter ) );
        try
        {
            persistence.setMetaChecked( "result.filters", newFilterNames );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }

        return resultFilter;
    }

    /**
     * Remove the single filter.
     *
     * @param extensionName the extension name of the filter
     */
    public void removeResultFilter( final String extensionName )
    {
        String newFilterNames;
        ResultModel model = null;
        try
        {
            model = persistence.getResultModel( false );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
        if( model != null )
        {
            final ResultModelUpdater updater = new ResultModelUpdater( model );
            Optional<ResultFilter> filterOpt = updater.getResultFilters()
                                                                         .stream()
                                                                         .filter( filter -> filter.getExtensionName().equals( extensionName ) )
                                                                         .findFirst();
            if( filterOpt.isPresent() )
            {
                updater.removeResultFilter( filterOpt.get() );
            }
            // The list is rebuilt from the filters left in the model, whether or not one was
            // found.
            newFilterNames = updater.getResultFilters().stream().map( filter -> filter.getExtensionName() ).collect( Collectors.joining( "," ) );
        }
        else
        {
            filterCache.remove( extensionName );
            // Names stored earlier stay listed, so applyFilters still restores their filters.
            Set<String> allNames = getStoredFilterNames();
            allNames.addAll( filterCache.keySet() );
            allNames.remove( extensionName );
            newFilterNames = String.join( ",", allNames );
        }
        try
        {
            persistence.setMetaChecked( "result.filters", newFilterNames );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }

        // The stored file is deleted on both paths, so a later applyFilters cannot restore the
        // filter.
        PersistenceEntry resultFilter = entry.resolve( extensionName + ".filter" );
        if( resultFilter != null )
        {
            resultFilter.deleteValue();
        }
    }

    /**
     * The trimmed, non-empty names of the "result.filters" metadata, in their stored order.
     */
    private Set<String> getStoredFilterNames()
    {
        // Empty pieces are dropped, so " a,,b " gives [a, b].
        Set<String> names = new LinkedHashSet<>();
        String storedNames = persistence.getMetaProperty( "result.filters" );
        if( storedNames != null )
        {
            for( String name : storedNames.split( "," ) )
            {
                if( !name.trim().isEmpty() )
                {
                    names.add( name.trim() );
                }
            }
        }
        return names;
    }

    /**
     * Change listener that ignores the modification map it receives and writes the whole filter in
     * binary form to "<extension>.filter".
     */
    private class FilterSaver implements Consumer<Map<DiffGroup, Set<Modification>>>
    {

        private ResultFilter filter;

        public FilterSaver( ResultFilter filter )
        {
            this.filter = filter;
        }

        @Override
        public void accept( Map<DiffGroup, Set<Modification>> modificationMaper )
        {
            // Shares filterLock with createFilter and clearFilters, so a write cannot interleave
            // with a read or a deletion of the same files; failures are logged, not thrown.
            synchronized( filterLock )
            {
                try( OutputStream outputStream = entry.resolve( filter.getExtensionName() + ".filter" ).getOutputStream() )
                {
                    new Bon().toBinary( filter, outputStream );
                }
                catch( IllegalArgumentException | IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
        }
    }

    private ResultFilter createFilter( final String extensionName )
    {
        // Looks up the factory registered under the extension name, which both restores and
        // creates filters.
        ResultFilterFactory singleInstanceByExtention = ServerPluginManager.getInstance()
                                                                                                .getSingleInstanceByName( ResultFilterFactory.class,
                                                                                                                          extensionName,
                                                                                                                          false );
        synchronized( filterLock )
        {
            PersistenceEntry configFile = entry.resolve( extensionName + ".filter" );
            if( configFile != null )
            {
                try( InputStream dataStream = configFile.getInputStream() )
                {
                    if( dataStream != null )
                    {
                        // Stored data takes precedence; a missing file, a missing stream or a read
                        // error, which is logged, falls through to a new instance.
                        return singleInstanceByExtention.fromBonStream( dataStream );
                    }
                }
                catch( Exception e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
        }

        return singleInstanceByExtention.createInstance();
    }

}
