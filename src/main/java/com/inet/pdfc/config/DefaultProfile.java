/*
 * Stores profile values as strings in a Properties map keyed by property name, falling back to a
 * PDFCProperty default when a key is absent. Typed getters all go through getObject(String) and
 * parse its string form, and the PDFCProperty overloads just pass the property's name. Writers
 * store the value and then notify every registered listener, once per put or, for putValues, once
 * per changed key after the whole batch is stored.
 */
package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An easy accessible JSON container class for IProfile.
 *
 */
@JsonData
@PublicApi
public class DefaultProfile implements IProfile {

    /**
     * Interface for DefaultProfile Listener.
     *
     */
    public interface ProfileChangeListener {
        /**
         * This method should be called if an property is updated
         *
         * @param property The property.
         * @param newValue The new Value
         */
        void onPropertyUpdate( PDFCProperty<?> property, Object newValue );


        /**
         * This method should be called if an property is updated
         *
         * @param property The property.
         * @param newValue The new Value
         */
        void onPropertyUpdate( String property, Object newValue );
    }


    /**
     * Keys are PDFCProperty names plus free keys such as PROFIL_NAME; the put methods store string
     * values.
     */
    private Properties properties = new Properties();

    /** Not JsonData like, but is compatible/should have no impact on the JSON data */
    private transient Set<ProfileChangeListener> listeners = new HashSet<>();

    /**
     * Creates a new default profile.
     */
    public DefaultProfile() {
        // create default instance
    }

    /**
     * Create a profile from any other profile.
     *
     * @param otherProfile The profile to copy
     */
    public DefaultProfile( IProfile otherProfile ) {
        // Copying from another DefaultProfile takes every stored key, including free ones. Any
        // other IProfile is read property by property, so its effective values including defaults
        // are stored, and a missing value becomes the string "null" through String.valueOf.
        if( otherProfile instanceof DefaultProfile ) {
            DefaultProfile p = (DefaultProfile)otherProfile;
            properties.putAll( p.properties );
        } else {
            for( PDFCProperty p : PDFCProperty.values() ) {
                putValue( p, String.valueOf( otherProfile.getObject( p ) ) );
            }
        }
        // Name and description are copied in both cases, with getString turning a missing value
        // into an empty string. No listener fires during construction because the set is still
        // empty.
        putValue( "PROFIL_NAME", otherProfile.getString( "PROFIL_NAME" ) );
        putValue( "PROFIL_DESCRIPTION", otherProfile.getString( "PROFIL_DESCRIPTION" ) );
    }

    /**
     * Adds the given listener if it is not <code>null</code>.
     * 
     * @param listener the listener
     */
    public void addProfileChangeListener( ProfileChangeListener listener ) {
        if( listener != null ) {
            listeners.add( listener );
        }
    }

    /**
     * Removes the given listener if it is not <code>null</code>.
     * 
     * @param listener the listener
     */
    public void removeProfileChangeListener( ProfileChangeListener listener ) {
        if( listener != null ) {
            listeners.remove( listener );
        }
    }

    /**
     * Returns the value of the given property as boolean.
     * 
     * @param property The property name
     * @return a boolean value from property
     */
    @Override
    public boolean getBool( String property ) {
        // A missing value, and any text other than "true" ignoring case, give false.
        Object props = getObject( property );
        return props != null && Boolean.parseBoolean( props.toString() );
    }

    /**
     * Returns the value of the given property as integer.
     * 
     * @param property The property name
     * @return an int
     */
    @Override
    public int getInt( String property ) {
        // Integers parse directly; decimal text falls back to rounding, so "500.00" gives 500 and
        // "2.5" gives 3. Text that is no number at all still throws NumberFormatException from
        // parseDouble. A missing value gives 0.
        Object props = getObject( property );
        if( props != null ) {
            try {
                return Integer.parseInt( props.toString() );
            } catch( NumberFormatException ex ) {
                // "500.00"
                return (int)Math.round( Double.parseDouble( props.toString() ) );
            }
        }
        return 0;
    }

