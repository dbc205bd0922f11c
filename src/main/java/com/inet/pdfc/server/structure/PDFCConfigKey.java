package com.inet.pdfc.server.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;

/**
 * Class that contains all ServerSide config keys. Can be accessed by other plugins for config access.
 */
@InternalApi
public class PDFCConfigKey
{

  /**
   * Regex to calc profiles that are automatically generate via config provider and should not be visible in the ui
   */
  public static final ConfigKey COMPARE_PROFILES_BLACKLIST    = ProfilePersistenceManagerImpl.COMPARE_PROFILES_BLACKLIST;

  /**
   * If activated the file names have to match for compare
   */
  public static final ConfigKey COMPARE_MODE_STRICT = new ConfigKey(
      "pdfc.compare.mode.strict",
      Boolean.FALSE.toString(),
      Boolean.class );

  /**
   * Defines if the differences of the same type and equal positions on both documents should be merged into a
   * single difference
   */
  public static final ConfigKey COMPARE_MERGE_DIFFS = new ConfigKey(
      "pdfc.compare.diff.merge",
      "0",
      Integer.class );

  /**
   * Header and Footer filter configs
   */
  public static final ConfigKey HEADER_FOOTER_FILTER = new ConfigKey(
      "pdfc.filter.header_footer_filter",
      "off",
      String.class );

  /**
   * Nested under the header_footer_filter key name. It is an Integer that defaults to 0, as does
   * the footer size below.
   */
  public static final ConfigKey FIXED_HEADER_SIZE = new ConfigKey(
      "pdfc.filter.header_footer_filter.fixed_header_size",
      "0",
      Integer.class );

  /**
   * Same form as the header size; the two keys differ only in the last name part.
   */
  public static final ConfigKey FIXED_FOOTER_SIZE = new ConfigKey(
      "pdfc.filter.header_footer_filter.fixed_footer_size",
      "0",
      Integer.class );

