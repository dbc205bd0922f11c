// Stand-in for the platform's class com.inet.plugin.ServerPluginDescription (the maker's platform is not served by any registry).
package com.inet.plugin;

import com.inet.shared.utils.Version;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The description of a plugin as given by its {@link PluginInfo}.
 */
public class ServerPluginDescription {

    private final String id;

    private final Class<? extends ServerPlugin> pluginClass;

    private ServerPlugin plugin;

    private final ClassLoader classLoader;

    private final List<String> dependencies;

    private final List<String> optionalDependencies;

    private final List<String> initAfter;

    private final String version;

    private final PluginInfo info;

    /**
     * Describes a plugin that the host provides itself.
     *
     * @param id the plugin ID
     */
    ServerPluginDescription( @Nonnull String id ) {
        this.id = id;
        this.pluginClass = null;
        this.classLoader = null;
        this.dependencies = this.optionalDependencies = this.initAfter = Collections.emptyList();
        this.version = "0";
        this.info = null;
    }

    private ServerPluginDescription( @Nonnull Class<? extends ServerPlugin> pluginClass, @Nullable ServerPlugin plugin, @Nullable ClassLoader classLoader ) {
        PluginInfo info = pluginClass.getAnnotation( PluginInfo.class );
        if( info == null ) {
            throw new IllegalArgumentException( pluginClass + " has no PluginInfo" );
        }
        this.id = info.id();
        this.pluginClass = pluginClass;
        this.plugin = plugin;
        this.classLoader = classLoader != null ? classLoader : pluginClass.getClassLoader();
        this.dependencies = split( info.dependencies() );
        this.optionalDependencies = split( info.optionalDependencies() );
        this.initAfter = split( info.initAfter() );
        this.version = info.version();
        this.info = info;
    }

    /**
     * Creates the description of a plugin from its {@link PluginInfo}.
     *
     * @param plugin the plugin
     * @param classLoader the class loader of the plugin, null for the loader of the plugin class
     * @return the description
     * @throws IllegalArgumentException if the class has no PluginInfo
     */
    public static ServerPluginDescription create( @Nonnull ServerPlugin plugin, @Nullable ClassLoader classLoader ) {
        return new ServerPluginDescription( plugin.getClass(), plugin, classLoader );
    }

    /**
     * Creates the description of a plugin class, whose instance is created when it is needed.
     *
     * @param pluginClass the plugin class
     * @param classLoader the class loader of the plugin
     * @return the description
     * @throws IllegalArgumentException if the class has no PluginInfo
     */
    static ServerPluginDescription create( @Nonnull Class<? extends ServerPlugin> pluginClass, @Nullable ClassLoader classLoader ) {
        return new ServerPluginDescription( pluginClass, null, classLoader );
    }

    private static List<String> split( String... values ) {
        List<String> list = new ArrayList<>();
        for( String value : values ) {
            for( String id : value.split( ";" ) ) {
                if( !id.trim().isEmpty() ) {
                    list.add( id.trim() );
                }
            }
        }
        return list;
    }

    /**
     * @return the plugin ID
     */
    public String getId() {
        return id;
    }

    /**
     * @return the plugin, created on the first call; null for a plugin of the host
     * @throws ReflectiveOperationException if the plugin can not be created
     */
    @Nullable
    synchronized ServerPlugin getPlugin() throws ReflectiveOperationException {
        if( plugin == null && pluginClass != null ) {
            plugin = pluginClass.getDeclaredConstructor().newInstance();
        }
        return plugin;
    }

    /**
     * @return the class loader of the plugin, null for a plugin of the host
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * @return the IDs of the required plugins
     */
    public List<String> getDependencies() {
        return dependencies;
    }

    /**
     * @return the IDs of the plugins that are used if present
     */
    public List<String> getOptionalDependencies() {
        return optionalDependencies;
    }

    /**
     * @return the IDs of the plugins to initialize before this one
     */
    public List<String> getInitAfter() {
        return initAfter;
    }

    /**
     * @return the IDs of the required plugins
     */
    public Set<String> getDependencyIds() {
        return new LinkedHashSet<>( dependencies );
    }

    /**
     * @return the IDs of the plugins that are used if present
     */
    public Set<String> getOptionalDependencyIds() {
        return new LinkedHashSet<>( optionalDependencies );
    }

    /**
     * @return the flags, for example "core", "hidden" or "optional"
     */
    public List<String> getFlags() {
        return info == null ? Collections.emptyList() : split( info.flags() );
    }

    /**
     * @return the groups of the plugin separated by semicolons, empty if none
     */
    public String getGroup() {
        return info == null ? "" : info.group();
    }

    /**
     * @param key "id" for the name of the plugin, "group" for the name of its first group, else the key itself
     * @param locale the locale
     * @return the display name
     */
    public String getDisplayName( String key, Locale locale ) {
        switch( key ) {
            case "id":
                return info != null && !info.label().isEmpty() ? info.label() : id;
            case "group":
                String group = getGroup();
                return group.isEmpty() ? group : split( group ).get( 0 );
            default:
                return key;
        }
    }

    /**
     * @param locale the locale
     * @return the description, the German one for German
     */
    public String getDescription( Locale locale ) {
        if( info == null ) {
            return "";
        }
        return "de".equals( locale.getLanguage() ) && !info.description_de().isEmpty() ? info.description_de() : info.description();
    }

    /**
     * @return the permissions that the plugin declares; the plugin info declares none
     */
    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    /**
     * @return the icon or null
     */
    @Nullable
    public URL getIcon() {
        return info == null || info.icon().isEmpty() ? null : classLoader.getResource( info.icon() );
    }

    /**
     * @return the version text
     */
    public String getVersionString() {
        return version;
    }

    /**
     * @return the version, 0 for a plugin of the host
     */
    public Version getVersion() {
        return new Version( version );
    }
}
