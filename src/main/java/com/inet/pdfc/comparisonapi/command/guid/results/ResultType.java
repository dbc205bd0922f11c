package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.pdfc.comparisonapi.command.guid.ResultHandler;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Type of a result command output to be handled by {@link ResultHandler}.
 */
public class ResultType
{

  /** No result content */
  public static ResultType NOTHING = new ResultType( "NOTHING", false );

  /** Export Web Gui url as result */
  public static ResultType WEBGUI = new ResultType( "WEBGUI", false );

  /** export pdf as result */
  public static ResultType PDF = new ResultType( "PDF", true );

  /** Export result as report */
  public static ResultType REPORT = new ResultType( "REPORT", true );

  /** Export result as log */
  public static ResultType LOG = new ResultType( "LOG", true );

  /** Export result as count */
  public static ResultType COUNT = new ResultType( "COUNT", true );

  /**
   * True for PDF, REPORT, LOG and COUNT; false for NOTHING and WEBGUI.
   */
  private boolean fileResult;

  private String type;

  /**
   * @return if the result is a file
   */
  public boolean isFileResult() {
    return fileResult;
  }

  /**
   * new result type
   *
   * @param type of the result
   * @param fileResult the result will contain a file
   */
  public ResultType( @Nonnull String type, boolean fileResult )
  {
    this.type = type;
    this.fileResult = fileResult;
  }

  /**
   * Find the result given the type
   *
   * @param type name
   * @return the result or null if none is registered for the type
   */
  public static ResultType findByType( String type )
  {
    // Only types that are keys of the ResultHandler registry are found, matched case-insensitively, so
    // "pdf" finds PDF. A type that is constructed but not registered yields null.
    try
    {
      Iterator<ResultType> iterator = ResultHandler.getHandlers().keySet().iterator();
      while( iterator.hasNext() )
      {
        ResultType entry = iterator.next();
        if( entry.type.equalsIgnoreCase( type ) )
        {
          return entry;
        }
      }
    }
    catch( IllegalArgumentException | NullPointerException e )
    {
      // invalid result type
    }
    return null;
  }

  /**
   * @return the type of the ResultType if exists in ResultHandler, NOTHING otherwise
   */
  public static ResultType ofTypeOrNothing( String type ) {
    ResultType result = findByType(type);
    // Never returns null: unknown or null names give NOTHING.
    return result != null ? result : NOTHING;
  }

  /**
   * @return the type
   */
  public String getType()
  {
    return this.type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    // Equality uses the type name only. Two instances named "PDF" with different fileResult flags
    // are equal.
    if( this == obj )
      return true;
    if( obj == null || getClass() != obj.getClass() )
      return false;
    ResultType other = (ResultType)obj;
    if( type == null )
    {
      if( other.type != null )
        return false;
    }
    else if( !type.equals( other.type ) )
      return false;
    return true;
  }
}
