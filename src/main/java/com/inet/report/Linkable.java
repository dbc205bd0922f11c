package com.inet.report;

/**
 *  Interface for items that can carry a link.
 */
public interface Linkable
{

    /**
     *  Sets the secondary hidden flag.
     *  @param hidden2 true, if hidden
     */
   public void setHidden2(boolean hidden2);

  /**
   * Gets the secondary hidden flag.
   *
   * @return True, if hidden.
   */
  public boolean isHidden2();

  /**
   * Sets the link format.
   *
   * @param format the format
   */
  public void setFormat(String format);

  /**
   * Set the first part of the link formula.
   *
   * @param link the formula
   */
  public void setFirstLink(PropertyFormula link);

  /**
   * Gets the first part of the link formula.
   *
   * @return the formula
   */
  public PropertyFormula getFirstLink();
    
    /**
     * Sets the second format
     */
    public void setSecondFormat(String Format);

    /**
     * Sets the second part of the linkformula string
     */
    public void setSecondLink(PropertyFormula Link);

    /**
     * Returns the second part of the linkformula string
     */
    public PropertyFormula getSecondLink();
    
    /**
     * Returns whether the item is linked
     */
    public boolean isLinked();
    
    /**
     * Sets whether the item is linked
     */
    public void setLinked(boolean b);
}
