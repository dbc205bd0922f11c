package com.inet.report.odf.style;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Parse simple date format patterns and returns a list of odf format elements.
 *
 *
 */
class DatePatternParser {

  /**
   * ODF element codes start at 1001 so they never clash with the raw codes 0 to 17 from fieldType.
   * Both kinds are held in the same type field during parsing.
   */
  static final int HOURS = 1001;

  static final int HOURS_PADDED = 1002;

  static final int MINUTES = 1003;

  static final int MINUTES_PADDED = 1004;

  static final int SECONDS = 1005;

  static final int SECONDS_PADDED = 1006;

  static final int AM_PM = 1007;

  static final int DAY = 1008;

  static final int DAY_PADDED = 1009;

  static final int DAY_OF_WEEK = 1010;

  static final int DAY_OF_WEEK_LONG = 1011;

  static final int MONTH = 1012;

  static final int MONTH_TWO_DIGIT = 1013;

  static final int MONTH_ABBREVIATED = 1014;

  static final int MONTH_FULL = 1015;

  static final int YEAR = 1016;

  static final int YEAR_LONG = 1017;

  static final int ERA = 1018;

  static final int ERA_LONG = 1019;

  /**
   * This marks literal text between date fields.
   */
  static final int SEPARATOR = 1020;

  // field types
  // see  http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html
  //     0 - G Era designator Text AD
  //     1 - y Year Year 1996
  //     2 - M Month in year Month July
  //     3 - d Day in month Number 10
  //     4 - k Hour in day (1-24) Number 24
  //     5 - H Hour in day (0-23) Number 0
  //     6 - m Minute in hour Number 30
  //     7 - s Second in minute Number 55
  //     8 - S Millisecond Number 978
  //     9 - E Day in week Text Tuesday
  //     10 - D Day in year Number 189
  //     11 - F Day of week in month Number 2 (2nd Wed in July)
  //     12 - w Week in year Number 27
  //     13 - W Week in month Number 2
  //     14 - a A.M./P.M. marker Text PM
  //     15 - K Hour in am/pm (0-11) Number 0
  //     16 - h Hour in am/pm (1-12) Number 12
  //     17 - z Time zone General time zone Pacific Standard Time; PST; GMT-08:00
  //     separator -
  static class FormatElement {
    /**
     * A run of one repeated pattern letter, or of literal text, together with its type.
     */
    private StringBuilder buffer;

    private int           type;

    /**
     * Creates a new date format element
     */
    FormatElement( int type, String text ) {
      this.buffer = new StringBuilder();
      this.type = type;
      if( text != null ) {
        this.buffer.append( text );
      }
    }

    /**
     * Creates a new format element
     * @param type the type of the element
     */
    FormatElement( int type ) {
      this( type, null );
    }

    /**
     * @return the type
     */
    int getType() {
      return type;
    }

    /**
     * @param type the type to set
     */
    void setType( int type ) {
      this.type = type;
    }

    /**
     * @return the text
     */
    String getText() {
      if( buffer != null ) {
        return buffer.toString();
      }
      return null;
    }

    /**
     * @return the type size
     */
    int getSize() {
      return buffer.length();
    }

    void append( char c ) {
      buffer.append( c );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      // The builder's text is hashed because StringBuilder does not override equals and hashCode.
      final int prime = 31;
      int result = 1;
      result = prime * result + ( ( buffer == null ) ? 0 : buffer.toString().hashCode() );
      result = prime * result + type;
      return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
      if( this == obj )
        return true;
      if( obj == null )
        return false;
      if( getClass() != obj.getClass() )
        return false;
      FormatElement other = (FormatElement)obj;
      if( buffer == null ) {
        if( other.buffer != null )
          return false;
      } else if( other.buffer == null ) {
        if( buffer != null )
          return false;
      } else if( !buffer.toString().equals( other.buffer.toString() ) )
        return false;
      if( type != other.type )
        return false;
      return true;
    }
  }

