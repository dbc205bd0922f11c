package com.inet.viewer;

/**
 * Gives the current value of an edit area; reading it may throw.
 */
interface ValueProvider {

  /**
   * @return the current value in the edit area.
   */
  public ParamValue getCurrentValue() throws Exception;

}
