/*
 * Records one change between the first and second document as an element list for each side plus
 * optional attribute differences, and derives its kind from the group type it came from. The list
 * constructor enforces the group type's rules. An AddedOrRemoved change must have elements on
 * exactly one side and no attribute differences. Replaced accepts any lists, and every other group
 * type needs at least one attribute difference. Display text comes from ModificationFormatter.
 */
package com.inet.pdfc.generator.model;

import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.diff.AttributeDifference;

import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Modification {

  public enum ModificationType {
    add,
    remove,
    replace,
    attributeDifference
  }

  private ModificationType modificationType;
  private List<PagedElement> primaryElements;
  private List<PagedElement> secondaryElements;
  private List<AttributeDifference<?>> attributeDifferences;
  private GroupType sourceType;

  public Modification(GroupType type, PagedElement primary, PagedElement secondary, List<AttributeDifference<?>> attributeDifferences) {
    // Java requires this(...) to come first, so the list constructor validates before the null
    // check below runs; a null element still gives a list of size one there.
    this(type, new ArrayList<PagedElement>(Arrays.asList(primary)), new ArrayList<PagedElement>(Arrays.asList(secondary)), attributeDifferences);
    if (primary == null || secondary == null) {
      throw new IllegalArgumentException("Cannot create a modification for null-elements!");
    }
  }

  public Modification(GroupType type, List<PagedElement> primary, List<PagedElement> secondary, List<AttributeDifference<?>> attributeDifferences) {
    // Null lists become empty ones, so the size checks and getAffectedElements never see null.
    if (primary == null) {
      primary = new ArrayList<PagedElement>();
    }
    if (secondary == null) {
      secondary = new ArrayList<PagedElement>();
    }
    switch (type) {
      case AddedOrRemoved:
        if (primary.size() > 0 && secondary.size() > 0) {
          throw new IllegalArgumentException("Cannot create a single modification for add AND remove. Create two distinct modifications instead!");
        }
        if (primary.size() == 0 && secondary.size() == 0) {
          throw new IllegalArgumentException("Cannot create an AddOrRemoved modification without any added or removed elements!");
        }
        if (attributeDifferences != null && !attributeDifferences.isEmpty()){
          throw new IllegalArgumentException("Attribute changes are not allow for type 'add' or 'remove' modifications!");
        }
        // Elements only on the first side mean removal, otherwise addition; e.g. primary [image]
        // and secondary [] give remove.
        this.modificationType = primary.size() > 0 
            ? ModificationType.remove 
            : ModificationType.add;
        break;
      case Replaced:
        this.modificationType = ModificationType.replace;
        break;
      default:
        if (attributeDifferences != null && !attributeDifferences.isEmpty()) {
          this.modificationType = ModificationType.attributeDifference;
        } else {
          throw new IllegalArgumentException("A 'attribute change' modification requires a list of attribute changes!");
        }
    }
    this.sourceType = type;
    this.primaryElements = primary;
    this.secondaryElements = secondary;
    this.attributeDifferences = attributeDifferences;
  }

  public ModificationType getModificationType() {
    return modificationType;
  }

  public GroupType getSourceType() {
    return sourceType;
  }

  /**
   * true returns the first-document (primary) list and false the second; neither is null after
   * construction.
   */
  public List<PagedElement> getAffectedElements(boolean first) {
    return first ? primaryElements : secondaryElements;
  }

  /**
   * Base type of the first primary element, else of the first secondary element, else Text when
   * both lists are empty.
   */
  public ElementType getContentType() {
    return (primaryElements.size() > 0 
        ? primaryElements.get(0).getType() 
            : secondaryElements.size() > 0
            ? secondaryElements.get(0).getType()
            : ElementType.Text).getBaseType();
  }

  public List<AttributeDifference<?>> getAttributeDifferences() {
    return attributeDifferences;
  }

  @SuppressWarnings("unchecked")
  public <T extends AttributeDifference<?>> T getAttributeDifference(Class<T> specificDiffType) {
    if (attributeDifferences == null || attributeDifferences.size() == 0)
      return null;
    for (AttributeDifference<?> diff : attributeDifferences) {
      if (specificDiffType == diff.getClass()){
        return (T) diff;
      }
    }
    return null;
  }
  
  public String getMessage(){
    return new ModificationFormatter().format(this);
  }

  @Override public String toString() {
    return getMessage();
  }

}
