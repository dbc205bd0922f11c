// Stand-in for the platform's interface com.inet.plugin.webapi.api.mcp.McpTool (the maker's platform is not served by any registry).
package com.inet.plugin.webapi.api.mcp;

import java.util.Map;

/**
 * A tool that the MCP endpoint of the host lists and calls.
 */
public interface McpTool {

    /**
     * @return the name of the tool
     */
    String getName();

    /**
     * @return the description of the tool for the client
     */
    String getDescription();

    /**
     * @return the JSON schema of the arguments
     */
    Map<String, Object> getInputSchema();

    /**
     * @return the meta data of the tool for the client, null for none
     */
    default Map<String, Object> getMeta() {
        return null;
    }

    /**
     * @return true if the tool changes nothing
     */
    boolean isReadOnly();
}