  /**
   * The numbers match the table above. Any character that is not a pattern letter gives -1 and is
   * treated as literal text.
   */
  private static int fieldType( char c ) {
    switch( c ) {
      case 'G':
        return 0;
      case 'y':
        return 1;
      case 'M':
        return 2;
      case 'd':
        return 3;
      case 'h':
        return 16;
      case 'H':
        return 5;
      case 'm':
        return 6;
      case 's':
        return 7;
      case 'S':
        return 8;
      case 'E':
        return 9;
      case 'D':
        return 10;
      case 'F':
        return 11;
      case 'w':
        return 12;
      case 'W':
        return 13;
      case 'a':
        return 14;
      case 'k':
        return 4;
      case 'K':
        return 15;
      case 'z':
        return 17;
      default:
        return -1;
    }
  }

  /**
   * @param simpleDateFormat the format to parse
   * @return the odf parsed elements
   */
  static List<FormatElement> parsePattern( SimpleDateFormat simpleDateFormat ) {
    // Example: "dd.MM.yyyy" gives DAY_PADDED "dd", SEPARATOR ".", MONTH_TWO_DIGIT "MM", SEPARATOR
    // ".", YEAR_LONG "yyyy".
    String toPattern = simpleDateFormat.toPattern();
    char lastChar = 0;
    List<FormatElement> fields = new ArrayList<FormatElement>();
    FormatElement field = null;
    boolean inQuote = false;

    for( int i = 0; i < toPattern.length(); i++ ) {
      char c = toPattern.charAt( i );

      // Outside quotes a new element starts whenever the character changes, so ", " becomes two
      // separator elements. Inside quotes everything goes into one element.
      if( lastChar != 0 && c != lastChar && !inQuote ) {
        fields.add( field );
        field = null;
      }

      // The quote marks themselves are kept in the separator text, e.g. "'at'" is one separator
      // including both quotes.
      if( c == '\'' ) {
        // Consuming a quote toggles the quoting mode
        if( inQuote ) {
          inQuote = false;
        } else {
          inQuote = true;
        }
      }

      int fieldType = fieldType( c );
      if( inQuote || fieldType < 0 ) {
        if( field == null ) {
          // not a format definition
          field = new FormatElement( SEPARATOR );
        }
        field.append( c );
      } else {
        if( field == null ) {
          // create a new field
          field = new FormatElement( fieldType );
        }
        field.append( c );
      }
      lastChar = c;
    }

    // The last open element is only added here, after the loop.
    fields.add( field );

    // map the raw pattern field types to the odf element types
    List<FormatElement> genuineFields = new ArrayList<FormatElement>();
    for( FormatElement f: fields ) {
      int size = f.getSize();
      switch( f.getType() ) {
        case 1: // y
          // "yy" gives YEAR, while "y", "yyy" or longer gives YEAR_LONG.
          f.setType( size == 2 ? YEAR : YEAR_LONG );
          break;
        case 2: // M
          // Four or more M is the full name, three is abbreviated, two is two digits and one is
          // numeric.
          if( size > 3 ) {
            f.setType( MONTH_FULL );
          } else if( size == 3 ) {
            f.setType( MONTH_ABBREVIATED );
          } else if( size == 2 ) {
            f.setType( MONTH_TWO_DIGIT );
          } else if( size == 1 ) {
            f.setType( MONTH );
          }
          break;
        // H and h both become hours. A 12-hour clock is shown only through the separate AM_PM
        // element from 'a'.
        case 5: // H
        case 16: // h
          f.setType( size > 1 ? HOURS_PADDED : HOURS );
          break;
        case 3: // d
          f.setType( size > 1 ? DAY_PADDED : DAY );
          break;
        case 9: // E
          f.setType( size > 3 ? DAY_OF_WEEK_LONG : DAY_OF_WEEK );
          break;
        case 6: // m
          f.setType( size > 1 ? MINUTES_PADDED : MINUTES );
          break;
        case 7: // s
          f.setType( size > 1 ? SECONDS_PADDED : SECONDS );
          break;
        case 14: // a
          f.setType( AM_PM );
          break;
        case 0: // G
          // Four or more G gives the long era.
          f.setType( size >= 4 ? ERA_LONG : ERA );
          break;
        case SEPARATOR:
          // do nothing special
          break;
        // Letters without an ODF counterpart (k, K, S, D, F, w, W, z) are dropped, but the literal
        // text around them is kept.
        default:
          // unknown type
          continue;
      }
      genuineFields.add( f );
    }
    return genuineFields;
  }

}
