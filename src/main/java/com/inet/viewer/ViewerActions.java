package com.inet.viewer;

import com.inet.viewer.messages.Messages;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Maintains all available actions for the viewer
 */
public final class ViewerActions
{

  /**
   * Evaluated once when the class is loaded.
   */
  final static String searchKey = Messages.getMsg( "search" );

  /**
   * Hand-tool
   */
  public final static int ACTION_HAND_TOOL = 0;

  /**
   * Text selection
   */
  public final static int ACTION_TEXT_SELECT = 1;

  /**
   * Image selection
   */
  public final static int ACTION_IMAGE_SELECT = 2;

  /**
   * Scroll to first page
   */
  public final static int ACTION_FIRST_PAGE = 3;

  /**
   * Scroll to prev page
   */
  public final static int ACTION_PREV_PAGE = 4;

  /**
   * Scroll to next page
   */
  public final static int ACTION_NEXT_PAGE = 5;

  /**
   * Scroll to last page
   */
  public final static int ACTION_LAST_PAGE = 6;

  /**
   * Zoom in
   */
  public final static int ACTION_ZOOM_IN = 7;

  /**
   * Zoom out
   */
  public final static int ACTION_ZOOM_OUT = 8;

  /**
   * Single page view
   */
  public final static int ACTION_SINGLE_PAGE = 9;

  /**
   * Single continuous page view
   */
  public final static int ACTION_SINGLE_CONTINUOUS = 10;

  /**
   * Double page view
   */
  public final static int ACTION_DOUBLE_PAGE = 11;

  /**
   * Double continuous page view
   */
  public final static int ACTION_DOUBLE_CONTINUOUS = 12;

  /**
   * Print report
   */
  public final static int ACTION_PRINT = 13;

  /**
   * Export report
   */
  public final static int EXPORT = 14;

  /**
   * Search in report
   */
  public final static int ACTION_SEARCH = 15;

  /**
   * Refresh data
   */
  public final static int ACTION_REFRESH = 16;

  /**
   * Show info text
   */
  public final static int INFO = 17;

  /**
   * Open a report archive
   */
  public final static int ACTION_JRA_LOAD = 18;

  /**
   * Save current report as report archive
   */
  public final static int ACTION_JRA_SAVE = 19;

  private ReportViewer2 viewer;

  ViewerContainer host;

  private ArrayList customActions = new ArrayList();

  /**
   * The slot index equals the action id constant, which getActionById relies on.
   */
  private ViewerAction[] actions;

