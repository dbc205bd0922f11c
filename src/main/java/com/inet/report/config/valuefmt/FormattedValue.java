package com.inet.report.config.valuefmt;

import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.PropertyMarker;
import com.inet.report.config.d.b.property.ChoiceItem2;
import com.inet.report.permission.PermissionStore;

import java.io.Serializable;

/**
 * Internal value class to handle formatted values like the design report object permision and persons. To get an
 * eventually correct representation don't use {@link #getValue()}. Use {@link #getValueAsString()}.
 */
public class FormattedValue extends ChoiceItem2 implements PropertyMarker {

    /**
     * Store the reource to convert the value in it readable presentation
     */
    private static ValueResolver resolver;
    /**
     * Format specification
     */
    private String               format;

    /**
     * For externalizable only.
     */
    protected FormattedValue() {
    }

    /**
     * Generate an object.
     * 
     * @param property the peoperty context of the given value
     */
    public FormattedValue( ConfigProperty property ) {
        super( property );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueAsString( String format ) {
        this.format = format;
        // The format string is also the source of the value: it is parsed by the shared resolver
        // and the result applied, so setResolver must have been called before any setValueAsString.
        setValue( resolver.fromString( format ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsString() {
        // The stored value is cast to PermissionStore; a value of any other type fails here with a
        // ClassCastException.
        return resolver.resolve( (PermissionStore)getValue(), format );
    }

    /**
     * The default value.
     * 
     * @return a default value
     */
    public PermissionStore createValue() {
        return new PermissionStore();
    }

    /**
     * Configure a resolver to handle values.
     * 
     * @param resolver the resolver to handle values.
     */
    public static void setResolver( ValueResolver resolver ) {
        // The resolver is static, so one call changes it for every FormattedValue instance.
        FormattedValue.resolver = resolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Serializable computeDefault() {
        // Each call returns a new, empty PermissionStore.
        return createValue();
    }

}
