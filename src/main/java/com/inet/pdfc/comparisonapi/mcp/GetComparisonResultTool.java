/*
 * Looks up an existing comparison by the comparison_id argument. It reports it through the same
 * inherited buildComparisonResult that compare_pdfs uses, so both tools return results of the same
 * shape. An id that is not a valid GUID throws IllegalArgumentException, and an id the user cannot
 * reach becomes a tool error.
 */
package com.inet.pdfc.comparisonapi.mcp;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.plugin.webapi.api.mcp.McpCallContext;
import com.inet.plugin.webapi.api.mcp.McpToolResult;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The MCP tool "get_comparison_result": reports the state or the result of an existing comparison by comparison_id,
 * without uploading the PDFs again. Intended for comparisons that take longer than the compare_pdfs call waits for.
 */
class GetComparisonResultTool extends ComparisonToolBase {

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getName()
   */
  @Override
  public String getName()
  {
    return "get_comparison_result";
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getDescription()
   */
  @Override
  public String getDescription()
  {
    return "Returns the state or the result of an existing i-net PDFC comparison without uploading the PDFs again: "
        + "the number of content changes and of formatting or layout changes, "
        + "the first differences and the link to the interactive comparison.";
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getInputSchema()
   */
  @Override
  public Map<String, Object> getInputSchema()
  {
    return Map.of(
        "type", "object",
        "properties", Map.of("comparison_id", Map.of(
            "type", "string",
            "description", "The comparison_id returned by compare_pdfs.")),
        "required", List.of("comparison_id"),
        "additionalProperties", Boolean.FALSE
    );
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#isReadOnly()
   */
  @Override
  public boolean isReadOnly()
  {
    // Read-only, because it only reads an existing comparison and creates nothing.
    return true;
  }

  @Override
  McpToolResult execute( @Nonnull Map<String, Object> arguments, @Nonnull McpCallContext context, @Nonnull GUID user ) throws Exception
  {
    String comparisonIdString = requireStringArgument(arguments, "comparison_id");
    GUID comparisonId;
    try {
      // Text that is not a GUID is rethrown with the argument error message, keeping the parse
      // exception as the cause.
      comparisonId = GUID.valueOf(comparisonIdString);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(ComparisonAPIPlugin.MSG.getMsg("mcp.error.argument", "comparison_id"), e);
    }
    // A null result covers both an unknown id and one this user cannot access.
    ComparePersistence persistence = findAccessibleComparison(comparisonId, user);
    if (persistence == null) {
      // The message quotes the id exactly as the caller sent it.
      return McpToolResult.error(ComparisonAPIPlugin.MSG.getMsg("mcp.error.notFound", comparisonIdString));
    }
    // Built from the current state, so a comparison still running reports that state and can be
    // queried again later.
    return buildComparisonResult(persistence, context.request(), user);
  }
}
