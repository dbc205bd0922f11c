/*
 * Fills a ParamItem with authentication choices. An "automatic" entry always comes first, labelled
 * from a resource bundle for the current message locale. It is followed by one entry per
 * AuthenticationMethod extension from the plugin manager, in ascending priority order. Each
 * extension entry is built from the method's name and labelled with its display name for that
 * locale.
 */
package com.inet.report.config.license.provider;

import com.inet.b.AuthenticationMethod;
import com.inet.config.Configuration;
import com.inet.plugin.PluginManager;
import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.d.b.property.ParamItem;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Populate the authentication types.
 */
public class AuthenticationTypeProvider extends ValueProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void populate( Property prop, Configuration config )
    {
        // The cast assumes prop is a ParamItem; any other property type fails here with a
        // ClassCastException.
        addAuthenticationTypes( (ParamItem)prop, config );
    }

    /**
     * Add the authentication types to the list.
     *
     * @param prop the property to add the values to
     * @param config the configuration
     */
    public void addAuthenticationTypes( ParamItem prop, Configuration config )
    {
        List<AuthenticationMethod> extensions = PluginManager.getInstance().getExtensions( AuthenticationMethod.class );
        // Sorts the extension list in place by ascending getPriority, so a method with priority 1
        // is listed before one with priority 5.
        Collections.sort( extensions, new Comparator<AuthenticationMethod>()
        {
            private int compareByPriority( AuthenticationMethod am1, AuthenticationMethod am2 )
            {
                return Integer.compare( am1.getPriority(), am2.getPriority() );
            }

            @Override
            public int compare( AuthenticationMethod a1, AuthenticationMethod a2 )
            {
                return compareByPriority( a1, a2 );
            }
        } );

        Locale locale = Messages.getLocale();

        ChoiceItem<String> ci = new ChoiceItem<>( "automatic", "automatic" );
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.authentication.i18n.Authentication", locale );
            ci.setLabel( bundle.getString( "automatic" ) );
        }
        catch( MissingResourceException e )
        {
            // A missing bundle or key falls back to the plain text "automatic", so the entry is
            // still added.
            ci.setLabel( "automatic" );
        }
        // Added before the loop so "automatic" always precedes the extension choices.
        prop.addChoice( ci );
        for( AuthenticationMethod e : extensions )
        {
            ChoiceItem<String> ce = new ChoiceItem<>( e.name(), e.name() );
            ce.setLabel( e.getDisplayName( locale ) );
            prop.addChoice( ce );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<ParamItem> getType()
    {
        return ParamItem.class;
    }

}
