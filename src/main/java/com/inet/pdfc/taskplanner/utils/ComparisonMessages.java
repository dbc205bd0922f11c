/*
 * Looks up localized texts for comparison jobs, their results and actions from one shared
 * I18nMessages instance, built once over the LanguageResources bundle; getMsg passes a key and its
 * parameters straight to it.
 */
package com.inet.pdfc.taskplanner.utils;

import com.inet.classloader.I18nMessages;

import javax.annotation.Nonnull;

/**
 * {@link I18nMessages} for the comparison jobs, their results and actions
 */
public class ComparisonMessages
{
  /**
   * Static and final, so every caller uses this one lookup.
   */
  private static final I18nMessages messages =
                                             new I18nMessages( "com.inet.pdfc.taskplanner.i18n.LanguageResources",
                                                               ComparisonMessages.class );

  /**
   * @param key the key of the message
   * @param params the parameters of the message
   * @return the message in the locale of the client
   */
  public static @Nonnull String getMsg( String key, Object... params )
  {
    return messages.getMsg( key, params );
  }
}
