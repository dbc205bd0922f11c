package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;

/**
 * Wrapper for modification in the result
 */
@InternalApi
public class HighlightedDiffInfo {

  private Modification diff;

  private DiffGroup group;

  private boolean left;

  /**
   * Create info
   * @param diff the modification
   * @param group the group of the modification
   * @param left the side flag
   */
  public HighlightedDiffInfo(Modification diff, DiffGroup group, boolean left) {
    // Values are stored as given without null checks. hasTwoDiffs needs diff to be non-null.
    this.diff = diff;
    this.group = group;
    this.left = left;
  }

  /**
   * @return the diff
   */
  public Modification getDiff() {
    return diff;
  }

  /**
   * @return the group
   */
  public DiffGroup getGroup() {
    return group;
  }

  /**
   * @return the left
   */
  public boolean isLeft() {
    return left;
  }

  /**
   * @return true if the modification has entries in old and new file.
   */
  public boolean hasTwoDiffs() {
    // This needs at least one affected element for both getAffectedElements(true) and
    // getAffectedElements(false).
    return diff.getAffectedElements( true ).size() > 0 && diff.getAffectedElements( false ).size() > 0;
  }
}