    /**
     * Returns the value of the given property as double.
     * 
     * @param property The property name
     * @return a double
     */
    @Override
    public double getDouble( String property ) {
        // Plain parsing handles "1234.5"; if that fails, the US number format accepts grouping,
        // reading "1,234.5" as 1234.5. Any remaining failure, and a missing value, give 0.
        Object props = getObject( property );
        if( props != null ) {
            try {
                return Double.parseDouble( props.toString() );
            } catch( Exception ex ) {
                // number could contain grouping separators. Try parsing with the US number format
                try {
                    NumberFormat nf = DecimalFormat.getNumberInstance( Locale.US );
                    return nf.parse( props.toString() ).doubleValue();
                } catch( Exception e ) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the value of the given property.
     * 
     * @param property The property name
     * @return an object
     */
    @Override
    public Object getObject( String property ) {
        // A stored value wins; otherwise the name is resolved through PDFCProperty.valueOf and
        // that property's default value is returned.
        if( property == null ) {
            return null;
        }
        Object object = properties.get( property );
        if( object != null ) {
            return object;
        } else {
            PDFCProperty pdfcProp = PDFCProperty.valueOf( property );
            return pdfcProp != null ? pdfcProp.getDefaultValue() : null;
        }
    }

    /**
     * Returns the value of the given property as string.
     * 
     * @param property the property
     * @return a string value of given property or an empty one
     */
    @Override
    public String getString( String property ) {
        Object obj = getObject( property );
        return obj != null ? obj.toString() : "";
    }

    /**
     * Put the string value to the given property, callback listeners of change.
     * 
     * @param property the property name
     * @param value     the string value for property
     */
    @Override
    public void putValue( PDFCProperty<?> property, String value ) {
        // A null property is ignored without notifying anyone; listeners run synchronously after
        // the value is stored, so they already read the new value.
        if( property != null ) {
            properties.put( property.name(), value );
            for( ProfileChangeListener listener : listeners ) {
                listener.onPropertyUpdate( property, value );
            }
        }
    }

    /**
     * Put the string value to the given property, callback listeners of change.
     * 
     * @param property the property name
     * @param value     the string value for property
     */
    @Override
    public void putValue( String property, String value ) {
        // Same as the PDFCProperty overload, but keyed by the raw string and notifying through the
        // String callback.
        if( property != null ) {
            properties.put( property, value.toString() );
            for( ProfileChangeListener listener : listeners ) {
                listener.onPropertyUpdate( property, value );
            }
        }
    }

    /**
     * Put the properties which are new or have changed values into this object and callback all listeners.
     */
    @Override
    public void putValues( Properties properties ) {
        // Incoming values are compared with stored ones and only new or changed keys are stored;
        // listeners are called only after the whole batch is stored, so each callback sees the
        // complete new state. For example, stored {A=1} with incoming {A=1, B=2} notifies once,
        // for B. Keys that are not Strings are ignored.
        if( properties != null ) {
            // the properties can contain keys that are not part of the current profil
            Map<String, String> updateProps = new HashMap<>();
            for( Object key : properties.keySet() ) {
                if( key instanceof String ) {
                    String keyStr = (String)key;
                    String value = this.properties.getProperty( keyStr );
                    String newValue = properties.getProperty( keyStr );
                    // add property if it does not exist already or has a different value
                    boolean updated = value == null || !value.equals( newValue );
                    if( updated ) {
                        updateProps.put( keyStr, newValue );
                        this.properties.setProperty( keyStr, newValue );
                    }
                }
            }
            for( Map.Entry<String, String> entry : updateProps.entrySet() ) {
                for( ProfileChangeListener listener : listeners ) {
                    listener.onPropertyUpdate( entry.getKey(), entry.getValue() );
                }
            }
        }
    }

    /**
     * Returns the properties where implementation dependent additional properties can be stored.
     * Keys and values should be of type String otherwise the values are transfered in some persisting.
     * 
     * @return The properties holding the values.
     */
    public Properties getProperties() {
        // Returns the live map, so changes made through it skip the listeners and the change
        // detection in putValues.
        return properties;
    }

    /**
     * {@inheritDoc}
     * 
     * @see IProfile#getObject(com.inet.pdfc.config.PDFCProperty)
     */
    @Override
    public Object getObject( PDFCProperty<?> property ) {
        // A null property becomes a null name, for which getObject returns null; the other typed
        // overloads then give "", 0 or false.
        return getObject( property != null ? property.name() : null );
    }

    /**
     * {@inheritDoc}
     * 
     * @see IProfile#getString(com.inet.pdfc.config.PDFCProperty)
     */
    @Override
    public String getString( PDFCProperty<?> property ) {
        return getString( property != null ? property.name() : null );
    }

    /**
     * {@inheritDoc}
     * 
     * @see IProfile#getInt(com.inet.pdfc.config.PDFCProperty)
     */
    @Override
    public int getInt( PDFCProperty<?> property ) {
        return getInt( property != null ? property.name() : null );
    }

    /**
     * {@inheritDoc}
     * 
     * @see IProfile#getDouble(com.inet.pdfc.config.PDFCProperty)
     */
    @Override
    public double getDouble( PDFCProperty<?> property ) {
        return getDouble( property != null ? property.name() : null );
    }

    /**
     * {@inheritDoc}
     * 
     * @see IProfile#getBool(com.inet.pdfc.config.PDFCProperty)
     */
    @Override
    public boolean getBool( PDFCProperty<?> property ) {
        return getBool( property != null ? property.name() : null );
    }

}
