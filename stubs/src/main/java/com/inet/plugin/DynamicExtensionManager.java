// Stand-in for the platform's class com.inet.plugin.DynamicExtensionManager (the maker's platform is not served by any registry).
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Extensions that can be registered at any time, not only while the plugins register their extensions.
 */
public class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    /**
     * @return the instance
     */
    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension.
     *
     * @param type the extension interface
     * @param extension the extension
     * @param <T> the extension interface
     */
    public <T> void register( @Nonnull Class<T> type, @Nonnull T extension ) {
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( extension );
    }

    /**
     * Removes a registered extension.
     *
     * @param type the extension interface
     * @param extension the extension
     * @param <T> the extension interface
     */
    public <T> void unregister( @Nonnull Class<T> type, @Nonnull T extension ) {
        List<Object> list = extensions.get( type );
        if( list != null ) {
            list.remove( extension );
        }
    }

    /**
     * @param type the extension interface
     * @param <T> the extension interface
     * @return the extensions in the order of registration, never null
     */
    @Nonnull
    public <T> List<T> get( @Nonnull Class<T> type ) {
        List<Object> list = extensions.get( type );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }

    /**
     * @param type the extension interface
     * @param name the extension name
     * @param caseSensitive if the name must match in case
     * @param <T> the extension interface
     * @return the single {@link NamedExtension} with the name
     * @throws IllegalStateException if there is none or more than one
     */
    @Nonnull
    public <T> T getSingleInstanceByName( @Nonnull Class<T> type, String name, boolean caseSensitive ) throws IllegalStateException {
        return ServerPluginManager.singleByName( get( type ), type, name, caseSensitive );
    }
}
