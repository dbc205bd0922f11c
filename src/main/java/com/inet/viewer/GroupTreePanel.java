package com.inet.viewer;

import com.inet.viewer.io.ArchiveRenderData;
import com.inet.viewer.messages.Messages;
import com.inet.tree.ColoredTreeCellRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Internal used tree view for report data.
 *
 */
public class GroupTreePanel extends JPanel implements TreeView, TreeSelectionListener
{

  private ReportDocument model;

  /** Reference to the tabbed pane */
  final ReportTabbedPane tabs;

  JTree tree;

  private GroupTreeReader treeController;

  Dimension preferredSize;

  private GroupTreeNode selectedNode = null;

  /**
   * Set while the selection is cleared by code so valueChanged ignores that event.
   */
  private boolean selectionSilenced = false;

  /**
   * -1 while no group node row is selected.
   */
  int selectedRow = -1;

  private boolean drillDownEnabled;

  public final static ImageIcon rootIcon = Log2.getImageIcon( "rootnode.gif" );

  public final static ImageIcon magnifierIcon = Log2.getImageIcon( "groupnode_magnifier.gif" );

  public final static ImageIcon expandedGroupIcon = Log2.getImageIcon( "groupnodeexp.gif" );

  public final static ImageIcon groupIcon = Log2.getImageIcon( "groupnode.gif" );

  /**
   * Creates a new tree view with the specified tab pane.
   *
   * @param tabs the tab pane.
   * @param preferredSize the preferred size of the tree panel or null if you
   *        havn't a prefered size.
   * @param drillDownEnabled true if the drill down is enabled
   */
  GroupTreePanel( ReportTabbedPane tabs, final Dimension preferredSize, boolean drillDownEnabled )
  {
    super( new GridLayout( 1, 0 ) );
    this.tabs = tabs;
    // Applied once by the first update and then cleared to null.
    this.preferredSize = preferredSize;
    this.drillDownEnabled = drillDownEnabled;
  }

  /**
   * Sets the model and starts reading the tree.
   *
   * @param model the model
   */
  public void setModel( ReportDocument model )
  {
    this.model = model;
    // A new reader is started for every model; the model is stored first so the reader can get it
    // through getTreeModel.
    treeController = new GroupTreeReader( tabs.getHost(), this );
    treeController.start( false );
  }

  /**
   * {@inheritDoc}
   */
  public void reload()
  {
    // nothing to do
  }

  /**
   * Updates the tree with the given nodes. A null value or an empty array
   * results in an empty tree.
   *
   * @param nodes the group nodes, the first node is used for the root
   * @param clear true clear the group tree panel before the new tree is added.
   */
  public void update( final GroupTreeNode[] nodes, final boolean clear )
  {
    // Runs on the event dispatch thread and rebuilds the tree from scratch each time.
    SwingUtilities.invokeLater( new Runnable()
    {
      /**
       * {@inheritDoc}
       */
      public void run()
      {
        // Each update adds a new scroll pane; without clear, earlier ones remain and the one-row
        // GridLayout puts them side by side.
        if( clear )
        {
          removeAll();
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        buildTree( root, nodes );
        tree = createTree( root );
        tree.addKeyListener( new TreeKeyListener( GroupTreePanel.this ) );
        tree.setOpaque( true );
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );

        // activate the tool tips
        ToolTipManager.sharedInstance().registerComponent( tree );

        // valueChanged casts the renderer to PropertyChangeListener, so the patched renderer must
        // implement it.
        TreeCellRenderer renderer = (TreeCellRenderer)new LoaderHolder( getClass().getClassLoader() ).patch( new ColoredTreeCellRenderer(), tree.getCellRenderer() );
        tree.setCellRenderer( renderer );

        installListeners();
        JScrollPane scrollPane = new JScrollPane( tree );
        add( scrollPane );
        // Resets the group selection of the page view, since the old tree nodes are gone.
        fireSelection( (GroupTreeNode)null );
        invalidate();
        // Only the first update uses the stored size; later ones let the host adjust the divider.
        if( preferredSize != null )
        {
          setPreferredSize( preferredSize );
          setSize( preferredSize );
          preferredSize = null;
        }
        else
        {
          tabs.getHost().updateDividerLocation();
        }
        tabs.repaint();
      }
    } );
  }

