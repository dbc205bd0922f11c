package com.inet.report.input.lookup;

import com.inet.report.PromptRequestException;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Custom Formatting for values used in editing values
 *
 */
public interface ValueFormatter {

  /**
   * translate value to a display name
   * 
   * @param ex exception information incl. actual value
   * @param cache some cached values
   * @return the display name
   */
  @Nonnull
  String format( PromptRequestException ex, Properties cache );

}
