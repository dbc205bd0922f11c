/*
 * Builds the regex filter's settings inside the text group of the profile sidebar, checks what the
 * user submits and writes it back into the profile. fillProfileUI adds an enable checkbox, a
 * whole/partial word select and an editable list of pattern rows, then sets their defaults from
 * the profile's filter list, match-words flag and decoded patterns. validateProfileUI and
 * applyProfileUI read the same submitted keys, and each key is handled only when present, so a
 * missing key leaves that setting alone. Pattern rows go through parseRows into PatternRow
 * objects, which apply encodes one per line into the filter patterns property.
 */
package com.inet.pdfc.filter.regex.profile;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UISectionProperty;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.regex.RegexFilter;
import com.inet.pdfc.filter.regex.RegexPatternCodec;
import com.inet.pdfc.filter.regex.RegexPlugin;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ProfileUIValidationException;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;
import com.inet.pdfc.plugin.interfaces.ui.PdfcListBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcListPreset;
import com.inet.pdfc.plugin.interfaces.ui.PdfcSelectBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the profile UI for the regex filter inside the text group.
 */
public class FilterProfileUI implements ProfileUIBuilderExtension
{

  /**
   * Single bundle behind getMessage and helpContent, so every label, tooltip, help text and
   * validation message here comes from this one set of keys.
   */
  private static final I18nMessages messages =
                                             new I18nMessages( "com.inet.pdfc.filter.regex.structure.i18n.ConfigStructure", FilterProfileUI.class );

