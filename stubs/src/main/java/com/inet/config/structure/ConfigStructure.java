// Stand-in for the platform's class com.inet.config.structure.ConfigStructure (the maker's platform is not served by any registry).
// It asks the registered ConfigStructureProviders of the system configuration (those without an application key) for
// the groups, categories, property groups and properties, and lets them validate, save and run actions.
package com.inet.config.structure;

import com.inet.config.Configuration;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigElement;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.list.PairList;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nullable;

/**
 * The structure of the configuration as the configuration user interface shows it.
 */
public class ConfigStructure {

    /**
     * What the user interface does after a value was saved.
     */
    public enum SaveState {
        /** The value was not handled. */
        NONE,
        /** The value was saved. */
        SAVE,
        /** The value was saved and the structure must be loaded again. */
        RELOAD
    }

    private final ConfigStructureSettings settings;

    private final boolean advanced;

    /**
     * @param configuration the configuration
     * @param locale the locale of the texts
     * @param advanced true for the advanced view
     * @param values the values of the editors by their keys, can be null; later changes of it are seen
     * @param provider the provider of the configuration
     */
    public ConfigStructure( Configuration configuration, Locale locale, boolean advanced, @Nullable Map<?, ?> values, ConfigurationProvider provider ) {
        this.settings = new ConfigStructureSettings( configuration, locale, values );
        this.advanced = advanced;
    }

    /**
     * @return the providers of the system configuration
     */
    private static List<ConfigStructureProvider> providers() {
        List<ConfigStructureProvider> providers = ServerPluginManager.getInstance().get( ConfigStructureProvider.class );
        providers.removeIf( provider -> provider instanceof AbstractStructureProvider && ((AbstractStructureProvider)provider).getApplicationKey() != null );
        return providers;
    }

    private static <T extends ConfigElement> List<T> collect( Consumer<Set<T>> adder ) {
        Set<T> elements = new LinkedHashSet<>();
        adder.accept( elements );
        List<T> list = new ArrayList<>( elements );
        Collections.sort( list );
        return list;
    }

    /**
     * @return the settings with the values of the editors
     */
    public ConfigStructureSettings getSettings() {
        return settings;
    }

    /**
     * @return the groups of categories, in their order
     */
    public List<ConfigGroup> getGroups() {
        return collect( set -> providers().forEach( provider -> provider.addGroupsTo( set, advanced, settings ) ) );
    }

    /**
     * @param group the key of a group
     * @return the categories of the group that no provider vetoes, in their order
     */
    public List<ConfigCategory> getCategories( String group ) {
        List<ConfigCategory> categories = collect( set -> providers().forEach( provider -> provider.addCategoriesTo( set, group, advanced, settings ) ) );
        for( ConfigStructureProvider provider : providers() ) {
            PairList<String, String> vetoes = provider.getCategoryVetoes( advanced, settings );
            if( vetoes != null ) {
                vetoes.forEach( veto -> categories.removeIf( category -> veto.getKey().equals( group ) && veto.getValue().equals( category.getKey() ) ) );
            }
        }
        return categories;
    }

    /**
     * @param category the key of a category
     * @return the property groups of the category, in their order
     */
    public List<ConfigPropertyGroup> getPropertyGroups( String category ) {
        return collect( set -> providers().forEach( provider -> provider.addPropertyGroupsTo( set, category, advanced, settings ) ) );
    }

    /**
     * @param propertyGroup the key of a property group
     * @return the properties of the group, in their order
     */
    public List<ConfigProperty> getProperties( String propertyGroup ) {
        return collect( set -> providers().forEach( provider -> provider.addPropertiesTo( set, propertyGroup, advanced, settings ) ) );
    }

    /**
     * @param category the key of a category
     * @return the conditions of the category
     */
    public List<ConfigConditionAction> getConditions( String category ) {
        List<ConfigConditionAction> conditions = new ArrayList<>();
        providers().forEach( provider -> provider.addConditionsTo( conditions, category, advanced, settings ) );
        return conditions;
    }

    /**
     * The values of a selection come with its property ({@link com.inet.config.structure.model.SelectConfigProperty});
     * the providers of this host offer no values apart from it.
     *
     * @param key the key of a property
     * @param parameters the parameters for the values
     * @return null
     */
    @Nullable
    public List<LocalizedKey> getSelectValues( String key, String parameters ) {
        return null;
    }

    /**
     * Runs an action of a property group.
     *
     * @param action the key of the action
     * @return the messages of the action
     */
    public List<ConfigValidationMsg> action( String action ) {
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        for( ConfigStructureProvider provider : providers() ) {
            if( provider instanceof AbstractStructureProvider ) {
                ((AbstractStructureProvider)provider).action( action, messages, settings );
            }
        }
        return messages;
    }

    /**
     * Validates the values of the editors.
     *
     * @param category the key of the category, null for all
     * @return the messages
     */
    public List<ConfigValidationMsg> validate( @Nullable String category ) {
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>( category == null ? Collections.emptyList() : getConditions( category ) );
        providers().forEach( provider -> provider.validate( category, messages, conditions, settings ) );
        return messages;
    }

    /**
     * Saves the values of the editors that differ from the configuration. A value that no provider handles is stored
     * as it is.
     *
     * @return RELOAD if a provider asks to load the structure again, else SAVE
     */
    public SaveState save() {
        SaveState result = SaveState.SAVE;
        for( String key : settings.getChangedKeys() ) {
            String value = settings.getChangedValue( key );
            if( Objects.equals( value, String.valueOf( settings.getConfiguration().get( key ) ) ) ) {
                continue;
            }
            SaveState state = SaveState.NONE;
            for( ConfigStructureProvider provider : providers() ) {
                SaveState saved = provider.save( key, value, settings );
                state = saved.compareTo( state ) > 0 ? saved : state;
            }
            if( state == SaveState.NONE ) {
                settings.save( key, value );
            }
            result = state == SaveState.RELOAD ? state : result;
        }
        try {
            settings.getConfiguration().flush();
        } catch( BackingStoreException ex ) {
            LogManager.getConfigLogger().error( ex );
        }
        return result;
    }
}
