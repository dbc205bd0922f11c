package com.inet.lib.g.buttonbar;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Interface for wizard pages
 */
public interface Page
{

  /** Constant for the commit event. */
  public final static int FLAG_COMMIT = 1;

  /** Constant for the rollback event. */
  public final static int FLAG_ROLLBACK = 2;

  /** Constant for the verify event. */
  public final static int FLAG_VERIFY = 4;

  /** Constant for the help event. */
  public final static int FLAG_HELP = 8;

  /** Combination of the commit, rollback and verify flags. */
  public final static int FLAG_ALL = FLAG_COMMIT | FLAG_ROLLBACK | FLAG_VERIFY;

  /** no-content constant for the getActions() method */
  public final static Action[] NO_ACTIONS = new Action[ 0 ];

  /**
   * Persists all changes made in this page.
   */
  public void commit();

  /**
   * Removes all changes made in this page.
   */
  public void rollback();

  /**
   * Returns the help content of this page.
   * 
   * @return the help content
   */
  public String getHelpText();

  /**
   * Activates all visual changes made in this page.
   */
  public void apply();

  /**
   * Informs about the status of this page. Status types are TYPE_INFO,
   * TYPE_ERROR and TYPE_WARNING.
   * 
   * @param onlyIfSelected
   *            set to true to perform lesser checks
   * @return the status of this page
   */
  public Status getStatus( boolean onlyIfSelected );

  /**
   * Returns the current caption of this page.
   * 
   * @return the caption of this page
   */
  public String getName();

  /**
   * Returns which events are relevant for this page as a set of combined
   * FLAG_ values.
   * 
   * @return which event is relevant
   */
  public int getMode();

  /**
   * Returns a list of actions which can be attached to the
   * {@link ButtonBar}.
   * 
   * @return a list of Action, where every action will present a menu button.
   */
  public Action[] getActions();

  /**
   * Triggers status revalidation in the display.
   */
  public void verify();

  /**
   * Cleans up this page.
   */
  public void cleanUp();

  /**
   * Returns an icon for this page.
   * 
   * @return an Icon
   */
  public Icon getIcon();

  /**
   * Returns a short description of the page.
   * 
   * @return a one-line description of the page
   */
  public String getDescription();

  /**
   * Adds a property change listener.
   * 
   * @param listener
   *            the listener to add
   */
  public void addPropertyChangeListener( PropertyChangeListener listener );

  /**
   * Removes a property change listener.
   * 
   * @param listener
   *            the listener to remove
   */
  public void removePropertyChangeListener( PropertyChangeListener listener );

  /**
   * Sets the enabled state of this page.
   * 
   * @param enabled
   *            the new state
   */
  public void setPageEnabled( boolean enabled );

  /**
   * Returns the enabled state of this page.
   * 
   * @return true if enabled
   */
  public boolean isPageEnabled();

  /**
   * Called by the controller when this page is selected.
   */
  public void select();
}
