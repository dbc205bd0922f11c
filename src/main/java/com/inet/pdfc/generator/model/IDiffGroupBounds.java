/*
 * Exposes the elements just before and just after a difference in the first and second document.
 */
package com.inet.pdfc.generator.model;

import com.inet.pdfc.model.PagedElement;

public interface IDiffGroupBounds {

  public PagedElement getBeforeFirst();
  
  public PagedElement getBeforeSecond();
  
  public PagedElement getAfterFirst();
  
  public PagedElement getAfterSecond();

}
