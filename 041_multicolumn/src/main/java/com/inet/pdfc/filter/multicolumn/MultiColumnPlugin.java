/*
 * Plugin entry point that makes the multi-column filter available. registerExtension registers a
 * factory that creates MultiColumnFilter under FILTER_KEY, plus a visualization using the filter's
 * outline color. The configuration structure provider is added only when the server plugin is
 * loaded. The lifecycle methods do nothing.
 */
package com.inet.pdfc.filter.multicolumn;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.multicolumn.structure.MultiColumnStructureProvider;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin class.
 */
@PluginInfo(
        id = "filter.multicolumn",
        dependencies = "pdfc",
        optionalDependencies = "pdfcserver;help",
        description = "The multi column filter should be activated whenever the content is structured in several columns.",
        description_de = "Dieser Filter sollte verwendet werden, wenn der Inhalt in mehreren Spalten angeordnet ist.",
        group="pdfc.filter",
        version="6.2",
        icon = "com/inet/pdfc/filter/multicolumn/structure/multicolumn_48.png")
public class MultiColumnPlugin implements ServerPlugin {
	
	/**
	 * Key of the filter.
	 */
	public static final String FILTER_KEY = "MULTICOLUMN";

	@Override
	public void init( ServerPluginManager buildContext ) {
		//nothing to do here
	}

	@Override
	public void reset() {
	}

	@Override
	public void restart() {
	}
	
	@Override
	public void registerHelp( HelpProviderContainer container) {
		// Adds help under the comparison topic with the given number and no keywords.
		container.add(new HelpProviderImpl("comparison", 2530, null) {
		}, new String[0]);
	}

	@Override
	public void registerExtension( ServerPluginManager serverPluginManager ) {
		// The factory is given no configurable properties.
		serverPluginManager.register( ISortFilterFactory.class, 
			new SortFilterFactoryBase(FILTER_KEY, MultiColumnFilter.class, new PDFCProperty[0]) );
		serverPluginManager.register( SortFilterVisualization.class, 
			new SortFilterVisualization(FILTER_KEY, MultiColumnFilter.OUTLINE_COLOR, getClass()));
		// Registered only when the optional pdfcserver dependency is present.
		if (serverPluginManager.isPluginLoaded("pdfcserver")) {
			serverPluginManager.register(ConfigStructureProvider.class, new MultiColumnStructureProvider());
		}
	}
}
