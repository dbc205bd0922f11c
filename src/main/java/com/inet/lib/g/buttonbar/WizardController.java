package com.inet.lib.g.buttonbar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

/**
 * Class to control the logic of the wizard and all Pages.
 */
public abstract class WizardController implements PropertyChangeListener {

  /** Property key sent when a page becomes selected. */
  public static final String PROP_SELECTED = "SELECTED";

  /**
   * Property key sent when the status of this view changes: Value - a
   * {@link Status} object.
   */
  public static final String PROP_STATUS = "STATUS";

  /** Property key. */
  public static final String PROP_CLOSE = "CLOSE";

  /**
   * Property key sent on adding a new page to this view: OldValue = Integer index or null; NewValue = The added Page object.
   */
  public static final String PROP_ADD = "ADD";

  /**
   * Property key sent on removing a page from this view: NewValue = The removed Page object.
   */
  public static final String PROP_REMOVE = "REMOVE";

  /**
   * Property key for the commit event.
   */
  public static final String PROP_COMMIT = "COMMIT";

  /**
   * Property key for the rollback event.
   */
  public static final String PROP_ROLLBACK = "ROLLBACK";

  /** Property key. */
  public static final String PROP_VERIFY = "VERIFY";

  /** Property Key. */
  public static final String PROP_HELP = "HELP";

  /** Property key. */
  public static final String PROP_APPLY = "APPLY";

  /**
   * Property key to set the enabled state of a page: OldValue = true or false;
   * NewValue = the page or its name.
   */
  public static final String PROP_ENABLE = "ENABLE";

  /** A property value which can be fired into the the event listener. */
  public static final String PROP_FIRE = "FIRE";

  /** Property value to enable a command. */
  public static final String PROP_ENABLED = "ENABLE";

  /** Property value to disable a command. */
  public static final String PROP_DISABLE = "DISABLE";

  private ArrayList<Page> pages = new ArrayList<Page>();

  /**
   * -1 means no page is selected.
   */
  private int selectedIndex;

  private PropertyChangeSupport changeSupport;

  /**
   * empty constructor leaves an empty controller
   */
  protected WizardController() {
    selectedIndex = -1;
    changeSupport = new PropertyChangeSupport( this );
  }

  /**
   * constructor.
   * 
   * @param pages_
   *            Page[]
   */
  protected WizardController( Page[] pages_ ) {
    this();
    for( int index = 0; index < pages_.length; index++ ) {
      appendPage( pages_[ index ] );
    }
    // With the array constructor the first page starts selected.
    selectedIndex = 0;
  }

  /**
   * @return Returns the pageCount.
   */
  public final int getPageCount() {
    return pages.size();
  }

  /**
   * Returns a Page by its index.
   * 
   * @param index
   *            the index of the requested page
   * @return the page
   */
  public final Page getPage( int index ) {
    return pages.get( index );
  }

  /**
   * search a page for a given name. Initialize LazyLoading pages
   * 
   * @param name
   *            String
   * 
   * @return Page
   */
  public final Page findPage( String name ) {
    for( int i = 0; i < getPageCount(); i++ ) {
      Page p = getPage( i );
      // The first page whose name matches wins. init runs on every successful lookup, so an
      // Initializable must track its own state, e.g. through LazyPage.markInitialized.
      if( p.getName().equals( name ) ) {
        if( p instanceof Initializable ) {
          ((Initializable)p).init();
        }
        return p;
      }
    }
    return null;
  }

  /**
   * find the Index of a Page
   * 
   * @param page
   *            Page
   * @return int
   */
  public final int indexOfPage( Page page ) {
    return pages.indexOf( page );
  }

  /**
   * Returns if a page is in the list
   * 
   * @param page
   *            the page
   * @return true, if page is an element of this view, false otherwise
   */
  public final boolean containsPage( Page page ) {
    return (indexOfPage( page ) != -1);
  }

  /**
   * Returns the currently selected page
   * 
   * @return the currently selected page or null
   */
  public final Page getSelectedPage() {
    if( selectedIndex == -1 ) {
      return null;
    }
    return getPage( selectedIndex );
  }

  /**
   * Selects a page
   * 
   * @param page
   *            the page to select
   */
  public final void selectPage( Page page ) {
    // The page is matched with equals. A page that is not in the list is ignored, and no event is
    // fired.
    int newIndex = pages.indexOf( page );
    if( newIndex != -1 ) {
      selectedIndex = newIndex;
      page.select();
      fireEvent( PROP_SELECTED, page );
    }
  }

  /**
   * Appends a new wizard page to the list.
   * 
   * @param page
   *            the page to append
   */
  protected final void appendPage( Page page ) {
    insertPage( pages.size(), page );
  }