  @Override
  public void fillProfileUI( @Nonnull UIBuilder ui, @Nonnull IProfile profile ) throws ClientMessageException
  {
    UIGroup textGroup = ui.group( "pdfc.group.text", null );
    // Reuses the text group's existing advanced section when there is one, so the regex settings
    // join it instead of creating a second section with the same key.
    UISectionProperty advanced = findAdvancedSection( textGroup );

    UIProperty filterEnabled = PdfcCheckboxBuilder.create( advanced,
                                                           "pdfc.filter.regex_filter.sidebar.enabled",
                                                           getMessage( "pdfc.filter.regex_filter" ),
                                                           getMessage( "pdfc.filter.regex_filter.sidebar.tooltip" ) );
    // The checkbox can only be changed while the text group itself is switched on.
    filterEnabled.enabledWhen( "pdfc.group.text.enabled", UIConditionOperator.EQ, Boolean.TRUE );

    UISectionProperty regexSection = advanced.section( "pdfc.filter.regex_filter.sidebar.section", null );
    // Both the visibility and enabled conditions require the filter checkbox and the text group to
    // be on; if either is off, the section and everything in it is hidden and disabled.
    regexSection.visibleWhen( filterEnabled, UIConditionOperator.EQ, Boolean.TRUE )
                .and( "pdfc.group.text.enabled", UIConditionOperator.EQ, Boolean.TRUE );
    regexSection.enabledWhen( filterEnabled, UIConditionOperator.EQ, Boolean.TRUE )
                .and( "pdfc.group.text.enabled", UIConditionOperator.EQ, Boolean.TRUE );

    // Option values are the strings "true" and "false", which match the default set further down
    // and are turned back into a boolean by asBoolean when validating and applying.
    PdfcSelectBuilder.create( regexSection,
                              RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey(),
                              getMessage( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey() ),
                              getMessage( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey() + ".tooltip" ),
                              List.of( new SelectOption( Boolean.TRUE.toString(),
                                                         getMessage( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey() + ".whole" ) ),
                                       new SelectOption( Boolean.FALSE.toString(),
                                                         getMessage( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey() + ".partial" ) ) ) );

    // Each row edits the keys "active", "type" and "pattern", the same keys that toPatternMap
    // writes and parseRows reads. The two presets add an active row of each type with an empty
    // pattern.
    PdfcListBuilder.create( regexSection,
                            "pdfc.filter.regex_filter.filter_patterns",
                            getMessage( "pdfc.filter.regex_filter.filter_patterns" ),
                            getMessage( "pdfc.filter.regex_filter.filter_patterns.tooltip" ),
                            getMessage( "pdfc.filter.regex_filter.filter_patterns.item" ),
                            item -> {
                              PdfcCheckboxBuilder.create( item,
                                                          "active",
                                                          getMessage( "pdfc.filter.regex_filter.filter_patterns.active" ),
                                                          null );
                              PdfcSelectBuilder.create( item,
                                                        "type",
                                                        getMessage( "pdfc.filter.regex_filter.filter_patterns.type" ),
                                                        null,
                                                        List.of( new SelectOption( RegexFilter.PATTERNTYPE.text.name(),
                                                                                   getMessage( "pdfc.filter.regex_filter.filter_patterns.type.text" ) ),
                                                                 new SelectOption( RegexFilter.PATTERNTYPE.regexp.name(),
                                                                                   getMessage( "pdfc.filter.regex_filter.filter_patterns.type.regexp" ) ) ) );
                              item.input().multiline( "pattern",
                                                      getMessage( "pdfc.filter.regex_filter.filter_patterns.pattern" ),
                                                      getMessage( "pdfc.filter.regex_filter.filter_patterns.pattern.tooltip" ),
                                                      getMessage( "pdfc.filter.regex_filter.filter_patterns.pattern.placeholder" ) );
                            },
                            List.of( new PdfcListPreset( getMessage( "pdfc.filter.regex_filter.filter_patterns.add.text" ),
                                                         toPatternMap( true, RegexFilter.PATTERNTYPE.text, "" ) ),
                                     new PdfcListPreset( getMessage( "pdfc.filter.regex_filter.filter_patterns.add.regexp" ),
                                                         toPatternMap( true, RegexFilter.PATTERNTYPE.regexp, "" ) ) ),
                            helpContent( "pdfc.filter.regex_filter.filter_patterns" ) )
          .compactEditor( "type", "pattern" )
          .groupByBoolean( "active",
                           getMessage( "pdfc.filter.regex_filter.filter_patterns.group.active" ),
                           getMessage( "pdfc.filter.regex_filter.filter_patterns.group.inactive" ),
                           true )
          .trueGroupEmptyLabel( getMessage( "pdfc.filter.regex_filter.filter_patterns.group.empty" ) )
          .addLabel( getMessage( "pdfc.filter.regex_filter.filter_patterns.add" ) )
          .emptyLabel( getMessage( "pdfc.filter.regex_filter.filter_patterns.empty" ) )
          .rowActionMenu()
          .duplicateAction()
          .commitTextOnChange( "pattern", 10 )
          .frameParentSection();

    // The checkbox starts checked only when the profile's filter list already contains "REGEXP",
    // the same list entry that applyProfileUI adds or removes.
    ui.defaultValue( "pdfc.filter.regex_filter.sidebar.enabled", profile.containsListValue( PDFCProperty.FILTERS, "REGEXP" ) );
    ui.defaultValue( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey(), Boolean.toString( profile.getBool( RegexPlugin.REGEX_MATCH_WORDS ) ) );
    List<Map<String, Object>> patterns = new ArrayList<>();
    // Each stored definition becomes one row map in decoded order, holding its active flag, type
    // name and plain pattern text.
    for ( RegexFilter.PatternDefinition pattern : RegexPatternCodec.decode( profile ) )
    {
      patterns.add( toPatternMap( pattern.isActive(), pattern.getType(), pattern.getPlainPattern() ) );
    }
    ui.defaultValue( "pdfc.filter.regex_filter.filter_patterns", patterns );
  }

  @SuppressWarnings( { "unchecked", "rawtypes" } )
  private static @Nonnull UISectionProperty findAdvancedSection( @Nonnull UIGroup textGroup )
  {
    // The double cast through a raw List lets the loop treat every property as a UIProperty; the
    // section is picked only when both the key matches and the property really is a section.
    for ( UIProperty property : (List<UIProperty>)(List)textGroup.getProperties() )
    {
      if ( "pdfc.group.text.advanced".equals( property.getKey() ) && property instanceof UISectionProperty section )
      {
        return section;
      }
    }
    // If no such section exists yet, one is created and set as not collapsible.
    return textGroup.advancedSection( "pdfc.group.text.advanced", null ).collapsible( false );
  }

