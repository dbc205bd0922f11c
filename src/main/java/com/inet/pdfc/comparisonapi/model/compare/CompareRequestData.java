/*
 * Collects the inputs of a compare API call from a servlet request: two documents, an optional
 * profile file or profile name, a result type, a display name and a free flag. from first reads a
 * JSON description, either from an uploaded part typed application/json or from a JSON request
 * body. It then fills missing values from request parameters. Only when a document, or both the
 * profile and the profile name, are still unresolved does it fall back to multipart uploads and
 * URL parameters. The resulting FileRequestData objects own SourceStreams and temporary files, so
 * clearTemporaryFiles has to run once processing is done.
 */
package com.inet.pdfc.comparisonapi.model.compare;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.model.SourceStream;
import com.inet.pdfc.comparisonapi.server.RequestParameterParser;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;

/**
 * data object, for getting data from the request
 */
@JsonData
public class CompareRequestData
{

  /**
   * First document to compare, given by the JSON description or filled from an upload or a URL
   * parameter.
   */
  private PDFFileRequestData file1;

  private PDFFileRequestData file2;

  /**
   * Profile file, given by JSON, an uploaded XML part or a URL parameter; profileName is the
   * alternative that makes it unnecessary.
   */
  private FileRequestData profile;

  private String profileName;

  // additional data
  private String name;

  /**
   * Raw result type text, converted only when getResultType is called.
   */
  private String result;

  /**
   * True if the JSON sets it or if a "free" parameter is present with any value, even an empty
   * one.
   */
  private boolean free;

  /** JSON contructor */
  protected CompareRequestData()
  {
    super();
  }

