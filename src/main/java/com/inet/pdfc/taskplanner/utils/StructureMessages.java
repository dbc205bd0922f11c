/*
 * Looks up localized config-structure texts from one shared message bundle and maps boolean
 * strings onto its "yes"/"no" entries.
 */
package com.inet.pdfc.taskplanner.utils;

import com.inet.classloader.I18nMessages;
import com.inet.pdfc.taskplanner.job.ComparisonJob2;

import javax.annotation.Nonnull;

/**
 * {@link I18nMessages} for the config structure classes 
 */
public class StructureMessages
{
  /**
   * Created once when the class loads and shared by every lookup; the bundle is resolved relative
   * to the ComparisonJob2 class.
   */
  private static final I18nMessages messages =
                                             new I18nMessages( "com.inet.pdfc.taskplanner.structure.i18n.ConfigStructure",
                                                               ComparisonJob2.class );

  /**
   * Any params are passed along with the key for substitution into the message.
   */
  public static @Nonnull String getMessage( String key, Object... params )
  {
    return messages.getMsg( key, params );
  }

  /**
   * Translates 'true'/'false' to 'yes'/'no'
   * 
   * @param trueFalse String
   * @return String
   */
  public static String toYesNo( String trueFalse )
  {
    // The check is case-sensitive, so "TRUE", null or any other value yields the "no" message.
    return getMessage( "true".equals( trueFalse ) ? "yes" : "no" );
  }

}
