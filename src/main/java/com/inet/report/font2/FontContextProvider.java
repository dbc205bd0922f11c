package com.inet.report.font2;

import javax.annotation.Nonnull;

/**
 * This provider allows access to a thread specific font context. That allows thread weighted optimization for fonts.
 *
 */
public abstract class FontContextProvider {

  /**
   * The current active provider.
   */
  @Nonnull
  private static FontContextProvider current = new ThreadLocalFontContextProvider();

  /**
   * Return a context that related the current thread.
   * 
   * @return thread related cache for fonts.
   */
  public abstract FontResolver getContext();

  /**
   * Sets the provider. Calling with null will reset the default provider.
   * 
   * @param provider the provider to set
   */
  public synchronized static void setProvider( FontContextProvider provider ) {
    // Null installs a fresh thread-local provider, so fonts cached by the previous provider's
    // resolvers are not reused.
    if( provider == null ) {
      provider = new ThreadLocalFontContextProvider();
    }
    current = provider;
  }

  /**
   * @return the provider
   */
  public synchronized static FontContextProvider getProvider() {
    // Synchronized like setProvider, so a reader sees the most recently set provider.
    return current;
  }

}
