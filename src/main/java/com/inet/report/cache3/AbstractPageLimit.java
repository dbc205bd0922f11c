package com.inet.report.cache3;

/**
 * Base class of page stores that remembers whether the page limit was exceeded.
 */
public abstract class AbstractPageLimit implements PageStore
{
  /**
   * Set once finishPages has run and never cleared in this class.
   */
  private boolean pageLimit;

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void finishFonts()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void finishPages()
  {
    // Finishing the pages is what marks the limit as exceeded for isPageLimitExceeded.
    pageLimit = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPageLimitExceeded()
  {
    return pageLimit;
  }
}
