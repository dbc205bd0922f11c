// Stand-in for the platform's class com.inet.config.structure.provider.AbstractStructureProvider (the maker's platform is not served by any registry).
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.FileConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TreeConfigProperty;
import com.inet.config.structure.model.TreeConfigPropertyNode;
import com.inet.config.structure.model.UnitConfigProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The base of the structure providers: the texts are in the bundle "i18n.LanguageResources" in the package of the
 * provider.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    /** True if the configuration is edited in the desktop application instead of a server. */
    public static boolean IS_DESIGNER = false;

    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditions, String category, boolean advanced, ConfigStructureSettings settings ) {
        // no conditions
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings ) {
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * Runs an action of a property group.
     *
     * @param action the key of the action
     * @param messages receives the messages
     * @param settings the settings of the client
     */
    public void action( String action, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        // no actions
    }

    /**
     * @return the key of the application whose configuration this is, null for all
     */
    public String getApplicationKey() {
        return null;
    }

    /**
     * @param settings the settings of the client
     * @param key the key of the text
     * @param params the parameters of the text
     * @return the text in the locale of the client, the key if there is none
     */
    protected String translate( ConfigStructureSettings settings, String key, Object... params ) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle( getClass().getPackageName() + ".i18n.LanguageResources", settings.getLocale(), getClass().getClassLoader() ).getString( key );
        } catch( MissingResourceException ex ) {
            return key;
        }
        return params.length == 0 ? pattern : new MessageFormat( pattern, settings.getLocale() ).format( params );
    }

    /**
     * @param key a key
     * @return the type of the editor for the value type of the key
     */
    protected String getDefaultType( ConfigKey key ) {
        Class<?> type = key.getType();
        if( type == Boolean.class ) {
            return "Boolean";
        }
        if( type == Integer.class || type == Long.class ) {
            return "FixNumber";
        }
        return "SimpleText";
    }

    /**
     * Adds a property for a key with its current value.
     *
     * @param target the properties
     * @param key the key
     * @param settings the settings of the client
     */
    protected void addTo( Set<ConfigProperty> target, ConfigKey key, ConfigStructureSettings settings ) {
        addTo( target, key.getKey(), getDefaultType( key ), settings.getValue( key ), settings );
    }

    /**
     * Adds a property for a key with its current value, or the given value if it has none.
     *
     * @param target the properties
     * @param key the key
     * @param settings the settings of the client
     * @param defaultValue the value if the key has none
     */
    protected void addTo( Set<ConfigProperty> target, ConfigKey key, ConfigStructureSettings settings, String defaultValue ) {
        String value = settings.getValue( key );
        addTo( target, key.getKey(), getDefaultType( key ), value == null || value.isEmpty() ? defaultValue : value, settings );
    }

    /**
     * Adds a property without value, for example a label.
     *
     * @param target the properties
     * @param key the key
     * @param type the type of the editor
     * @param settings the settings of the client
     */
    protected void addTo( Set<ConfigProperty> target, String key, String type, ConfigStructureSettings settings ) {
        addTo( target, key, type, null, settings );
    }

    /**
     * Adds a property.
     *
     * @param target the properties
     * @param key the key
     * @param type the type of the editor
     * @param value the current value
     * @param settings the settings of the client
     */
    protected void addTo( Set<ConfigProperty> target, String key, String type, String value, ConfigStructureSettings settings ) {
        target.add( new ConfigProperty( target.size() * 100, key, type, translate( settings, key ), value, translate( settings, key + ".tooltip" ), null ) );
    }

    /**
     * Adds a number property with units.
     *
     * @param target the properties
     * @param key the key
     * @param value the current value
     * @param type the type of the editor
     * @param settings the settings of the client
     * @param units the units
     * @param placeholder the text shown while empty
     */
    protected void addUnitTo( Set<ConfigProperty> target, String key, String value, String type, ConfigStructureSettings settings, List<UnitConfigProperty.Unit> units,
                              String placeholder ) {
        target.add( new UnitConfigProperty( target.size() * 100, key, type, translate( settings, key ), value, translate( settings, key + ".tooltip" ), units, placeholder ) );
    }

    /**
     * Adds a number property with units for a key with its current value.
     *
     * @param target the properties
     * @param key the key
     * @param settings the settings of the client
     * @param units the units
     * @param placeholder the text shown while empty
     */
    protected void addUnitTo( Set<ConfigProperty> target, ConfigKey key, ConfigStructureSettings settings, List<UnitConfigProperty.Unit> units, String placeholder ) {
        addUnitTo( target, key.getKey(), settings.getValue( key ), getDefaultType( key ), settings, units, placeholder );
    }

    /**
     * Adds a property with a file or URL.
     *
     * @param target the properties
     * @param key the key
     * @param settings the settings of the client
     * @param directory the folder to start choosing from
     * @param root the folder above which nothing can be chosen
     * @param filter the file name pattern
     */
    protected void addFileTo( Set<ConfigProperty> target, ConfigKey key, ConfigStructureSettings settings, String directory, String root, String filter ) {
        target.add( new FileConfigProperty( target.size() * 100, key.getKey(), "File", translate( settings, key.getKey() ), settings.getValue( key ),
                        translate( settings, key.getKey() + ".tooltip" ), filter ) );
    }

    /**
     * Adds a tree property, whose editor is chosen by the type "Tree" followed by the name.
     *
     * @param target the properties
     * @param key the key
     * @param name the name of the tree
     * @param settings the settings of the client
     * @param root the root of the tree
     */
    protected void addTreeTo( Set<ConfigProperty> target, ConfigKey key, String name, ConfigStructureSettings settings, TreeConfigPropertyNode root ) {
        target.add( new TreeConfigProperty( target.size() * 100, key.getKey(), "Tree" + name, translate( settings, key.getKey() ), root,
                        translate( settings, key.getKey() + ".tooltip" ) ) );
    }

    /**
     * Adds a selection.
     *
     * @param target the properties
     * @param key the key
     * @param value the current value
     * @param settings the settings of the client
     * @param options the options
     */
    protected void addSelectTo( Set<ConfigProperty> target, ConfigKey key, String value, ConfigStructureSettings settings, List<? extends LocalizedKey> options ) {
        target.add( new SelectConfigProperty( target.size() * 100, key.getKey(), "Select", translate( settings, key.getKey() ), value,
                        translate( settings, key.getKey() + ".tooltip" ), options ) );
    }
}
