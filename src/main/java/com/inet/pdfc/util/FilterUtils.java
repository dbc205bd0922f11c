package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Msg;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;

@InternalApi
public class FilterUtils {

  /** Name of the single KEY and PropertyID for identifing PageRangeFilter */
  public static final String FILTER_PAGERANGE = "PAGERANGE";

  /** Name of the single KEY and PropertyID for identifing PageRangeFilterEnd */
  public static final String FILTER_PAGERANGE_END = "PAGERANGE_END";

  /** Name of the single KEY and PropertyID for identifing AreaFilter */
  public static final String FILTER_AREA = "AREAFILTER";

  /**
   * Validate a filter value.
   *
   * @param property the key or property ID
   * @param value the value to control
   *
   * @return a error message string or null if no error found
   */
  public static String getErrorMessage( String property, String value ) {
    // Returns the first error found. Null or empty values are valid for every filter.
    if( FILTER_PAGERANGE.equals( property ) ) {
      if( value == null || value.isEmpty() ) {
        return null;
      }
      if( !value.matches( "[\\d-,]*" ) ) {
        return Msg.getMsg( "Filter.message.error.invalidsign", "'0-9', '-', ','" );
      }
      for( String s : value.split( "," ) ) {
        if( s.contains( "-" ) ) {
          // Rejects forms like "1-", "-3" or "1-2-3".
          if( !s.matches( "\\d+-\\d+" ) ) {
            return Msg.getMsg( "Filter.message.error.pagerange.format", s );
          }
          String[] r = s.split( "-" );
          // Numbers of six or more digits are rejected, so at most 99999 and parseInt cannot
          // overflow.
          if( r[0].length() >= 6 ) {
            return Msg.getMsg( "Filter.message.error.value.oversize", r[0] );
          }
          if( r[1].length() >= 6 ) {
            return Msg.getMsg( "Filter.message.error.value.oversize", r[1] );
          }
          if( Integer.parseInt( r[0] ) > Integer.parseInt( r[1] ) ) {
            return Msg.getMsg( "Filter.message.error.pagerange.order", s );
          }
        } else {
          if( s.length() >= 6 ) {
            return Msg.getMsg( "Filter.message.error.value.oversize", s );
          }
        }
      }
    } else if( FILTER_AREA.equals( property ) ) {
      if( value == null || value.isEmpty() ) {
        return null;
      }
      // F represent the first page S represent the secound page
      if( !value.matches( "[\\d,;SF]*" ) ) {
        return Msg.getMsg( "Filter.message.error.invalidsign", "'0-9', ',', ';', 'F' , 'S'" );
      }
      int noOption;
      for( String s : value.split( ";" ) ) {
        noOption = 0;
        for( String s1 : s.split( "," ) ) {
          noOption++;
          if( s1.length() >= 6 ) {
            return Msg.getMsg( "Filter.message.error.value.oversize", value );
          }
          if( (s1.contains( "S" ) ||
              s1.contains( "F" )) &&
              s1.length() > 1 ) {
            // S or F must stand alone in a field.
            return Msg.getMsg( "Filter.message.error.value.areaMixedParameter", value );
          }
          // S or F may only appear from the fourth field of an entry on.
          if( (s1.contains( "S" ) || s1.contains( "F" ))
              && noOption < 4 ) {
            return Msg.getMsg( "Filter.message.error.value.areaNoOptional", value );
          }
        }
      }
    } else if( FILTER_PAGERANGE_END.equals( property ) ) {
      if( value == null || value.isEmpty() ) {
        return null;
      }
      if( !value.matches( "[\\d]*" ) ) {
        return Msg.getMsg( "Filter.message.error.pagerangeend.format", value );
      }
      if( value.length() >= 6 ) {
        return Msg.getMsg( "Filter.message.error.pagerangeend.exceeded", value );
      }
    }
    return null;
  }

  /**
   * Gets the defined page range by user in the filter settings or creates a new list with the whole document.
   *
   * @param profile the profile which contains the page range
   * @param filter1 true if the page range of the first document is requested
   * 
   * @return List<Pair> first integer is start page and secound is end page. the pair 0 and -1 means the whole document
   */
  public static List<Pair<Integer>> getPageRange( IProfile profile, boolean filter1 ) {
    List<Pair<Integer>> range = null;
    // The range is read only when the page range plugin is loaded and the filter list names it.
    if( profile != null 
        && ServerPluginManager.getInstance().isPluginLoaded( "filter.pagerange" )
        && profile.getString( PDFCProperty.FILTERS ).contains( FILTER_PAGERANGE ) ) {
      
      // Key is PAGERANGE_DOCUMENT1 or PAGERANGE_DOCUMENT2.
      String rangeDefinition = profile.getString( FilterUtils.FILTER_PAGERANGE + "_DOCUMENT" + ( filter1 ? "1" : "2" ));
      range = getPageRange( rangeDefinition );
      
    }

    if( range == null ) {
      // get the hole document
      List<Pair<Integer>> defaultlist = new ArrayList<>();
      // The pair 0,-1 stands for the whole document.
      defaultlist.add( new Pair<Integer>(0,-1) );
      range = defaultlist;
    }
    
    return range;

  }

  /**
   * Gets the defined page range by user in the filter settings and sorts them.
   *
   * @param definedRange the defined range
   * @return List<Pair> first integer is start page and secound is end page. the pair 0 and -1 means the whole document
   */
  public static List<Pair<Integer>> getPageRange( String definedRange ) {
    List<Pair<Integer>> range = new ArrayList<>();
    if( definedRange.isEmpty() ) {
      // get the hole document
      range.add( new Pair<Integer>( 0, -1 ) );
      return range;
    }
    String errorMessage = FilterUtils.getErrorMessage( FilterUtils.FILTER_PAGERANGE, definedRange );
    // A definition failing validation is ignored entirely, which yields the whole document.
    if( errorMessage == null ) {
      for( String s : definedRange.split( "," ) ) {
        // Skips empty pieces, e.g. in "1,,3".
        if( s.trim().isEmpty() ) {
          continue;
        }
        if( s.contains( "-" ) ) {
          if( s.matches( "\\d+-\\d+" ) ) {
            String[] r = s.split( "-" );
            int startpage = Integer.parseInt( r[0] );
            int engpage = Integer.parseInt( r[1] );
            if( startpage > engpage ) {
              LogManager.getLogger( "ComparisonFilter" ).warn(
                  "Page range filter has invalid value startpage was " + startpage + " and engpage was " + engpage );
              continue;
            }
            range.add( new Pair<Integer>( startpage, engpage ) );
          }
        } else {
          int only1Page = Integer.parseInt( s );
          range.add( new Pair<Integer>( only1Page, only1Page ) );
        }
      }
    }
    if( range.isEmpty() ) {
      // get the hole document
      range.add( new Pair<Integer>( 0, -1 ) );
    }
    // Sorted by start page, then end page. "5,1-3,1" gives 1-1, 1-3, 5-5. Overlapping ranges are
    // not merged.
    range.sort( ( pairA, pairB ) -> {
      if( pairA.get( true ).equals( pairB.get( true ) ) ) {
        return Integer.compare( pairA.get( false ), pairB.get( false ) );
      }
      return Integer.compare( pairA.get( true ), pairB.get( true ) );
    } );
    return range;
  }

  
}
