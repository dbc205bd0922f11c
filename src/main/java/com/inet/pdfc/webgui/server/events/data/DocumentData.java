/*
 * Per-document facts sent to the web client for one side of a comparison (file name, size,
 * timestamps, preview and password flags, id), set once through the public constructor and
 * otherwise filled by JSON through the private constructor.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Basic data about a document.
 */
@JsonData
public class DocumentData
{
  /**
   * True for the first document of the comparison, false for the second.
   */
  private boolean first;

  private boolean hasPreview;

  private String filename;

  private long fileLastmodified;

  private long previewLastmodified;

  private long size;

  private long modified;

  private boolean passwordRequired;

  private long docID;

  /**
   * Constructor for JSON
   */
  private DocumentData()
  {
    // for json
  }

  /**
   * Argument order differs from field order: modified comes third, before filename, so callers
   * must pass it there.
   */
  public DocumentData( boolean first, boolean hasPreview, long modified, String filename, long fileLastmodified, long previewLastmodified, long size,
                       boolean passwordRequired, long docID )
  {
    this.first = first;
    this.hasPreview = hasPreview;
    this.modified = modified;
    this.filename = filename;
    this.fileLastmodified = fileLastmodified;
    this.previewLastmodified = previewLastmodified;
    this.size = size;
    this.passwordRequired = passwordRequired;
    this.docID = docID;
  }
}
