package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.model.Comparison;

/**
 * Event payload for a comparison. The removed flag tells the receiver whether the comparison was
 * removed rather than changed.
 */
@JsonData
public class ComparisonChanged {

  private Comparison comparison;

  private boolean removed;

  public ComparisonChanged() {
    // constructor for JSON deserialization
  }

  public ComparisonChanged(Comparison comparison, boolean removed) {
    this.comparison = comparison;
    this.removed = removed;
  }

  /**
   * @return the changed comparison
   */
  public Comparison getComparison() {
    return comparison;
  }

  /**
   * @return true if the comparison was removed
   */
  public boolean isRemoved() {
    return removed;
  }

}
