package com.inet.swing.configuration.util;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.TempConfiguration;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.swing.configuration.renderer.DefaultPropertyGroupRenderer;
import com.inet.swing.configuration.renderer.Renderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A container class for all structural information and the current values of a
 * GUI element in the settings dialog.
 */
public class DataFactory {

    private HashMap<String, Renderer> renderers = new HashMap<>();
    private ConfigStructure structure;
    private String categoryKey;
    private List<ConfigPropertyGroup> propertyGroups;
    private HashMap<String, List<ConfigProperty>> propertyMap = new HashMap<>();
    private HashMap<String, List<ConfigProperty>> inlineProperties = new HashMap<>();
    private ArrayList<SnapShotEntry> initialSnapShot;
    private boolean writeable;
    private DefaultConfigurationProvider configProvider;
    /**
     * This object is handed to ConfigStructure, so filling it in validate or checkConditions
     * exposes the current editor values to the structure.
     */
    private Properties props = new Properties();
    private ChangeListener changeListener;
    private HashMap<ConfigPropertyGroup, DefaultPropertyGroupRenderer> groupLabels = new HashMap<>();
    /**
     * The count of open modal blocks; action buttons are enabled only at zero.
     */
    private AtomicInteger blockCount = new AtomicInteger( 0 );
    private boolean trackVisibilityChange = false;
    private AtomicInteger visibilityChangeCounter = new AtomicInteger( 0 );

    /**
     * Creates a DataFactory for a specific configuration.
     *
     * @param config
     *            the configuration for which fields should be created
     * @param categoryKey
     *            the category which should be shown
     */
    public DataFactory( Configuration config, String categoryKey, ChangeListener changeListener ) {
        this.categoryKey = categoryKey;
        this.changeListener = changeListener;
        writeable = ConfigurationManager.isWriteable( config.getScope() );
        configProvider = new DefaultConfigurationProvider();
        structure = new ConfigStructure( config, Locale.getDefault(), true, props, configProvider );
        // Must come after the structure is built, since reset reads the groups from it and takes
        // the initial snapshot.
        reset();
    }

    /**
     * Returns groups for the current category of the factory.
     *
     * @return a list of property groups
     */
    public List<ConfigPropertyGroup> getPropertyGroups() {
        return propertyGroups;
    }

    /**
     * Returns properties for a group.
     *
     * @param groupKey
     *            the id of the group for which the properties are desired
     * @return the properties for the group
     */
    public List<ConfigProperty> getProperties( String groupKey ) {
        return propertyMap.get( groupKey );
    }

    /**
     * Defines the inline properties for a specific property group. This method should be
     * called before a editor value will be set for a inline property editor.
     * @param key the key of corresponding {@link ConfigPropertyGroup}
     * @param properties contained inline properties.
     */
    public void setInlineProperies( String key, ConfigProperty[] properties ) {
        // Passing null drops any earlier entry for the key.
        inlineProperties.remove( key );
        if( properties != null ) {
            inlineProperties.put( key, Arrays.asList( properties ) );
        }
    }

    /**
     * Receive the current values of all containing {@link ConfigProperty}s of a inline property container.
     * @param key the inline property key.
     * @return Map with property keys / property values.
     */
    public HashMap<String, Object> getCurrentInlineValues( String key ) {
        HashMap<String, Object> values = new HashMap<>();
        // The key must have been registered with a non-null array via setInlineProperies;
        // otherwise the lookup yields null and the loop throws.
        for( ConfigProperty propEntry : inlineProperties.get( key ) ) {
            values.put( propEntry.getKey(), propEntry.getValue() );
        }
        return values;
    }

    /**
     * Returns if the setting is modifiable or not.
     *
     * @return true, if it can be modified
     */
    public boolean isWritable() {
        return writeable;
    }

    /**
     * Returns the values which can be shown for a key.
     *
     * @param key
     *            the key for one value
     * @param parameters
     *            The parameters if any needed to create the values.
     * @return an array of values, when the display name and more specific text
     *         can be derived. Return null if values are not specified.
     */
    public List<LocalizedKey> getSelectValues( String key, String parameters ) {
        return structure.getSelectValues( key, parameters );
    }

    /**
     * Map a element of the GUI to a key of a setting property
     *
     * @param renderer
     *            the element of the GUI which represents the setting property.
     * @param key
     *            the string key of the setting property.
     */
    public void registerRenderer( Renderer renderer, String key ) {
        renderers.put( key, renderer );
    }

