/*
 * Registers the text transform filter and its profile UI with the plugin manager, and defines the
 * TRANSFORM_OPERATIONS profile property, defaulting to REPLACE_IDENTICAL. The property is built
 * once in a static initializer, and the filter reads it in setProfile to choose its operations.
 * Help is registered under the "comparison" topic, and the init, reset and restart hooks do
 * nothing.
 */
package com.inet.pdfc.filter.texttransform;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.texttransform.structure.TextTransformProfileUI;
import com.inet.pdfc.generator.filter.IFilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.Arrays;

/**
 * Plugin to register the TextTransformFilter
 */
@PluginInfo( id = "filter.texttransform", //
        dependencies = "pdfc", optionalDependencies = "pdfcserver;help", //
        group = "pdfc.filter;comparisons;pdfc.ocr", //
        version = "26.10.216", //
        icon = "com/inet/pdfc/filter/texttransform/structure/texttransform_48.png")
public class TextTransformPlugin implements ServerPlugin {
    /**
     * Allows to configure the transformation operations that should be used.
     */
    public static final PDFCProperty<TransformOperation> TRANSFORM_OPERATIONS;

    static {
        PDFCProperty<TransformOperation> property;
        // If building the property throws, the error is logged and an existing property of that
        // name is looked up with valueOf instead, so the static field still gets a value.
        try {
            property = new PDFCProperty<>("TRANSFORM_OPERATIONS", //
                    TransformOperation.class, //
                    TransformOperation.REPLACE_IDENTICAL);
        } catch (Throwable th) {
            PDFCCore.LOGGER_CORE.error(th);
            property = (PDFCProperty<TransformOperation>)PDFCProperty.valueOf("TRANSFORM_OPERATIONS");
        }
        TRANSFORM_OPERATIONS = property;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer helpProvider) {
        helpProvider.add(new HelpProviderImpl("comparison", 2525, (Permission)null) {});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager pluginManager) {
        // The ID literal must equal TextTransformFilter.FILTER_NAME, because the profile UI turns
        // the filter on or off by adding that name to the FILTERS list or removing it.
        pluginManager.register(ISortFilterFactory.class, new SortFilterFactoryBase("TEXTTRANSFORM", TextTransformFilter.class, //
                Arrays.asList(IFilterFactory.FLAG.isDefault, IFilterFactory.FLAG.internal), //
                new PDFCProperty[] { //
                        TRANSFORM_OPERATIONS //
                }));

        // The UI stores REPLACE_IDENTICAL for "normalize" and both operations for "confusables",
        // and the filter applies them in enum order.
        pluginManager.register(ProfileUIBuilderExtension.class, new TextTransformProfileUI());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager configuration) {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // not used
    }
}
