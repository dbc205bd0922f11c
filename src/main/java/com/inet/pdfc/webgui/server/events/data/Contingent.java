/*
 * Holds a user's used disk space and comparison count next to their limits, plus the page limit
 * for one comparison. All values are set once in the constructor, and there are no getters.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * The used and the allowed disk space, comparisons and pages of a user.
 */
@JsonData
public class Contingent
{
  private long hdd;

  private long hddMax;

  private long comparisons;

  private long comparisonsMax;

  private long pagesMax;

  /**
   * @param hdd the used disk space
   * @param hddMax the allowed disk space
   * @param comparisons the count of comparisons
   * @param comparisonsMax the allowed count of comparisons
   * @param pagesMax the allowed pages of a comparison
   */
  public Contingent( long hdd, long hddMax, long comparisons, long comparisonsMax, long pagesMax )
  {
    this.hdd = hdd;
    this.hddMax = hddMax;
    this.comparisons = comparisons;
    this.comparisonsMax = comparisonsMax;
    this.pagesMax = pagesMax;
  }
}
