/*
 * Holds the description of one compared document: whether it is the first side, whether a preview
 * exists, the file name, two timestamps, the size and whether a password is needed. Values are set
 * only by the public constructor, whose parameter order puts modified before filename.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

@JsonData
public class DocumentData {

  private boolean first;

  private boolean hasPreview;

  private String filename;

  private long fileLastmodified;

  private long size;

  private long modified;

  private boolean passwordRequired;

  private DocumentData() {
    // constructor for JSON deserialization
  }

  public DocumentData( boolean first, boolean hasPreview, long modified, String filename, long fileLastmodified,
                       long size, boolean passwordRequired )
  {
    this.first = first;
    this.hasPreview = hasPreview;
    this.modified = modified;
    this.filename = filename;
    this.fileLastmodified = fileLastmodified;
    this.size = size;
    this.passwordRequired = passwordRequired;
  }

}