    /**
     * Get a GUI renderer element by the id of the setting property.
     *
     * @param propertyKey
     *            the id of the property
     * @return the GUI element
     */
    public Renderer getRenderer( String propertyKey ) {
        return renderers.get( propertyKey );
    }

    /**
     * Registers the label of a group.
     *
     * @param groupLabel
     *            the group renderer
     * @param propertyGroup
     *            the group
     */
    public void registerGroupLabel( DefaultPropertyGroupRenderer groupLabel, ConfigPropertyGroup propertyGroup ) {
        groupLabels.put( propertyGroup, groupLabel );
    }

    /**
     * Executes the action associated with the key.
     *
     * @param actionKey
     *            the id of the action
     * @return validation result of the executed action or null.
     */
    public List<ConfigValidationMsg> action( String actionKey ) {
        return structure.action( actionKey );
    }

    /**
     * Returns all changed values as String representation.
     *
     * @return a map with the changed values, identified by key.
     */
    public HashMap<String, String> getChangedValues() {
        HashMap<String, String> diff = new HashMap<>();
        ArrayList<SnapShotEntry> currentSnapShot = createSnapShot();
        // Snapshots are paired by index, so the order and size of the current snapshot must match
        // the one taken in reset. This holds because propertyMap is only modified in reset, which
        // also retakes the initial snapshot, so iteration order stays the same.
        int j = currentSnapShot.size();
        for( int i = 0; i < j; i++ ) {
            SnapShotEntry cd = currentSnapShot.get( i );
            SnapShotEntry id = initialSnapShot.get( i );
            // Values are compared as strings; null values are stored as "null", so equals never
            // sees a null.
            if( !cd.value.equals( id.value ) ) {
                diff.put( cd.key, cd.value );
            }
        }
        return diff;
    }

    /**
     * Returns all values as String representation.
     *
     * @return a map with all values, identified by key.
     */
    public HashMap<String, String> getAllValues() {
        HashMap<String, String> all = new HashMap<>();
        ArrayList<SnapShotEntry> currentSnapShot = createSnapShot();
        int j = currentSnapShot.size();
        for( int i = 0; i < j; i++ ) {
            SnapShotEntry cd = currentSnapShot.get( i );
            all.put( cd.key, cd.value );
        }
        return all;
    }

    /**
     * Resets the current values to the original values.
     */
    public void reset() {
        propertyMap.clear();
        props.clear();
        // props is cleared first, so values left over from an earlier validation do not carry into
        // the rebuilt groups.
        propertyGroups = structure.getPropertyGroups( categoryKey );
        for( ConfigPropertyGroup configPropertyGroup : propertyGroups ) {
            String groupKey = configPropertyGroup.getKey();
            List<ConfigProperty> properties = structure.getProperties( groupKey );
            propertyMap.put( groupKey, properties );
        }

        initialSnapShot = createSnapShot();
    }

    /**
     * Inline properties are not included; only the group properties from propertyMap are captured.
     */
    private ArrayList<SnapShotEntry> createSnapShot() {
        ArrayList<SnapShotEntry> currentSnapShot = new ArrayList<>();
        for( Map.Entry<String, List<ConfigProperty>> propGroupEntry : propertyMap.entrySet() ) {
            for( ConfigProperty propEntry : propGroupEntry.getValue() ) {
                SnapShotEntry snapShotEntry = new SnapShotEntry();
                snapShotEntry.key = propEntry.getKey();
                snapShotEntry.value = getStringRepresentation( propEntry.getValue(), false );
                currentSnapShot.add( snapShotEntry );
            }
        }
        return currentSnapShot;
    }

    private String getStringRepresentation( Object value, boolean asJSON ) {
        if( value == null ) {
            return "null"; // $NON-NLS-0$
        }
        // Arrays become "[a,b]" with each element JSON encoded, collections become JSON, and other
        // values use toString at the top level. Nested array elements go through JSON instead. For
        // example, the array {"a", 1} becomes ["a",1].
        if( value.getClass().isArray() ) {
            return createArrayString( value );
        }
        if( value instanceof Collection ) {
            return createObjectString( value );
        }
        if( asJSON ) {
            return new Json().toJson( value );
        }
        return value.toString();
    }

    private String createObjectString( Object value ) {
        return new Json().toJson( value );
    }

    private String createArrayString( Object value ) {
        StringBuilder result = new StringBuilder( "[" ); // $NON-NLS-0$

        // Expects an object array; a primitive array raises ClassCastException at this cast.
        Object[] valArr = (Object[])value;
        for( int i = 0; i < valArr.length; i++ ) {
            if( i > 0 ) {
                result.append( ',' );
            }
            Object v = valArr[i];
            result.append( getStringRepresentation( v, true ) );
        }

        result.append( ']' );
        return result.toString();
    }