  @Override
  public void validateProfileUI( @Nonnull IProfile originalProfile, @Nonnull Map<String, Object> values ) throws ClientMessageException
  {
    // Each key is checked only when it was submitted; asBoolean throws a ClientMessageException
    // for anything other than a Boolean or the text true/false in any letter case.
    if ( values.containsKey( "pdfc.filter.regex_filter.sidebar.enabled" ) )
    {
      asBoolean( values.get( "pdfc.filter.regex_filter.sidebar.enabled" ) );
    }
    if ( values.containsKey( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey() ) )
    {
      asBoolean( values.get( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey() ) );
    }
    if ( values.containsKey( "pdfc.filter.regex_filter.filter_patterns" ) )
    {
      // parseRows already rejects a row whose active or type value is unusable, and it does so
      // even for inactive rows.
      List<PatternRow> rows = parseRows( values.get( "pdfc.filter.regex_filter.filter_patterns" ) );
      for ( int index = 0; index < rows.size(); index++ )
      {
        PatternRow row = rows.get( index );
        // Inactive rows skip the content checks, so an inactive row may keep a blank pattern or an
        // invalid regular expression.
        if ( !row.active )
        {
          continue;
        }
        // An active row fails for either type if its pattern is empty or only whitespace; for
        // example "   " is rejected.
        if ( row.pattern.isBlank() )
        {
          throw validationError( index, getMessage( "pdfc.filter.regex_filter.filter_patterns.invalid.empty" ) );
        }
        // Only regexp rows are compiled; a text row is accepted with any non-blank content. The
        // compiled Pattern is thrown away, since only syntax is being checked.
        if ( row.type == RegexFilter.PATTERNTYPE.regexp )
        {
          try
          {
            Pattern.compile( row.pattern );
          }
          catch ( PatternSyntaxException e )
          {
            // The index is zero-based here; validationError shows it to the user as index + 1,
            // with the parser's own description as detail.
            throw validationError( index, getMessage( "pdfc.filter.regex_filter.filter_patterns.invalid.regexp", e.getDescription() ) );
          }
        }
      }
    }
  }

  @Override
  public void applyProfileUI( @Nonnull IProfile profile, @Nonnull Map<String, Object> values ) throws ClientMessageException
  {
    // Apply does not run validation itself, so a value asBoolean cannot read throws here as well,
    // before later keys are written.
    if ( values.containsKey( "pdfc.filter.regex_filter.sidebar.enabled" ) )
    {
      if ( asBoolean( values.get( "pdfc.filter.regex_filter.sidebar.enabled" ) ) )
      {
        profile.addListValue( PDFCProperty.FILTERS, "REGEXP" );
      }
      else
      {
        profile.removeListValue( PDFCProperty.FILTERS, "REGEXP" );
      }
    }
    if ( values.containsKey( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey() ) )
    {
      // The flag is stored in normal form, so a submitted "TRUE" is saved as "true".
      profile.putValue( RegexPlugin.REGEX_MATCH_WORDS, Boolean.toString( asBoolean( values.get( RegexPlugin.REGEX_MATCH_WORDS_KEY.getKey() ) ) ) );
    }
    if ( values.containsKey( "pdfc.filter.regex_filter.filter_patterns" ) )
    {
      // Rows are joined with newlines in the order they were submitted, inactive ones included; an
      // empty list stores an empty string.
      StringJoiner patterns = new StringJoiner( "\n" );
      for ( PatternRow row : parseRows( values.get( "pdfc.filter.regex_filter.filter_patterns" ) ) )
      {
        patterns.add( RegexPatternCodec.encode( row.active, row.type, row.pattern ) );
      }
      profile.putValue( PDFCProperty.FILTER_PATTERNS, patterns.toString() );
    }
  }

  /**
   * Builds the row map shape the list editor uses; the LinkedHashMap keeps the order active, type,
   * pattern, and a null pattern becomes "".
   */
  private static @Nonnull Map<String, Object> toPatternMap( boolean active,
                                                            @Nonnull RegexFilter.PATTERNTYPE type,
                                                            @Nullable String pattern )
  {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put( "active", active );
    value.put( "type", type.name() );
    value.put( "pattern", pattern == null ? "" : pattern );
    return value;
  }

