// Stand-in for the platform's class com.inet.usersandgroups.api.UserField (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

/**
 * A field of the user data. The values are stored as text; the value type comes from the type argument of an
 * anonymous subclass or from the default value, else it is String.
 *
 * @param <T> the value type
 */
public class UserField<T> implements Field<T> {

    private final String key;

    private final T defaultValue;

    private final FieldType<?> type;

    /**
     * @param key the unique key
     */
    public UserField( String key ) {
        this( key, null, FieldTypeFactory.auto() );
    }

    /**
     * @param key the key
     * @param defaultValue the value of a user without value
     */
    public UserField( String key, T defaultValue ) {
        this( key, defaultValue, FieldTypeFactory.auto() );
    }

    /**
     * @param key the unique key
     * @param defaultValue the value if none is set
     * @param type the type of the field
     */
    public UserField( String key, T defaultValue, FieldType<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return key;
    }

    /**
     * @return the value if none is set
     */
    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return true if changes of the value may be written to the log
     */
    public boolean isValueChangeLoggable() {
        return true;
    }

    /**
     * @param text a stored value
     * @return the value, the default value if the text is null
     */
    public T toValue( @Nullable String text ) {
        if( text == null ) {
            return defaultValue;
        }
        Class<?> valueType = getValueType();
        Object value;
        if( valueType == String.class ) {
            value = text;
        } else if( valueType == Integer.class ) {
            value = Integer.valueOf( text.trim() );
        } else if( valueType == Long.class ) {
            value = Long.valueOf( text.trim() );
        } else if( valueType == Boolean.class ) {
            value = Boolean.valueOf( text.trim() );
        } else {
            value = new Json().fromJson( text, valueType );
        }
        return (T)value;
    }

    /**
     * @param value a value
     * @return the value to store, null for no value
     */
    @Nullable
    public String toText( @Nullable T value ) {
        if( value == null ) {
            return null;
        }
        Class<?> valueType = getValueType();
        return valueType == String.class || valueType == Integer.class || valueType == Long.class || valueType == Boolean.class ? value.toString()
                        : new Json().toJson( value );
    }

    /**
     * @param value a value, null for none
     * @param userID the account of the value; the fields of the host check no account
     * @return the value, the default value for null
     */
    public T getValidOrDefaultValue( @Nullable T value, @Nullable GUID userID ) {
        return value != null ? value : defaultValue;
    }

    /**
     * @return the type of the values, from the type argument of the class of the field
     */
    public Class<?> getValueType() {
        for( Class<?> c = getClass(); c != UserField.class && c != null; c = c.getSuperclass() ) {
            Type superType = c.getGenericSuperclass();
            if( superType instanceof ParameterizedType ) {
                Type arg = ((ParameterizedType)superType).getActualTypeArguments()[0];
                if( arg instanceof Class ) {
                    return (Class<?>)arg;
                }
                if( arg instanceof ParameterizedType ) {
                    return (Class<?>)((ParameterizedType)arg).getRawType();
                }
            }
        }
        return defaultValue != null ? defaultValue.getClass() : String.class;
    }
}
