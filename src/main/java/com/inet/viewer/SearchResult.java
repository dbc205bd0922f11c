/*
 * Holds one search match with its surrounding text, each part HTML-escaped, plus a ready HTML
 * label that bolds the match and is returned by toString.
 */
package com.inet.viewer;

/**
 * A search result
 * 
 */
class SearchResult {
  SearchHit[] hits;
  final String before;
  final String match;
  final String after;
  final String html;
  final int group;

  SearchResult(String before, String match, String after, SearchHit[] hits) {
    super();
    this.hits = hits;
    this.before = Log2.encodeHtml(before);
    this.match = Log2.encodeHtml(match);
    this.after = Log2.encodeHtml(after);
    // Null hits give an invalid-result label. An empty array keeps the normal label but, like
    // null, sets group to -1.
    if (hits != null) {
      if (hits.length > 0) {
        group = hits[0].group;
      } else {
        group = -1;
      }
      html = "<html>..." + this.before + " <b>" + this.match + "</b> " + this.after + "...</html>";
    } else {
      html = "<html>&lt;invalid result&gt;</html>";
      group = -1;
    }
  }

  /**
   * returns an HTML string
   */
  @Override
  public String toString() {
    return html;
  }
}
