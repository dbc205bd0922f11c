package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.i18n.Msg;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the values of a profile that are no longer available, e.g. filters or languages of plugins that are not
 * installed.
 */
@InternalApi
@SuppressWarnings( "rawtypes" )
public class ProfileValidator
{
    /**
     * Checks the profile.
     * @param profile the profile
     * @param isDefault true if the profile is a default profile that can be restored
     * @return a message for each property with values that are not available, empty if the profile is valid
     */
    public Map<PDFCProperty, String> verifyConfig( IProfile profile, boolean isDefault )
    {
        Map<PDFCProperty, String> messages = new LinkedHashMap<>();
        for( PDFCProperty<?> property : PDFCProperty.values() )
        {
            List<String> missing = getMissingValues( profile, property );
            if( !missing.isEmpty() )
            {
                String key = isDefault ? "ProfileValidator.MissingValues.Default" : "ProfileValidator.MissingValues";
                messages.put( property, Msg.getMsg( key, getLabel( property ), String.join( ", ", missing ) ) );
            }
        }
        return messages;
    }

    /**
     * Removes the values that are not available from the profile.
     * @param profile the profile to change
     */
    public void cleanUp( IProfile profile )
    {
        for( PDFCProperty<?> property : PDFCProperty.values() )
        {
            List<String> missing = getMissingValues( profile, property );
            if( missing.isEmpty() )
            {
                continue;
            }
            if( property == PDFCProperty.FILTERS || property.getType() == Enum.class )
            {
                List<String> values = splitValues( profile.getString( property ) );
                values.removeAll( missing );
                profile.putValue( property, String.join( ",", values ) );
            }
            else
            {
                profile.putValue( property, String.valueOf( property.getDefaultValue() ) );
            }
        }
    }

    /**
     * Returns the label of the property as the profile settings show it: the one of the filter that has it, else the
     * text of "Settings." and its name.
     */
    private static String getLabel( PDFCProperty<?> property )
    {
        for( ISortFilterFactory factory : ServerPluginManager.getInstance().get( ISortFilterFactory.class ) )
        {
            if( factory.getFilterProperties().contains( property ) )
            {
                return factory.getPropertyName( property );
            }
        }
        return Msg.getMsg( "Settings." + property.name() );
    }

    /**
     * Returns the values of the property in the profile that are not available.
     */
    private static List<String> getMissingValues( IProfile profile, PDFCProperty<?> property )
    {
        List<String> available = new ArrayList<>();
        if( property == PDFCProperty.FILTERS )
        {
            available.addAll( FilterFactory.getAvailableInputFilterKeys() );
            available.addAll( FilterFactory.getAvailableResultFilterKeys() );
            available.add( FilterFactory.FIXED_ORDER_KEYWORD );
        }
        else if( property.getAvailableValues() != null && !property.getAvailableValues().isEmpty() && !property.isDeprecated() )
        {
            property.getAvailableValues().forEach( v -> available.add( v.getProfileValue() ) );
        }
        else
        {
            return new ArrayList<>();
        }
        List<String> missing = new ArrayList<>();
        for( String value : splitValues( profile.getString( property ) ) )
        {
            if( available.stream().noneMatch( value::equalsIgnoreCase ) )
            {
                missing.add( value );
            }
        }
        return missing;
    }

    /**
     * Splits a stored value into its entries.
     */
    private static List<String> splitValues( String value )
    {
        List<String> values = new ArrayList<>();
        for( String entry : value.split( "," ) )
        {
            if( !entry.trim().isEmpty() )
            {
                values.add( entry.trim() );
            }
        }
        return values;
    }
}
