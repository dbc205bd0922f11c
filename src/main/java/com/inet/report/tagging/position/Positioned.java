package com.inet.report.tagging.position;

/**
 * Represents a content object which has a position on the page.
 */
public interface Positioned
{

  /**
   * @return X coordinate of this entity.
   */
  public int getX();

  /**
   * @return y coordinate of this entity.
   */
  public int getY();
}
