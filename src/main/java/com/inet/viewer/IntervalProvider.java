package com.inet.viewer;

/**
 * Source of an Interval; getInterval may throw any exception.
 */
interface IntervalProvider {

  /**
   * @return the Interval.
   */
  public Interval getInterval() throws Exception;

}