  /**
   * Enables Unicodenormalization. Turning off could potentially improve performance.
   */
  public static final ConfigKey UNICODENORMALIZE = new ConfigKey(
      "pdfc.filter.unicodenormalize",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Turning on could potentially lower performance.
   */
  public static final ConfigKey MULTICOLUMN =new ConfigKey(
      "pdfc.filter.multicolumn",
      Boolean.FALSE.toString(),
      Boolean.class );

  /**
   * Filter for removing empty space which is caused by invisible elements, such as white texts or drawings behind images. Also removes stacked
   * elements.
   */
  public static final ConfigKey INVISIBLE_ELEMENTS_FILTER =new ConfigKey(
      "pdfc.filter.invisible_elements_filter",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Hides all rotational Parameter from transform jobs
   */
  public static final ConfigKey HIDE_ROTATION = new ConfigKey(
      "pdfc.filter.hide_rotation",
      Boolean.FALSE.toString(),
      Boolean.class );

  /**
   * Pattern filter config for the Filter. Also includes the old word filter list as part of the backwards compatibility.
   */
  public static final ConfigKey REGEX_FILTER       = new ConfigKey(
      "pdfc.filter.regex_filter",
      Boolean.FALSE.toString(),
      Boolean.class );

  /**
   * Holds the pattern list as one String. Its on/off switch is REGEX_FILTER, whose key name is the
   * parent of this one.
   */
  public static final ConfigKey FILTER_PATTERNS    = new ConfigKey(
      "pdfc.filter.regex_filter.filter_patterns",
      "",
      String.class );

  /**
   * Switch for text comparison. The COMPARE_TEXT_* keys, language and tolerance keys all share its
   * "pdfc.compare.text" prefix.
   */
  public static final ConfigKey TEXT               = new ConfigKey(
      "pdfc.compare.text",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Compare text case sensitive
   */
  public static final ConfigKey COMPARE_TEXT_CASE_SENSITIVE = new ConfigKey(
      "pdfc.compare.text.compare_text_sensitive",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Compare text size
   */
  public static final ConfigKey COMPARE_TEXT_SIZE  = new ConfigKey(
      "pdfc.compare.text.compare_text_size",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Compare text style
   */
  public static final ConfigKey COMPARE_TEXT_STYLE = new ConfigKey(
      "pdfc.compare.text.compare_text_style",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Compare text font family
   */
  public static final ConfigKey COMPARE_TEXT_FAMILY = new ConfigKey(
      "pdfc.compare.text.compare_text_family",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Compare text font color
   */
  public static final ConfigKey COMPARE_TEXT_COLOR = new ConfigKey(
      "pdfc.compare.text.compare_text_color",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Compare text spacing
   */
  public static final ConfigKey COMPARE_TEXT_SPACING = new ConfigKey(
      "pdfc.compare.text.compare_text_spacing",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * Compare text space count
   */
  public static final ConfigKey COMPARE_TEXT_SPACE_COUNT = new ConfigKey(
      "pdfc.compare.text.compare_text_space_count",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * The default comes from PDFCProperty.DOCUMENT_LANGUAGE so both keep the same value. The cast
   * fails during class initialization if that default is not a String.
   */
  public static final ConfigKey TEXT_LANGUAGE      = new ConfigKey(
      "pdfc.compare.text.language",
      PDFCProperty.DOCUMENT_LANGUAGE.getDefaultValue(),
      String.class );

  /**
   * Integer tolerance that defaults to 0. The line and image tolerances below use the same form.
   */
  public static final ConfigKey TEXT_TOLERANCE     = new ConfigKey(
      "pdfc.compare.text.tolerance",
      "0",
      Integer.class );

  /**
   * Key name is the tolerance key plus ".hint". It is an Integer that defaults to 0, like the
   * other hint keys.
   */
  public static final ConfigKey TEXT_TOLERANCE_HINT = new ConfigKey(
      "pdfc.compare.text.tolerance.hint",
      "0",
      Integer.class );

  /**
   * Switch for line comparison, on by default. Its tolerance and hint keys follow the text
   * pattern.
   */
  public static final ConfigKey LINE               = new ConfigKey(
      "pdfc.compare.line",
      Boolean.TRUE.toString(),
      Boolean.class );

  public static final ConfigKey LINE_TOLERANCE     = new ConfigKey(
      "pdfc.compare.line.tolerance",
      "0",
      Integer.class );

  public static final ConfigKey LINE_TOLERANCE_HINT = new ConfigKey(
      "pdfc.compare.line.tolerance.hint",
      "0",
      Integer.class );

  /**
   * Switch for image comparison. Of the image flags, only IMAGEMETA defaults to false.
   */
  public static final ConfigKey IMAGE               = new ConfigKey(
      "pdfc.compare.image",
      Boolean.TRUE.toString(),
      Boolean.class );

  public static final ConfigKey IMAGEMETA           = new ConfigKey(
      "pdfc.compare.image.meta",
      Boolean.FALSE.toString(),
      Boolean.class );

  public static final ConfigKey IMAGEDETAILED       = new ConfigKey(
      "pdfc.compare.image.detailed",
      Boolean.TRUE.toString(),
      Boolean.class );

  public static final ConfigKey IMAGE_TOLERANCE     = new ConfigKey(
      "pdfc.compare.image.tolerance",
      "0",
      Integer.class );

  public static final ConfigKey IMAGE_TOLERANCE_HINT = new ConfigKey(
      "pdfc.compare.image.tolerance.hint",
      "0",
      Integer.class );

  /**
   * Switch for annotation comparison. Its detailed variant below also defaults to true.
   */
  public static final ConfigKey ANNOTATION           = new ConfigKey(
      "pdfc.compare.annotation",
      Boolean.TRUE.toString(),
      Boolean.class );

  public static final ConfigKey ANNOTATION_DETAILED = new ConfigKey(
      "pdfc.compare.annotation.detailed",
      Boolean.TRUE.toString(),
      Boolean.class );

  /**
   * On by default, like the other compare switches in this class.
   */
  public static final ConfigKey COMPARISON_TAGS     = new ConfigKey(
      "pdfc.compare.tags",
      Boolean.TRUE.toString(),
      Boolean.class );

}