  /**
   * Creates the tree for the given root node. Subclasses may override this.
   *
   * @param root the root node
   * @return the tree
   */
  protected JTree createTree( DefaultMutableTreeNode root )
  {
    return new JTree( root );
  }

  /**
   * {@inheritDoc}
   */
  public void reportError( Throwable t )
  {
    tabs.reportError( t );
  }

  /**
   * Gets the tree model
   *
   * @return the model
   */
  public ReportDocument getTreeModel()
  {
    return model;
  }

  void fireSelection( GroupTreeNode node )
  {
    tabs.fireSelection( node );
  }

  void drillDown( GroupTreeNode node )
  {
    if( tabs.getHost().getDocumentManager() != null )
    {
      tabs.getHost().getHost().openWith( node, model );
    }
  }

  /**
   * Build the provided root node
   *
   * @param root the root node
   * @param nodes the nodes
   */
  private void buildTree( DefaultMutableTreeNode root, GroupTreeNode[] nodes )
  {
    // Leaves a root without user object, i.e. an empty tree.
    if( nodes == null || nodes.length == 0 )
    {
      return;
    }
    DefaultMutableTreeNode parentNode = root;
    // The first node supplies only the root label; its GroupTreeNode is not kept.
    root.setUserObject( nodes[0].getGroupName() );
    int lastLevel = nodes[0].getLevel();
    for( int i = 1; i < nodes.length; i++ )
    {
      // check node order
      GroupTreeNode node = nodes[i];
      // A node may be at most one level deeper than its predecessor and at least level 1; e.g. 0,
      // 1, 3 is rejected and clears the whole tree.
      if( node.getLevel() > lastLevel + 1 || node.getLevel() < 1 )
      {
        // invalid node order
        reportError( new ReportException( Messages.getMsg( "grouptree.wrong_node_order" ) ) );
        root.removeAllChildren();
        return;
      }

      DefaultMutableTreeNode newNode = new DefaultMutableTreeNode( node );
      // Same level attaches as sibling; a shallower level climbs up. E.g. levels 0, 1, 2, 3, 1:
      // from the level 3 node it climbs to level 2, then 1, then the root, which receives the new
      // node.
      if( node.getLevel() <= lastLevel )
      {
        while( node.getLevel() < lastLevel )
        {
          // get the parent to reduce the level
          parentNode = (DefaultMutableTreeNode)parentNode.getParent();
          // reduce the level
          lastLevel--;
        }
        parentNode = (DefaultMutableTreeNode)parentNode.getParent();
      }
      // Null when climbing past the root, e.g. when the first node has level 1 and the next also
      // has level 1.
      if( parentNode == null )
      {
        // parent not found
        reportError( new ReportException( Messages.getMsg( "grouptree.parent_not_found" ) ) );
        // Unlike an order error, nodes added so far are kept.
        break;
      }
      parentNode.add( newNode );
      lastLevel = node.getLevel();
      parentNode = newNode;
    }
  }

  /**
   * Install the listeners on the tree.
   */
  final void installListeners()
  {
    if( drillDownEnabled )
    {
      // create drill down popup menu
      final JPopupMenu popupMenu = new JPopupMenu();
      // The popup and mouse listener exist only with drill down enabled, so clicks do nothing
      // special otherwise.
      final JMenuItem item = new JMenuItem( Messages.getMsg( "grouptree.drilldown" ) );
      item.addActionListener( new ActionListener()
      {
        public void actionPerformed( ActionEvent e )
        {
          drillDown( selectedNode );
        }
      } );
      popupMenu.add( item );

      // create mouse listener
      TreeMouseListener mouseListener = new TreeMouseListener( popupMenu );

      tree.addMouseListener( mouseListener );
    }

    // install tree selection listener
    tree.addTreeSelectionListener( this );
  }

