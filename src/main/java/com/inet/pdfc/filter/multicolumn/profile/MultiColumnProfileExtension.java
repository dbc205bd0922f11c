/*
 * Shows the multi-column filter as a checkbox in the enhancement group of the profile dialog and
 * maps it to the FILTERS list of the profile. fillProfileUI checks the box when the list holds the
 * filter key. applyProfileUI adds or removes that key according to the submitted value. Nothing is
 * validated.
 */
package com.inet.pdfc.filter.multicolumn.profile;

import com.inet.classloader.I18nMessages;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.multicolumn.MultiColumnPlugin;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Adds the multi-column checkbox to the enhancement group of the profile and stores it as the
 * {@code MULTICOLUMN} entry of the profile's filter list.
 */
public class MultiColumnProfileExtension implements ProfileUIBuilderExtension {

    /**
     * The form key is the filter key with "pdfc.filter." in front; it also names the label,
     * tooltip and help messages.
     */
    private static final String KEY = "pdfc.filter." + MultiColumnPlugin.FILTER_KEY;

    private static final I18nMessages messages =
            new I18nMessages( "com.inet.pdfc.filter.multicolumn.structure.i18n.ConfigStructure", MultiColumnProfileExtension.class );

    @Override
    public void fillProfileUI( @Nonnull UIBuilder ui, @Nonnull IProfile profile ) throws ClientMessageException {
        PdfcCheckboxBuilder.create( ui.group( "pdfc.group.enhancement", null ), KEY, messages.getMsg( KEY ),
                                    messages.getMsg( KEY + ".tooltip" ), PdfcHelpContent.fromMessages( messages, KEY + ".help" ) );
        ui.defaultValue( KEY, profile.containsListValue( PDFCProperty.FILTERS, MultiColumnPlugin.FILTER_KEY ) );
    }

    @Override
    public void validateProfileUI( @Nonnull IProfile profile, @Nonnull Map<String, Object> values ) throws ClientMessageException {
        // nothing to validate
    }

    @Override
    public void applyProfileUI( @Nonnull IProfile profile, @Nonnull Map<String, Object> values ) throws ClientMessageException {
        // When the key is absent, e.g. because the form did not send it, the filter list is left
        // as it is.
        if( values.containsKey( KEY ) ) {
            Object value = values.get( KEY );
            // A Boolean is used directly and anything else by its string form, so only "true" in
            // any case turns the filter on; null becomes "null" and turns it off.
            if( value instanceof Boolean ? (Boolean)value : Boolean.parseBoolean( String.valueOf( value ) ) ) {
                profile.addListValue( PDFCProperty.FILTERS, MultiColumnPlugin.FILTER_KEY );
            } else {
                profile.removeListValue( PDFCProperty.FILTERS, MultiColumnPlugin.FILTER_KEY );
            }
        }
    }
}
