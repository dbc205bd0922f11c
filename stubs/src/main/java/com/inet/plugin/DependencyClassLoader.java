// Stand-in for the platform's class com.inet.plugin.DependencyClassLoader (the maker's platform is not served by any registry).
package com.inet.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class loader of a plugin: classes of added packages are loaded by the class loader given for them, all other
 * classes by the parent.
 */
public class DependencyClassLoader extends ClassLoader {

    private final Map<String, ClassLoader> packageLoaders = new ConcurrentHashMap<>();

    /**
     * @param parent the parent class loader
     */
    public DependencyClassLoader( ClassLoader parent ) {
        super( parent );
    }

    /**
     * Loads the classes of a package and its sub packages with another class loader.
     *
     * @param packageName the package
     * @param loader the class loader for it
     */
    public void addClassLoader( String packageName, ClassLoader loader ) {
        packageLoaders.put( packageName, loader );
    }

    @Override
    protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException {
        for( Map.Entry<String, ClassLoader> entry : packageLoaders.entrySet() ) {
            if( name.startsWith( entry.getKey() + '.' ) ) {
                return entry.getValue().loadClass( name );
            }
        }
        return super.loadClass( name, resolve );
    }
}