  /**
   * {@inheritDoc}
   */
  public void valueChanged( TreeSelectionEvent e )
  {
    // Ignores selection events caused by the silenced clear in the mouse listener.
    if( selectionSilenced )
    {
      return;
    }
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
    if( node.getUserObject() instanceof GroupTreeNode )
    {
      selectedNode = (GroupTreeNode)node.getUserObject();
      // Group nodes are fired later on the event thread, while label and empty selections are
      // fired immediately.
      SwingUtilities.invokeLater( new Runnable()
      {
        /**
         * {@inheritDoc}
         */
        public void run()
        {
          fireSelection( selectedNode );
        }
      } );

      selectedRow = tree.getRowForPath( e.getPath() );
    }
    else if( node.getUserObject() instanceof String )
    {
      // A String user object is the root label.
      fireSelection( GroupTreeNode.EMPTY );
      selectedRow = -1;
    }
    else
    {
      fireSelection( (GroupTreeNode)null );
      tree.setSelectionPath( null );
      selectedNode = null;
    }
    ((PropertyChangeListener)tree.getCellRenderer()).propertyChange( new PropertyChangeEvent( tree, "index", new Integer( 0 ), new Integer( selectedRow ) ) );

    tree.invalidate();
    tree.repaint();
  }

  /**
   * Returns the component which is embedded into the viewer pane. The default
   * implementation returns 'this'.
   *
   * @return Component with the Group Tree Panel
   */
  public Component getComponent()
  {
    return this;
  }

  /**
   * Mouse Listener for this tree view
   */
  class TreeMouseListener extends MouseAdapter
  {

    JPopupMenu popupMenu;

    TreeMouseListener( JPopupMenu e )
    {
      popupMenu = e;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseClicked( MouseEvent e )
    {
      if( e.getButton() == MouseEvent.BUTTON1 )
      {
        // get the tree row of the selected node
        TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
        if( path != null )
        {
          // Clears silently first so clicking the already selected node still produces a selection
          // event.
          selectionSilenced = true;
          tree.setSelectionPath( null );
          selectionSilenced = false;
          tree.setSelectionPath( path );
          if( e.getClickCount() == 2 )
          {
            // doubleclick -> start drilldown
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
            if( node.getUserObject() instanceof GroupTreeNode )
            {
              selectedNode = (GroupTreeNode)node.getUserObject();
              // Double-click drill down is skipped for archive data.
              if( !(model instanceof ArchiveRenderData) )
              {
                if( drillDownEnabled )
                {
                  drillDown( selectedNode );
                }
              }
            }
          }
        }
        else
        {
          // A click on empty space clears the selection silently and then fires the empty
          // selection explicitly.
          selectionSilenced = true;
          tree.setSelectionPath( null );
          selectionSilenced = false;
          selectedNode = null;
          fireSelection( (GroupTreeNode)null );
          repaint();
        }
      }
      super.mouseClicked( e );
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
      TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
      if( path != null )
      {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if( node.getUserObject() instanceof GroupTreeNode )
        {
          selectedNode = (GroupTreeNode)node.getUserObject();
          // Type 3 nodes drill down on release of any button unless the model is ArchiveRenderData
          // and drill down is enabled.
          if( selectedNode.getType() == 3 )
          {
            if( !(model instanceof ArchiveRenderData) || !drillDownEnabled )
            {
              drillDown( selectedNode );
            }
          }
          else if( e.getButton() == MouseEvent.BUTTON3 && !(model instanceof ArchiveRenderData) )
          {
            // Other group nodes open the popup on the right button, never for archive data.
            popupMenu.show( e.getComponent(), e.getX(), e.getY() );
          }
        }
      }
    }
  }
}
