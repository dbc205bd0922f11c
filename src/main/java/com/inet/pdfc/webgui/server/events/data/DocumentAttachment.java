/*
 * Describes an uploaded file by name and last modification time, read only through getters;
 * nothing here sets the fields, so unfilled ones read as null and 0.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Describes a file that the client sends as part of a multipart request.
 */
@JsonData
public class DocumentAttachment
{
  private String name;

  private long lastModified;

  /**
   * @return the file name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the last modification time of the file in milliseconds
   */
  public long getLastModified()
  {
    return lastModified;
  }
}
