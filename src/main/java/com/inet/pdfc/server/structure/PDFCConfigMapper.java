/*
 * Translates between the flat string settings of a configuration UI, keyed by PDFCConfigKey, and
 * the PDFCProperty values of a DefaultProfile. saveInConfiguration writes one key/value pair into
 * the profile of the given persistence. getValue and getPattern read values back: first any
 * pending change held by the settings, then the persistence profile, else a temporary profile
 * filled from the settings' Configuration. A 0–100 tolerance slider is expanded into several
 * properties by getToleranceValue; findBestTolerance recovers a slider from stored properties by
 * trying every slider value and keeping the closest one, with deviations scaled by
 * getToleranceRange. Header and footer sizes share a sign encoding: a value of zero or more is a
 * fixed size, and size s in automatic mode is stored as -s-1.
 */
package com.inet.pdfc.server.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class used to  map the ConfigstructureProvider values to PDFCProperty Values
 */
@InternalApi
public class PDFCConfigMapper
{
  /**
   * @param settings
   * @param persistence
   * @param key
   * @param value
   */
  public static void saveInConfiguration( ConfigStructureSettings settings, ProfilePersistence persistence, String key, String value )
  {
    // The profile is changed in place. The key is compared against one PDFCConfigKey after
    // another, so at most one branch runs per call, and a key that matches none of them changes
    // nothing.
    DefaultProfile config = persistence.getProfile();
    // Boolean.parseBoolean is true only for "true" in any case, so null, "yes" or "1" all select
    // "CONTINUOUS".
    if( PDFCConfigKey.COMPARE_MODE_STRICT.getKey().equals( key ) )
    {
      if( Boolean.parseBoolean( value ) )
      {
        config.putValue( PDFCProperty.CONTINUOUS_COMPARE, "STRICT" );
      }
      else
      {
        config.putValue( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );
      }
    }
    else if( PDFCConfigKey.HEADER_FOOTER_FILTER.getKey().equals( key ) )
    {
      // The three modes are tested with separate ifs. A value matching none of them, such as null
      // or "on", leaves the filter list and both sizes untouched.
      if( "off".equalsIgnoreCase( value ) )
      {
        updateListValue( config, PDFCProperty.FILTERS, "HEADERFOOTER", false );
      }
      if( "automatic".equalsIgnoreCase( value ) )
      {
        updateListValue( config, PDFCProperty.FILTERS, "HEADERFOOTER", true );
        // Automatic mode stores size s as -s-1, so 0 becomes -1 and 12 becomes -13; the extra -1
        // keeps size 0 apart from fixed 0. Only values of zero or more are converted, so choosing
        // automatic twice does not flip a size back to fixed.
        int height = config.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        if( height >= 0 )
        {
          // fixed header is still active, change to auto
          config.putValue( PDFCProperty.FIXED_HEADER_SIZE, String.valueOf( height * -1 - 1 ) );
        }

        height = config.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
        if( height >= 0 )
        {
          // fixed footer is still active, change to auto
          config.putValue( PDFCProperty.FIXED_FOOTER_SIZE, String.valueOf( height * -1 - 1 ) );
        }
      }
      if( "manual".equalsIgnoreCase( value ) )
      {
        updateListValue( config, PDFCProperty.FILTERS, "HEADERFOOTER", true );
        // Inverse of the automatic encoding: a stored -13 gives (−13+1)*−1 = 12, and −1 gives 0.
        // Values already zero or above are left as they are, so choosing manual again changes
        // nothing.
        int height = config.getInt( PDFCProperty.FIXED_HEADER_SIZE );
        if( height < 0 )
        {
          // automatic header is still active, change to fixed
          config.putValue( PDFCProperty.FIXED_HEADER_SIZE, String.valueOf( (height + 1) * -1 ) );
        }

        height = config.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
        if( height < 0 )
        {
          // automatic footer is still active, change to fixed
          config.putValue( PDFCProperty.FIXED_FOOTER_SIZE, String.valueOf( (height + 1) * -1 ) );
        }
      }
    }
    else if( PDFCConfigKey.FIXED_HEADER_SIZE.getKey().equals( key ) )
    {
      // Integer.parseInt throws NumberFormatException for a null or non-numeric value. The
      // encoding depends on the mode that settings reports for HEADER_FOOTER_FILTER at the time of
      // this call; in automatic mode an entered 5 is stored as -6.
      int newValue = Integer.parseInt( value );
      if( "automatic".equalsIgnoreCase( settings.getValue( PDFCConfigKey.HEADER_FOOTER_FILTER ) ) )
      {
        // automatic mode is active, store the size as auto value
        newValue = newValue * -1 - 1;
      }
      config.putValue( PDFCProperty.FIXED_HEADER_SIZE, String.valueOf( newValue ) );
    }
    else if( PDFCConfigKey.FIXED_FOOTER_SIZE.getKey().equals( key ) )
    {
      // Same encoding as the header branch: in automatic mode an entered 8 is stored as -9,
      // otherwise 8 is stored as is.
      int newValue = Integer.parseInt( value );
      if( "automatic".equalsIgnoreCase( settings.getValue( PDFCConfigKey.HEADER_FOOTER_FILTER ) ) )
      {
        // automatic mode is active, store the size as auto value
        newValue = newValue * -1 - 1;
      }
      config.putValue( PDFCProperty.FIXED_FOOTER_SIZE, String.valueOf( newValue ) );
    }
    else if( PDFCConfigKey.COMPARE_MERGE_DIFFS.getKey().equals( key ) )
    {
      // Stored verbatim without parsing; getValue reads it back through getInt and returns it as
      // integer text.
      config.putValue( PDFCProperty.DIFF_MERGE_FACTOR, value );
    }
    else if( PDFCConfigKey.UNICODENORMALIZE.getKey().equals( key ) )
    {
      // Each filter flag is a token in the FILTERS list. "true" adds the token through
      // updateListValue, and any other text removes it.
      updateListValue( config, PDFCProperty.FILTERS, "UNICODENORMALIZE", Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.MULTICOLUMN.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.FILTERS, "MULTICOLUMN", Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.FILTERS, "INVISIBLEELEMENTS", Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.HIDE_ROTATION.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.FILTERS, "HIDEROTATEDTEXT", Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.REGEX_FILTER.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.FILTERS, "REGEXP", Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.FILTER_PATTERNS.getKey().equals( key ) )
    {
      // The value is a JSON array of FilterPatternEntry. Null or empty input leaves zero rows, so
      // an empty string is stored and all patterns are cleared.
      FilterPatternEntry[] rows = new FilterPatternEntry[0];
      if( value != null && value.length() > 0 )
      {
        Json json = new Json();
        rows = json.fromJson( value, FilterPatternEntry[].class );
      }
      StringBuilder sb = new StringBuilder();
      for( FilterPatternEntry row : rows )
      {
        // Rows are joined with CRLF and none is written after the last one; getPattern splits on
        // "\n" and drops "\r".
        if( sb.length() > 0 )
        {
          sb.append( "\r\n" );
        }
        // Carriage returns are dropped and newlines become [[BR]], so a multi-line pattern stays
        // on one row. A pattern "a\nb" of type T, active, is written as "a[[BR]]b|T|active". A '|'
        // inside the pattern is kept, because getPattern takes the type and the flag from the last
        // two tokens.
        sb.append( row.getPattern().replace( "\r", "" ).replace( "\n", "[[BR]]" ) );
        sb.append( '|' );
        sb.append( row.getType() );
        sb.append( '|' );
        sb.append( row.isActive() ? "active" : "inactive" );
      }
      config.putValue( PDFCProperty.FILTER_PATTERNS, sb.toString() );
    }
    else if( PDFCConfigKey.TEXT.getKey().equals( key ) )
    {
      // Compare types are tokens of the COMPARE_TYPES list, named by the CompareType enum
      // constant.
      updateListValue( config, PDFCProperty.COMPARE_TYPES, CompareType.TEXT.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_CASE_SENSITIVE.getKey().equals( key ) )
    {
      // Written back through String.valueOf, so any input other than "true" in any case is stored
      // as "false".
      config.putValue( PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE, String.valueOf( Boolean.parseBoolean( value ) ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_SIZE.getKey().equals( key ) )
    {
      // Text style checks are tokens of the COMPARE_TEXT_STYLES list, named by the TextStyleType
      // constant.
      updateListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.SIZE.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_COLOR.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.COLOR.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_FAMILY.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.FONT.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_STYLE.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.STYLES.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_SPACING.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.SPACING.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_SPACE_COUNT.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.SPACE_COUNT.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.TEXT_TOLERANCE.getKey().equals( key ) )
    {
      // One slider value sets both text properties. At slider 10 the align ratio becomes 0.1 and
      // the location 10/2 = 5. At slider 30 the ratio becomes 0.3 and the location -1, because 30
      // is above 20.
      int abstractTolerance = Integer.parseInt( value );
      double textAlignRatio = getToleranceValue( PDFCProperty.TEXT_ALIGN_RATIO, abstractTolerance );
      int textLocationTolerance = (int)getToleranceValue( PDFCProperty.TOLERANCE_TEXT_LOCATION, abstractTolerance );
      config.putValue( PDFCProperty.TEXT_ALIGN_RATIO, String.valueOf( textAlignRatio ) );
      config.putValue( PDFCProperty.TOLERANCE_TEXT_LOCATION, String.valueOf( textLocationTolerance ) );
    }
    else if( PDFCConfigKey.LINE.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.COMPARE_TYPES, CompareType.LINE.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.LINE_TOLERANCE.getKey().equals( key ) )
    {
      int abstractTolerance = Integer.parseInt( value );
      // The double results are cast to int, which truncates. At slider 50 this gives size 25,
      // position 50 and thickness 5; at slider 7 it gives size 3 (from 3.5), position 7 and
      // thickness 0 (from 0.7).
      int lineSizeTolerance = (int)getToleranceValue( PDFCProperty.TOLERANCE_LINE_SIZE, abstractTolerance );
      int linePositionTolerance = (int)getToleranceValue( PDFCProperty.TOLERANCE_LINE_POSITION, abstractTolerance );
      int lineThicknessTolerance = (int)getToleranceValue( PDFCProperty.TOLERANCE_LINE_THICKNESS, abstractTolerance );

      config.putValue( PDFCProperty.TOLERANCE_LINE_SIZE, String.valueOf( lineSizeTolerance ) );
      config.putValue( PDFCProperty.TOLERANCE_LINE_POSITION, String.valueOf( linePositionTolerance ) );
      config.putValue( PDFCProperty.TOLERANCE_LINE_THICKNESS, String.valueOf( lineThicknessTolerance ) );
    }
    else if( PDFCConfigKey.IMAGE.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.COMPARE_TYPES, CompareType.IMAGE.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.IMAGEMETA.getKey().equals( key ) )
    {
      config.putValue( PDFCProperty.IMAGE_META_COMPARISON, String.valueOf( Boolean.parseBoolean( value ) ) );
    }
    else if( PDFCConfigKey.IMAGEDETAILED.getKey().equals( key ) )
    {
      config.putValue( PDFCProperty.IMAGE_CHANGE_AREA, String.valueOf( Boolean.parseBoolean( value ) ) );
    }
    else if( PDFCConfigKey.ANNOTATION.getKey().equals( key ) )
    {
      updateListValue( config, PDFCProperty.COMPARE_TYPES, CompareType.ANNOTATION.name(), Boolean.parseBoolean( value ) );
    }
    else if( PDFCConfigKey.ANNOTATION_DETAILED.getKey().equals( key ) )
    {
      config.putValue( PDFCProperty.COMPARE_ANNOTATIONS_DETAILED, String.valueOf( Boolean.parseBoolean( value ) ) );
    }
    else if( PDFCConfigKey.COMPARISON_TAGS.getKey().equals( key ) )
    {
      config.putValue( PDFCProperty.COMPARE_TAGS, String.valueOf( Boolean.parseBoolean( value ) ) );
    }
    else if( PDFCConfigKey.IMAGE_TOLERANCE.getKey().equals( key ) )
    {
      int abstractTolerance = Integer.parseInt( value );

      // Pixel value and size stay doubles; only distance is truncated. At slider 25 this gives
      // 0.25, 0.25 and 2 (from 2.5).
      double colorTolerance = getToleranceValue( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE, abstractTolerance );
      double imageSizeTolerance = getToleranceValue( PDFCProperty.TOLERANCE_IMAGE_SIZE, abstractTolerance );
      int imagePositionTolerance = (int)getToleranceValue( PDFCProperty.TOLERANCE_IMAGE_DISTANCE, abstractTolerance );
      config.putValue( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE, String.valueOf( colorTolerance ) );
      config.putValue( PDFCProperty.TOLERANCE_IMAGE_SIZE, String.valueOf( imageSizeTolerance ) );
      config.putValue( PDFCProperty.TOLERANCE_IMAGE_DISTANCE, String.valueOf( imagePositionTolerance ) );
    }
    else if( PDFCConfigKey.TEXT_LANGUAGE.getKey().equals( key ) ){
      // Stored verbatim; getValue returns it through String.valueOf.
      config.putValue( PDFCProperty.DOCUMENT_LANGUAGE, value );
    }
  }

  /**
   * Get the real PDFC Configuration value of a given Tolerance slider-value.
   *
   * @param property to get a value for
   * @param abstractTolerance the slider value.
   * @return the property value
   */
  private static double getToleranceValue( PDFCProperty<?> property, int abstractTolerance )
  {
    // This mapping must stay consistent with the save branches, because findBestTolerance calls it
    // with every slider value from 0 to 100 to invert it. The properties are compared by identity.
    if( property == PDFCProperty.TEXT_ALIGN_RATIO )
    {
      return abstractTolerance * 0.01;
    }
    if( property == PDFCProperty.TOLERANCE_TEXT_LOCATION )
    {
      // abstractTolerance / 2 is integer division, so 15 gives 7 and 20 gives 10; any slider above
      // 20 gives -1.
      return abstractTolerance <= 20 ? abstractTolerance / 2 : -1;
    }
    if( property == PDFCProperty.TOLERANCE_LINE_SIZE )
    {
      return abstractTolerance / 2.0;
    }
    if( property == PDFCProperty.TOLERANCE_LINE_POSITION )
    {
      return abstractTolerance;
    }
    if( property == PDFCProperty.TOLERANCE_LINE_THICKNESS )
    {
      return abstractTolerance / 10.0;
    }
    if( property == PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE )
    {
      return abstractTolerance / 100.0;
    }
    if( property == PDFCProperty.TOLERANCE_IMAGE_SIZE )
    {
      return abstractTolerance / 100.0;
    }
    if( property == PDFCProperty.TOLERANCE_IMAGE_DISTANCE )
    {
      return abstractTolerance / 10.0;
    }
    // A property not listed above maps to 0 for every slider value, so in findBestTolerance it
    // only adds a constant and does not affect which slider wins.
    return 0;
  }

  /**
   * Get the range of the property value that is used to get the abstract tolerance.
   *
   * @param property to get a range for
   * @return the range
   */
  private static double getToleranceRange( PDFCProperty<?> property )
  {
    // The range divides each property's deviation in findBestTolerance, so that properties on
    // different scales weigh comparably. A deviation of 0.04 in align ratio counts as much as one
    // of 1 in text location, since both are a tenth of their range.
    if( property == PDFCProperty.TEXT_ALIGN_RATIO )
    {
      return 0.4;
    }
    if( property == PDFCProperty.TOLERANCE_TEXT_LOCATION )
    {
      return 10;
    }
    // For other properties the divisor is the Number returned by get(false) on the property's
    // limits pair, or 100 when the property has no limits.
    Pair limits = property.getLimits();
    return limits != null ? ((Number)limits.get( false )).doubleValue() : 100;
  }

  /**
   * The list-valued property gains the token when add is true and loses it otherwise; every
   * boolean toggle in saveInConfiguration goes through here.
   */
  private static void updateListValue( DefaultProfile config, PDFCProperty<?> property, String value, boolean add )
  {
    if( add )
    {
      config.addListValue( property, value );
    }
    else
    {
      config.removeListValue( property, value );
    }
  }

  /**
   * The read-side counterpart of updateListValue; getValue turns the result into "true" or
   * "false".
   */
  private static boolean hasListValue( DefaultProfile config, PDFCProperty<?> property, String value )
  {
    return config.containsListValue( property, value );
  }

  /**
   * Extract the pattern definition.
   *
   * @param settings to take changes into account
   * @param persistence the config source
   * @param configKey to check
   * @return a pattern list
   */
  public static List<FilterPatternEntry> getPattern( ConfigStructureSettings settings, ProfilePersistence persistence, ConfigKey configKey )
  {
    // Only FILTER_PATTERNS is handled; any other key returns null.
    if( PDFCConfigKey.FILTER_PATTERNS.equals( configKey ) )
    {
      // Pending changes in settings take precedence over the stored profile. Arrays.asList returns
      // a fixed-size list backed by that array, so callers cannot add or remove entries.
      FilterPatternEntry[] changedValue = settings.getChangedValue( PDFCConfigKey.FILTER_PATTERNS, FilterPatternEntry[].class );
      if( changedValue != null )
      {
        return Arrays.asList( changedValue );
      }
      List<FilterPatternEntry> data = new ArrayList<>();
      // Without a persistence, or when it returns no profile, a temporary DefaultProfile is filled
      // from the settings' Configuration properties and is only read, never stored.
      DefaultProfile config = null;
      if( persistence != null )
      {
        config = persistence.getProfile();
      }
      if( config == null )
      {
        Configuration configuration = settings.getConfiguration();
        config = new DefaultProfile();
        config.putValues( configuration.getProperties() );
      }

      String filterString = config.getString( PDFCProperty.FILTER_PATTERNS );
      if( filterString != null && !filterString.isEmpty() )
      {
        // Splitting on "\n" and then removing "\r" reads both the CRLF rows written by
        // saveInConfiguration and rows separated by a bare LF.
        String[] rows = filterString.split( "\n" );
        for( String row : rows )
        {
          row = row.replace( "\r", "" );
          String[] tokens = row.split( "\\|" );
          // Rows with fewer than three pipe-separated tokens are skipped. String.split drops
          // trailing empty strings, so a row with empty trailing fields can also fall below three
          // tokens.
          if( tokens.length >= 3 )
          {
            // The flag and the type are the last two tokens. The pattern is everything before the
            // last occurrence of the type text, minus the pipe in front of it. For "a|b|T|active"
            // the type is T and the pattern is "a|b".
            String active = tokens[tokens.length - 1];
            String type = tokens[tokens.length - 2];
            String pattern = row.substring( 0, row.lastIndexOf( type ) - 1 );
            // [[BR]] is turned back into CRLF. Any flag other than "active" in any case, including
            // "inactive", gives an inactive entry.
            data.add( new FilterPatternEntry( pattern.replace( "[[BR]]", "\r\n" ), type, "active".equalsIgnoreCase( active ) ) );
          }
        }
      }
      return data;
    }
    return null;
  }

  /**
   * Get the corresponding PDFCConfig value for a ConfigStructure Key and Value
   *
   * @param settings to take changes into account
   * @param persistence the config source
   * @param configKey to check
   * @return value.
   */
  public static String getValue( ConfigStructureSettings settings, ProfilePersistence persistence, ConfigKey configKey )
  {
    // first check the changes
    String changedValue = settings.getChangedValue( configKey.getKey() );
    // A pending change is returned as raw text, without the mapping applied below; this mirrors
    // what saveInConfiguration will later receive.
    if( changedValue != null )
    {
      return changedValue;
    }

    // no changes, check view data
    DefaultProfile config = null;
    // Same fallback as in getPattern: without a stored profile, a temporary profile is built from
    // the settings' Configuration properties.
    if( persistence != null )
    {
      config = persistence.getProfile();
    }
    if( config == null )
    {
      Configuration configuration = settings.getConfiguration();
      config = new DefaultProfile();
      config.putValues( configuration.getProperties() );
    }

    if( PDFCConfigKey.COMPARE_MODE_STRICT.equals( configKey ) )
    {
      // Reports "true" only when CONTINUOUS_COMPARE is exactly "STRICT", matching the two values
      // written by saveInConfiguration.
      return String.valueOf( "STRICT".equals( config.getString( PDFCProperty.CONTINUOUS_COMPARE ) ) );
    }
    else if( PDFCConfigKey.HEADER_FOOTER_FILTER.equals( configKey ) )
    {
      // The mode is "off" when the HEADERFOOTER token is missing. Otherwise it is "automatic" only
      // when both sizes are negative, so a mix of one fixed and one automatic size is reported as
      // "manual".
      if( !hasListValue( config, PDFCProperty.FILTERS, "HEADERFOOTER" ) )
      {
        return "off";
      }

      int headerSize = config.getInt( PDFCProperty.FIXED_HEADER_SIZE );
      int footerSize = config.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
      if( headerSize < 0 && footerSize < 0 )
      {
        return "automatic";
      }
      return "manual";
    }
    else if( PDFCConfigKey.FIXED_HEADER_SIZE.equals( configKey ) )
    {
      int headerSize = config.getInt( PDFCProperty.FIXED_HEADER_SIZE );
      if( headerSize < 0 )
      {
        // Decodes the automatic encoding, so a stored -13 is shown as 12. The size is therefore
        // shown the same way in either mode.
        headerSize = (headerSize + 1) * -1;
      }
      return String.valueOf( headerSize );
    }
    else if( PDFCConfigKey.FIXED_FOOTER_SIZE.equals( configKey ) )
    {
      int footerSize = config.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
      if( footerSize < 0 )
      {
        footerSize = (footerSize + 1) * -1;
      }
      // Same decoding as the header: a stored -1 is shown as 0.
      return String.valueOf( footerSize );
    }
    else if( PDFCConfigKey.COMPARE_MERGE_DIFFS.equals( configKey ) )
    {
      // The stored factor is read through getInt and returned as integer text.
      return Integer.toString( config.getInt( PDFCProperty.DIFF_MERGE_FACTOR ) );
    }
    else if( PDFCConfigKey.UNICODENORMALIZE.equals( configKey ) )
    {
      // Boolean settings backed by list tokens are reported as "true" or "false" according to
      // whether the token is present.
      return String.valueOf( hasListValue( config, PDFCProperty.FILTERS, "UNICODENORMALIZE" ) );
    }
    else if( PDFCConfigKey.MULTICOLUMN.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.FILTERS, "MULTICOLUMN" ) );
    }
    else if( PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.FILTERS, "INVISIBLEELEMENTS" ) );
    }
    else if( PDFCConfigKey.HIDE_ROTATION.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.FILTERS, "HIDEROTATEDTEXT" ) );
    }
    else if( PDFCConfigKey.REGEX_FILTER.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.FILTERS, "REGEXP" ) );
    }
    else if( PDFCConfigKey.TEXT.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TYPES, CompareType.TEXT.name() ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_CASE_SENSITIVE.equals( configKey ) )
    {
      // Read through getBool, so the result is always "true" or "false" whatever text was stored.
      return String.valueOf( config.getBool( PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_SIZE.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.SIZE.name() ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_COLOR.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.COLOR.name() ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_FAMILY.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.FONT.name() ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_STYLE.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.STYLES.name() ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_SPACING.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.SPACING.name() ) );
    }
    else if( PDFCConfigKey.COMPARE_TEXT_SPACE_COUNT.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.SPACE_COUNT.name() ) );
    }
    else if( PDFCConfigKey.TEXT_TOLERANCE.equals( configKey ) )
    {
      // In strict mode the text slider is matched against both align ratio and text location; in
      // any other mode only align ratio is used, so location has no effect there.
      if( "STRICT".equals( config.getString( PDFCProperty.CONTINUOUS_COMPARE ) ) )
      {
        return String.valueOf( findBestTolerance( config, PDFCProperty.TEXT_ALIGN_RATIO, PDFCProperty.TOLERANCE_TEXT_LOCATION ) );
      }
      return String.valueOf( findBestTolerance( config, PDFCProperty.TEXT_ALIGN_RATIO ) );
    }
    else if( PDFCConfigKey.LINE.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TYPES, CompareType.LINE.name() ) );
    }
    else if( PDFCConfigKey.LINE_TOLERANCE.equals( configKey ) )
    {
      // The line slider is recovered from the three line tolerances together. Stored values 25, 50
      // and 5 give slider 50 exactly.
      return String.valueOf( findBestTolerance( config, PDFCProperty.TOLERANCE_LINE_SIZE, PDFCProperty.TOLERANCE_LINE_POSITION,
          PDFCProperty.TOLERANCE_LINE_THICKNESS ) );
    }
    else if( PDFCConfigKey.IMAGE.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TYPES, CompareType.IMAGE.name() ) );
    }
    else if( PDFCConfigKey.IMAGEMETA.equals( configKey ) )
    {
      // Returned as stored text, without the boolean normalisation used for
      // COMPARE_TEXT_CASE_SENSITIVE.
      return config.getString( PDFCProperty.IMAGE_META_COMPARISON );
    }
    else if( PDFCConfigKey.IMAGEDETAILED.equals( configKey ) )
    {
      return config.getString( PDFCProperty.IMAGE_CHANGE_AREA );
    }
    else if( PDFCConfigKey.IMAGE_TOLERANCE.equals( configKey ) )
    {
      // The image slider is recovered from all three image tolerances. Stored 0.25, 0.25 and 2
      // point to slider 25, with the distance off by 0.5 after truncation.
      return String.valueOf( findBestTolerance( config, PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE, PDFCProperty.TOLERANCE_IMAGE_SIZE,
          PDFCProperty.TOLERANCE_IMAGE_DISTANCE ) );
    }
    else if( PDFCConfigKey.ANNOTATION.equals( configKey ) )
    {
      return String.valueOf( hasListValue( config, PDFCProperty.COMPARE_TYPES, CompareType.ANNOTATION.name() ) );
    }
    else if( PDFCConfigKey.ANNOTATION_DETAILED.equals( configKey ) )
    {
      return config.getString( PDFCProperty.COMPARE_ANNOTATIONS_DETAILED );
    }
    else if( PDFCConfigKey.COMPARISON_TAGS.equals( configKey ) )
    {
      return config.getString( PDFCProperty.COMPARE_TAGS );
    }
    else if( PDFCConfigKey.TEXT_LANGUAGE.equals( configKey ) )
    {
      // getString returns a String, so String.valueOf uses its Object overload, and a missing
      // language comes back as the text "null".
      return String.valueOf( config.getString( PDFCProperty.DOCUMENT_LANGUAGE ) );
    }
    // A key that matches no branch returns null, the same as getPattern does for keys other than
    // FILTER_PATTERNS.
    return null;
  }

  /**
   * Search the slider value (0 to 100) whose property values are closest to the configured ones.
   *
   * @param config the configuration
   * @param properties the properties to check
   * @return the best matching slider value
   */
  private static int findBestTolerance( DefaultProfile config, PDFCProperty<?>... properties )
  {
    // The slider is found by brute force over 101 candidates instead of by inverting each formula,
    // because the properties may disagree and some mappings, such as integer division or the -1
    // above 20, cannot be inverted.
    int bestValue = 0;
    // Starting at Integer.MAX_VALUE means slider 0 is always accepted first; with no properties,
    // every sum is 0 and the result is 0.
    double bestFailValue = Integer.MAX_VALUE;

    double[] configValues = new double[properties.length];
    for( int i = 0; i < properties.length; i++ )
    {
      PDFCProperty<?> property = properties[i];
      // Integer-typed properties are read with getInt and all others with getDouble. This is done
      // once before the search, so the profile is not read 101 times.
      if( property.getType() == Integer.class )
      {
        configValues[i] = config.getInt( property );
      }
      else
      {
        configValues[i] = config.getDouble( property );
      }
    }

    // Each candidate sums the absolute deviations divided by their ranges. The strict less-than
    // keeps the lowest slider on a tie. A stored align ratio of 0.3 outside strict mode gives
    // slider 30, where the sum is zero or close to it.
    for( int i = 0; i <= 100; i++ )
    {
      double failValue = 0;
      for( int k = 0; k < properties.length; k++ )
      {
        PDFCProperty<?> property = properties[k];
        double value = getToleranceValue( property, i );
        failValue += Math.abs( configValues[k] - value ) / getToleranceRange( property );
      }
      if( failValue < bestFailValue )
      {
        bestFailValue = failValue;
        bestValue = i;
      }
    }
    // The result is always within 0 to 100, even when the stored values lie outside what any
    // slider produces, for example a text location above 10.
    return bestValue;
  }

}
