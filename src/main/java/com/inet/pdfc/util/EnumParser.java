package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Utility class to parse lists of enum values from strings.
 */
@InternalApi
public class EnumParser {

  /**
   * Reads and parses the given property as list of enum constants, separated by comma or semicolon.
   *
   * @param config
   *          the profile
   * @param property
   *          the property key
   * @param enumtype
   *          the enum type
   * @param <T>
   *          type parameter
   * @return a new list
   */
  @Nonnull
  public static <T extends Enum<T>> List<T> getConfiguredValues( @Nonnull IProfile config,
      @Nonnull PDFCProperty<?> property,
      @Nonnull Class<T> enumtype ) {
    // Unknown names are logged and skipped, so the list may be shorter than configured. Duplicates
    // are kept. A null or empty value gives an empty list.
    List<T> colorTypes = new ArrayList<>();
    String configured = config.getString( property );
    if( configured != null && configured.length() != 0 ) {
      String[] types = splitEnumValues( configured );
      for( String t : types ) {
        // A leading separator yields an empty first token, e.g. ",A" splits to "" and "A".
        if( t.length() != 0 ) {
          try {
            // Catching Throwable also covers the exception valueOf throws for unknown names.
            colorTypes.add( Enum.valueOf( enumtype, t.trim() ) );
          } catch( Throwable e ) {
            String parameterMsg = "Config parameter '" + t + "' for " + property;
            PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, e, parameterMsg ) );
          }
        }
      }
    }
    return colorTypes;
  }

  @Nonnull
  public static String[] splitEnumValues( String valueList ) {
    // Whitespace around separators is consumed: "A , B;C" becomes A, B, C. Whitespace at the
    // string's ends stays on the outer tokens.
    return valueList != null ? valueList.split( "\\s*[,;]\\s*" ) : new String[0];
  }

  /**
   * Tests if the given value represents a proper enum value. A trimmed, case-sensitive matching is used.
   *
   * @param singleEnumValue
   * @param enumtype
   * @return true, if singleValue represents a single value from enumtype.
   */
  public static <T extends Enum<T>> boolean isValidValue( @Nonnull String singleEnumValue,
                                                          @Nonnull Class<T> enumtype ) {
    try {
      Enum.valueOf( enumtype, singleEnumValue.trim() );
      return true;
    } catch( Throwable ignored ) {
    }
    return false;
  }
  
  /**
   * Checks if the given value is in a list(string, comma separated) and returns true if the value exists in the list.
   * 
   * @param value
   *          the value
   * @param list
   *          the list of values to test
   * @return true if the value is in the list
   */
  public static boolean isInList( String value, String list ) {
    if( list == null ) {
      return false;
    }
    // Splits on commas only and does not trim entries, so "A, B" holds " B", not "B".
    List<String> listAsList = Arrays.asList( list.trim().split( "," ) );
    return listAsList.contains( value );
  }
  
  /**
   * Helper to manage a profile property that is a comma separated list of enum names.
   * 
   * @param property
   *          the property key
   * @param enumConstName
   *          the name of the constant in the string
   * @param mustBeSet
   *          true if it must be set to true, false otherwise
   * @param profile
   *          the profile
   * @return if setting the enum was changed
   */
  public static boolean modifyListProperty( PDFCProperty<?> property, String enumConstName, boolean mustBeSet, IProfile profile ) {
    // Uses the property's name as the profile key.
    return modifyListProperty( property.name(), enumConstName, mustBeSet, profile );
  }

  /**
   * Helper to manage a profile property that is a comma separated list of enum names.
   * 
   * @param property
   *          the property key
   * @param enumConstName
   *          the name of the constant in the string
   * @param mustBeSet
   *          true if it must be set to true, false otherwise
   * @param profile
   *          the profile
   * @return if setting the enum was changed
   */
  public static boolean modifyListProperty( String property, String enumConstName, boolean mustBeSet, IProfile profile ) {
    // The stored value must not be null. An empty value splits to a single "".
    List<String> filterList = Arrays.asList( profile.getString( property ).trim().split( "," ) );
    boolean modified = false;

    if( mustBeSet ) {
      if( !filterList.contains( enumConstName ) ) {
        // Arrays.asList is fixed-size, so it is copied before add or remove.
        filterList = new ArrayList<>( filterList );
        filterList.add( enumConstName );
        modified = true;
      }
    } else {
      if( filterList.contains( enumConstName ) ) {
        filterList = new ArrayList<>( filterList );
        filterList.remove( enumConstName );
        modified = true;
      }
    }
    
    if( modified ) {
      // Drops the "" from an empty value so adding X to it stores "X", not ",X".
      filterList.remove( "" );
      profile.putValue( property, String.join( ",", filterList.toArray( new String[filterList.size()] ) ) );
    }
    return modified;
  }

}