  @SuppressWarnings( "unchecked" )
  private static @Nonnull List<PatternRow> parseRows( @Nullable Object rawValue ) throws ClientMessageException
  {
    // A value that cannot be iterated, null included, is rejected as a whole and reported at row
    // index 0 with the generic message.
    if ( !( rawValue instanceof Iterable<?> iterable ) )
    {
      throw validationError( 0, null );
    }

    List<PatternRow> rows = new ArrayList<>();
    int index = 0;
    for ( Object rawRow : iterable )
    {
      // index counts the rows read so far, so any rejection points at the row's position in the
      // submitted list.
      if ( !( rawRow instanceof Map<?, ?> ) )
      {
        throw validationError( index, null );
      }
      Map<String, Object> row = (Map<String, Object>) rawRow;
      boolean active;
      try
      {
        // A missing "active" entry yields null, which asBoolean rejects, and that failure is
        // reported as an invalid value for this row.
        active = asBoolean( row.get( "active" ) );
      }
      catch ( ClientMessageException e )
      {
        throw validationError( index, getMessage( "pdfc.filter.regex_filter.filter_patterns.invalid.value" ) );
      }
      RegexFilter.PATTERNTYPE type;
      try
      {
        // valueOf needs the exact constant name and is case-sensitive; a missing type becomes the
        // text "null", which throws and is reported as an invalid value.
        type = RegexFilter.PATTERNTYPE.valueOf( String.valueOf( row.get( "type" ) ) );
      }
      catch ( IllegalArgumentException e )
      {
        throw validationError( index, getMessage( "pdfc.filter.regex_filter.filter_patterns.invalid.value" ) );
      }
      // Non-string pattern values are turned into text with String.valueOf, and a missing pattern
      // becomes "", so PatternRow.pattern is never null.
      Object pattern = row.get( "pattern" );
      rows.add( new PatternRow( active, type, pattern == null ? "" : String.valueOf( pattern ) ) );
      index++;
    }
    return rows;
  }

  /**
   * Accepts a Boolean as it is, or text equal to "true" or "false" ignoring case; for example
   * "False" gives false, while "yes", "1" or null throw.
   */
  private static boolean asBoolean( @Nullable Object value ) throws ClientMessageException
  {
    if ( value instanceof Boolean )
    {
      return (Boolean)value;
    }
    if ( Boolean.TRUE.toString().equalsIgnoreCase( String.valueOf( value ) ) )
    {
      return true;
    }
    if ( Boolean.FALSE.toString().equalsIgnoreCase( String.valueOf( value ) ) )
    {
      return false;
    }
    throw new ClientMessageException( getMessage( "pdfc.filter.regex_filter.filter_patterns.invalid.value" ) );
  }

  /**
   * Builds the error tied to the pattern list key and the zero-based row index; the message counts
   * rows from one, and it falls back to the generic text when the detail is null or blank.
   */
  private static @Nonnull ProfileUIValidationException validationError( int index, @Nullable String detail )
  {
    String message = detail == null || detail.isBlank()
                     ? getMessage( "pdfc.filter.regex_filter.filter_patterns.invalid", Integer.valueOf( index + 1 ) )
                     : getMessage( "pdfc.filter.regex_filter.filter_patterns.invalid.detail", Integer.valueOf( index + 1 ), detail );
    return new ProfileUIValidationException( "pdfc.filter.regex_filter.filter_patterns", index, message );
  }

  private static @Nonnull String getMessage( @Nonnull String key, @Nonnull Object... args )
  {
    return messages.getMsg( key, args );
  }

  private static @Nullable PdfcHelpContent helpContent( @Nonnull String key )
  {
    // Looks up help under the key plus ".help", for example
    // "pdfc.filter.regex_filter.filter_patterns.help"; the result may be null.
    return PdfcHelpContent.fromMessages( messages, key + ".help" );
  }

  /**
   * Immutable holder for one parsed list row, shared by validation and apply so both read rows the
   * same way.
   */
  private static final class PatternRow
  {
    private final boolean active;

    @Nonnull
    private final RegexFilter.PATTERNTYPE type;

    @Nonnull
    private final String pattern;

    private PatternRow( boolean active, @Nonnull RegexFilter.PATTERNTYPE type, @Nonnull String pattern )
    {
      this.active = active;
      this.type = type;
      this.pattern = pattern;
    }
  }
}
