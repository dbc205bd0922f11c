package com.inet.lib.g.buttonbar;

import java.util.Hashtable;

/**
 * Class containing status informations.
 */
public class Status extends Hashtable<String, Object> {

  /** an unknown status type. */
  public static final int TYPE_UNKNOWN = -1;

  /** a non critical status type. */
  public static final int TYPE_INFO = 0;

  /** an error status type; disables the commit. */
  public static final int TYPE_ERROR = 1;

  /** a warning status type. **/
  public static final int TYPE_WARNING = 2;

  /**
   * One of the TYPE_ constants. TYPE_ERROR makes the controller disable commit, and TYPE_UNKNOWN
   * is shown as EMPTY.
   */
  private int type;

  private String message;

  /**
   * null unless setPage was called.
   */
  private Page page;

  /** EMPTY status used when no status is reported */
  public static final Status EMPTY = new Status( TYPE_UNKNOWN, " " );
  
  /**
   * constructor.
   * 
   * @param type
   *            e.g. TYPE_UNKNOWN
   * @param comment
   *            a message
   */
  public Status( int type, String comment ) {
    super();
    this.type = type;
    this.message = comment;
  }

  /**
   * Returns the status type.
   * 
   * @return int
   */
  public int getType() {
    return type;
  }

  /**
   * Returns the Status message
   * 
   * @return String
   */
  public String getMessage() {
    return message;
  }

  /**
   * Sets a Page to the StatusMessage
   * 
   * @param inPage
   *            Page
   */
  public void setPage( Page inPage ) {
    page = inPage;
  }

  /**
   * @return Page the page
   */
  public Page getPage() {
    return page;
  }

}