  /**
   * Convert the given request into a {@link CompareRequestData} object.
   * 
   * @param request to get data
   * @return new valide {@link CompareRequestData} object, never null.
   * @throws IOException if json file is not readable
   */
  @SuppressFBWarnings( value = "SERVLET_CONTENT_TYPE", justification = "The data is required to have the application/json content type. The user actively decides to deliver data in a specific way." )
  @Nonnull
  public static CompareRequestData from( @Nonnull final HttpServletRequest request ) throws IOException
  {
    final RequestParameterParser params = new RequestParameterParser( request );
    // getSession creates a session if the request has none, so this debug line can have that side
    // effect.
    ComparisonAPIPlugin.LOGGER.debug( request.getSession().getId() + " for api call compare parameter ->" + params ); //$NON-NLS-1$

    String contentType = request.getContentType();
    // Only the first uploaded part declared as application/json serves as the JSON description. It
    // is removed from the upload list so that it is never taken as a document or profile.
    Optional<SourceStream> findFirst = params.getFiles().stream().filter( file -> "application/json".equalsIgnoreCase( file.getContentType() ) )
        .findFirst();
    CompareRequestData compareRequestData;
    if( findFirst.isPresent() )
    {
      SourceStream jsonFile = findFirst.get();
      params.getFiles().remove( jsonFile );
      compareRequestData = new Json().fromJson( jsonFile.getStream(), CompareRequestData.class );
    }
    else if( "application/json".equalsIgnoreCase( contentType ) )
    {
      // The whole content type must equal application/json; a value such as "application/json;
      // charset=UTF-8" does not match and leads to an empty object.
      compareRequestData = new Json().fromJson( request.getInputStream(), CompareRequestData.class );
    }
    else
    {
      compareRequestData = new CompareRequestData();
    }

    // JSON values take precedence, and a request parameter is used only for a field the JSON left
    // null.
    compareRequestData.name = compareRequestData.name != null ? compareRequestData.name : params.getParameter( "name" );
    compareRequestData.free = compareRequestData.free || params.getParameter( "free" ) != null;
    compareRequestData.result = compareRequestData.result != null ? compareRequestData.result : params.getParameter( "result" );
    compareRequestData.profileName = compareRequestData.profileName != null ? compareRequestData.profileName : params.getParameter( "profile" );

    // The fallback runs when either document has no stream, or when there is neither a profile
    // stream nor a profile name (&& binds tighter than ||). isObjectValid already downloads any
    // URL given in the JSON, so those sources are fetched at this point.
    if( !isObjectValid( compareRequestData.file1 ) || !isObjectValid( compareRequestData.file2 )
        || !isObjectValid( compareRequestData.profile ) && compareRequestData.profileName == null )
    {
      // At most three uploads remain allowed: two documents and a profile, since the JSON part was
      // already removed.
      if( params.getFiles().size() > 3 )
      {
        throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.toManyFiles" ) );
      }
      List<SourceStream> uploadedFileList = params.getFiles();
      // Parts named "file1", "file2" and "profile" (case-insensitive) are claimed first and
      // removed from the list, and the loop then hands out the unnamed rest in order.
      SourceStream fileStream1 = getFileStream( uploadedFileList, "file1", false );
      SourceStream fileStream2 = getFileStream( uploadedFileList, "file2", false );
      SourceStream profileFile = getFileStream( uploadedFileList, "profile", true );
      for( SourceStream uploadedFile : uploadedFileList )
      {
        // An unreadable XML part becomes the profile unless one is already set, which raises the
        // double-configuration error. Any other unreadable part is logged with its name, content
        // type and size and then rejected as an unknown format.
        if( !uploadedFile.isReadable() )
        {
          if( uploadedFile.isXmlFile() )
          {
            if( profileFile == null )
            {
              profileFile = uploadedFile;
            }
            else
            {
              throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.doubleconfig" ) );
            }
          }
          else
          {
            ComparisonAPIPlugin.LOGGER.warn( "For Parameter " + uploadedFile.getName() + " with filename '" + uploadedFile.getFileName()
                + " and conten-type " + uploadedFile.getContentType() );
            try
            {
              ComparisonAPIPlugin.LOGGER.warn( "For Parameter " + uploadedFile.getName() + " with filename '" + uploadedFile.getFileName()
                  + " received " + uploadedFile.getStream().available() + " bytes." );
            }
            catch( IOException e )
            {
              // ignore
            }
            throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.unknowFileFormat", uploadedFile.getFileName() ) );
          }
          continue;
        }
        // Readable parts fill file1, then file2, then the profile if they are XML. For example,
        // unnamed a.pdf, b.pdf and c.pdf give a as file1 and b as file2, and c causes the
        // too-many-files error.
        if( fileStream1 == null )
        {
          fileStream1 = uploadedFile;
        }
        else if( fileStream2 == null )
        {
          fileStream2 = uploadedFile;
        }
        else if( profileFile == null && uploadedFile.isXmlFile() )
        {
          profileFile = uploadedFile;
        }
        else
        {
          throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.toManyPDFFiles" ) );
        }
      }
      // The getters supply a fresh object when the JSON had none. Both documents are required and
      // raise an error without a stream, while the profile is optional.
      compareRequestData.file1 = setAndCheckFileParameter( compareRequestData.getFile1(), params, "file1", fileStream1, true );
      compareRequestData.file2 = setAndCheckFileParameter( compareRequestData.getFile2(), params, "file2", fileStream2, true );
      compareRequestData.profile = setAndCheckFileParameter( compareRequestData.getProfile(), params, "profile", profileFile, false );
    }
    return compareRequestData;
  }

  /**
   * hasFileStream may open a URL connection; a failing download counts as invalid rather than
   * throwing.
   */
  private static boolean isObjectValid( FileRequestData object )
  {
    return object != null && object.hasFileStream();
  }

