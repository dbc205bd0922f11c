package com.inet.jfree.chart.block;

import org.jfree.chart.block.EntityBlockResult;
import org.jfree.chart.entity.EntityCollection;

/**
 * Holds a {@link EntityCollection} to implement {@link EntityBlockResult}.
 */
public class BlockResult implements EntityBlockResult
{

  /**
   * Null until setEntityCollection is called, and getEntityCollection returns that null.
   */
  private EntityCollection entities = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public EntityCollection getEntityCollection()
  {
    return this.entities;
  }

  /**
   * Set the entity collection.
   *
   * @param entities the entity collection
   */
  public void setEntityCollection( EntityCollection entities )
  {
    this.entities = entities;
  }

}
