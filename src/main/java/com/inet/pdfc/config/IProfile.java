package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Holds several settings with a key/value structure
 */
@PublicApi
public interface IProfile extends Serializable {

    /**
     * The key for the profile description entry
     */
    public static final String KEY_DESCRIPTION = "PROFIL_DESCRIPTION";

    /**
     * The key for the profile name entry
     */
    public static final String KEY_NAME = "PROFIL_NAME";

    /**
     * @param property the property used to identify the value in the config file.
     * @return a object of the get value
     */
    Object getObject( PDFCProperty<?> property );

    /**
     * Gets a value decoded from string.
     * 
     * @param property the property used to identify the value in the config file.
     * @return a string of the get value
     */
    String getString( PDFCProperty<?> property );

    /**
     * @param property the property used to identify the value in the config file.
     * @return a integer of the get value
     */
    int getInt( PDFCProperty<?> property );

    /**
     * @param property the property used to identify the value in the config file.
     * @return a double of the get value
     */
    double getDouble( PDFCProperty<?> property );

    /**
     * @param property the property used to identify the value in the config file.
     * @return a boolean of the get value
     */
    boolean getBool( PDFCProperty<?> property );

    /**
     * Sets a value to the profile
     * 
     * @param property the property used to identify the value in the config file.
     * @param value the new value to store
     */
    void putValue( PDFCProperty<?> property, String value );

    /**
     * Gets a list profile value.
     *
     * @param property the list property
     * @return the valid list values
     */
    default List<String> getList( PDFCProperty<?> property ) {
        // A property that is not a list property throws IllegalArgumentException before anything
        // is read. A missing or blank stored value gives an empty list, never null.
        PDFCPropertiesHelper.requireListProperty( property );
        // The returned list is a new ArrayList each call, so callers may change it without
        // touching the profile until they store it back.
        return PDFCPropertiesHelper.getListValues( property, getString( property ) );
    }

    /**
     * Sets a list profile value.
     *
     * @param property the list property
     * @param values the new list values
     */
    default void putList( PDFCProperty<?> property, Collection<String> values ) {
        PDFCPropertiesHelper.requireListProperty( property );
        // Entries are normalized, duplicates that differ only in case are dropped, and the rest
        // are joined with commas. A null or empty collection stores an empty string.
        putValue( property, PDFCPropertiesHelper.toListValue( property, values ) );
    }

    /**
     * Sets a list profile value.
     *
     * @param <T> the enum type of the array
     * @param property the list property
     * @param values the new list values
     */
    default <T> void putList( PDFCProperty<T> property, T... values ) {
        PDFCPropertiesHelper.requireListProperty( property );
        List<String> stringValues = new ArrayList<>();
        // A null array and null elements are skipped. Each remaining element is stored by its
        // toString, so enum constants are matched against the valid values by that text.
        if( values != null ) {
            for( T value : values ) {
                if( value != null ) {
                    stringValues.add( value.toString() );
                }
            }
        }
        putValue( property, PDFCPropertiesHelper.toListValue( property, stringValues ) );
    }

    /**
     * Checks whether a list profile value contains the given value.
     *
     * @param property the list property
     * @param value the entry value
     * @return true if the list contains the entry
     */
    default boolean containsListValue( PDFCProperty<?> property, String value ) {
        PDFCPropertiesHelper.requireListProperty( property );
        if( value == null ) {
            return false;
        }
        // Matching ignores case and surrounding whitespace, the same way stored entries are
        // normalized.
        String trimmedValue = value.trim();
        for( String current : getList( property ) ) {
            if( current.equalsIgnoreCase( trimmedValue ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one valid value to a list profile value.
     *
     * @param property the list property
     * @param value the value to add
     * @return true if the list was modified
     */
    default boolean addListValue( PDFCProperty<?> property, String value ) {
        PDFCPropertiesHelper.requireListProperty( property );
        // Blank or invalid entries and entries already present in any case are rejected, and
        // nothing is written.
        if( !PDFCPropertiesHelper.isValidListEntry( property, value ) || containsListValue( property, value ) ) {
            return false;
        }
        List<String> values = getList( property );
        values.add( value );
        // putList normalizes again, so the stored entry takes the spelling of the matching valid
        // value rather than the caller's spelling.
        putList( property, values );
        return true;
    }

    /**
     * Removes one value from a list profile value.
     *
     * @param property the list property
     * @param value the value to remove
     * @return true if the list was modified
     */
    default boolean removeListValue( PDFCProperty<?> property, String value ) {
        PDFCPropertiesHelper.requireListProperty( property );
        if( value == null ) {
            return false;
        }
        List<String> values = getList( property );
        // Every entry equal to the trimmed value, ignoring case, is removed.
        boolean modified = values.removeIf( current -> current.equalsIgnoreCase( value.trim() ) );
        // The profile is written only when something was removed, so an unchanged list never
        // triggers putValue.
        if( modified ) {
            putList( property, values );
        }
        return modified;
    }

    /**
     * Get a object with the given key
     * 
     * @param key the key of the requested object
     * @return the object for the requested key
     */
    Object getObject( String key );

    /**
     * Get a String with the given key
     * 
     * @param key The key of the requested String
     * @return the String for the requested key
     */
    String getString( String key );

    /**
     * Get a int value with the given key
     * 
     * @param key the key of the requested int
     * @return The int for the requested key
     */
    int getInt( String key );

    /**
     * Gets a double value with the given key
     * 
     * @param key the key of the requested double
     * @return The double for the requested key
     */
    double getDouble( String key );

    /**
     * Gets a boolean value with the given key
     * 
     * @param key the key of the requested boolean
     * @return The boolean for the requested key
     */
    boolean getBool( String key );

    /**
     * Sets a new String with the given key.
     * 
     * @param key The new key for the upcoming value
     * @param value The new String value which is placed.
     */
    void putValue( String key, String value );

    /**
     * Sets more than one value to the profile
     * 
     * @param values all properties that should be listed in the profile
     */
    void putValues( Properties values );

}
