/*
 * Turns the differences JSON of a comparison into three counts and a short list of entries. parse
 * reads the top-level "differences" array and sorts each map element into content, formatting or
 * other by its modificationType. It keeps a reduced entry for the first 20 of them. The getters
 * then expose the fixed counts and that entry list.
 */
package com.inet.pdfc.comparisonapi.mcp;

import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The differences of a comparison, categorized as content changes (text has been added, removed or replaced),
 * formatting changes and changes of other elements.
 */
final class DiffSummary {

  private final int contentCount;

  private final int formatCount;

  private final int otherCount;

  /**
   * At most 20 maps, each holding page, category, type, element and message keys in that order.
   */
  private final List<Map<String, Object>> entries;

  private DiffSummary( int contentCount, int formatCount, int otherCount, @Nonnull List<Map<String, Object>> entries )
  {
    this.contentCount = contentCount;
    this.formatCount = formatCount;
    this.otherCount = otherCount;
    this.entries = entries;
  }

  /**
   * Parses the differences JSON of a comparison. Only the first 20 differences are kept as entries.
   */
  @SuppressWarnings("unchecked")
  static @Nonnull DiffSummary parse( @Nonnull String differencesJson )
  {
    List<Object> differences = Collections.emptyList();
    // A blank string, or JSON without a "differences" list, yields zero counts and no entries.
    if (!differencesJson.isBlank()) {
      Object json = new Json().fromJson(differencesJson, Object.class);
      if (json instanceof Map && ((Map<String, Object>)json).get("differences") instanceof List) {
        differences = (List<Object>)((Map<String, Object>)json).get("differences");
      }
    }
    int contentCount = 0;
    int formatCount = 0;
    int otherCount = 0;
    List<Map<String, Object>> entries = new ArrayList<>();
    for (Object o : differences) {
      // Elements that are not JSON objects are skipped and counted nowhere.
      if (!(o instanceof Map)) {
        continue;
      }
      Map<String, Object> difference = (Map<String, Object>)o;
      // A missing modificationType becomes "" and is therefore counted as other.
      String modificationType = Objects.toString(difference.get("modificationType"), "");
      String category = categorize(modificationType);
      switch (category) {
        case "content":
          contentCount++;
          break;
        case "formatting":
          formatCount++;
          break;
        default:
          otherCount++;
      }
      // The counts cover every difference, but entries stop at 20; with 25 differences the total
      // is 25 and the list holds the first 20.
      if (entries.size() < 20) {
        Map<String, Object> entry = new LinkedHashMap<>();
        // pageNumber is copied as parsed and may be null.
        entry.put("page", difference.get("pageNumber"));
        entry.put("category", category);
        entry.put("type", modificationType);
        entry.put("element", Objects.toString(difference.get("mediaType"), ""));
        entry.put("message", normalizeMessage(Objects.toString(difference.get("message"), "")));
        entries.add(entry);
      }
    }
    return new DiffSummary(contentCount, formatCount, otherCount, entries);
  }

  private static @Nonnull String categorize( @Nonnull String modificationType )
  {
    return switch (modificationType) {
      case "add", "remove", "replace" -> "content";
      case "attributeDifference" -> "formatting";
      default -> "other";
    };
  }

  private static @Nonnull String normalizeMessage( @Nonnull String message )
  {
    String singleLine = message.replaceAll("\\s+", " ").trim();
    // Runs of whitespace become single spaces; a 350-character message keeps its first 300
    // characters plus "...", 303 characters in all.
    return singleLine.length() <= 300 ? singleLine : singleLine.substring(0, 300) + "...";
  }

  int getTotal()
  {
    // Equals the number of map elements in the array.
    return contentCount + formatCount + otherCount;
  }

  int getContentCount()
  {
    return contentCount;
  }

  int getFormatCount()
  {
    return formatCount;
  }

  int getOtherCount()
  {
    return otherCount;
  }

  @Nonnull List<Map<String, Object>> getEntries()
  {
    // Returns the internal list itself, not a copy.
    return entries;
  }
}