    /**
     * Validates the current values. Messages should be displayed as errors to
     * the user.
     *
     * @return a list of messages to display to the user. Or a null value.
     */
    public List<ConfigValidationMsg> validate() {
        HashMap<String, String> allValues = getAllValues();
        // With no properties in the category, validation is skipped and null is returned.
        if( allValues.size() > 0 ) {
            props.clear();
            props.putAll( allValues );
            List<ConfigValidationMsg> validationResult = structure.validate( categoryKey );
            // An empty result is reported as null, the same as no messages.
            if( validationResult != null && validationResult.size() > 0 ) {
                return validationResult;
            }
        }
        return null;
    }

    /**
     * Saves the current values.
     *
     * @param changedValues
     *            values which should be saved
     * @return return true, if the whole structure should be reloaded
     */
    public boolean save( HashMap<String, String> changedValues ) {
        // Only the size of the map is used. The structure saves the values it already holds
        // through props and the properties themselves, so an empty map skips the save entirely.
        if( changedValues.size() > 0 ) {
            ConfigStructure.SaveState saveState = structure.save();
            return saveState == ConfigStructure.SaveState.RELOAD;
        }
        return false;
    }

    /**
     * Returns a ConfigProperty by the ID of the property.
     *
     * @param key
     *            the ID of the property
     * @return a property or null
     */
    public ConfigProperty getProperty( String key ) {
        if( key != null ) {
            // Group properties are searched before inline ones; the first key match wins.
            for( ConfigPropertyGroup configPropertyGroup : getPropertyGroups() ) {
                for( ConfigProperty configProperty : getProperties( configPropertyGroup.getKey() ) ) {
                    if( key.equals( configProperty.getKey() ) ) {
                        return configProperty;
                    }
                }
            }
            for( List<ConfigProperty> configPropertyList : inlineProperties.values() ) {
                for( ConfigProperty configProperty : configPropertyList ) {
                    if( key.equals( configProperty.getKey() ) ) {
                        return configProperty;
                    }
                }
            }
        }
        return null;
    }

    private ConfigPropertyGroup getPropertyGroup( String key ) {
        if( key != null ) {
            for( ConfigPropertyGroup configPropertyGroup : getPropertyGroups() ) {
                if( key.equals( configPropertyGroup.getKey() ) ) {
                    return configPropertyGroup;
                }
            }
        }
        return null;
    }

