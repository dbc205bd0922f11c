package com.inet.viewer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A format that contains a list of formats and ensures parsing formats from their supplied format array until a parsable object result found,
 * and formatting with a default format.
 */

public class FallbackFormat extends Format 
{
   private final Format[] formats;
   private Format defaultFormat;
   
   /**
    * Creates a new FallbackFormat.
    */
   public FallbackFormat( Format[] formats, Format defaultFormat )
   {
      // At least one parse format and a default format are required.
      if( formats == null || formats.length == 0 || defaultFormat == null )
         throw new IllegalArgumentException( "formats may not be null or empty!" );
      this.formats = formats;
      this.defaultFormat = defaultFormat;
   }

   /**
    * Returns the first of the formats used for parsing.
    * @return a Format
    */
   public Format getFirstFormat()
   {
      return formats[0];
   }
   
   /**
    * Formats the supplied object using the default format.
    * @param obj a Object to be formatted
    * @param toAppendTo a StringBuffer object to append data to
    * @param pos a FieldPosition object be used
    * @return a formatted object
    */
   @Override
   public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos )
   {
      return defaultFormat.format( obj, toAppendTo, pos );
   }
   
   /**
    * Sets a new default format to be used for formatting.
    * @param format a Format object 
    */
   public void setDefaultFormat( Format format )
   {
      // Not checked for null, unlike the constructor argument.
      defaultFormat = format;
   }
   
   /**
    * Parses the supplied string to find a parsable object.
    * @param source a String
    * @param pos a ParsePosition object
    * @return a parsable resulting object
    */
   @Override
   public Object parseObject( String source, ParsePosition pos )
   {
      // pos is neither read nor advanced; the whole string is parsed, and a failure gives null
      // instead of an exception.
      try
      {
         return parseObject( source );
      }
      catch( ParseException e )
      {
         return null;
      }
   }
   
   /**
    * Parses the supplied string to find a parsable object.
    * @param source a String
    * @return a parsable resulting object
    */
   @Override
   public Object parseObject( String source ) throws ParseException
   {
      int errorOffset = -1;
      // Formats are tried in array order and the first successful parse wins, so the order decides
      // ambiguous input.
      for( int i = 0; i < formats.length; i++ )
      {
         Format format = formats[i];

         try
         {
            return format.parseObject( source );
         }
         catch( ParseException e )
         {
            // The reported offset is that of the first format that failed. Example: failures at
            // offsets 3 and 5 give an exception with offset 3 and the source as its message.
            if( errorOffset < 0 )
            {
               errorOffset = e.getErrorOffset();
            }
         }
      }
      throw new ParseException( source, errorOffset );
   }
}
