package com.inet.lib.g.buttonbar;

/**
 * Page which is initialized lazily when it is looked up by its name.
 */
public abstract class LazyPage extends AbstractPage implements Initializable {

  /**
   * Only markInitialized sets this flag; init itself does not touch it.
   */
  private boolean initialized = false;

  /**
   * 
   * constructor
   * 
   * @param name
   *            the Name
   */
  protected LazyPage( String name ) {
    super( name );
  }

  /**
   * called when this page is looked up by its name
   */
  @Override
  public abstract void init();

  /**
   * Set the visibility for the Page
   * 
   * @see java.awt.Component#setVisible(boolean)
   */
  @Override
  public void setVisible( boolean visible ) {
    // This only delegates; visibility does not trigger init.
    super.setVisible( visible );
  }

  /**
   * Marks this page as initialized
   * @see #init()
   */
  public void markInitialized() {
    initialized  = true;
  }
  
  /**
   * Returns if this page was marked as initialized.
   * @see #markInitialized()
   */
  public boolean isInitialized() {
    return initialized;
  }
}