    private ConfigAction getAction( String key ) {
        if( key != null ) {
            for( ConfigPropertyGroup configPropertyGroup : getPropertyGroups() ) {
                ConfigAction action = configPropertyGroup.getAction();
                if( action != null && key.equals( action.getKey() ) ) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Checks possible actions on the GUI elements according to the new values.
     */
    public void checkConditions() {
        HashMap<String, String> allValues = getAllValues();
        // The props object shared with the structure is refreshed first, so conditions are
        // evaluated against the values currently shown.
        props.clear();
        props.putAll( allValues );
        ConfigStructureSettings settings = structure.getSettings();

        List<ConfigConditionAction> conditions = structure.getConditions( categoryKey );
        for( ConfigConditionAction configConditionAction : conditions ) {
            String key = configConditionAction.getKey();
            // A condition key is resolved as a property first, then as a group, then as a group
            // action. The continue statements stop at the first kind that matches.
            ConfigProperty property = getProperty( key );
            if( property != null ) {
                Renderer renderer = renderers.get( property.getKey() );
                if( renderer != null ) {
                    ConfigCondition condition = configConditionAction.getCondition();
                    switch( (configConditionAction).getAction() ) {
                        case Enable:
                            // For a read-only scope, enable conditions are ignored, so editors
                            // keep the enabled state they already have.
                            if( writeable ) {
                                renderer.setEnabled( settings.isEnabled( key, conditions ) );
                            }
                            break;
                        case Visible:
                            renderer.setVisible( settings.isVisible( key, conditions ) );
                            break;
                        case SetValue:
                            if( settings.evalCondition( condition ) ) {
                                // The value forced by the condition is written into the property,
                                // and the editor then redisplays it.
                                property.setValue( configConditionAction.getValue() );
                                renderer.refreshValue();
                            }
                            break;
                        default:
                            break;
                    }
                }
                continue;
            }
            ConfigPropertyGroup propertyGroup = getPropertyGroup( key );
            if( propertyGroup != null ) {
                switch( (configConditionAction).getAction() ) {
                    case Enable:
                        if( writeable ) {
                            boolean enabled = settings.isEnabled( key, conditions );
                            // A group condition applies to every property editor in the group, the
                            // group label and the group's action button alike.
                            for( ConfigProperty containigProperty : getProperties( propertyGroup.getKey() ) ) {
                                Renderer renderer = renderers.get( containigProperty.getKey() );
                                if( renderer != null ) {
                                    renderer.setEnabled( enabled );
                                }
                            }
                            // A label must have been registered for every group that a condition
                            // targets; otherwise this lookup returns null.
                            groupLabels.get( propertyGroup ).setEnabled( enabled );
                            ConfigAction action = propertyGroup.getAction();
                            if( action != null ) {
                                Renderer renderer = renderers.get( action.getKey() );
                                if( renderer != null ) {
                                    renderer.setEnabled( enabled );
                                }
                            }
                        }
                        break;
                    case Visible:
                        boolean visible = settings.isVisible( key, conditions );
                        for( ConfigProperty containigProperty : getProperties( propertyGroup.getKey() ) ) {
                            Renderer renderer = renderers.get( containigProperty.getKey() );
                            if( renderer != null ) {
                                renderer.setVisible( visible );
                            }
                        }
                        groupLabels.get( propertyGroup ).setVisible( visible );
                        ConfigAction action = propertyGroup.getAction();
                        if( action != null ) {
                            Renderer renderer = renderers.get( action.getKey() );
                            if( renderer != null ) {
                                renderer.setVisible( visible );
                            }
                        }
                        break;
                    default:
                        break;
                }
                continue;
            }

            ConfigAction action = getAction( key );
            if( action != null ) {
                Renderer renderer = renderers.get( action.getKey() );
                if( renderer != null ) {
                    switch( (configConditionAction).getAction() ) {
                        case Enable:
                            if( writeable ) {
                                boolean enabled = settings.isEnabled( key, conditions );
                                renderer.setEnabled( enabled );
                            }
                            break;
                        case Visible:
                            renderer.setVisible( settings.isVisible( key, conditions ) );
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One key and string value pair in the order propertyMap was iterated.
     */
    private class SnapShotEntry {

        private String key;

        private String value;
    }

    /**
     * If visibility changes should be ignored at the moment, then the counter can
     * be cleared and the visiblity change can be requested.
     *
     * @param trackVisibilityChange set to true, to track visibility changes
     */
    public void setTrackVisibilityChange( boolean trackVisibilityChange ) {
        this.trackVisibilityChange = trackVisibilityChange;
        // The flag is cleared before the call so propertyVisibilityChanged notifies the listener
        // instead of counting again. Any number of changes recorded while tracking collapse into
        // one notification.
        if( !trackVisibilityChange && visibilityChangeCounter.get() > 0 ) {
            propertyVisibilityChanged();
            visibilityChangeCounter.set( 0 );
        }
    }

    /**
     * This method should be called when the visibility of a property is about to
     * change.
     */
    public void propertyVisibilityChanged() {
        if( trackVisibilityChange ) {
            visibilityChangeCounter.incrementAndGet();
        } else {
            // Listeners receive a null event for visibility changes, unlike the Boolean-sourced
            // event from setDialogBlocked.
            changeListener.stateChanged( null );
        }
    }

    /**
     * Sets the modal block for the current dialog.
     * <p>
     * The value true will increment a counter. The value false will decrement that counter.
     * <p>
     * When the counter is above 0, then all action button in the dialog must be blocked.
     *
     * @param blocked set to true to increment the counter otherwise decrement it.
     */
    public void setDialogBlocked( boolean blocked ) {
        // The event source is a Boolean that is true only when the count returns to zero. For
        // example, two blocks followed by one release leave the count at 1, so buttons stay
        // disabled. Unbalanced releases drive the count below zero.
        boolean enabled = (blocked ? blockCount.incrementAndGet() : blockCount.decrementAndGet()) == 0;
        changeListener.stateChanged( new ChangeEvent( enabled ) );
    }

    /**
     * Request a trial license.
     * 
     * @param properties the field properties
     * @return the trial key
     */
    public String requestTrialLicense(Properties properties) {
        // A throwaway configuration with an empty name carries the field properties and the
        // thread's client locale. The license key is read back from the same settings object after
        // the request fills it.
        Configuration configuration = new TempConfiguration("");
        Locale locale = ClientLocale.getThreadLocale();
        ConfigStructureSettings settings = new ConfigStructureSettings(configuration, locale, properties);
        CoreSystemStructureProvider.requestTrialLicense( settings );
        return settings.getLicenseKey();
    }
}