  /**
   * Creates all default actions.
   *
   * @param host the viewer container
   */
  public ViewerActions( ViewerContainer host )
  {
    // Size 20 covers ids 0 to 19; a new id constant needs a larger array and its own slot.
    this.actions = new ViewerAction[20];
    this.host = host;
    host.addViewerListener( new ViewerStateListener() );
    viewer = this.host.getCurrentViewer();

    // The fourth argument is a key code, 0 for none; the fifth is the type getActionsByType groups
    // by: 0 tools, 1 page navigation, 2 zoom, 3 view modes, 4 the rest.
    actions[0] = new ViewerAction( this.host, "actions.handtool", "hand.gif", 0, 0, ACTION_HAND_TOOL, this );
    actions[1] = new ViewerAction( this.host, "actions.text_select", "textselect.gif", 0, 0, ACTION_TEXT_SELECT, this );
    actions[2] = new ViewerAction( this.host, "actions.image_select", "imageselect.gif", 0, 0, ACTION_IMAGE_SELECT, this );

    actions[3] = new PageNavAction( this.host, "actions.first_page", "start.gif", 0, 1, ACTION_FIRST_PAGE, this );
    actions[4] = new PageNavAction( this.host, "actions.prev_page", "back.gif", 0, 1, ACTION_PREV_PAGE, this );
    actions[5] = new PageNavAction( this.host, "actions.next_page", "next.gif", 0, 1, ACTION_NEXT_PAGE, this );
    actions[6] = new PageNavAction( this.host, "actions.last_page", "end.gif", 0, 1, ACTION_LAST_PAGE, this );

    actions[7] = new ViewerAction( this.host, "actions.zoom_in", "zoomin.gif", KeyEvent.VK_PLUS, 2, ACTION_ZOOM_IN,
                                   this );
    actions[8] = new ViewerAction( this.host, "actions.zoom_out", "zoomout.gif", KeyEvent.VK_MINUS, 2,
                                   ACTION_ZOOM_OUT, this );

    actions[9] = new ViewModeAction( this.host, "actions.single_page", "singlepage.gif", 0, 3, ACTION_SINGLE_PAGE, this );
    actions[10] = new ViewModeAction( this.host, "actions.single_continuous", "singlecontinous.gif", 0, 3, ACTION_SINGLE_CONTINUOUS, this );
    actions[11] = new ViewModeAction( this.host, "actions.double_page", "doublepage.gif", 0, 3, ACTION_DOUBLE_PAGE, this );
    actions[12] = new ViewModeAction( this.host, "actions.double_continuous", "doublecontinous.gif", 0, 3, ACTION_DOUBLE_CONTINUOUS, this );

    actions[13] = new ViewerAction( this.host, "actions.print", "print.gif", KeyEvent.VK_P, 4, ACTION_PRINT, this );
    actions[14] = new ViewerAction( this.host, "actions.export", "save.gif", KeyEvent.VK_S, 4, EXPORT, this );
    actions[15] = new ViewerAction( this.host, "actions.search", "search.gif", KeyEvent.VK_F, 4,
                                    ACTION_SEARCH, this );
    // Refresh is bound to F5 without modifiers through a KeyStroke instead of a key code.
    actions[16] = new ViewerAction( this.host, "actions.refresh", "refresh.gif", KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ), 4,
                                    ACTION_REFRESH, this );
    actions[17] = new InfoAction( this.host, "actions.info", "info_16.png", KeyEvent.VK_F1, 4,
                                  INFO, this );
    // The archive actions use constructors without a type argument.
    actions[18] = new OpenArchiveAction( this.host, "actions.jra_load", "jra_load.gif", 0, this );
    actions[19] = new SaveArchiveAction( this.host, "actions.jra_save", "jra_save.gif", 0, this );
  }

  /**
   * Scans the default actions only, never custom ones, and returns a new list per call.
   */
  ArrayList getActionsByType( int type )
  {
    ArrayList list = new ArrayList();
    // Every slot must be filled; the constructor sets all 20.
    for( int i = 0; i < actions.length; i++ )
    {
      if( actions[i].getType() == type )
      {
        list.add( actions[i] );
      }
    }
    return list;
  }

  /**
   * Gets the number of custom actions
   *
   * @return custom actions count
   */
  public int getCustomActionCount()
  {
    return customActions.size();
  }

  /**
   * Gets a custom action by index
   *
   * @param index
   * @return the action
   * @throws IndexOutOfBoundsException
   */
  public ViewerAction getCustomAction( int index ) throws IndexOutOfBoundsException
  {
    return (ViewerAction)customActions.get( index );
  }

  /**
   * Add a custom action
   *
   * @param action
   * @return index of the new action
   */
  public int addCustomAction( ViewerAction action )
  {
    // Null is rejected because viewerChanged calls setViewer on every custom action.
    if( action == null )
    {
      throw new IllegalArgumentException();
    }
    customActions.add( action );
    // indexOf returns the first match, so adding the same action twice returns the earlier index.
    return customActions.indexOf( action );
  }

  /**
   * Remove a custom action by index
   *
   * @param index
   */
  public void removeCustomAction( int index )
  {
    // Removing shifts the indices of all later custom actions down by one.
    customActions.remove( index );
  }

  /**
   * Get a default action by its id. The id have to be one of the constants
   * defined in class ViewerActions
   *
   * @param id
   * @return the action
   * @throws IndexOutOfBoundsException
   */
  public ViewerAction getActionById( int id ) throws IndexOutOfBoundsException
  {
    // Ids outside 0 to 19 throw instead of returning null.
    if( id >= 0 && id <= actions.length - 1 )
    {
      return actions[id];
    }
    throw new IndexOutOfBoundsException( "Unknown viewer action with id " + id );
  }

  /**
   * Updates the enabled state of all default actions on the event dispatch thread.
   */
  void refreshActions()
  {
    // Deferred to the event dispatch thread, so it may be called from any thread; each call queues
    // its own refresh.
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        // Only default actions are refreshed here, not custom ones.
        for( int i = actions.length - 1; i >= 0; i-- )
        {
          actions[i].updateEnabledState();
        }
      }
    } );
  }

  /**
   * Follows the current viewer and refreshes the actions when its state changes.
   */
  private class ViewerStateListener implements ViewerListener2, PropertyChangeListener
  {

    /**
     * {@inheritDoc}
     */
    public void propertyChange( PropertyChangeEvent evt )
    {
      // Events arriving while no viewer is current are ignored.
      if( host.getCurrentViewer() == null )
      {
        return;
      }
      // Each of these property names schedules one refresh; all other properties are ignored.
      if( evt.getPropertyName().equals( "LoadingStatus" ) )
      {
        refreshActions();
      }
      if( evt.getPropertyName().equals( "CurrentPage" )
          || evt.getPropertyName().equals( "TotalPageCount" ) )
      {
        refreshActions();
      }
      if( evt.getPropertyName().equals( "ZoomFactor" ) )
      {
        refreshActions();
      }
      if( evt.getPropertyName().equals( "ViewIsAtEndOfReport" ) )
      {
        refreshActions();
      }
    }

    /**
     * {@inheritDoc}
     */
    public void viewerChanged( ReportViewer2 newViewer )
    {
      // Detaches from the old viewer and its controller first, so a replaced viewer no longer
      // triggers refreshes; the viewer must be a ReportPanel.
      if( viewer != null )
      {
        ((ReportPanel)viewer).getNotifier().removePropertyChangeListener( this );
        ((ReportPanel)viewer).removePropertyChangeListener( this );
      }
      viewer = newViewer;
      if( viewer != null )
      {
        ((ReportPanel)viewer).getNotifier().addPropertyChangeListener( this );
        ((ReportPanel)viewer).addPropertyChangeListener( this );
      }
      // The new viewer, possibly null, goes to default and custom actions alike.
      for( int i = 0; i < actions.length; i++ )
      {
        actions[i].setViewer( newViewer );
      }
      for( int i = 0; i < customActions.size(); i++ )
      {
        ((ViewerAction)customActions.get( i )).setViewer( newViewer );
      }
    }
  }

}
