package com.inet.pdfc.generator.model;

import com.inet.pdfc.i18n.Messages;

import inet.elements.PagedElement;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.List;

/**
 * A {@link DiffGroup} spans a single difference in a PDF: A removed text paragraph,
 * an added image, an overall paragraph change including both...
 */
public abstract class DiffGroup implements Serializable {

  /**
   * The flag is false only for OnlyPagesWithDiffs and Sync, the two types that mark nothing
   * themselves.
   */
  public enum GroupType {
    /**
     * Any elements where removed (if in first) and/or added (if in second)
     */
    AddedOrRemoved(true),
    /**
     *  Any elements where replaced: All elements are both in first and second, but their type indicates a replacement:<br>
     *  E.g. An image in first replaced by a shape in second
     */
    Replaced(true),
    /**
     * Any elements where modified: The elements in first and second are of the same kind, but their attributes differ.
     */
    Modified(true),
    /**
     * The Metadata between first and second have changed.
     */
    MetadataChanged(true),
    /**
     * Used when only pages with Diffs shall be displayed.
     */
    OnlyPagesWithDiffs(false),
    /**
     * The two pages are completely the same, nothing is to be marked!
     */
    Sync(false);

    /**
     * Sync is left out of this list. The array is shared, so a caller writing into it changes what
     * every later call sees.
     */
    private static final GroupType[] visibleValues = new GroupType[]{AddedOrRemoved, Replaced, Modified, MetadataChanged, OnlyPagesWithDiffs};
    private boolean typePainted;

    GroupType(boolean typePainted) {
      this.typePainted = typePainted;
    }

    public boolean isTypePainted() {
      return typePainted;
    }

    public static GroupType[] valuesVisible() {
      return visibleValues;
    }

    /**
     * The message key is "Settings." plus the constant name, e.g. "Settings.Modified", so renaming
     * a constant needs a matching message key.
     */
    public String getLocalizedName() {
      return Messages.getMsg("Settings." + name());
    }

  }

  public abstract List<PagedElement> getRemovedElements();

  public abstract List<PagedElement> getAddedElements();

  public abstract Rectangle getBounds(boolean before);

  public abstract int getDifferencesCount();

  public abstract IDiffGroupBounds getBoundingElements();

  public abstract GroupType getType();

  /**
   * In DiffGroupImpl, the element getters can rebuild their lists from the modifications.
   */
  @Override
  public String toString() {
    return getType().name() + ": " + getRemovedElements() + " -> " + getAddedElements();
  }

  public abstract List<Modification> getModifications();

}