  /**
   * Inserts a new wizard page to the list
   * 
   * @param index
   *            the page index to insert
   * @param page
   *            the page to insert
   */
  protected final void insertPage( int index, Page page ) {
    pages.add( index, page );
    // The controller listens to every page it holds; detachPage and reset remove this link again.
    page.addPropertyChangeListener( this );
  }

  /**
   * Removes a single page from the list.
   * 
   * @param page
   *            the page to remove
   * @return the page that has been removed
   */
  protected final Page detachPage( Page page ) {
    if( pages.remove( page ) ) {
      page.removePropertyChangeListener( this );
      return page;
    }
    return null;
  }

  /**
   * Adds a new page/view to this wizard. If the page already exists, nothing
   * happens. The page has to be added at the end.
   * 
   * @param page
   *            the page to add
   */
  public final void addPage( Page page ) {
    if( indexOfPage( page ) == -1 ) {
      appendPage( page );
      // Old value null tells CardContainer to append the page.
      fireEvent( PROP_ADD, page );
    }
  }

  /**
   * Adds a new page/view to this wizard. If the page already exists, nothing
   * happens.
   * 
   * @param index
   *            the position to insert to the new page
   * @param page
   *            the page to add
   */
  public final void addPageAt( int index, Page page ) {
    if( indexOfPage( page ) == -1 ) {
      insertPage( index, page );
      if( selectedIndex != -1 && index <= selectedIndex ) {
        selectedIndex++;
      }
      // firePropertyChange swaps its arguments, so listeners get the page as new value and the
      // index as old value, as the PROP_ADD contract states.
      firePropertyChange( PROP_ADD, page, new Integer( index ) );
    }
  }

  /**
   * Removes an existing page/view from this wizard. If the page does not exist,
   * nothing happens.
   * 
   * @param page
   *            the page to remove
   * @return the removed page on success, otherwise null
   */
  public final Page deletePage( Page page ) {
    int index = indexOfPage( page );
    if( index == -1 ) {
      return null;
    }
    if( index < selectedIndex || (index == selectedIndex && index == getPageCount() - 1) ) {
      selectedIndex--;
    }
    // PROP_REMOVE is fired in finally, so listeners hear about the removal even if detaching
    // throws.
    try {
      return detachPage( page );
    } finally {
      fireEvent( PROP_REMOVE, page );
    }
  }

  /**
   * Adds a change listener to this view.
   * 
   * @param listener
   *            the listener to add
   */
  public final void addPropertyChangeListener( PropertyChangeListener listener ) {
    changeSupport.addPropertyChangeListener( listener );
  }

  /**
   * Removes a change listener
   * 
   * @param listener
   *            the listener to remove
   */
  public final void removePropertyChangeListener( PropertyChangeListener listener ) {
    changeSupport.removePropertyChangeListener( listener );
  }

  /**
   * Reset class to a non-initialized state. Afterwards getPageCount will
   * return 0 and all listeners will be removed.
   * 
   * @see #getPageCount()
   */
  public void reset() {
    // remove all listeners for the main controller
    PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
    // The listener array is a copy, so removing entries while looping is allowed.
    for( PropertyChangeListener pcl : listeners ) {
      changeSupport.removePropertyChangeListener( pcl );
    }

    // remove myself from all page listeners
    for( Page page : pages ) {
      page.removePropertyChangeListener( this );
    }

    // delete all pages
    pages.clear();
    selectedIndex = -1;
  }

  /**
   * helper call to translate a string into a Page-object
   */
  private Object resolveValue( String propertyName, Object value ) {
    // A String value for these properties is replaced by the page of that name, or by null if no
    // page matches. The lookup also runs init.
    if( propertyName.equals( PROP_SELECTED ) || propertyName.equals( PROP_ADD ) || propertyName.equals( PROP_REMOVE ) ) {
      // these properties containing Page-objects
      if( value instanceof String ) {
      	// a translation is needed
        return findPage( (String)value );
      }
    }
    return value;
  }

  /**
   * on a change
   * 
   * @param property
   *            name
   * @param value
   *            the new value
   */
  public final void fireEvent( String property, Object value ) {
    // The commit enable state is sent before the status itself: TYPE_ERROR disables commit and
    // every other type enables it.
    if( property.equals( PROP_STATUS ) && value instanceof Status ) {
      if( ((Status)value).getType() == Status.TYPE_ERROR ) {
        fireEvent( PROP_COMMIT, PROP_DISABLE );
      } else {
        fireEvent( PROP_COMMIT, PROP_ENABLED );
      }
    }
    // The old value is always null, so PropertyChangeSupport never drops the event as unchanged.
    changeSupport.firePropertyChange( property, null, resolveValue( property, value ) );
  }

