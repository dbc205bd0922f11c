/*
 * Wraps the Properties holding the meta data of a comparison for sending; the Properties object is
 * kept by reference and not copied.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.Properties;

/**
 * The meta data of a comparison.
 */
@JsonData
public class MetaData
{
  private Properties metaData;

  /**
   * @param metaData the meta data
   */
  public MetaData( Properties metaData )
  {
    this.metaData = metaData;
  }
}
