package com.inet.report.config.license.provider;

import com.inet.config.Configuration;
import com.inet.report.config.font.FontDescriptor;
import com.inet.report.config.font.LocalFontProvider;
import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.TextFlagProperty;

import java.util.List;

/**
 * Adds the locally available fonts as choices.
 */
public class ConfigItemListProvider extends ValueProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void populate( Property parent, Configuration config )
    {
        // The cast matches getType. A property of any other type throws ClassCastException.
        addConfigItems( (TextFlagProperty)parent, config );
    }

    @Override
    public Class<TextFlagProperty> getType()
    {
        return TextFlagProperty.class;
    }

    /**
     * Create fonts from local system fonts.
     * 
     * @param dest the destination list.
     * @param config unused.
     */
    public void addConfigItems( TextFlagProperty dest, Configuration config )
    {
        LocalFontProvider lfp = LocalFontProvider.getInstance2();
        List<FontDescriptor> fds = lfp.getAvailableFonts();
        // A null font list adds no choices.
        if( fds != null )
        {
            for( FontDescriptor fd : fds )
            {
                // standard fonts are only added if the flag is set
                if( dest.isFlag() || !lfp.isStandard( fd ) )
                {
                    // Choices are appended without clearing the list, with the localized name as
                    // label and the font name as value.
                    dest.getChoices().add( new ChoiceItem( fd.getLocalizedName(), fd.getName(), null ) );
                }
            }
        }
    }

}
