/*
 * Gives each thread its own FontResolver, created on that thread's first getContext call, so each
 * resolver's font caches serve one thread only.
 */
package com.inet.report.font2;

/**
 * @see FontContextProvider
 *
 */
public class ThreadLocalFontContextProvider extends FontContextProvider {

  private ThreadLocal<FontResolver> contexts = new ThreadLocal<FontResolver>() {

    @Override
    protected FontResolver initialValue() {
      return createContext();
    }

    protected FontResolver createContext() {
      return new FontResolver();
    }
  };

  /**
   * @see com.inet.report.font2.FontContextProvider#getContext()
   */
  @Override
  public FontResolver getContext() {
    return contexts.get();
  }

}
