/*
 * Reports the profiles visible to the calling user, the default profile id and the user's
 * comparison limits. It returns them both as structured data and as a localized summary message.
 * Profile ids and names come from the profile persistence manager. The quota limits are added only
 * when a ContingentManager instance is available; otherwise only the fixed file size limit is
 * listed.
 */
package com.inet.pdfc.comparisonapi.mcp;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.mcp.McpCallContext;
import com.inet.plugin.webapi.api.mcp.McpToolResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The MCP tool "list_comparison_profiles": lists the comparison profiles accepted by compare_pdfs, the default
 * profile and the limits of the comparisons on this server.
 */
class ListComparisonProfilesTool extends ComparisonToolBase {

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getName()
   */
  @Override
  public String getName()
  {
    return "list_comparison_profiles";
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getDescription()
   */
  @Override
  public String getDescription()
  {
    return "Lists the i-net PDFC comparison profiles that compare_pdfs accepts, the default profile, "
        + "and the limits for comparisons on this server "
        + "(maximum file size; comparisons, pages and storage per user, where 0 means unlimited).";
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getInputSchema()
   */
  @Override
  public Map<String, Object> getInputSchema()
  {
    // Takes no arguments, and additionalProperties false rejects any that are sent.
    return Map.of("type", "object", "properties", Map.of(), "additionalProperties", Boolean.FALSE);
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#isReadOnly()
   */
  @Override
  public boolean isReadOnly()
  {
    return true;
  }

  @Override
  McpToolResult execute( @Nonnull Map<String, Object> arguments, @Nonnull McpCallContext context, @Nonnull GUID user ) throws Exception
  {
    List<Map<String, Object>> profiles = new ArrayList<>();
    // Only profiles visible to this user are listed, in the order the manager returns them.
    for (ProfilePersistence profile : ComparisonAPIHelper.getProfilePersistenceManager().getAllProfiles(user)) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("id", profile.getGUID().toString());
      entry.put("name", profile.getName());
      profiles.add(entry);
    }
    Map<String, Object> limits = new LinkedHashMap<>();
    // A fixed value of 20, not read from any server setting.
    limits.put("max_file_size_mb", 20L);
    ContingentManager contingentManager = ServerPluginManager.getInstance().getSingleInstance(ContingentManager.class);
    // Without a ContingentManager, the limits hold only max_file_size_mb.
    if (contingentManager != null) {
      limits.put("comparisons", contingentManager.getQuotaValue(ContingentManager.QUOTA_TYPE.comparisons, user));
      limits.put("pages", contingentManager.getQuotaValue(ContingentManager.QUOTA_TYPE.pages, user));
      // The hdd quota is divided by 1024 × 1024 = 1,048,576 for storage_mb; a quota of 0, meaning
      // unlimited, stays 0.
      limits.put("storage_mb", contingentManager.getQuotaValue(ContingentManager.QUOTA_TYPE.hdd, user) / (1024 * 1024));
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("profiles", profiles);
    result.put("default_profile", ComparePdfsTool.DEFAULT_PROFILE_ID);
    result.put("limits", limits);
    String profileNames = profiles.stream().map(p -> String.valueOf(p.get("name"))).collect(Collectors.joining(", "));
    // Uses the default profile's display name when it is among the listed profiles, comparing
    // string ids; otherwise the id itself appears in the message.
    String defaultName = profiles.stream()
        .filter(p -> ComparePdfsTool.DEFAULT_PROFILE_ID.equals(p.get("id")))
        .map(p -> String.valueOf(p.get("name")))
        .findFirst()
        .orElse(ComparePdfsTool.DEFAULT_PROFILE_ID);
    // The localized message gets the joined profile names and the default name, while the map
    // carries the full data.
    return McpToolResult.success(ComparisonAPIPlugin.MSG.getMsg("mcp.result.profiles", profileNames, defaultName), result);
  }
}
