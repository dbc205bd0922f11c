/*
 * Holds the content of one input document, either downloaded from a URL into a temporary file or
 * taken from an uploaded byte array, together with its file name, upload parameter name, content
 * type and a timestamp. Both paths decide once, at construction, whether DocumentReader can read
 * the data. That flag is what CompareRequestData uses to sort uploads into documents and a
 * profile. The URL path owns a temporary file that stays on disk until deleteTempFile runs, which
 * FileRequestData.close does. File names are always cut to their last path segment and
 * URL-decoded.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A stream opened from a URL / or uploaded.
 */
public class SourceStream
{
  /**
   * filename extracted from the URL or submitted with the HTTP-UPLOAD
   */
  private String fileName = null;

  /**
   * store the "file" content to a stream
   * <p>
   * note: the stream could be protected by access control
   */
  private InputStream stream = null;

  /**
   * the timestamp of the request
   */
  private long timestamp;

  /**
   * the possibility to read with the document read framework
   */
  private boolean readable = false;

  /**
   * Temporary file
   */
  private File tempFile = null;

  /** uploaded name */
  private String name = null;

  /** Conten-Type during upload */
  private String contentType = null;

  /**
   * Create a new source stream from URL
   * 
   * @param url the URL
   * @param timestamp server timestamp
   * @param requestHeaders a map with pairs of request headers
   * @throws IOException general IO exception
   */
  @SuppressFBWarnings( value = { "PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD" }, justification = "Temporary file is created using well known, non-customizable information. If a non-file URL is given, that is intended behaviour. File-URLs require administrative permissions" )
  public SourceStream( URL url, long timestamp, Map<String, String> requestHeaders ) throws IOException
  {
    // The name is the decoded last segment of the URL path, so "/docs/a%20b.pdf" becomes "a
    // b.pdf".
    fileName = extractFileName( url.getPath() );
    String protocol = url.getProtocol();
    // A missing or empty protocol, or the file protocol, requires an administrator. The check runs
    // before any temporary file is created or any connection is opened.
    if( protocol == null || protocol.isEmpty() || protocol.equalsIgnoreCase( "file" ) )
    {
      if( !SystemPermissionChecker.isAdministrator() )
      {
        throw new AccessDeniedException( "File system access is restriced to administrators: " + fileName );
      }
    }
    this.timestamp = timestamp;
    readable = false;

    // A freshly generated GUID in the prefix keeps downloads that run at the same time from
    // sharing a file.
    tempFile = File.createTempFile( "filecheck" + GUID.generateNew(), "tmp" );
    URLConnection openConnection = url.openConnection();

    // Every caller-supplied header becomes a request property. This must happen before
    // getResponseCode or getInputStream connects, because URLConnection rejects request properties
    // once it is connected.
    for( String key : requestHeaders.keySet() )
    {
      openConnection.setRequestProperty( key, requestHeaders.get( key ) );
    }

    if( openConnection instanceof HttpURLConnection )
    {
      HttpURLConnection httpUrlCon = (HttpURLConnection)openConnection;
      httpUrlCon.setDoOutput( true );

      // The content type is recorded only for a 200 response; for other statuses it stays null,
      // and getInputStream throws an IOException for error statuses.
      if( httpUrlCon.getResponseCode() == HttpURLConnection.HTTP_OK )
      {
        contentType = httpUrlCon.getHeaderField( "Content-Type" );
      }
    }

    try (InputStream inputStream = openConnection.getInputStream())
    {
      // Copies the whole body over the empty file that createTempFile made; try-with-resources
      // closes the connection stream even if the copy fails.
      Files.copy( inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }
    // Readability is judged on the downloaded bytes. If they are unreadable and the name has no
    // supported extension (compared case-insensitively), ".txt" is appended, so "report" becomes
    // "report.txt" while "report.PDF" is kept.
    readable = DocumentReader.getInstance().canRead( fileName, tempFile );
    if( !readable )
    {
      boolean doExtendFilename = true;
      for( String val : DocumentReader.getInstance().getSupportedFileExtensions() )
      {
        if( fileName.toLowerCase().endsWith( val.toLowerCase() ) )
        {
          doExtendFilename = false;
          break;
        }
      }
      if( doExtendFilename )
      {
        fileName += ".txt";
      }
    }

    // This stream on the temporary file stays open until a caller closes it; deleteTempFile does
    // not close it.
    stream = new FileInputStream( tempFile );
  }

  /**
   * Create a new source stream from an uploaded file
   * 
   * @param name The name of the upload parameter
   * @param fileName the filename
   * @param bytes the upload
   * @param timestamp the server timestamp
   * @param contentType the content type of the uploaded file
   */
  public SourceStream( final String name, final String fileName, final byte[] bytes, long timestamp, String contentType )
  {
    // Readability is tested on the raw bytes with the file name as submitted, before the private
    // constructor shortens it. The content type is set afterwards because the delegated
    // constructor has no parameter for it.
    this( name, fileName, new ByteArrayInputStream( bytes ), timestamp, DocumentReader.getInstance().canRead( fileName, bytes ) );
    this.contentType = contentType;
  }

  /**
   * Create a new source stream
   * 
   * @param name The name of the upload parameter
   * @param fileName the filename
   * @param stream The stream with the file data
   * @param timestamp the server timestamp
   * @param readable if the stream data are readable for the framework
   */
  private SourceStream( final String name, final String fileName, InputStream stream, long timestamp, boolean readable )
  {
    // The upload parameter name is URL-decoded only when it is non-empty; otherwise name stays
    // null.
    if( name != null && !name.isEmpty() )
    {
      this.name = urlDecode( name );
    }
    this.fileName = extractFileName( fileName );
    this.stream = stream;
    this.timestamp = timestamp;
    this.readable = readable;
  }

  /**
   * the possibility to read with the document read framework
   * 
   * @return return true if readable
   */
  public boolean isReadable()
  {
    return readable;
  }

  /**
   * Test if the file is a XML-file
   * 
   * @return true if the file is a XML-file else false
   */
  public boolean isXmlFile()
  {
    // The check is case-sensitive, so "profile.XML" does not count as XML.
    return fileName.endsWith( ".xml" );
  }

  /**
   * filename extracted from the URL or submitted with the HTTP-UPLOAD
   * 
   * @return the filename
   */
  public String getFileName()
  {
    return fileName;
  }

  /**
   * Name of the uploaded parameter. Null for URL requests
   * 
   * @return the name or null
   */
  public String getName()
  {
    return name;
  }

  /**
   * store the "file" content to a stream
   * <p>
   * note: the stream could be protected by access control
   * 
   * @return the stream
   */
  public InputStream getStream()
  {
    return stream;
  }

  /**
   * the timestamp of the file upload
   * 
   * @return the timestamp from server while create this stream
   */
  public long getTimestamp()
  {
    return timestamp;
  }

  /** 
   * Delete temporary file 
   */
  public void deleteTempFile()
  {
    // Does nothing for uploads, which have no temporary file. The result of delete is ignored, and
    // an open stream on the file is not closed here.
    if( tempFile != null )
    {
      tempFile.delete();
    }
  }

  /**
   * Content typ of the uploaded file
   * 
   * @return the content type or null
   */
  public String getContentType()
  {
    return contentType;
  }

  /**
   * Returns the decoded text after the last slash. A name without slashes is only decoded, and for
   * "a/b/" the trailing empty segment is dropped by split, so the result is "b".
   */
  private String extractFileName( String part )
  {
    if( part == null )
    {
      return null;
    }
    String[] split = part.split( "/" );
    return urlDecode( split[split.length - 1] );
  }

  private String urlDecode( String value )
  {
    try
    {
      // Decoding turns "+" into a space and "%41" into "A". UTF-8 is a charset every Java platform
      // must support, so the fallback that returns the raw value is not expected to run.
      return URLDecoder.decode( value, "UTF-8" );
    }
    catch( UnsupportedEncodingException e )
    {
      return value;
    }
  }

}
