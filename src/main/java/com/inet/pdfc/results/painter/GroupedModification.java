package com.inet.pdfc.results.painter;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;

/**
 * Wrapper around {@code Modification} holding additional data when rendering differences.
 */
public class GroupedModification {

  private Modification modification;
  private DiffGroup group;
  private boolean left;

  /**
   * @param m the modification
   * @param g the group
   * @param l {@code true} if the modification should be displayed on the left
   */
  public GroupedModification(Modification m, DiffGroup g, boolean l) {
    // The side is fixed when the object is built and is never worked out from the modification.
    modification = m;
    group = g;
    left = l;
  }

  /**
   * Gets the modification associated with this container.
   *
   * @return the modification
   */
  public Modification getModification() {
    return modification;
  }

  /**
   * Gets the difference group this modification belongs to.
   *
   * @return the containing group
   */
  public DiffGroup getGroup() {
    return group;
  }

  /**
   * Indicates whether the container should be rendered on the left.
   *
   * @return {@code true} if it should be rendered on the left side
   */
  public boolean isLeft() {
    return left;
  }

  /**
   * Checks whether the modification has elements to display on both sides.
   *
   * @return {@code true} if the modification has elements on both sides
   */
  public boolean hasElementsOnBothSides() {
    // This returns true only when both sides have at least one affected element. It returns false
    // if either side is empty.
    return modification.getAffectedElements(true).size() > 0 && modification.getAffectedElements(false).size() > 0;
  }

}
