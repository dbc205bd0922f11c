/*
 * A difference group whose type can change after creation. Subclasses must let the comparison set
 * the bounds for each document and the elements before and after the group. They must also drop
 * their cached data when asked.
 */
package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.PagedElement;

import java.awt.Rectangle;

/**
 * A {@link DiffGroup} that can be changed while the comparison and its filters run.
 */
@JsonData
@InternalApi
public abstract class MutableDiffGroup extends DiffGroup
{
  /**
   * Null after the no-argument constructor until it is set or filled during deserialization.
   */
  private GroupType type;

  /**
   * For serialization.
   */
  protected MutableDiffGroup()
  {
  }

  /**
   * Create a group.
   * @param type the type of the group
   */
  protected MutableDiffGroup( GroupType type )
  {
    this.type = type;
  }

  @Override
  public GroupType getType()
  {
    return type;
  }

  /**
   * Sets the type of the group.
   * @param type the new type
   */
  public void setType( GroupType type )
  {
    // Changes only the type and does not call resetCache.
    this.type = type;
  }

  /**
   * Sets the bounds of the group in a document.
   * @param bounds the bounds
   * @param first true for the first document
   */
  public abstract void setBounds( Rectangle bounds, boolean first );

  /**
   * Sets the elements after the group.
   * @param elementFirst the element in the first document, can be null
   * @param elementSecond the element in the second document, can be null
   */
  public abstract void setElementsAfterGroup( PagedElement elementFirst, PagedElement elementSecond );

  /**
   * Sets the elements in front of the group.
   * @param elementFirst the element in the first document, can be null
   * @param elementSecond the element in the second document, can be null
   */
  public abstract void setElementsInFrontOfGroup( PagedElement elementFirst, PagedElement elementSecond );

  /**
   * Drops what the group has computed from its modifications, after they have changed.
   */
  public abstract void resetCache();
}
