/*
 * Adds a checkbox to the OCR group of the profile editor that turns the CMap patch filter on or
 * off, and writes that choice back to the profile. The checkbox starts checked when the profile's
 * filter list already holds "CMAPPATCH". On apply, the name is added to or removed from that list.
 * The label, tooltip and help text all come from the shared messages bundle.
 */
package com.inet.pdfc.filter.cmappatch.profile;

import com.inet.classloader.I18nMessages;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.cmappatch.CMapPatchPlugin;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Module profile UI extension for the CMap patch filter {@code CMAPPATCH}.
 *
 */
public class CMapPatchProfileUI implements ProfileUIBuilderExtension {

    private static final I18nMessages messages = new I18nMessages( "com.inet.pdfc.filter.cmappatch.structure.i18n.ConfigStructure",
            CMapPatchProfileUI.class );

    @Override
    public void fillProfileUI( @Nonnull UIBuilder builder, @Nonnull IProfile profile ) throws ClientMessageException {
        // Label, tooltip and help text are read under the filter key, the key plus ".tooltip" and
        // the key plus ".help".
        PdfcCheckboxBuilder.create( builder.group( "pdfc.group.ocr", null ), CMapPatchPlugin.FILTER_KEY.getKey(),
                getMessage( CMapPatchPlugin.FILTER_KEY.getKey() ), getMessage( CMapPatchPlugin.FILTER_KEY.getKey() + ".tooltip" ),
                getHelpContent( CMapPatchPlugin.FILTER_KEY.getKey() ) );
        // The default reflects the stored profile, so reopening the editor shows the state last
        // applied.
        builder.defaultValue( CMapPatchPlugin.FILTER_KEY.getKey(),
                profile.containsListValue( PDFCProperty.FILTERS, "CMAPPATCH" ) );
    }

    @Override
    public void validateProfileUI( @Nonnull IProfile profile, @Nonnull Map<String, Object> values )
            throws ClientMessageException {
        // no extra-validation required
    }

    @Override
    public void applyProfileUI( @Nonnull IProfile profile, @Nonnull Map<String, Object> values )
            throws ClientMessageException {
        // When the submitted values lack this key, the filter list is left as it is.
        if( values.containsKey( CMapPatchPlugin.FILTER_KEY.getKey() ) ) {
            setFilterEnabled( profile, PDFCProperty.FILTERS, "CMAPPATCH",
                    toBoolean( values.get( CMapPatchPlugin.FILTER_KEY.getKey() ) ) );
        }
    }

    private static void setFilterEnabled( @Nonnull IProfile profile, @Nonnull PDFCProperty<?> property,
            @Nonnull String filterName, boolean enabled ) {
        if( enabled ) {
            profile.addListValue( property, filterName );
        } else {
            profile.removeListValue( property, filterName );
        }
    }

    private static boolean toBoolean( Object value ) {
        // A Boolean is used as is; anything else goes through its text, so "TRUE" gives true while
        // "yes" or null ("null") gives false.
        return value instanceof Boolean ? (Boolean)value : Boolean.parseBoolean( String.valueOf( value ) );
    }

    private static @Nonnull String getMessage( @Nonnull String key ) {
        return messages.getMsg( key );
    }

    private static @Nullable PdfcHelpContent getHelpContent( @Nonnull String key ) {
        return PdfcHelpContent.fromMessages( messages, key + ".help" );
    }
}
