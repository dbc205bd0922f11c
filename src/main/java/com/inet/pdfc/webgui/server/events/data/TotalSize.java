/*
 * Holds the disk usage of a comparison in bytes as a long, so sizes above the int range of about 2
 * GB still fit.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * The disk space that a comparison takes.
 */
@JsonData
public class TotalSize
{
  private long totalSize;

  /**
   * @param totalSize the size in bytes
   */
  public TotalSize( long totalSize )
  {
    this.totalSize = totalSize;
  }
}
