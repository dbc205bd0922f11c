// Stand-in for the platform's class com.inet.plugin.webapi.api.mcp.McpCallContext (the maker's platform is not served by any registry).
package com.inet.plugin.webapi.api.mcp;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The context of a call of an MCP tool.
 *
 * @param request the HTTP request of the call
 */
public record McpCallContext( HttpServletRequest request ) {
}
