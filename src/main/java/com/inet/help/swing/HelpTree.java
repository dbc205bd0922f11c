/*
 * Shows the help pages in a JTree, either as the nested table of contents or as a flat list of
 * search hits. The table of contents is built once from the page tree and kept in normalModel, so
 * useNormalTree can restore it after useSearchTree replaced the model. Selecting a node reports
 * its page key to the controller. The selecting flag stops that report while setSelectedPage
 * selects a page from code. Each node holds an Entry with the page key and the shown title.
 */
package com.inet.help.swing;

import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpSearchRecord;

import java.util.Enumeration;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The table of contents of the help, or the hits of a search; selecting an entry shows its page.
 */
public class HelpTree extends JScrollPane {

    private final JTree tree = new JTree();

    /**
     * Kept apart from the tree so that switching back from search hits needs no rebuild and keeps
     * the same nodes.
     */
    private final DefaultTreeModel normalModel;

    /**
     * True only while setSelectedPage changes the selection, so the listener does not ask the
     * controller to show a page that is already shown.
     */
    private boolean selecting;

    /**
     * @param ctrl the controller that shows the selected page
     * @param rootPages the top level pages
     */
    public HelpTree( HelpWindowCtrl ctrl, List<HelpPage> rootPages ) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        addPages( root, rootPages );
        normalModel = new DefaultTreeModel( root );
        tree.setModel( normalModel );
        tree.setRootVisible( false );
        tree.setShowsRootHandles( true );
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        tree.addTreeSelectionListener( e -> {
            Object node = tree.getLastSelectedPathComponent();
            // Nodes without an Entry, such as the hidden root, and the clearing of a selection
            // report nothing.
            if( !selecting && node instanceof DefaultMutableTreeNode && ( (DefaultMutableTreeNode)node ).getUserObject() instanceof Entry ) {
                ctrl.selectedPageInTree( ( (Entry)( (DefaultMutableTreeNode)node ).getUserObject() ).key );
            }
        } );
        setViewportView( tree );
    }

    /**
     * Recursive: every page becomes a node with its child pages below it, and a null list simply
     * adds no children.
     */
    private static void addPages( DefaultMutableTreeNode parent, List<HelpPage> pages ) {
        if( pages == null ) {
            return;
        }
        for( HelpPage page : pages ) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode( new Entry( page.getKey(), page.getTitle() ) );
            parent.add( node );
            addPages( node, page.getChildPages() );
        }
    }

    /**
     * Selects the entry of a page without showing it again.
     *
     * @param pageKey the key of the page
     * @return true if the tree holds the page
     */
    public boolean setSelectedPage( String pageKey ) {
        // Searches the model that is shown, so while search hits are shown only a hit can be
        // selected.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
        // The enumeration visits children before their parents, so with a duplicate key the
        // deepest and earliest match is selected.
        for( Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
            if( node.getUserObject() instanceof Entry && ( (Entry)node.getUserObject() ).key.equals( pageKey ) ) {
                TreePath path = new TreePath( node.getPath() );
                // The finally block resets the flag even if a listener throws, so later user
                // selections are still reported.
                selecting = true;
                try {
                    tree.setSelectionPath( path );
                } finally {
                    selecting = false;
                }
                tree.scrollPathToVisible( path );
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the hits of a search instead of the table of contents.
     *
     * @param records the hits
     */
    public void useSearchTree( List<HelpSearchRecord> records ) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for( HelpSearchRecord record : records ) {
            // Search hits form a flat list with no child pages.
            root.add( new DefaultMutableTreeNode( new Entry( record.getKey(), record.getTitle() ) ) );
        }
        // A new model is made for each search, so normalModel and its nodes stay untouched.
        tree.setModel( new DefaultTreeModel( root ) );
    }

    /**
     * Shows the table of contents again.
     *
     * @param selectedPageKey the page to select, may be null
     */
    public void useNormalTree( String selectedPageKey ) {
        tree.setModel( normalModel );
        if( selectedPageKey != null ) {
            setSelectedPage( selectedPageKey );
        }
    }

    /** A page in the tree. */
    private static class Entry {

        private final String key;

        private final String title;

        private Entry( String key, String title ) {
            this.key = key;
            this.title = title;
        }

        @Override
        public String toString() {
            // JTree shows the node text from toString, so an entry with no title shows its key.
            return title == null ? key : title;
        }
    }
}
