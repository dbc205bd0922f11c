package com.inet.lib.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tools for work with any JComponents
 */
public class ComponentUtils {


    /**
     * Client property key under which a component keeps its attached labels, either as one JLabel
     * or as a JLabel array.
     */
    private static final String LABEL_KEY = "cp.label";

    private static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();
    /**
     * Uses the identity transform with antialiasing and fractional metrics, so string measurements
     * never depend on a screen or a Graphics object.
     */
    private static final FontRenderContext FONT_CONTEXT = new FontRenderContext( IDENTITY_TRANSFORM, true, true );

    private ComponentUtils() {
    }

    /**
     * One listener is shared by all components. The value it reads may be a single JLabel or a
     * JLabel array, matching the two shapes that attachLabel and attachLabels store.
     */
    private final static PropertyChangeListener ENABLED_LISTENER = new PropertyChangeListener() {

        @Override
        public void propertyChange( PropertyChangeEvent evt ) {
            // The event fires after the change, so comp.isEnabled() already returns the new state.
            if( "enabled".equals( evt.getPropertyName() ) ) {
                final JComponent comp = (JComponent)evt.getSource();
                final Object cp = comp.getClientProperty( LABEL_KEY );
                if( cp instanceof JLabel ) {
                    ((JLabel)cp).setEnabled( comp.isEnabled() );
                } else {
                    final JLabel[] ls = (JLabel[])cp;
                    for( int i = 0; i < ls.length; i++ ) {
                        ls[i].setEnabled( comp.isEnabled() );
                    }
                }
            }
        }
    };

    /**
     * Attach a list of labels to JComponent. The labels will be enabled/disabled
     * when the component Enabled property will be changed.
     * @param comp JComponent
     * @param labels Labels
     */
    public static final void attachLabels( JComponent comp, JLabel[] labels ) {
        // The stored value grows by shape. Nothing stored becomes the given array, a single label
        // is put first ahead of the new ones, and an existing array gets the new labels appended.
        final Object cp = comp.getClientProperty( LABEL_KEY );
        if( cp == null ) {
            // The caller's array itself is stored, not copied, so later writes into it change
            // which labels follow the component.
            comp.putClientProperty( LABEL_KEY, labels );
        } else if( cp instanceof JLabel ) {
            final JLabel[] nes = new JLabel[labels.length + 1];
            System.arraycopy( labels, 0, nes, 1, labels.length );
            nes[0] = (JLabel)cp;
            comp.putClientProperty( LABEL_KEY, nes );
        } else {
            final JLabel[] ls = (JLabel[])cp;
            final JLabel[] nes = new JLabel[ls.length + labels.length];
            System.arraycopy( ls, 0, nes, 0, ls.length );
            System.arraycopy( labels, 0, nes, ls.length, labels.length );
            comp.putClientProperty( LABEL_KEY, nes );
        }
        // The new labels are set to the current state at once, because the listener only reacts to
        // later changes.
        for( int i = 0; i < labels.length; i++ ) {
            labels[i].setEnabled( comp.isEnabled() );
        }
        comp.addPropertyChangeListener( ENABLED_LISTENER );
    }

    /**
     * Attach a single label to JComponent
     * @param comp JComponent
     * @param label Label
     */
    public static final void attachLabel( JComponent comp, JLabel label ) {
        final Object cp = comp.getClientProperty( LABEL_KEY );
        if( cp == null ) {
            comp.putClientProperty( LABEL_KEY, label );
        } else if( cp instanceof JLabel ) {
            comp.putClientProperty( LABEL_KEY, new JLabel[]{(JLabel)cp, label} );
        } else {
            final JLabel[] ls = (JLabel[])cp;
            final JLabel[] nes = new JLabel[ls.length + 1];
            System.arraycopy( ls, 0, nes, 0, ls.length );
            nes[ls.length] = label;
            comp.putClientProperty( LABEL_KEY, nes );
        }
        label.setEnabled( comp.isEnabled() );
        comp.addPropertyChangeListener( ENABLED_LISTENER );
    }

