// Stand-in for the platform's class com.inet.plugin.webapi.api.mcp.McpToolResult (the maker's platform is not served by any registry).
package com.inet.plugin.webapi.api.mcp;

import java.util.Map;

/**
 * The result of an MCP tool: a text for the client and optional structured data.
 */
public class McpToolResult {

    private final String text;

    private final Map<String, Object> details;

    private final boolean error;

    private McpToolResult( String text, Map<String, Object> details, boolean error ) {
        this.text = text;
        this.details = details;
        this.error = error;
    }

    /**
     * @param text the text
     * @param details the structured data
     * @return a successful result
     */
    public static McpToolResult success( String text, Map<String, Object> details ) {
        return new McpToolResult( text, details, false );
    }

    /**
     * @param text the error message
     * @return a failed result
     */
    public static McpToolResult error( String text ) {
        return new McpToolResult( text, null, true );
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @return the structured data, null for none
     */
    public Map<String, Object> getDetails() {
        return details;
    }

    /**
     * @return true if the tool failed
     */
    public boolean isError() {
        return error;
    }
}
