package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the default implementation of IConfiguration. The default Constructor
 * is initializing all {@link PDFCProperty}s with their standard values. If the
 * source config parameter is set, the properties will get a value from there.<br>
 * <br>
 * @deprecated
 * @see PDFCProperty
 * @see PDFCProperties
 */
@JsonData
@Deprecated
@PublicApi
public class DefaultConfiguration extends DefaultProfile implements IConfiguration
{
    /**
     * A set, so registering the same listener twice still notifies it only once per change.
     */
    private transient Set<ConfigChangeListener> listeners = new HashSet<ConfigChangeListener>();

    // forwards profile change events to the registered config change listeners
    private transient ProfileChangeListener listener = new ProfileChangeListener()
    {
        public void onPropertyUpdate( PDFCProperty<?> property, Object value )
        {
            for( ConfigChangeListener l : listeners )
            {
                l.onPropertyUpdate( property, value );
            }

        }

        public void onPropertyUpdate( String propertyName, Object value )
        {
            for( ConfigChangeListener l : listeners )
            {
                l.onPropertyUpdate( propertyName, value );
            }
        }

    };

    @Deprecated
    public DefaultConfiguration()
    {
        //default config
    }

    @Deprecated
    public DefaultConfiguration( IConfiguration sourceConfig )
    {
        super( sourceConfig );
    }

    @Deprecated
    public DefaultConfiguration( IProfile sourceConfig )
    {
        super( sourceConfig );
    }

    /**
     * Registers a listener for changes of the configuration.
     *
     * @deprecated Use {@link IProfile#addProfileChangeListener(ProfileChangeListener)} instead.
     */
    @Deprecated
    public void addConfigChangeListener( ConfigChangeListener l )
    {
        // Null listeners are ignored by both add and remove.
        if( l != null )
        {
            // The forwarding listener is registered with the profile only when the first config
            // listener arrives, so the profile sees one forwarder however many config listeners
            // exist.
            if( listeners.isEmpty() )
            {
                addProfileChangeListener( listener );
            }
            listeners.add( l );
        }
    }

    /**
     * Removes a listener for changes of the configuration.
     *
     * @deprecated Use {@link IProfile#removeProfileChangeListener(ProfileChangeListener)} instead.
     */
    @Deprecated
    public void removeConfigChangeListener( ConfigChangeListener l )
    {
        if( l != null )
        {
            listeners.remove( l );
            // Once the last config listener is gone, the forwarder is detached so the profile
            // stops dispatching to an empty set.
            if( listeners.isEmpty() )
            {
                removeProfileChangeListener( listener );
            }
        }
    }

    /**
     * @return a new empty list
     * @deprecated no function...
     */
    @Override
    @Deprecated
    public List<ModuleType> getModuleTypes()
    {
        // A new list is returned on each call, so callers may modify it without affecting this
        // configuration.
        return new ArrayList<ModuleType>();
    }

    /**
     * @return a new empty list
     * @deprecated no function...
     */
    @Override
    @Deprecated
    public List<NormalizerType> getNormalizerTypes()
    {
        return new ArrayList<NormalizerType>();
    }

    /**
     * The old interface for listen on changes of the configuration
     */
    @Deprecated
    public interface ConfigChangeListener
    {

        /**
         * Called when a property value has changed.
         *
         * @param pdfcProperty update this property
         * @param value new value
         */
        void onPropertyUpdate( PDFCProperty<?> pdfcProperty, Object value );

        /**
         * use the string to identify the type of property
         *
         * @param id identifier of property
         * @param value new value
         */
        public void onPropertyUpdate( String id, Object value );

    }

}