  /**
   * An uploaded stream wins over a URL parameter, and a URL parameter replaces a URL from the JSON
   * only when nothing was uploaded. For required files, getFileStream then forces the download; no
   * stream gives the "required" error, and an IOException gives the "not found" error with the URL
   * and cause. For the optional profile, IO errors are swallowed and it may stay without a stream.
   */
  private static <T extends FileRequestData> T setAndCheckFileParameter( @Nonnull T fileRequestData, @Nonnull RequestParameterParser parseRequest,
                                                                        @Nonnull String fileParameterName, @Nonnull SourceStream fileStream,
                                                                        boolean throwIfNotSet )
  {
    if( fileStream != null )
    {
      fileRequestData.setFileStream( fileStream );
    }
    else if( parseRequest.getParameter( fileParameterName ) != null )
    {
      fileRequestData.setUrl( parseRequest.getParameter( fileParameterName ) );
    }
    try
    {
      if( throwIfNotSet && fileRequestData.getFileStream() == null )
      {
        throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.fileRequiredWithParameter", fileParameterName ) );
      }
    }
    catch( IOException e )
    {
      if( throwIfNotSet )
      {
        throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.filenotfound", fileParameterName, fileRequestData.getUrl(),
                                                                          e.getMessage() ) );
      }
      // else ignore exception and proceed
    }
    return fileRequestData;
  }

  /**
   * Clear all temporary files. Should only be used after the processing of the request and all models this objects hold. 
   * 
   * @throws IOException if close method for one file failed
   */
  public void clearTemporaryFiles() throws IOException
  {
    // Each close deletes that file's temporary download and drops its stream.
    if( this.file1 != null )
    {
      this.file1.close();
    }
    if( this.file2 != null )
    {
      this.file2.close();
    }
    if( this.profile != null )
    {
      this.profile.close();
    }
  }

  /**
   * pick file stream from uploaded file collection by parameter name
   * 
   * @param fileStreams the uploaded file list
   * @param key the parameter name to get
   * @param isConfigStream true if this is a configuration stream
   * @return the stream object or null if not found
   */
  private static SourceStream getFileStream( List<SourceStream> fileStreams, String key, final boolean isConfigStream )
  {
    // A null key matches the first upload; otherwise the key is compared case-insensitively with
    // the upload parameter name.
    Optional<SourceStream> stream = fileStreams.stream().filter( f -> key == null || key.equalsIgnoreCase( f.getName() ) ).findFirst();
    if( stream.isPresent() )
    {
      SourceStream sourceStream = stream.get();
      // A non-XML part named "profile" is returned as null and stays in the list, so the later
      // loop treats it like an unnamed upload.
      if( isConfigStream )
      {
        // The upload must have the file ending .xml
        if( !sourceStream.isXmlFile() )
        {
          return null;
        }
      }
      else if( !sourceStream.isReadable() )
      {
        ComparisonAPIPlugin.LOGGER.warn( "For Parameter " + sourceStream.getName() + " with filename '" + sourceStream.getFileName()
            + " and conten-type " + sourceStream.getContentType() );
        try
        {
          ComparisonAPIPlugin.LOGGER.warn( "For Parameter " + sourceStream.getName() + " with filename '" + sourceStream.getFileName()
              + " received " + sourceStream.getStream().available() + " bytes." );
        }
        catch( IOException e )
        {
          // ignore
        }
        throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.unknowFileFormat", sourceStream.getFileName() ) );
      }
      // Removing the claimed part keeps the later loop from assigning it a second time.
      fileStreams.remove( sourceStream );
      return sourceStream;
    }
    return null;
  }

  /**
   * @return the file one to compare
   */
  @Nonnull
  public PDFFileRequestData getFile1()
  {
    // A missing value is replaced by a new, unstored object, so changes to it are lost unless they
    // are assigned back, as from does.
    return file1 == null ? new PDFFileRequestData() : file1;
  }

  /**
   * @return the file two to compare
   */
  @Nonnull
  public PDFFileRequestData getFile2()
  {
    return file2 == null ? new PDFFileRequestData() : file2;
  }

  /**
   * @return the profile to compare
   */
  @Nonnull
  public FileRequestData getProfile()
  {
    return profile == null ? new FileRequestData() : profile;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the profileName
   */
  public String getProfileName()
  {
    return profileName;
  }

  /**
   * @return the result
   */
  public ResultType getResultType()
  {
    return ResultType.ofTypeOrNothing( result );
  }

  /**
   * @return true if the comparison is free
   */
  public boolean isFree()
  {
    // A WEBGUI result type makes the comparison free even when the flag is false.
    return free || ResultType.WEBGUI.equals( getResultType() );
  }
}
