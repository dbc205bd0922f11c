// Stand-in for the platform's interface com.inet.plugin.webapi.api.mcp.McpToolProvider (the maker's platform is not served by any registry).
package com.inet.plugin.webapi.api.mcp;

import java.util.Map;

/**
 * A tool of a plugin, registered as extension with the plugin manager.
 */
public interface McpToolProvider extends McpTool {

    /**
     * @return the path of the web API whose sign-in the tool uses
     */
    String getAuthenticationPath();

    /**
     * @param context the call context
     * @return true if the current user can use the tool
     */
    boolean isAvailable( McpCallContext context );

    /**
     * Runs the tool.
     *
     * @param arguments the arguments
     * @param context the call context
     * @return the result
     * @throws Exception if the tool fails
     */
    McpToolResult call( Map<String, Object> arguments, McpCallContext context ) throws Exception;
}
