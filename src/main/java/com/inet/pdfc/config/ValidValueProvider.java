package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This class provides valid values for a property. They can be loaded dynamically.
 *
 *
 */
@PublicApi
public class ValidValueProvider
{
    private List<ValidValue> values;

    /**
     * Create a dynamic ValidValueProvider.
     *
     * @param values list of values
     */
    public ValidValueProvider( @Nonnull List<ValidValue> values )
    {
        // The list is kept by reference, so the caller's later changes show through
        // getValidValues.
        this.values = values;
    }

    /**
     * Create a stateless ValidValueProvider.
     *
     * @param values list of values
     */
    public ValidValueProvider( Object[] values )
    {
        // Each element becomes its toString text, which for an enum is the constant's string form.
        // A null array or null element throws NullPointerException.
        this.values = Arrays.asList(values).stream().map( t -> new DefaultValidValue(t.toString()) ).collect( Collectors.toList() );
    }

    /**
     * @return a List with all valid values of this property.
     */
    public List<ValidValue> getValidValues()
    {
        // Returns the internal list itself, not a copy.
        return values;
    }

    /**
     * The profile value, the display string and toString are all the same key.
     */
    private static class DefaultValidValue implements ValidValue
    {
        private String key;

        private DefaultValidValue( String key )
        {
            this.key = key;
        }

        @Override
        public String getProfileValue()
        {
            return key;
        }

        @Override
        public String getDisplayString()
        {
            return key;
        }

        @Override
        public String toString()
        {
            return key;
        }

    }

    /**
     * Possible value for a property
     *
     */
    @PublicApi
    public interface ValidValue
    {
        /**
         * The value used for a profile
         *
         * @return the profile value
         */
        public String getProfileValue();

        /**
         * A String to show the value in a UI
         *
         * @return the display value
         */
        public String getDisplayString();
    }
}
