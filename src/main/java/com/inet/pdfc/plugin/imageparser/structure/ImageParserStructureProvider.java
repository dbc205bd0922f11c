/*
 * Describes where the image parser settings appear in the configuration tree and how they are
 * checked and saved. The framework asks level by level, and each method answers only for its
 * parent key: under "group.parser" it adds the "categorie.img" category, under that the
 * "group.image" property group, and under that the DPI and USE_REF_DOC_SCALE properties of
 * ImageParserPlugin. validate checks the DPI range, and save stores these two properties itself
 * while passing every other property to the base class.
 */
package com.inet.pdfc.plugin.imageparser.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.pdfc.plugin.imageparser.ImageParserPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the configuration structure of the image parser: the resolution of images and the use of the reference
 * document's scale.
 */
public class ImageParserStructureProvider extends AbstractStructureProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean showOnlyModifiedOrAdvanced, @Nonnull ConfigStructureSettings settings ) {
        // no own groups; the category is added to the existing parser group
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean showOnlyModifiedOrAdvanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        // Only the parser group gets the image category; for any other group this provider adds
        // nothing.
        if( "group.parser".equals( group ) ) {
            categories.add( new ConfigCategory( 402, "categorie.img", translate( settings, "categorie.img" ), "parser.image" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable URL getCategoryIcon( @Nonnull String category ) {
        // The icon is a resource found relative to this class; any other category gets no icon
        // from here.
        return "categorie.img".equals( category ) ? getClass().getResource( "parser_img_48.png" ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String category,
                                     boolean showOnlyModifiedOrAdvanced, @Nonnull ConfigStructureSettings settings ) {
        if( "categorie.img".equals( category ) ) {
            // Other categories get no property groups from this provider.
            configPropertyGroups.add( new ConfigPropertyGroup( 101, "group.image", translate( settings, "group.image" ) ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroup, boolean showOnlyModifiedOrAdvanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        if( !"group.image".equals( propertyGroup ) ) {
            return;
        }
        // Both properties take their label from the translation of their key and their tooltip
        // from the key plus ".tooltip"; the DPI field shows the current value from the settings
        // next to the plug-in's default.
        String dpi = ImageParserPlugin.DPI.getKey();
        configProperties.add( new ConfigProperty( 10, dpi, getDefaultType( ImageParserPlugin.DPI ), translate( settings, dpi ), settings.getValue( ImageParserPlugin.DPI ),
                                                  translate( settings, dpi + ".tooltip" ), ImageParserPlugin.DPI.getDefault() ) );
        String useRef = ImageParserPlugin.USE_REF_DOC_SCALE.getKey();
        configProperties.add( new BooleanConfigProperty( 20, useRef, translate( settings, useRef ), null, translate( settings, useRef + ".tooltip" ),
                                                         settings.getValue( ImageParserPlugin.USE_REF_DOC_SCALE ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                          @Nonnull ArrayList<ConfigConditionAction> validationActions, @Nonnull ConfigStructureSettings settings ) {
        // A null category is treated like the image category, so a validation of everything also
        // checks that DPI lies between 10 and 2400; the validator is given validationMessages to
        // fill.
        if( category == null || "categorie.img".equals( category ) ) {
            new ConfigValidator( validationMessages, settings ).validateNumberRange( ImageParserPlugin.DPI, 10L, 2400L );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String property, String value, @Nonnull ConfigStructureSettings settings ) {
        if( ImageParserPlugin.DPI.getKey().equals( property ) || ImageParserPlugin.USE_REF_DOC_SCALE.getKey().equals( property ) ) {
            // An empty value is saved as null, the same as no value, so clearing a field and
            // leaving it unset end the same way.
            settings.save( property, value == null || value.isEmpty() ? null : value );
            return ConfigStructure.SaveState.SAVE;
        }
        // Any other property is left to the base class, which decides its own save state.
        return super.save( property, value, settings );
    }
}