    /**
     * Expand all tree rows from last to first
     * @param tree The tree
     * @param depth Deep
     */
    public static final void expandRows( JTree tree, int depth ) {
        // Depth is reduced before the check, so a depth of 1 or less expands nothing and depth n
        // runs n-1 passes. For example, depth 3 expands the visible rows twice and so reaches two
        // more levels.
        depth--;
        if( depth > 0 ) {
            // Going from last to first keeps the indices of rows not yet visited stable while each
            // expansion inserts rows below.
            for( int i = tree.getRowCount() - 1; i >= 0; i-- ) {
                tree.expandRow( i );
            }
            expandRows( tree, depth );
        }
    }

    /**
     * Expands, for every child of the root of the {@link JTree}, the path down the chain of nodes that are the only child of their
     * parent. E.g. expands a/b/c, if b is the only child of a and c is the only child of b.
     *
     * @param tree the tree to expand
     */
    public static void expandSingleChildPaths( JTree tree ) {
        // The model root and all its descendants must be DefaultMutableTreeNode, otherwise the
        // casts fail.
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)tree.getModel().getRoot();
        if( rootNode != null ) {
            for( int i = 0; i < rootNode.getChildCount(); i++ ) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)rootNode.getChildAt( i );
                tree.expandPath( extendSingleChainPath( new TreePath( new Object[]{ rootNode, child } ), child ) );
            }
        }
    }

    /**
     * Append every single child node to the {@link TreePath}, while it is the only child.
     *
     * @param path the {@link TreePath} to extend. Expected to contain only a list of parents and currentNode at end
     * @param currentNode the last node in {@code path}.
     * @return the path extended with every node on the single descendant chain.
     */
    private static TreePath extendSingleChainPath( final TreePath path, final DefaultMutableTreeNode currentNode ) {
        // The chain stops at a leaf or at a node with two or more children. That node ends the
        // path and is itself expanded.
        if( currentNode.getChildCount() == 1 ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)currentNode.getChildAt( 0 );
            return extendSingleChainPath( path.pathByAddingChild( child ), child );
        }

        return path;
    }

    /**
     * Expand all tree rows from first to last
     * @param tree The tree
     */
    public static final void expandAll( JTree tree ) {
        // The row count is read again on every pass, so rows revealed by an expansion are visited
        // too and the whole tree ends up expanded.
        for( int i = 0; i < tree.getRowCount(); i++ ) {
            tree.expandRow( i );
        }
    }

    /**
     * Return a frame above the given Component
     * @param comp Component
     * @return Frame or null
     */
    public static final Frame getFrame( Component comp ) {
        // A frame yields itself. Otherwise the owner chain of dialogs is walked up until a frame
        // is found.
        if( comp instanceof Frame ) {
            return (Frame)comp;
        }
        final Window window = SwingUtilities.getWindowAncestor( comp );
        if( window instanceof Dialog ) {
            final Window own = ((Dialog)window).getOwner();
            if( own instanceof Frame ) {
                return (Frame)own;
            } else if( own != null && own != comp ) {
                return getFrame( own );
            }
        } else if( window instanceof Frame ) {
            return (Frame)window;
        }
        return null;
    }

    /**
     * Save the current selection of JTree
     * @param tree JTree
     * @return Object
     */
    public static final Object saveSelection( JTree tree ) {
        // Nodes are saved by their string form, not as objects, so the selection can be matched
        // again after the model has been rebuilt with equal node names. Returns null when nothing
        // is selected.
        TreePath[] paths = tree.getSelectionPaths();
        if( (paths == null) || (paths.length == 0) ) {
            return null;
        }
        Vector<Object> v = new Vector<Object>();
        for( int i = 0; i < paths.length; i++ ) {
            Object[] names = paths[i].getPath();
            for( int j = 0; j < names.length; j++ ) {
                // TreePath.getPath returns a new array, so overwriting its entries leaves the
                // selected path unchanged.
                names[j] = String.valueOf( names[j] );
            }
            v.add( names );
        }
        return v;
    }

    /**
     * Restore a selection in JTree
     * @param tree JTree
     * @param o Object
     */
    public static final void restoreSelection( JTree tree, Object o ) {
        // The selection model must be a DefaultTreeSelectionModel. Found paths are added to the
        // existing selection, and saved paths whose nodes no longer exist are dropped.
        DefaultTreeSelectionModel m = (DefaultTreeSelectionModel)tree.getSelectionModel();
        if( (o != null) && (o instanceof Vector) ) {
            Vector<?> v = (Vector<?>)o;
            List<TreePath> paths = new ArrayList<TreePath>();
            TreePath tp;
            for( int i = 0; i < v.size(); i++ ) {
                tp = findPath( tree, (Object[])v.get( i ) );
                if( tp != null ) {
                    paths.add( tp );
                }
            }
            m.addSelectionPaths( paths.toArray( new TreePath[paths.size()] ) );
        }
    }

    /**
     * Return a tree path
     * @param t JTree
     * @param names Path names
     * @return TreePath
     */
    private final static TreePath findPath( JTree t, Object[] names ) {
        TreeNode n = (TreeNode)t.getModel().getRoot();
        TreePath tp = new TreePath( n );
        TreeNode c;
        // Index 0 holds the saved root name and is skipped. The current model root is used
        // whatever its name.
        for( int i = 1; i < names.length; i++ ) {
            c = findChild( n, (String)names[i] );
            if( c == null ) {
                return null;
            }
            n = c;
            tp = tp.pathByAddingChild( n );
        }
        return tp;
    }

    /**
     * Return a child
     * @param n TreeNode
     * @param name Name of the child node
     * @return TreeNode
     */
    public static final TreeNode findChild( TreeNode n, String name ) {
        // The first child whose string form equals the name wins, so among equally named siblings
        // only the first can be found.
        for( int i = 0; i < n.getChildCount(); i++ ) {
            TreeNode cn = n.getChildAt( i );
            if( name.equals( String.valueOf( cn ) ) ) {
                return cn;
            }
        }
        return null;
    }

    /**
     * Save the current selection and the expanded paths of JTree
     * @param tree JTree
     * @return Object
     */
    public static final Object saveTreeState( JTree tree ) {
        // Layout of the result: element 0 is the saved selection, which may be null, and every
        // later element is the string path of an expanded row. restoreTreeState reads this layout.
        Vector<Object> v = new Vector<Object>();
        v.add( saveSelection( tree ) );
        // Rows are listed top to bottom, so a parent is stored before its expanded children.
        for( int i = 0; i < tree.getRowCount(); i++ ) {
            if( tree.isExpanded( i ) ) {
                Object[] path = tree.getPathForRow( i ).getPath();
                for( int j = 0; j < path.length; j++ ) {
                    path[j] = String.valueOf( path[j] );
                }
                v.add( path );
            }
        }
        return v;
    }

    /**
     * Restore the expanded paths and the selection in JTree
     * @param tree JTree
     * @param o Object
     */
    public static final void restoreTreeState( JTree tree, Object o ) {
        Vector<?> v = (Vector<?>)o;
        if( v.size() > 0 ) {
            // Takes out the selection entry, so the rest of the vector holds only expanded paths.
            o = v.remove( 0 );
            Object[] path;
            TreeNode n, c;
            TreePath tp;
            for( int i = 0; i < v.size(); i++ ) {
                path = (Object[])v.get( i );
                n = (TreeNode)tree.getModel().getRoot();
                tp = new TreePath( n );
                // Each ancestor is expanded on the way down. A missing name stops only that path
                // and keeps the part already expanded.
                for( int j = 1; j < path.length; j++ ) {
                    c = findChild( n, (String)path[j] );
                    if( c == null ) {
                        break;
                    }
                    n = c;
                    tp = tp.pathByAddingChild( n );
                    if( !tree.isExpanded( tp ) ) {
                        tree.expandPath( tp );
                    }
                }
            }
            restoreSelection( tree, o );
        }
    }

    /**
     * Calculate the dimension of n chars 'W'
     * @param f Font
     * @param n Number of chars
     * @return Dimension
     */
    public static final Dimension measureCharsDimension( Font f, int n ) {
        // n must not be negative. 'W' serves as a wide glyph, so the result suits sizing a field
        // for n characters.
        char[] s = new char[n];
        Arrays.fill( s, 'W' );
        return measureString( f, new String( s ) );
    }

    /**
     * Calculate the dimension of String
     * @param f Font
     * @param s String
     * @return Dimension
     */
    public static final Dimension measureString( Font f, String s ) {
        Rectangle2D r = f.getStringBounds( s, FONT_CONTEXT );
        // Bounds are truncated toward zero, so a width of 57.8 becomes 57.
        return new Dimension( (int)r.getWidth(), (int)r.getHeight() );
    }

    /**
     * Check if a Point is near of a line segment
     * @param p Point
     * @param pt1 First Point of segment
     * @param pt2 Second Point of segment
     * @return boolean
     */
    public final static boolean isNearSegment( Point p, Point pt1, Point pt2 ) {
        return isNearSegment( p, pt1, pt2, 1 );
    }

    /**
     * Check if a Point is near of a line segment with tolerance
     * @param p Point
     * @param pt1 First Point of segment
     * @param pt2 Second Point of segment
     * @param toler tolerance [px] 0..n
     * @return boolean
     */
    public final static boolean isNearSegment( Point p, Point pt1, Point pt2, int toler ) {
        return isNearSegment( p.x, p.y, pt1.x, pt1.y, pt2.x, pt2.y, toler );
    }

    /**
     * Check if a Point is near of a line segment
     * @param x int
     * @param y int
     * @param x1 First Point of segment
     * @param y1 First Point of segment
     * @param x2 Second Point of segment
     * @param y2 Second Point of segment
     * @return boolean
     */
    public final static boolean isNearSegment( int x, int y, int x1, int y1, int x2, int y2 ) {
        return isNearSegment( x, y, x1, y1, x2, y2, 1 );
    }

    /**
     * Check if a Point is near of a line segment with tolerance
     * @param x int
     * @param y int
     * @param x1 First Point of segment
     * @param y1 First Point of segment
     * @param x2 Second Point of segment
     * @param y2 Second Point of segment
     * @param toler tolerance [px] 0..n
     * @return boolean
     */
    public final static boolean isNearSegment( int x, int y, int x1, int y1, int x2, int y2, int toler ) {
        // A cheap test against the segment's bounding box, widened by toler on every side, comes
        // first. It also limits matches to the segment rather than the endless line.
        int minx = Math.min( x1, x2 ) - toler;
        int maxx = Math.max( x1, x2 ) + toler;
        int miny = Math.min( y1, y2 ) - toler;
        int maxy = Math.max( y1, y2 ) + toler;
        if( (x >= minx) && (y >= miny) && (x <= maxx) && (y <= maxy) ) {
            // OK, now (roughly) check, if point is on segment of line
            double dx = x2 - x1;
            double dy = y2 - y1;
            // Length used to turn the direction into a unit vector.
            double l = Math.sqrt( dx * dx + dy * dy );
            dx = dx / l;
            dy = dy / l;
            double x3 = x1;
            double y3 = y1;
            double x4 = x;
            double y4 = y;
            double x0 = x4 - x3;
            double y0 = y4 - y3;
            l = x0 * x0 + y0 * y0; // |Pkt|^2
            // s is the length of the projection of P - P1 onto the direction, and by Pythagoras d
            // is the perpendicular distance to the line. Example: for segment (0,0)-(10,0) and
            // point (5,1), s = 5, l = 26 and d = 1.
            double s = x0 * dx + y0 * dy; // (x0,y0)*(dx,dy)
            double d = Math.sqrt( l - s * s );
            // A tolerance of 0 still accepts a distance of 1 here, while the box test above uses
            // the raw tolerance.
            return d <= Math.max( 1d, toler );
        }
        return false;
    }

    /**
     * Check if a Point is near of a GeneralPath segments
     * @param px Point
     * @param py Point
     * @param gp GeneralPath
     * @param tolerance px
     * @return true if the point is near of a segment
     */
    public static final boolean isNearPath(int px, int py, GeneralPath gp, int tolerance)
    {
      // Each path point is paired with the point before it as a straight segment, and coordinates
      // are truncated to int.
      PathIterator pit = gp.getPathIterator(IDENTITY_TRANSFORM);
      double[] oldpoint = new double[6];
      double[] newpoint = new double[6];
      if(pit.isDone()) return false;
      // On the first pass the start point is paired with itself.
      pit.currentSegment(oldpoint);
      while (!pit.isDone())
      {
        pit.currentSegment(newpoint);
        if(ComponentUtils.isNearSegment(px,py,(int)oldpoint[0],(int)oldpoint[1],(int)newpoint[0],(int)newpoint[1],tolerance)) return true;
        pit.next();
        // The current point becomes the start of the next segment.
        System.arraycopy (newpoint, 0, oldpoint, 0, newpoint.length);
      }
      return false;
    }

    /**
     * Check if a Point is near of a GeneralPath segments
     * @param px Point
     * @param py Point
     * @param gp GeneralPath
     * @return true if the point is near of a segment
     */
    public static final boolean isNearPath(int px, int py, GeneralPath gp)
    {
      return isNearPath(px,py,gp,1);
    }

    /**
     * Find near segment to the position
     * @param x int
     * @param y int
     * @param px int[]
     * @param py int[]
     * @return index (-1=No)
     */
    public final static int findNearSegment( int x, int y, int[] px, int[] py ) {
        return findNearSegment( x, y, px, py, 1 );
    }

    /**
     * Find near segment to the position with tolerance
     * @param x int
     * @param y int
     * @param px int[]
     * @param py int[]
     * @param toler int tolerance [px] 0..n
     * @return index (-1=No)
     */
    public final static int findNearSegment( int x, int y, int[] px, int[] py, int toler ) {
        // Returns the index of the start point of the first matching segment. Fewer than two
        // points yield -1, and py must be at least as long as px.
        for( int i = 1; i < px.length; i++ ) {
            if( isNearSegment( x, y, px[i - 1], py[i - 1], px[i], py[i], toler ) ) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * Creates a titled border with an empty border of 10px inside of it
     * @param title String
     *
     * @return the border
     */
    public static final Border createTitledBorder( String title ) {
        return javax.swing.BorderFactory.createCompoundBorder( javax.swing.BorderFactory.createTitledBorder(
            title ), javax.swing.BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    }

    /**
     * Define the preferred ui of a JSplitPane
     * @param splitpane JSplitPane
     */
    public static void styleSplitPane( JSplitPane splitpane ) {
        splitpane.setOneTouchExpandable( false );
        splitpane.setBorder( javax.swing.BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        splitpane.setDividerSize( 10 );
        // Five percent of any extra space goes to the left or top component.
        splitpane.setResizeWeight( 0.05 );
        SplitPaneUI spui = splitpane.getUI();
        // The divider is reachable only through BasicSplitPaneUI. Other UIs keep their divider
        // border.
        if( spui instanceof BasicSplitPaneUI ) {
            ((BasicSplitPaneUI)spui).getDivider().setBorder( null );
        }
    }

}
