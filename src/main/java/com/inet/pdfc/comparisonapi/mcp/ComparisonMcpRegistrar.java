/*
 * Registers one new instance each of three comparison MCP tools (comparing PDFs, getting a
 * comparison result, listing comparison profiles) with the plugin manager under the
 * McpToolProvider type, so the MCP layer can find them as tool providers.
 */
package com.inet.pdfc.comparisonapi.mcp;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.mcp.McpToolProvider;

import javax.annotation.Nonnull;

/**
 * Registers comparison MCP tools.
 */
public final class ComparisonMcpRegistrar {

    /**
     * Registers all comparison MCP tools.
     *
     * @param serverPluginManager plugin manager
     */
    public static void registerTools( @Nonnull ServerPluginManager serverPluginManager ) {
        serverPluginManager.register( McpToolProvider.class, new ComparePdfsTool() );
        serverPluginManager.register( McpToolProvider.class, new GetComparisonResultTool() );
        serverPluginManager.register( McpToolProvider.class, new ListComparisonProfilesTool() );
    }
}
