package com.inet.report.font2;

import com.inet.report.ReportHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Track not embedded fonts and report them. This class is not thread safe.
 *
 */
public class UnembeddedFontTracker {

  private transient List<String> notEmbedded = new ArrayList<String>();

  /**
   * report all fonts that were used but not embedded
   */
  public void reportNotEmbedded() {
    if( notEmbedded.size() == 0 ) {
      return;
    }

    // Logs only in debug mode. The list is never cleared, so each call repeats every name
    // collected so far.
    if( ReportHelper.isDebug() ) {
      ReportHelper.debug("Following fonts are not embedded, see \"Font Path\"");
      for (String fontName : notEmbedded) {
        ReportHelper.debug("  - "+fontName);
      }
      ReportHelper.debug("");
    }
  }

  /**
   * Add a font that could not be embedded
   *
   * @param fontName the font name
   */
  public void addNotEmbedded(String fontName) {
    // Duplicates are detected with equals, so names that differ only in case are both kept.
    if(!notEmbedded.contains(fontName)) {
      notEmbedded.add(fontName);
    }
  }
}
