/*
 * Records the string value of each property in a container, including nested child properties, in
 * a map keyed by property key. It can later report which properties differ from that record,
 * restore them, or take a new record. Both constructors fill the map at once. getChanges, reset
 * and captureValues all walk source.getProperties() and recurse through getChildren(). Because
 * entries are keyed only by property key, properties that share a key share one stored value, and
 * the one visited last wins.
 */
package com.inet.report.config.model.units;

import com.inet.report.config.model.Category;
import com.inet.report.config.model.PropertyContainer;
import com.inet.report.config.model.PropertySet;
import com.inet.report.config.d.b.property.EncodedStringItem;
import com.inet.report.config.d.b.property.MultiValueProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.PropertyException;
import com.inet.report.config.properties.NullSafeStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * This class can be used to check that a list of properties or a category has been modified
 * and remember their old values
 *
 */
public class ChangeTracker
{

    /**
     * Holds each property key's value string from the last snapshot; a key that was never stored
     * reads back as null.
     */
    private HashMap<String, String> originalValues = new HashMap<String, String>();

    private PropertyContainer source;

    /**
     * Simple Tracker for changes in a category
     *
     * @param source
     */
    public ChangeTracker( Category source )
    {
        this.source = source;
        // The snapshot covers the category's top-level properties and every descendant reached
        // through getChildren().
        loadNested( source.getProperties() );
    }

    /**
     * returns a ChangeTrackerInstance for a {@link PropertySet}
     *
     * @param source
     */
    public ChangeTracker( PropertySet source )
    {
        this.source = source;
        // PropertySet.getProperties returns the same list as getPropertyList, so later walks cover
        // the properties recorded here.
        loadFrom( source );

    }

    private void loadFrom( PropertySet source )
    {
        for( Property<?> property : source.getPropertyList() )
        {
            originalValues.put( property.getKey(), property.getValueAsString() );
            loadNested( property.getChildren() );
        }
    }

    private void loadNested( List<Property<?>> children )
    {
        for( Property<?> property : children )
        {
            originalValues.put( property.getKey(), property.getValueAsString() );
            loadNested( property.getChildren() );
        }
    }

    /**
     * Returns a list of properties whose value differs from the stored original value.
     *
     * @return List of changed properties
     */
    public List<Property<?>> getChanges()
    {
        ArrayList<Property<?>> changesProperties = new ArrayList<Property<?>>();
        collectChanges( source.getProperties(), changesProperties );
        return changesProperties;
    }

    private void collectChanges( Collection<Property<?>> properties, Collection<Property<?>> changesProperties )
    {
        for( Property<?> property : properties )
        {
            if( property.getKey() != null
                && ( property.getTertiaryValidator() == null || property.getTertiaryValidator().check() ) )
            {
                String current = property.getValueAsString();
                String orginal = this.originalValues.get( property.getKey() );

                if( !NullSafeStrings.isEqual( current, orginal ) )
                {
                    // For encoded items, a difference in the raw strings counts only if the values
                    // still differ after NullSafeStrings.decrypt.
                    if( property instanceof EncodedStringItem )
                    {
                        // For encoded values compare the decoded values.
                        current = NullSafeStrings.decrypt( current );
                        orginal = NullSafeStrings.decrypt( orginal );
                        if( !NullSafeStrings.isEqual( current, orginal ) )
                        {
                            changesProperties.add( property );
                        }
                    }
                    else
                    {
                        changesProperties.add( property );
                    }
                }
            }
            collectChanges( property.getChildren(), changesProperties );
        }
    }

    /**
     * Reset values of all known properties
     */
    public void reset()
    {
        resetValues( source.getProperties() );
    }

    private void resetValues( List<Property<?>> properties )
    {
        for( Property<?> property : properties )
        {
            if( property.getKey() != null )
            {
                try
                {
                    // For a key missing from the map, get returns null, so setValueAsString
                    // receives null.
                    property.setValueAsString( this.originalValues.get( property.getKey() ) );
                }
                catch( PropertyException e )
                {
                    // The reset stops at the first failure. Properties visited earlier keep their
                    // restored values, and the unchecked exception carries both the key and the
                    // stored value.
                    throw new RuntimeException( "Cannot reset property's value:" + property.getKey() + " original value is "
                                                + this.originalValues.get( property.getKey() ), e );
                }
            }
            resetValues( property.getChildren() );
        }
    }

    /**
     * Stores the current values of all properties as their original values.
     */
    public void captureValues()
    {
        captureNested( source.getProperties() );
    }

    private void captureNested( List<Property<?>> properties )
    {
        for( Property<?> property : properties )
        {
            if( property.getKey() != null )
            {
                originalValues.put( property.getKey(), property.getValueAsString() );
                // Capturing a multi-value property also sets its current value as its selection,
                // so this call changes the property itself, not only the map.
                if( property instanceof MultiValueProperty )
                {
                    MultiValueProperty mprop = (MultiValueProperty) property;
                    mprop.setSelected( mprop.getValue() );
                }
            }
            // Children are visited even when the parent has no key, so keyed descendants of
            // unkeyed properties are still recorded.
            captureNested( property.getChildren() );
        }
    }

}
