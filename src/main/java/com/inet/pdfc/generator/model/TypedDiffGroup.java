/*
 * Stores the group type for DiffGroup subclasses and lets setType change it later, leaving the
 * bounds and after-element setters to subclasses.
 */
package com.inet.pdfc.generator.model;

import com.inet.pdfc.model.PagedElement;

import java.awt.Rectangle;

public abstract class TypedDiffGroup extends DiffGroup {

  private GroupType type;

  protected TypedDiffGroup(GroupType type){
    this.type = type;
  }

  @Override public GroupType getType() {
    return type;
  }

  public abstract void setBounds(Rectangle boundsBefore, boolean before);

  public abstract void setAfterElements(PagedElement afterFirst, PagedElement afterSecond);

  public void setType(GroupType groupType) {
    this.type = groupType;
  }

}