  /**
   * On a Change; the resolved first value is sent as the new value and the
   * second value as the old value.
   * 
   * @param propertyName
   *            the property
   * @param oldValue
   *            the value sent as new value
   * @param newValue
   *            the value sent as old value
   */
  public final void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
    // If both final values are non-null and equal, PropertyChangeSupport sends no event.
    changeSupport.firePropertyChange( propertyName, newValue, resolveValue( propertyName, oldValue ) );
  }

  /**
   * Event from the Child-Components
   */
  @Override
  public void propertyChange( PropertyChangeEvent e ) {
    // When the page is not found, the event falls through to the forwarding at the end of this
    // method.
    if( e.getPropertyName().equals( PROP_SELECTED ) ) {
      // select operations can handle Pages as well as Strings
      Object newValue = e.getNewValue();
      if( newValue instanceof String ) {
        String name = (String)newValue;
        Page p = findPage( name );
        if( p != null ) {
          selectPage( p );
          return;
        }
        System.out.println( "Control not found: " + name );
      } else if( newValue instanceof Page ) {
        if( indexOfPage( (Page)newValue ) != -1 ) {
          selectPage( (Page)newValue );
          return;
        }
        System.out.println( "Control index not found: " + newValue );
      }
    }

    if( e.getPropertyName().equals( PROP_COMMIT ) && e.getNewValue().equals( PROP_FIRE ) ) {
      // Only a successful commit closes the dialog. Commit events with any other value fall
      // through and are forwarded.
      if( commit() ) {
        fireEvent( PROP_CLOSE, PROP_FIRE );
      }
      return;
    }

    // Rollback events are always consumed here; the dialog closes only when canRollback agrees.
    if( e.getPropertyName().equals( PROP_ROLLBACK ) ) {
      if( e.getNewValue().equals( PROP_FIRE ) ) {
        if( canRollback() ) {
          fireEvent( PROP_CLOSE, PROP_FIRE );
        }
      }
      return;
    }
    if( e.getPropertyName().equals( PROP_HELP ) ) {
      if( e.getNewValue().equals( PROP_FIRE ) ) {
        // The help text goes out as the new value, with the sender's old value kept as old value.
        firePropertyChange( PROP_HELP, getHelpText(), e.getOldValue() );
      }
      return;
    }
    if( e.getPropertyName().equals( PROP_APPLY ) && e.getNewValue().equals( PROP_FIRE ) ) {
      if( canApply() ) {
        fireEvent( PROP_APPLY, PROP_FIRE );
      }
      return;
    }

    // There is no return here, so after the status is fired the VERIFY event is also forwarded.
    // The new value must be a Page or null.
    if( e.getPropertyName().equals( PROP_VERIFY ) ) {
      Status state;
      Page changedPage = (Page)e.getNewValue();
      if( changedPage != null ) {
        state = changedPage.getStatus( false );
      } else {
        state = getStatus( false );
      }
      // A null or TYPE_UNKNOWN status is sent as Status.EMPTY, so the status bar is cleared
      // instead of keeping a stale message.
      if( state != null && state.getType() != Status.TYPE_UNKNOWN ) {
        fireEvent( PROP_STATUS, state );
      } else {
        fireEvent( PROP_STATUS, Status.EMPTY );
      }
    }

    if( e.getPropertyName().equals( PROP_ENABLE ) ) {
      Object newValue = e.getNewValue();
      // The old value must be a Boolean; null fails when unboxed. An unmatched page falls through
      // to forwarding.
      boolean state = (Boolean)e.getOldValue();
      if( newValue instanceof String ) {
        Page p = findPage( (String)newValue );
        if( p != null ) {
          p.setPageEnabled( state );
          return;
        }
      } else if( newValue instanceof Page ) {
        if( indexOfPage( (Page)newValue ) != -1 ) {
          ((Page)newValue).setPageEnabled( state );
          return;
        }
      }
    }
    // default action => forward event to all listeners
    PropertyChangeEvent event =
            new PropertyChangeEvent( this, e.getPropertyName(), null, resolveValue( e.getPropertyName(), e.getNewValue() ) );
    // Forwarded events carry the controller as source and a null old value, with the new value
    // resolved from a page name where needed.
    changeSupport.firePropertyChange( event );
  }

  /**
   * Commits all changes and returns success of this operation.
   * 
   * @return true if commit operation was successful
   */
  public abstract boolean commit();

  /**
   * can close without data loss
   * 
   * @return boolean
   */
  public abstract boolean canRollback();

  /**
   * get the Help text to display
   * 
   * @return String
   */
  public abstract String getHelpText();

  /**
   * get a status to display
   * 
   * @param onlyIfSelected
   *            set to true to perform lesser checks
   * @return Status
   */
  public abstract Status getStatus( boolean onlyIfSelected );

  /**
   * can apply changes
   * 
   * @return boolean
   */
  public abstract boolean canApply();

}
