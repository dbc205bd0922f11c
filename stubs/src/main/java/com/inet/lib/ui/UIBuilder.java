// Stand-in for the platform's class com.inet.lib.ui.UIBuilder (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import com.inet.http.ClientMessageException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a user interface of settings: groups of fields and the default values of their keys. The values of the
 * server model have the types of the default values; the user interface holds option values as text and check box
 * values as booleans.
 */
public class UIBuilder {

    private final List<UIGroup> groups = new ArrayList<>();

    private final Map<String, Object> defaultValues = new LinkedHashMap<>();

    /**
     * @param key the key of the group
     * @return the group, created if there is none
     */
    public UIGroup group( String key ) {
        return group( key, null );
    }

    /**
     * @param key the key of the group
     * @param label the label of a new group
     * @return the group, created if there is none
     */
    public UIGroup group( String key, String label ) {
        for( UIGroup group : groups ) {
            if( group.getKey().equals( key ) ) {
                return group;
            }
        }
        UIGroup group = new UIGroup( key, label );
        groups.add( group );
        return group;
    }

    /**
     * @return the groups in their order, to read and to change
     */
    public List<UIGroup> getGroups() {
        return groups;
    }

    /**
     * @param key the key of a value
     * @param value the default value
     */
    public void defaultValue( String key, Object value ) {
        defaultValues.put( key, value );
    }

    /**
     * @param property a field
     * @param value the default value of its value
     */
    public void defaultValue( UIProperty<?> property, Object value ) {
        defaultValue( property.getKey(), value );
    }

    /**
     * @return the default values by key
     */
    public Map<String, Object> getDefaultValues() {
        return defaultValues;
    }

    /**
     * Converts the values of the fields in place to the form the user interface shows.
     *
     * @param values values of the server model by key
     */
    public void convertServerModelToUiModel( Map<String, Object> values ) {
        values.replaceAll( ( key, value ) -> {
            UIProperty<?> property = findProperty( key );
            return property == null ? value : property.toUiValue( value );
        } );
    }

    /**
     * Converts the values in place to the types of the default values of their keys.
     *
     * @param values values of the user interface by key
     * @param defaultValues the default values by key
     */
    public void convertUiModelToServerModel( Map<String, Object> values, Map<String, Object> defaultValues ) {
        values.replaceAll( ( key, value ) -> toTypeOf( value, defaultValues.get( key ) ) );
    }

    /**
     * Checks that each value fits its field: an option of a selection, a boolean of a check box, a whole number of a
     * number field, a number in the range of a slider.
     *
     * @param values values by key
     * @throws ClientMessageException naming the label of the first field whose value doesn't fit
     */
    public void validate( Map<String, Object> values ) throws ClientMessageException {
        for( Map.Entry<String, Object> entry : values.entrySet() ) {
            UIProperty<?> property = findProperty( entry.getKey() );
            if( property != null && !property.accepts( entry.getValue() ) ) {
                throw new ClientMessageException( property.getName() );
            }
        }
    }

    private UIProperty<?> findProperty( String key ) {
        for( UIGroup group : groups ) {
            UIProperty<?> header = group.getHeaderProperty();
            if( header != null && key.equals( header.getKey() ) ) {
                return header;
            }
            UIProperty<?> property = findProperty( group.getProperties(), key );
            if( property != null ) {
                return property;
            }
        }
        return null;
    }

    private static UIProperty<?> findProperty( List<UIProperty> properties, String key ) {
        for( UIProperty<?> property : properties ) {
            if( key.equals( property.getKey() ) ) {
                return property;
            }
            if( property instanceof UIPropertyContainer ) {
                UIProperty<?> inner = findProperty( ((UIPropertyContainer)property).getProperties(), key );
                if( inner != null ) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * @param value a value of the user interface
     * @param template the default value whose type the value gets, null to keep it
     * @return the converted value, or the value itself if it has no such form
     */
    private static Object toTypeOf( Object value, Object template ) {
        if( value == null || template == null || template.getClass().isInstance( value ) ) {
            return value;
        }
        String text = String.valueOf( value );
        if( template instanceof String ) {
            return text;
        }
        if( template instanceof Boolean ) {
            return "true".equals( text ) || "false".equals( text ) ? Boolean.valueOf( text ) : value;
        }
        try {
            BigDecimal number = new BigDecimal( text );
            if( template instanceof Integer ) {
                return number.intValueExact();
            } else if( template instanceof Long ) {
                return number.longValueExact();
            } else if( template instanceof Double ) {
                return number.doubleValue();
            } else if( template instanceof Float ) {
                return number.floatValue();
            } else if( template instanceof BigDecimal ) {
                return number;
            }
        } catch( ArithmeticException | NumberFormatException e ) {
            // no such number: the value stays as it is
        }
        return value;
    }
}
