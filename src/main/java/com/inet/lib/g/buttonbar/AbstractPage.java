package com.inet.lib.g.buttonbar;

import com.inet.lib.search.ActivateObjectsAction;
import com.inet.lib.search.ComponentCollector;
import com.inet.lib.search.SearchEngine;
import com.inet.lib.search.SearchEntry;
import com.inet.lib.search.Searchable;

import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Abstract class for wizard pages
 */
public abstract class AbstractPage extends JPanel implements Searchable, Page {

  private boolean enabled = true;

  private SearchEngine style;

  private Object[] params;

  /**
   * constructor
   * 
   * @param name
   *            the name
   */
  protected AbstractPage( String name ) {
    // The name is set on the component, and Component.getName serves Page.getName. It is the card
    // key and the findPage key, so it should be unique.
    setName( name );
  }

  /**
   * commits all changes made in this page.
   */
  @Override
  public void commit() {
    // a default implementation doing nothing - see Page interface.
  }

  /**
   * removes all changes made in this page.
   */
  @Override
  public void rollback() {
    // a default implementation doing nothing - see Page interface.
  }

  /**
   * returns the help content of this page.
   * 
   * @return the help content
   */
  @Override
  public String getHelpText() {
    // null means this page gives no help text.
    return null;
  }

  /**
   * activates all visual changes made in this page.
   */
  @Override
  public void apply() {
    // a default implementation doing nothing - see Page interface.
  }

  /**
   * informs about the status of this page. Status types are TYPE_INFO,
   * TYPE_ERROR and TYPE_WARNING.
   * 
   * @return the status of this page
   */
  @Override
  public Status getStatus( boolean onlyIfSelected ) {
    // to indicate that this status is not to be set, dont report a Status.
    // See Page interface.
    return null;
  }

  /**
   * returns which events are relevant for this page as a set of combined
   * FLAG_ values.
   * 
   * @return which events are relevant
   */
  @Override
  public int getMode() {
    // FLAG_ALL leaves out FLAG_HELP, so help is not among the relevant events by default.
    return FLAG_ALL;
  }

  /**
   * returns a list of actions which can be attached to the ButtonBar
   * 
   * @return a list of Action, where every action will present a menu button.
   */
  @Override
  public Action[] getActions() {
    return NO_ACTIONS;
  }

  /**
   * triggers status revalidation in the display.
   */
  @Override
  public void verify() {
    // The controller listens to each page, handles PROP_VERIFY using this page's status, then
    // forwards it. The old value is null, so the event is never dropped as unchanged.
    firePropertyChange( WizardController.PROP_VERIFY, null, this );
  }

  /**
   * cleans up this page.
   */
  @Override
  public void cleanUp() {
    // a default implementation doing nothing - see Page interface.
  }

  /**
   * returns an icon for this page.
   * 
   * @return an Icon
   */
  @Override
  public Icon getIcon() {
    // a default implementation doing nothing - see Page interface.
    return null;
  }

  /**
   * sets the enabled state of this page.
   */
  @Override
  public final void setPageEnabled( boolean enabled ) {
    this.enabled = enabled;
  }

  /**
   * returns the enabled state of this page.
   */
  @Override
  public boolean isPageEnabled() {
    return enabled;
  }

  /**
   * called by the controller when this page is selected.
   */
  @Override
  public void select() {
    // a default implementation doing nothing - see Page interface.
  }

  /**
   * Returns a description.
   * 
   * @return String
   */
  @Override
  public String getDescription() {
    // a default implementation doing nothing - see Page interface.
    return null;
  }

  @Override
  public void dispatch( Object... parms ) {
    // The array is kept as given; collect turns it into an ActivateObjectsAction per entry.
    this.params = parms;
  }

  /**
   * @see com.inet.lib.search.Searchable#attach(com.inet.lib.search.SearchEngine)
   */
  @Override
  public void attach( SearchEngine theme ) {
    this.style = theme;
  }

  /**
   * Gets the attached SearchEngine
   * 
   * @return the SearchEngine
   */
  public SearchEngine getStyle() {
    return style;
  }

  /**
   * @see com.inet.lib.search.Searchable#collect(com.inet.lib.search.ComponentCollector)
   */
  @Override
  public List<SearchEntry> collect( ComponentCollector parent ) {
    List<SearchEntry> list = parent.collectChildren( this );
    // Without params the entries are returned unchanged. Otherwise every entry gets its own
    // action, with its label added as a keyword.
    if( params != null ) {
      for( SearchEntry se : list ) {
        ActivateObjectsAction action = new ActivateObjectsAction( params );
        se.addAction( action );
        se.addKeyword( action.getLabel() );
      }
    }
    return list;
  }

  /**
   * @return Object[] the params
   */
  protected Object[] getParams() {
    return params;
  }

}
