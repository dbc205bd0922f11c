/*
 * Describes one input file of a compare request, either as a URL with HTTP headers or as an
 * existing SourceStream. For a URL, the stream is created on the first getFileStream call and
 * cached, so the download happens at most once until close. close deletes the stream's temporary
 * file and drops the reference, and finalize calls close as a fallback.
 */
package com.inet.pdfc.comparisonapi.model.compare;

import com.inet.annotations.JsonData;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.comparisonapi.model.SourceStream;
import com.inet.permissions.AccessDeniedException;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base object for client request to get data
 */
@JsonData
public class FileRequestData implements Closeable, AutoCloseable
{
  /** The url to get data from */
  private String url;

  /** the header to add during access to the url */
  private Map<String, String> headers = new HashMap<>();

  /** the stream of the url or the uploaded file */
  private SourceStream fileStream;

  /**
   * JSON contructor
   */
  protected FileRequestData()
  {
    super();
  }

  /**
   * @return the url
   */
  public String getUrl()
  {
    return url;
  }

  /**
   * @param url the url to set
   */
  public void setUrl( String url )
  {
    this.url = url;
  }

  /**
   * @return the headers
   */
  public Map<String, String> getHeaders()
  {
    return headers;
  }

  /**
   * @param fileStream the fileStream to set
   */
  public void setFileStream( SourceStream fileStream )
  {
    this.fileStream = fileStream;
  }

  /** 
   * @inheritDoc
   * @see java.io.Closeable#close()
  */
  @Override
  public void close() throws IOException
  {
    // Only the reference is dropped and url is kept, so a later getFileStream downloads the URL
    // again.
    if( fileStream != null )
    {
      fileStream.deleteTempFile();
      fileStream = null;
    }
  }

  /**
   * @return the fileStream
   * @throws IOException if connection failed
   */
  public SourceStream getFileStream() throws IOException
  {
    // A blank or missing URL yields null. The download and the administrator check for file URLs
    // both happen inside this call.
    if( fileStream == null && url != null && !url.trim().isEmpty() )
    {
      fileStream = new SourceStream( IOFunctions.getURLFromString( url ), System.currentTimeMillis(), headers );
    }
    return fileStream;
  }

  /**
   * Test if this object has resources to read a file.
   * 
   * @return true if a file can be read, false if the object has no resources
   */
  public boolean hasFileStream()
  {
    try
    {
      // Triggers the download as a side effect; an IO failure and an access denial are both
      // reported as "no stream".
      return getFileStream() != null;
    }
    catch( IOException | AccessDeniedException e )
    {
      return false;
    }
  }

  /** 
   * @inheritDoc
   * @see java.lang.Object#finalize()
  */
  @Override
  protected void finalize() throws Throwable
  {
    close();
  }
}
