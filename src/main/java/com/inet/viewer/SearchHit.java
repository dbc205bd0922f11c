package com.inet.viewer;

/**
 * A match found by the search
 *
 */
class SearchHit {
  /**
   * Start position within the page
   */
  final int startIndex;

  /**
   * End position within the page
   */
  final int endIndex;

  /**
   * coordinate
   */
  final int x, y;
  
  /**
   * group number
   */
  final int group;

  /**
   * Creates a new SearchHit instance
   * @param startIndex start position within the page
   * @param endIndex end position within the page
   * @param x x coordinate 
   * @param y y coordinate
   * @param group group number
   */
  public SearchHit(int startIndex, int endIndex, int x, int y, int group) {
    super();
    // Positions and coordinates are stored as read from the search response; no order between
    // start and end is enforced.
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.x = x;
    this.y = y;
    this.group = group;
  }
}
