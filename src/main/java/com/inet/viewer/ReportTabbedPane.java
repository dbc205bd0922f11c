package com.inet.viewer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Tabbed pane for the content of a report file.
 *
 */
public class ReportTabbedPane extends JTabbedPane implements TreePanel
{

  /** Reference to the decorator for the panel */
  private final ReportPanel host;

  /** current model */
  private ReportDocument model;

  /** true if we move the page to reorder the tabs */
  private boolean suppressVisibilityEvents;

  /** The tree view */
  private Searchable groupTree;

  /**
   * Creates the tabbed pane and layout the tab on the top position.
   *
   * @param host the decorator for the panel
   */
  ReportTabbedPane( ReportPanel host )
  {
    // Tabs wrap into several rows instead of scrolling.
    super( JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT );

    this.host = host;
    // Allows the surrounding layout to shrink the pane to nothing.
    setMinimumSize( new Dimension( 0, 0 ) );
    // Calls the superclass directly so the host split is not changed during construction.
    super.setVisible( false );
  }

  /**
   * Sets the new report model and recreates the group tree page on the event
   * dispatch thread.
   *
   * @param model the new model
   */
  void setModel( final ReportDocument model )
  {
    // The model is stored at once; pages receive it later on the event dispatch thread.
    this.model = model;
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        // remove/add the tree page and keep its size
        int treeIndex = indexOfPage( TreeView.groupTreeLabel );
        int newIndex = getSelectedIndex();
        if( newIndex == -1 )
        {
          newIndex = 0;
        }
        Dimension size = null;
        if( treeIndex != -1 )
        {
          // store the current size and clear
          size = getSize();
          // Keeps removal of the last tab from hiding the pane before the new tree is inserted.
          suppressVisibilityEvents = true;
          removePage( treeIndex );
        }
        else
        {
          treeIndex = 0;
          newIndex++;
        }
        // A null size lets the tree panel update the divider instead of applying a size.
        groupTree = new GroupTreePanel( ReportTabbedPane.this, size, host.isSearchable() );
        insertPage( TreeView.groupTreeLabel, groupTree, treeIndex );
        suppressVisibilityEvents = false;
        // Every page gets the model, including the new tree panel, which starts reading its tree.
        for( int i = 0; i < getPageCount(); i++ )
        {
          getPage( i ).setModel( ReportTabbedPane.this.model );
        }
        // make sure the selected index is valid
        if( newIndex >= getTabCount() )
        {
          newIndex = getTabCount() - 1;
        }
        setSelectedIndex( newIndex );
      }
    } );
  }

  /**
   * {@inheritDoc}
   */
  public void reload()
  {
    for( int i = 0; i < getPageCount(); i++ )
    {
      getPage( i ).reload();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void reportError( final Throwable t )
  {
    host.handleError( t );
  }

  /**
   * Gets the report model
   *
   * @return the model
   */
  public ReportDocument getReportModel()
  {
    return model;
  }

  /**
   * {@inheritDoc}
   */
  public void addPage( String name, Searchable view )
  {
    insertPage( name, view, getPageCount() );
    host.updateDividerLocation();
  }

  /**
   * Add a page to the tab pane at the specific index.
   *
   * @param name the name of the page
   * @param view the view
   * @param index the postion
   */
  private void insertPage( String name, Searchable view, int index )
  {
    ((Component)view).setName( name );
    super.insertTab( name, null, (Component)view, null, index );
  }

  /**
   * {@inheritDoc}
   */
  public Searchable getPage( int index )
  {
    return (Searchable)super.getComponentAt( index );
  }

  /**
   * {@inheritDoc}
   */
  public void removePage( int index )
  {
    super.removeTabAt( index );
    // Hides the pane once the last tab is gone, unless a tab is being replaced.
    if( getTabCount() == 0 && isVisible() && !suppressVisibilityEvents )
    {
      setVisible( false );
    }
  }

  /**
   * {@inheritDoc}
   */
  public int getPageCount()
  {
    return super.getTabCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVisible()
  {
    return super.isVisible();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setVisible( boolean aFlag )
  {
    // The host split is only changed on a real visibility change.
    if( aFlag != isVisible() )
    {
      host.setSplitVisible( aFlag );
    }
    super.setVisible( aFlag );
  }

  /**
   * Fire a new selection of the group tree.
   *
   * @param node the new selected node of the group tree
   */
  void fireSelection( GroupTreeNode node )
  {
    if( host.getPageView() != null )
    {
      host.getPageView().applySelection( node );
    }
  }

  /**
   * {@inheritDoc}
   */
  public Component getComponent()
  {
    return this;
  }

  /**
   * Gets the index of the page with the specific name.
   *
   * @param name the name of the page
   * @return the index of the page with the specific name or -1 if the name is
   *         &quot;invalid&quot;
   */
  public int indexOfPage( String name )
  {
    int pageCount = getPageCount();
    for( int i = 0; i < pageCount; i++ )
    {
      Searchable page = getPage( i );
      // Pages without a name never match.
      if( page.getName() != null && page.getName().equals( name ) )
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * {@inheritDoc}
   */
  public void selectPage( int index )
  {
    setSelectedIndex( index );
  }

  /**
   * Gets the reference to the decorator for the panel
   *
   * @return the decorator
   */
  ReportPanel getHost()
  {
    return host;
  }

}
